package unnamed;

/**
 * A container class that holds two or three classes.
 */
public final class MultiClassKey {
    private Class<?> first;
    private Class<?> second;
    private Class<?> third;

    /**
     * Constructor for an empty key. Fill it using {@link #set(Class, Class, Class)}.
     */
    public MultiClassKey() {}

    /**
     * Constructor for a key.
     *
     * @param first  first class
     * @param second second class
     */
    public MultiClassKey(final Class<?> first, final Class<?> second) {
        set(first, second, null);
    }

    /**
     * third may be null; first and second must be non-null before equals or hashCode runs, since
     * both dereference them.
     */
    public MultiClassKey(final Class<?> first, final Class<?> second, Class<?> third) {
        set(first, second, third);
    }

    /**
     * Refills the key in place so one instance can be reused for lookups. Do not refill a key
     * already stored in a hash map, or its hash no longer matches its bucket.
     */
    public final void set(final Class<?> first, final Class<?> second, Class<?> third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final String toString() {
        return "MultiClassKey{first=" + first + ", second=" + second + '}';
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final MultiClassKey that = (MultiClassKey) o;
        if (!first.equals(that.first)) {
            return false;
        }
        if (!second.equals(that.second)) {
            return false;
        }
        if (!Util.equalsNullable(third, that.third)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        int result = first.hashCode();
        result = (31 * result) + second.hashCode();
        result = (31 * result) + ((third != null) ? third.hashCode() : 0);
        return result;
    }
}

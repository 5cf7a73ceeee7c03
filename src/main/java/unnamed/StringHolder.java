/*
 * Holds one string, set once by the constructor and read through the public final field.
 */
package unnamed;

/**
 * Bus event of the URL field: the URL to open, or "" to leave editing.
 */
public final class StringHolder {
    private static final String LOGTAG = StringHolder.class.getCanonicalName();

    public final String value;

    public StringHolder(String value) {
        this.value = value;
    }
}

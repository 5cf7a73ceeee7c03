/*
 * Carries two immutable ints, posted on an event bus as the URL field's selection start and end.
 */
package unnamed;

/**
 * Bus event of the URL field: the selection's start and end. A class of its own, because the bus
 * delivers events by class.
 */
public final class IntPair {
    private static final String LOGTAG = IntPair.class.getCanonicalName();

    public final int first;
    public final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}

package unnamed;

/**
 * Stores the app's current lifecycle state, accessible globally.
 */
public final class LifecycleTracker {
    /**
     * Static and not synchronized. It stays INIT until setCurrentState is first called.
     */
    public static State currentState = State.INIT;

    public enum State {
        INIT,
        CREATED,
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        DESTROYED,
    }

    public static void setCurrentState(State state) {
        currentState = state;
    }
}

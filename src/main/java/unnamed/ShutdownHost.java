package unnamed;

/** What ShutdownTask shuts down when it runs. */
interface ShutdownHost {
    void shutdown();

    /** The entry ShutdownTask calls. */
    static void access$2900(ShutdownHost host) {
        host.shutdown();
    }
}

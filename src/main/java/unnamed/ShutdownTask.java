package unnamed;

/**
 * Shuts down the host passed at construction.
 */
final class ShutdownTask implements Runnable {

    private final ShutdownHost target;

    ShutdownTask(ShutdownHost target) {
        this.target = target;
    }

    @Override
    public final void run() {
        target.shutdown();
    }

}

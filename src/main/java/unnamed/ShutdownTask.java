package unnamed;

/**
 * Runs access$2900 on the host passed at construction.
 */
final class ShutdownTask implements Runnable {

    private final ShutdownHost target;

    ShutdownTask(ShutdownHost target) {
        this.target = target;
    }

    @Override
    public final void run() {
        ShutdownHost.access$2900(target);
    }

}

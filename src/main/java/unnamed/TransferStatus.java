/*
 * Immutable snapshot of a download step, assembled through the nested builder. The builder's
 * constructor fixes the state and the numeric id, callers then fill its public progress and
 * errorMsg fields, and build() copies all four into the final fields of a new TransferStatus.
 */
package unnamed;

/**
 * One step of a download, posted on the bus by DownloadService (files saved on the device) and by
 * DownloadNotifier (files the server saves to a cloud store), for the download cards of the main
 * menu. Built with {@link TransferStatusBuilder}.
 */
public final class TransferStatus {
    private static final String LOGTAG = TransferStatus.class.getCanonicalName();

    /** A DownloadDatabase.DownloadState value. */
    public final int state;
    /** The download's row id in decimal, which is how the cards match an event to a card. */
    public final String downloadId;
    /** Percent done, 0 to 100. */
    public final int progress;
    /** Why the download failed, or null. */
    public final String errorMsg;

    private TransferStatus(TransferStatusBuilder builder) {
        this.state = builder.state;
        // The long id becomes its decimal string here, so 42L gives "42" and listeners compare
        // text, not numbers.
        this.downloadId = String.valueOf(builder.id);
        this.progress = builder.progress;
        this.errorMsg = builder.errorMsg;
    }

    /**
     * Takes the state and the row id; progress and errorMsg are set on the fields before build().
     */
    public static final class TransferStatusBuilder {
        private final int state;
        private final long id;
        /**
         * These stay 0 and null unless assigned before build(). build() reads them only at that
         * moment, so later changes do not affect a status already built.
         */
        public int progress;
        public String errorMsg;

        public TransferStatusBuilder(int state, long id) {
            this.state = state;
            this.id = id;
        }

        public TransferStatus build() {
            return new TransferStatus(this);
        }
    }
}

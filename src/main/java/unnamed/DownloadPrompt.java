/*
 * Holds one download's details, set by the constructor and then changed through public fields.
 * provider starts as UNKNOWN and destination as DEST_DEFAULT until the user chooses.
 * DownloadDestination gives the int codes and CloudProvider the display labels.
 */
package unnamed;

/** A Java object storing Download information. */
public final class DownloadPrompt {
    /**
     * Destinations are plain ints 1 to 3, and VALUES lists them in that order; 0 is not a
     * destination.
     */
    public static final class DownloadDestination
    {
        /**
         * These are assigned in the static block, not at declaration, so they are not compile-time
         * constants and cannot serve as switch case labels.
         */
        public static final int DEST_DEFAULT;
        public static final int DEST_SHARED_STORAGE;
        public static final int DEST_SD_CARD;
        private static final int[] VALUES;

        protected DownloadDestination() {}

        static {
            DEST_DEFAULT = 1;
            DEST_SHARED_STORAGE = 2;
            DEST_SD_CARD = 3;

            // An index into VALUES is the code minus 1; for example VALUES[2] is DEST_SD_CARD, 3.
            VALUES = new int[3];
            VALUES[0] = DEST_DEFAULT;
            VALUES[1] = DEST_SHARED_STORAGE;
            VALUES[2] = DEST_SD_CARD;
        }
    }

    public DownloadPrompt(final String id, final String url, final String mimeType, final String filename,
                            final String userAgent, final String referrer, final long contentLength,
                            final String cookies, final int port) {
        this.id = id;
        this.url = url;
        this.mimeType = mimeType;
        this.filename = filename;
        this.userAgent = userAgent;
        this.referrer = referrer;
        this.contentLength = contentLength;
        this.cookies = cookies;
        this.port = port;
        // A new request starts with provider UNKNOWN and destination DEST_DEFAULT.
        this.provider = CloudProvider.UNKNOWN;
        this.destination = DownloadDestination.DEST_DEFAULT;
    }

    @Override
    public final String toString() {
        // Only id and url appear; cookies and the other fields are left out of the string.
        return "id=" + id + ", url=" + url;
    }

    public enum CloudProvider {
        UNKNOWN("?"),
        DROPBOX("Dropbox"),
        GOOGLE_DRIVE("Google Drive");

        /**
         * This is the display label of the provider; UNKNOWN shows "?".
         */
        public String name;

        CloudProvider(String name) {
            this.name = name;
        }
    }

    public String id;
    public String url;
    public String mimeType;
    public String filename;
    public String userAgent;
    public String referrer;
    public long contentLength;
    public String cookies;
    public int port;
    public CloudProvider provider;
    public int destination;
}

/*
 * Finds how long a host's public suffix is by asking okhttp's bundled public suffix database for
 * the registrable domain and measuring what follows its first dot. The database is loaded once in
 * the constructor and reused for every lookup.
 */
package unnamed;

import java.util.Locale;

import okhttp3.internal.publicsuffix.PublicSuffixDatabase;

/**
 * Finds the public suffix of a host name (".com", ".co.uk", ...) so a letter tile can show the
 * registrable name before it. The suffix rules are the public suffix list that okhttp ships.
 */
public final class SuffixParser {
    private static final String LOGTAG = "SuffixParser";

    private final PublicSuffixDatabase database;

    /** Throws if the suffix list can not be had; callers then fall back to the host's letter. */
    public SuffixParser() {
        database = PublicSuffixDatabase.get();
    }

    /**
     * The length of the host's public suffix with its leading dot, e.g. 6 for "www.example.co.uk",
     * or -1 when the host is itself a public suffix or not a host name.
     */
    public int getSuffixLength(String host) {
        // Lowercasing with Locale.US keeps the result independent of the device locale, where some
        // languages map letters such as 'I' differently.
        String registrable = database.getEffectiveTldPlusOne(host.toLowerCase(Locale.US));
        if (registrable == null || registrable.indexOf('.') < 0) {
            return -1;
        }
        return registrable.length() - registrable.indexOf('.');
    }
}

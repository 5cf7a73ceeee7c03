// Stand-in for the product's hidden relay client, whose relay address and access token are kept
// encoded in the product and are not decoded here; see the class comment.
package com.fenvoro.lemonade.chestnut;

/**
 * Stand-in for the product's hidden relay client, whose relay address and access token are kept
 * encoded in the product and are not decoded here. This one names a relay on a placeholder host;
 * the same JVM proxy setting that sends the app's other hosts to the local server stand-in sends
 * this one there too, where the relay's handler answers. The token is a placeholder as well.
 */
public final class ChestnutClient {
    private static final String LOGTAG = ChestnutClient.class.getCanonicalName();

    private static final ChestnutClient instance = new ChestnutClient();

    public static ChestnutClient getInstance() {
        return instance;
    }

    /** The relay's address; the request to relay goes in its url parameter. */
    public String gre() {
        return "http://relay.example/chestnut/relay";
    }

    /** The relay's access token. */
    public String grak() {
        return "standin-token";
    }
}

/*
 * Holds a server address and port for the native side. Callers rewrite a download URL through
 * nativeBuildRequestToProxyWithUrl and call nativeShutdown when finished.
 */
package com.fenvoro.lemonade;

/**
 * Java peer of the engine's download proxy for one remote browser server (rbsAddr:port). A file
 * the page asked for is fetched through that server, which holds the page's session, rather than
 * from the origin directly. The work is native (libpuffin, loaded by DownloadService); one proxy
 * serves every download to the same server until nativeShutdown.
 */
public class DownloadProxy {
    private static final String LOGTAG = DownloadProxy.class.getCanonicalName();

    /** The server's address and port, read by the native side. */
    final String rbsAddr;
    final int port;

    /**
     * The fields are final, so a proxy stays bound to one server, and another server needs another
     * proxy.
     */
    public DownloadProxy(String rbsAddr, int port) {
        this.rbsAddr = rbsAddr;
        this.port = port;
    }

    /**
     * The URL that fetches url through the server, or "" when no such request can be built (the
     * caller then opens url itself).
     */
    public native String nativeBuildRequestToProxyWithUrl(String url);

    /** Ends the proxy's connection to the server. */
    public native void nativeShutdown();
}

/*
 * Carries a download's request details. The DownloadDatabase inserts copy its url into webpage,
 * its port into rbsPort, and its other matching fields into a new row.
 */
package unnamed;

public final class DownloadRequest
{
    public boolean incognito;
    public long contentLength;
    public long downloadedBytes;
    public long id;
    public String url;
    public String filename;
    public String path;
    public String mimeType;
    public String cookie;
    public double progress;
    public DownloadPrompt.CloudProvider provider;
    
    public String referrer;
    public String userAgent;
    public String rbsAddr;
    public int port;
    
    public String downloadId;
}

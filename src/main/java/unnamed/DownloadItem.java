/*
 * Holds one downloads row as filled by DownloadDatabase.getDownloadItem. The -1 and empty defaults
 * remain only on an item not filled from a row, and inProgressToCloud is derived from the etag
 * marker rather than stored.
 */
package unnamed;

public final class DownloadItem
{
    public long id = -1;
    public String filename = "";
    public String path = "";
    public String webpage = "";
    public long time = -1;
    public long size = -1;
    public long currentSize = -1;
    public boolean isCloud = false;
    public String cloudServer = "";
    public long requestId = -1;
    public String downloadId = "";
    public String cookie = "";
    public String mimeType = "";
    public String referrer = "";
    public String userAgent = "";
    public String rbsAddr = "";
    public long rbsPort = -1;
    public boolean canceled = false;
    public String etag = "";
    public boolean inProgressToCloud = false;
}

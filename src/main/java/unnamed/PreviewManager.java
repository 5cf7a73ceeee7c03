/*
 * A process-wide singleton that parses preview deep-link URIs and records the preview state in
 * volatile fields. The first URI form enters container or debug preview and sets previewUrl and
 * containerId. The second form leaves preview, but only for the container that is currently set.
 * Any other URI logs a warning and changes nothing.
 */
package unnamed;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

class PreviewManager {
  static final class PreviewMode {

    public static final int MODE_DEFAULT = 1;

    public static final int MODE_CONTAINER = 2;

    public static final int MODE_DEBUG = 3;

    private static final int[] allModes = {
      MODE_DEFAULT, MODE_CONTAINER, MODE_DEBUG};

    /**
     * Returns a clone so that callers cannot alter the shared array.
     */
    public static int[] values() {
      return allModes.clone();
    }

    protected PreviewMode() {}
  }

  private static PreviewManager instance = null;

  /**
   * Written only inside the synchronized handlePreviewUri; volatile so that readers without the
   * lock still see the latest values.
   */
  volatile int previewMode = PreviewMode.MODE_DEFAULT;
  volatile String previewUrl = null;
  volatile String containerId = null;
  private volatile String previewQuery = null;

  /**
   * Returns the text after '=' in the first '&'-separated parameter, e.g. "id=ABC&gtm_auth=x"
   * gives "ABC"; throws if that parameter has no '='.
   */
  private static String extractContainerId(String previewUrl) {
    String[] params = previewUrl.split("&");
    String[] keyValue = params[0].split("=");
    return keyValue[1];
  }

  /**
   * The instance is created lazily under the class lock, so concurrent first calls share one
   * instance.
   */
  static PreviewManager getInstance() {
    synchronized (PreviewManager.class) {
      if (instance == null) {
        instance = new PreviewManager();
      }
      return instance;
    }
  }

  final synchronized boolean handlePreviewUri(Uri uri) {
    String uriString;
    try {
      // The whole URI is decoded before matching, so encoded separators are matched as plain
      // characters.
      uriString = URLDecoder.decode(uri.toString(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return false;
    }

    if (uriString.matches(
            "^tagmanager.c.\\S+:\\/\\/preview\\/p\\?id=\\S+&gtm_auth=\\S+&gtm_preview=\\d+(&gtm_debug=x)?$")) {
      TagManagerLog.verbose("Container preview url: " + uriString);
      // A trailing gtm_debug=x selects debug mode; otherwise the mode is container preview.
      previewMode =
          uriString.matches(".*?&gtm_debug=x$")
              ? PreviewMode.MODE_DEBUG
              : PreviewMode.MODE_CONTAINER;

      // The debug flag is stripped so that previewUrl and the id parse see the same query. For
      // example, "id=X&gtm_auth=a&gtm_preview=1&gtm_debug=x" gives previewUrl
      // "/r?id=X&gtm_auth=a&gtm_preview=1" and containerId "X".
      previewQuery = uri.getQuery().replace("&gtm_debug=x", "");
      if (previewMode == PreviewMode.MODE_CONTAINER || previewMode == PreviewMode.MODE_DEBUG) {
        previewUrl = "/r?" + previewQuery;
      }
      containerId = extractContainerId(previewQuery);
      return true;
    } else if (uriString.matches(
            "^tagmanager.c.\\S+:\\/\\/preview\\/p\\?id=\\S+&gtm_preview=$")) {
      String uriCid = extractContainerId(uri.getQuery());
      // Exiting requires the id to match the current containerId; containerId itself is kept after
      // exit.
      if (uriCid.equals(containerId)) {
        TagManagerLog.verbose("Exit preview mode for container: " + containerId);
        previewMode = PreviewMode.MODE_DEFAULT;
        previewUrl = null;
        return true;
      } else {
        return false;
      }
    }

    TagManagerLog.warning("Invalid preview uri: " + uriString);
    return false;
  }
}

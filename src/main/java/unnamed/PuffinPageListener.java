package unnamed;

import com.fenvoro.lemonade.NavigationHistoryInfo;
import com.fenvoro.lemonade.PuffinPage;

/**
 * Listener of current visiting Puffin Page
 *
 */
public interface PuffinPageListener {

    boolean isHomeVisible();

    void onExitFullscreen();
    /**
     * A page went fullscreen: mode 3 immersive, 0 keeps the system bars.
     */
    void onEnterFullscreen(int mode);

    void onPageCreated(PuffinPage page);

    void onNavigationHistoryChanged(PuffinPage page, NavigationHistoryInfo backForwardListInfo);

    void onPageLoadProgress(PuffinPage page, int progress);

    void onPageUrlChanged(PuffinPage page, String url);

    void runFileChooser(PuffinPage page, boolean forImages, String acceptType, boolean includeCamera);

    void onStartIntent(PuffinPage page, String url);

    /**
     * Takes only the URL, with no page argument: a new tab opens on it.
     */
    void openInNewTab(String url);

    void onPageTitleChanged(PuffinPage page, String title);

    void onPageLoadFailed(PuffinPage page, String url);

    /**
     * The user's answer goes back through page.respondToDialog; PuffinPage does not read the
     * boolean returned.
     */
    boolean onBeforeUnloadDialog(PuffinPage page, boolean isReload, boolean allowSuppress);

    void onPageClosed(PuffinPage page);

    void onCloseWindow(PuffinPage page);


    void onPageFocused(PuffinPage page);

    boolean onJavaScriptConfirm(final PuffinPage page,
                                String url,
                                String message,
                                final boolean allowSuppress);

    void setInputEnabled(boolean enabled);

    void registerDownload(String path, String mimeType);

    void onAskSavePassword(String username, String realm, PuffinPage.SavePasswordRequest request);

    boolean onJavaScriptAlert(final PuffinPage page,
                          final String url,
                          final String message,
                          final boolean allowSuppress);


    boolean onJavaScriptPrompt(final PuffinPage page, final String url,
                             final String message, final String defaultValue,
                             final boolean allowSuppress);

    void onScrollChanged(int scrollX, int scrollY);

    /**
     * A video of the page went fullscreen.
     */
    void onVideoFullscreen();

}

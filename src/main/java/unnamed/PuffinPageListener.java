package unnamed;

import com.fenvoro.lemonade.NavigationHistoryInfo;
import com.fenvoro.lemonade.PuffinPage;

/**
 * Listener of current visiting Puffin Page
 *
 */
public interface PuffinPageListener {

    boolean isHomeVisible();

    void onShowHome();
    /**
     * Unlike onPageLoadProgress, this carries no page, so it cannot tell pages apart.
     */
    void onProgressChanged(int progress);

    void onPageCreated(PuffinPage page);

    void onNavigationHistoryChanged(PuffinPage page, NavigationHistoryInfo backForwordListInfo);

    void onPageLoadProgress(PuffinPage page, int progress);

    void onPageTitleChanged(PuffinPage page, String title);

    void onPageSecurityChanged(PuffinPage page, boolean isHttpsPage, String domain, boolean isCOPPA);

    void onPageIconChanged(PuffinPage page, String url);

    /**
     * Takes only the URL, with no page argument.
     */
    void onUrlChanged(String url);

    void onPageStarted(PuffinPage page, String url);

    void onPageLoadFailed(PuffinPage page, String errorMsg);

    /**
     * The boolean return reports a decision back to the caller.
     */
    boolean onBackPressedIntercept(PuffinPage page, boolean canGoBack, boolean canGoForward);

    void onPageClosed(PuffinPage page);

    void onPageActivated(PuffinPage page);


    void onPageFocused(PuffinPage page);

    boolean onPermissionRequest(final PuffinPage page,
                                String url,
                                String resource,
                                final boolean autoLogin);

    void setInputEnabled(boolean enabled);

    void onMessage(String url, String text);

    void onJavascriptDialog(String message, String url, PuffinPage.SavePasswordRequest dialogType);

    boolean onAuthRequest(final PuffinPage page,
                          final String hostName,
                          final String userName,
                          final boolean isCorrectPw);


    boolean handleFormSubmit(final PuffinPage page, final String url,
                             final String encodedFormUrl, final String postData,
                             final boolean isExternal);

    void onScrollChanged(int scrollX, int scrollY);

    /**
     * A video of the page went fullscreen.
     */
    void onReset();

}

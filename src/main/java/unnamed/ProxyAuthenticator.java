/*
 * Answers an OkHttp proxy authentication challenge using the first proxy configured for the failed
 * request's URL. Only the first challenge is read. If that proxy has a username and the request
 * carried no Proxy-Authorization header, a basic or digest authenticator builds the retried
 * request. If a proxy exists but either condition fails, the browser client is told that proxy
 * credentials are needed. A null return makes OkHttp stop retrying.
 */
package unnamed;

import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.lemonade.ProxySetting;

import java.io.IOException;
import java.util.List;

import okhttp3.Authenticator;
import okhttp3.Challenge;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Proxy authenticator
 */
public final class ProxyAuthenticator implements Authenticator {

  @Override
  public final Request authenticate(Route route, Response response) throws IOException {
    Authenticator authenticator;
    Request request = null;
    List<Challenge> challenges = response.challenges();
    if (!challenges.isEmpty()) {
      Challenge challenge = challenges.get(0);

      ProxySetting[] proxyList = LemonUtilities.getProxyList(response.request().url().toString());
      String proxyHeader = response.request().header("Proxy-Authorization");
      // only try use the credentials from system when there has no
      // credentials been set
      if (proxyList.length > 0 && !proxyList[0].mUsername.isEmpty() && (proxyHeader == null || proxyHeader.isEmpty())) {
        String username = proxyList[0].mUsername;
        String password = proxyList[0].mPassword;
        // The scheme is compared in lower case; any scheme other than basic or digest leaves the
        // authenticator null, so null is returned.
        String scheme = challenge.scheme().toLowerCase();
        authenticator = null;
        if (scheme.equals("basic")) {
          authenticator = new BasicProxyAuthenticator(username, password);
        } else if (scheme.equals("digest")) {
          authenticator = new DigestProxyAuthenticator(username, password);
        }
        if (authenticator != null) {
          request = authenticator.authenticate(route, response);
        }
      } else if (proxyList.length > 0) {
        // Reached when credentials were already sent or the stored username is empty, so the same
        // stored credentials are never retried; null is still returned.
        BrowserClient.getInstance().onNeedProxyAuthenticationNativeCallback(proxyList[0].mType, proxyList[0].mAddress, proxyList[0].mPort, challenge.realm());
      }
    }
    return request;
  }
}

/*
 * Answers a proxy's authentication challenge by sending the failed request again with a Basic
 * Proxy-Authorization header built from the stored user name and password.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okio.ByteString;

public final class BasicProxyAuthenticator implements Authenticator {
    private final String mUsername;
    private final String mPassword;

    public BasicProxyAuthenticator( String username, String password ) {
        mUsername = username;
        mPassword = password;
    }

    @Override
    public final Request authenticate( Route route, Response response ) throws IOException {
        Request request = response.request();

        // The credential is user:password encoded as ISO-8859-1 bytes, then Base64. The challenge
        // is not inspected, so every challenge gets the same header.
        String credential = ByteString.encodeString( mUsername + ":" + mPassword, StandardCharsets.ISO_8859_1 ).base64();
        return request.newBuilder()
                .header( "Proxy-Authorization", "Basic " + credential )
                .build();
    }
}

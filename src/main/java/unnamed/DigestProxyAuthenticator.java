/*
 * Answers a proxy's Digest challenge. It parses the Proxy-Authenticate header into name/value
 * pairs, computes the MD5 response from the stored credentials, the server nonce and the request
 * line, and returns the request with a Proxy-Authorization header. One MessageDigest and one
 * client nonce, both set in the constructor, are shared by every call, and the nonce count is
 * always 00000001.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public final class DigestProxyAuthenticator implements Authenticator {
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    private final String mUsername;
    private final String mPassword;

    private MessageDigest md5Digest = null;
    private String cnonce = null;

    public DigestProxyAuthenticator( String username, String password ) {
        mUsername = username;
        mPassword = password;

        try {
            md5Digest = MessageDigest.getInstance( "MD5" );
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException( "Cannot find MD5 MessageDigest" );
        }

        // md5Digest must already be set, since md5Hex uses it. The client nonce is the MD5 hex of
        // the construction time in milliseconds, and every later challenge reuses it.
        cnonce = md5Hex( String.valueOf( System.currentTimeMillis() ) );
    }

    /**
     * Gives the lowercase hex of the MD5 of the input's ISO-8859-1 bytes, two characters per byte
     * with the high nibble first, so a byte 0x3C becomes 3c. It returns null if the encoding or
     * the digest length is unexpected.
     */
    private String md5Hex( String input ) {
        try {
            byte[] hash = md5Digest.digest( input.getBytes( "ISO-8859-1") );
            if( hash.length != 16 )
                return null;

            char[] resultCharArray = new char[32];
            int index = 0;
            for( int i = 0; i < 16; ++i ) {
                int lowerDigitIndex = hash[i] & 0xf;
                int upperDigitIndex = (hash[i] & 0xf0) >> 4;
                resultCharArray[index] = HEX_DIGITS[upperDigitIndex];
                resultCharArray[index+1] = HEX_DIGITS[lowerDigitIndex];
                index += 2;
            }

            return new String( resultCharArray );
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    public final Request authenticate( Route route, Response response ) throws IOException {
        Request request = response.request();
        // The realm comes from OkHttp's parsed first challenge; the other parameters are parsed by
        // hand from the raw header below.
        String realm = response.challenges().get( 0 ).realm();
        String challengeHeader = response.header( "Proxy-Authenticate" );

        Map<String, String> challengeParams = new HashMap<>();
        // The header is split on a comma followed by whitespace, then each part on its first '='.
        // Parts without '=' are dropped, and one surrounding pair of quotes is stripped, so
        // nonce="abc" maps nonce to abc. The first part's key keeps the scheme word, e.g. Digest
        // realm.
        for( String part : challengeHeader.split( ",\\s+" ) ) {
            String[] tokens = part.trim().split( "=", 2 );
            if( tokens.length > 1 ) {
                String key = tokens[0];
                String value = tokens[1];

                if( value.charAt( 0 ) == '"' )
                    value = value.substring( 1 );

                if( value.charAt( value.length() - 1 ) == '"' )
                    value = value.substring( 0, value.length() - 1 );

                challengeParams.put( key, value );
            }
        }

        String method  = "";
        String path =  "";

        // Through a tunnel, the digested method and URI are CONNECT and host:443; otherwise they
        // are the request's method and its path without the query.
        if( route.requiresTunnel() ) {
            method  = "CONNECT";
            path = request.url().host() + ":" + request.url().port();
        } else {
            method  = request.method();
            path = request.url().uri().getPath();
        }

        boolean useQop = false;

        // qop is used only if its comma-separated list contains auth exactly, and it is then
        // narrowed to auth. With no qop, or only other values, the older form without cnonce and
        // nc is used.
        String qop = challengeParams.get( "qop" );
        if( qop !=null && !qop.isEmpty() ) {
            List<String> tokens = Arrays.asList( qop.split( "," ) );
            if( tokens.contains( "auth" ) ) {
                qop = "auth";
                challengeParams.put( "qop", qop );
                useQop = true;
            }
        }
        
        String algorithm = challengeParams.get( "algorithm" );
        String ha1;

        // For MD5-sess, HA1 is hashed again with the server nonce and the client nonce; any other
        // algorithm, or none, uses MD5(user:realm:password).
        if( algorithm != null && algorithm.equals( "MD5-sess" ) ) {
            String hash1 = md5Hex( mUsername + ":" + realm + ":" + mPassword );
            ha1 = md5Hex( hash1 + ":" + challengeParams.get( "nonce" ) + ":" + cnonce );
        } else {
            ha1 = md5Hex( mUsername + ":" + realm + ":" + mPassword );
        }

        String ha2 = md5Hex( method + ":" + path );
        String digest;

        // With qop the response is MD5(HA1:nonce:nc:cnonce:qop:HA2); without it,
        // MD5(HA1:nonce:HA2).
        if( useQop )
            digest = md5Hex( ha1 + ":" + challengeParams.get( "nonce" ) + ":" + "00000001" + ":" + cnonce + ":" + challengeParams.get( "qop" ) + ":" + ha2 );
        else
            digest = md5Hex( ha1 + ":" + challengeParams.get( "nonce" ) + ":" + ha2 );

        StringBuilder builder = new StringBuilder();
        builder.append( "Digest " );

        builder.append( "username=\"" + mUsername + "\"" );
        builder.append( ", realm=\"" + realm + "\"" );
        builder.append( ", nonce=\"" + challengeParams.get( "nonce" ) + "\"" );

        if( useQop ) {
            builder.append( ", qop=" + challengeParams.get( "qop" ) );
            builder.append( ", nc=" + "00000001" );
            builder.append( ", cnonce=\"" + cnonce + "\"" );
        }

        // The algorithm is echoed only when the challenge named one, and opaque is copied back
        // only when present.
        if( algorithm != null )
            builder.append( ", algorithm=\"" + algorithm + "\"" );

        builder.append( ", uri=\"" + path + "\"" );
        builder.append( ", response=\"" + digest + "\"" );

        if( challengeParams.get( "opaque" ) != null )
            builder.append( ", opaque=\"" + challengeParams.get( "opaque" ) + "\"" );

        return request.newBuilder()
                .header( "Proxy-Authorization", builder.toString() )
                .build();
    }
}

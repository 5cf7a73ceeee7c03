/*
 * Runs one HTTP or HTTPS request through OkHttp, built up step by step by setter calls and then
 * run either synchronously through execute, which returns the OkHttp Response, or through
 * StartNativeCallback, which enqueues the call and blocks the caller until FetchCallback has
 * stored the code, message, timeout flag and body. The constructor checks the URL, picks a proxy
 * from LemonUtilities.getProxyList and creates the client and request builders that every setter
 * changes. Settings take effect only when a run builds from those builders. Results pass from the
 * OkHttp callback thread to the caller under the instance monitor, with a separate lock object for
 * wait and notify, and the synchronized getters read them after the run. For HTTPS, a CA file can
 * be added to the trust store together with a custom hostname verifier.
 */
package com.fenvoro.lemonade;

import androidx.annotation.Keep;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;
import unnamed.HostnameVerifier;
import unnamed.ProxyAuthenticator;

public class URLFetcher {
    private static final String LOGTAG = URLFetcher.class.getCanonicalName();
    /**
     * Every request body is sent as form-encoded data, whatever the method.
     */
    private static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded");

    private URL url;
    private String postData;
    private String method;  // GET PUT POST DELETE ...
    private boolean followRedirects;
    private boolean usingProxy;

    /**
     * Filled only when a response arrives; onFailure leaves it untouched, so after a failed run it
     * holds null or an earlier run's headers.
     */
    HttpHeader[] responseHeaders;
    @SuppressWarnings("unused")
    @Keep
    public class HttpHeader {
        public String key;
        public String value;
        public HttpHeader(String k, String v) {
            key = k;
            value = v;
        }
    }

    public synchronized HttpHeader[] getResponseHeadersNativeCallback() {
        return responseHeaders;
    }
    /**
     * Both builders live as long as the object: setters change them and each run builds from their
     * current state, so headers added through addHeader pile up across runs.
     */
    private OkHttpClient.Builder clientBuilder;
    private Request.Builder requestBuilder;

    /**
     * Guards only the finished flag; StartNativeCallback waits on it and setResult notifies it.
     */
    private Object lock;
    // Set under lock once the asynchronous request has delivered its result.
    private boolean finished;
    private boolean timedOut;
    /**
     * 0 means no HTTP response was received.
     */
    private int responseCode;
    private String responseBody;
    private String errorMessage;

    private final class FetchCallback implements Callback {
        /**
         * Stores all four results under the instance monitor, the same one the getters and the
         * final read in StartNativeCallback use, and sets finished inside that monitor, so the
         * woken waiter cannot read responseBody until this whole block has exited. It also
         * overwrites errorMessage, including any text left there by setCACertFileNativeCallback.
         */
        final void setResult(int code, String message, boolean timeout, String response) {
            synchronized (URLFetcher.this) {
                responseCode = code;
                errorMessage = message;
                timedOut = timeout;
                responseBody = response;

                synchronized (lock) {
                    finished = true;
                    lock.notify();
                }
                url.toString();
            }
        }

        public FetchCallback() {}

        @Override
        public final void onFailure(Call call, IOException e) {
            setResult(0,
                      e.getMessage(),
                      e instanceof SocketTimeoutException,
                      "");
        }

        @Override
        public final void onResponse(Call call, Response response) throws IOException {
            // One HttpHeader per name/value pair.
            responseHeaders = new HttpHeader[response.headers().size()];
            Headers responseHeader = response.headers();
            for(int i=0; i<responseHeader.size() ;i++){
                String key = responseHeader.name(i);
                String value = responseHeader.value(i);
                responseHeaders[i] = new HttpHeader(key,value);
            }
            // The message stays empty on success. The body is read fully into a string here; a
            // body cut short or timed out is a failure, as the waiting thread must hear of it.
            String body;
            try {
                body = response.body().string();
            } catch (IOException e) {
                // The headers stored above stay in place even though the run is reported as a
                // failure with code 0.
                onFailure(call, e);
                return;
            }
            // A non-2xx reply still counts as delivered: a 404 gives code 404, its status message
            // and the error page as the body.
            setResult(response.code(),
                    response.isSuccessful() ? "" : response.message(),
                    false,
                    body);
        }
    }

    private HostnameVerifier hostnameVerifier;

    /**
     * A string that fails URI syntax becomes an IOException before URL parses it; a URL that
     * OkHttp cannot take, such as an ftp one, passes both checks and fails at the HttpUrl check
     * below.
     */
    public URLFetcher(String urlString) throws IOException {
        // Defaults: a GET with no data that follows redirects.
        postData = "";
        method = "GET";
        followRedirects = true;
        responseBody = "";
        try {
            new URI(urlString);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        url = new URL(urlString);

        lock = new Object();

        // proxy type 0 means no proxy, type 1 an HTTP proxy (as LemonUtilities.getProxyList writes)
        ProxySetting[] proxies = LemonUtilities.getProxyList(url.toString());
        // Any nonzero type counts as proxied, but only type 1 installs a proxy below.
        usingProxy = proxies.length > 0 && proxies[0].mType != 0;

        clientBuilder = new OkHttpClient.Builder();
        Request.Builder builder = new Request.Builder();
        if (url == null) {
            throw new NullPointerException("url == null");
        }
        HttpUrl httpUrl = HttpUrl.get(url);
        if (httpUrl == null) {
            throw new IllegalArgumentException("unexpected url: " + url);
        }
        requestBuilder = builder.url(httpUrl);
        // Only the first proxy entry is used; its address and port form an HTTP proxy, and the
        // ProxyAuthenticator is registered to answer that proxy's authentication challenges.
        if (usingProxy && proxies[0].mType == 1) {
            InetSocketAddress proxyAddress = new InetSocketAddress(proxies[0].mAddress, proxies[0].mPort);
            Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
            clientBuilder.proxy(proxy).proxyAuthenticator(new ProxyAuthenticator());
        }

        responseCode = 0;
        timedOut = false;
        errorMessage = "";
        hostnameVerifier = null;
    }

    /**
     * One-shot synchronous GET that returns the body as a string or throws IOException.
     */
    public static String fetch(String url) throws IOException {
        try {
            URLFetcher fetcher = new URLFetcher(url);
            // setTimeoutNativeCallback also sets the connect timeout, so the connect timeout has
            // to be set after it: the result is 5000 ms to connect and 3000 ms to read and write.
            fetcher.setTimeoutNativeCallback(3000);
            fetcher.setConnectTimeoutNativeCallback(5000);
            Response response = fetcher.execute();

            if (!response.isSuccessful()) {
                String message = response.toString();
                // The body is closed before throwing, because no caller receives the response to
                // close it.
                response.body().close();
                throw new IOException("URLFetcher returns error: " + message);
            }

            return response.body().string();
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Returns null when the constructor throws, so callers must check for null.
     */
    public static URLFetcher getInstanceNativeCallback(String urlString) {
        URLFetcher fetcher = null;
        try {
            fetcher = new URLFetcher(urlString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fetcher;
    }

    /**
     * Builds a trust store from the system trust store plus every certificate in the file at path,
     * then installs it and a fresh HostnameVerifier on the client builder. For plain HTTP it
     * returns at once and no verifier is created.
     */
    public void setCACertFileNativeCallback(String path) {
        if (!url.getProtocol().equals("https"))
            return;

        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            String keyStorePath = System.getProperty("javax.net.ssl.trustStore");
            FileInputStream in = null;
            try {
                if (keyStorePath != null)
                    in = new FileInputStream(keyStorePath);
                // When the trustStore property is unset, load with a null stream creates an empty
                // store, so only the file's certificates are trusted.
                keyStore.load(in, null);
            } finally {
                LemonUtilities.closeQuietly(in);
            }

            in = null;
            try {
                in = new FileInputStream(path);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                int index = 0;
                // Each certificate gets its own alias: a file holding three certificates adds
                // custom0, custom1 and custom2.
                for (Certificate cert : cf.generateCertificates(in)) {
                    keyStore.setCertificateEntry("custom" + index++, cert);
                }
            } finally {
                LemonUtilities.closeQuietly(in);
            }

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Exactly one X509 trust manager is required, because the socket factory call below
            // needs it alongside the SSL context.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }

            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

            // A second direct call installs a new verifier, dropping any hostname or trusted names
            // set on the earlier one.
            hostnameVerifier = new HostnameVerifier();

            // apply to the client builder
            clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
            clientBuilder.hostnameVerifier(hostnameVerifier);

        } catch (Exception e) {
            // A failure before the verifier is built leaves hostnameVerifier null and the client's
            // TLS settings unchanged; the message is appended to errorMessage.
            errorMessage += e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * For HTTPS, the first call loads cacert.pem from the app's data directory. For plain HTTP the
     * name is sent as a Host header instead, added next to any earlier header of that name.
     */
    public void setHostnameNativeCallback(String hostname) {
        if (url.getProtocol().equals("https")) {
            if (hostnameVerifier == null) {
                setCACertFileNativeCallback(LemonUtilities.getDataDir() + "app_certificate/cacert.pem");
            }
            // Still null when the CA file failed to load (its error is in errorMessage); the
            // request then keeps the client's default checks against the URL's own host.
            if (hostnameVerifier != null) {
                hostnameVerifier.overrideHostname = hostname;
            }
        } else
            requestBuilder.addHeader("Host", hostname);
    }

    /**
     * Applies only to HTTPS and uses the same lazy CA load; for plain HTTP the names are ignored.
     */
    public void addHostnamesNativeCallback(String[] hostnames) {
        if (url.getProtocol().equals("https")) {
            if (hostnameVerifier == null) {
                setCACertFileNativeCallback(LemonUtilities.getDataDir() + "app_certificate/cacert.pem");
            }
            if (hostnameVerifier != null) {
                hostnameVerifier.addTrustedNames(hostnames);
            }
        }
    }

    public void setConnectTimeoutNativeCallback(int ms) {
        clientBuilder.connectTimeout(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Sets the connect timeout as well, replacing any value set earlier through
     * setConnectTimeoutNativeCallback.
     */
    public void setTimeoutNativeCallback(int ms) {
        clientBuilder.connectTimeout(ms, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(ms, TimeUnit.MILLISECONDS);
        clientBuilder.writeTimeout(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Forces POST. A later setMethodNativeCallback still overrides it. Empty data sends an empty
     * body, since POST and PUT must carry one.
     */
    public void setPostDataNativeCallback(String data) {
        postData = data;
        method = "POST";
    }

    public void addExtraHttpHeadersNativeCallback(String key, String value) {
        requestBuilder.addHeader(key, value);
    }

    /**
     * Any string is accepted here; OkHttp checks it when the request is built, and with data set,
     * GET or HEAD is rejected at that point.
     */
    void setMethodNativeCallback(String newMethod) {
        method = newMethod;
    }
    /**
     * Applied to the client only when a run builds it.
     */
    void setEnableRedirectNativeCallback(boolean enableRedirect) {
        followRedirects = enableRedirect;
    }

    /**
     * The getters read under the instance monitor, so they see one setResult's values together.
     */
    public synchronized boolean isTimeoutNativeCallback() {
        return timedOut;
    }

    public synchronized int getResponseCodeNativeCallback() {
        return responseCode;
    }

    public synchronized String getErrorMessageNativeCallback() {
        return errorMessage;
    }

    /**
     * Builds the request and client, enqueues the call and blocks this thread until FetchCallback
     * reports, then returns the body; the code, message and timeout flag are then read through the
     * getters.
     */
    public String StartNativeCallback() {
        RequestBody requestBody = null;
        // A body is sent when there is data or the method needs one: GET with empty data sends
        // none, while POST with empty data sends an empty form body.
        if (!postData.isEmpty() || HttpMethod.requiresRequestBody(method))
            requestBody = RequestBody.create(FORM_MEDIA_TYPE, postData);

        Request request = requestBuilder.method(method, requestBody).build();
        url.toString();
        clientBuilder.followRedirects(followRedirects);
        OkHttpClient client = clientBuilder.build();

        Call realCall = client.newCall(request);
        FetchCallback urlFetcherCallback = new FetchCallback();
        synchronized (lock) {
            // Cleared before enqueueing so a second run waits for its own result rather than the
            // previous one.
            finished = false;
        }
        realCall.enqueue(urlFetcherCallback);
        try {
            synchronized (lock) {
                // The loop covers a notify that comes before wait starts and any spurious wake-up.
                while (!finished) {
                    lock.wait();
                }
            }
        } catch (InterruptedException e) {
            // On interrupt the wait ends early and the method returns whatever responseBody holds,
            // which is the constructor's empty string or an earlier run's body if no result has
            // arrived.
            e.printStackTrace();
        }

        // Blocks until setResult has left its block, so the body read here matches the flag that
        // ended the wait.
        synchronized (this) {
            return responseBody;
        }
    }

    /**
     * Runs on the caller's thread and leaves responseCode, errorMessage and the other stored
     * results untouched; the caller owns the returned Response and must close its body.
     */
    public final Response execute() throws IOException {
        RequestBody requestBody = null;
        if (!postData.isEmpty() || HttpMethod.requiresRequestBody(method))
            requestBody = RequestBody.create(FORM_MEDIA_TYPE, postData);

        Request request = requestBuilder.method(method, requestBody).build();
        url.toString();
        clientBuilder.followRedirects(followRedirects);
        OkHttpClient client = clientBuilder.build();
        Call realCall = client.newCall(request);
        Response response = realCall.execute();

        url.toString();
        response.request().url().toString();

        return response;
    }
}

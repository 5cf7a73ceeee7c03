package com.fenvoro.lemonade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.ShadowBrowserClient;
import unnamed.PuffinPageListener;

/**
 * The engine client: connecting through the engine stand-in, a page's load reaching the
 * controller, the page's back/forward list, and the pivot listeners outliving the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserClientTest {
    /** Every call the client and its pages make to the controller and the host, as "name arg...". */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private BrowserClient client;
    private PuffinPageListener controller;

    /** A controller and host callbacks that only note the calls they get. */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                StringBuilder call = new StringBuilder(method.getName());
                for (Object arg : args == null ? new Object[0] : args) {
                    call.append(' ').append(arg instanceof PuffinPage ? "page" : String.valueOf(arg));
                }
                calls.add(call.toString());
                Class<?> returns = method.getReturnType();
                return returns == boolean.class ? Boolean.FALSE : returns == int.class ? Integer.valueOf(0) : null;
            }
        });
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LemonUtilities.setApplicationContext(activity.getApplicationContext());
        controller = recorder(PuffinPageListener.class);
        client = BrowserClient.getOrCreate(activity, controller, recorder(BrowserClient.ClientCallbacks.class), "key", false);
        PuffinContentView.create(activity, client.windowAndroid);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        ShadowBrowserClient.reset();
    }

    private PuffinPage open(String url) {
        PuffinPage page = PuffinPage.create(new PuffinPage.Params(activity, client, controller, false), url);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    @Test
    public void connectsAndAPageReportsItsLoad() {
        assertTrue(client.isConnected());
        assertTrue(calls.contains("setConnected true"));
        // No licence server answers, so the check fails and the app goes on unlicensed.
        assertFalse(client.licenseValid);

        PuffinPage page = open("https://www.example.com/news");

        assertEquals("https://www.example.com/news", page.url);
        assertEquals("www.example.com", page.getTitle());
        assertTrue(calls.contains("onPageTitleChanged page https://www.example.com/news"));
        assertTrue(calls.contains("onPageStarted page www.example.com"));
        assertEquals("onPageLoadProgress page 100", calls.get(calls.size() - 1));
    }

    @Test
    public void backAndForwardFollowThePageHistory() {
        PuffinPage page = open("https://a.example/");
        assertFalse(page.canGoBack());
        page.loadUrl("https://b.example/");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.canGoBack());

        page.goBack();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://a.example/", page.url);
        assertTrue(page.canGoForward());

        page.goForward();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://b.example/", page.url);
        assertFalse(page.canGoForward());
    }

    @Test
    public void pivotListenersOutliveTheActivity() {
        client.addPivotDataListener(recorder(BrowserClient.PivotDataListener.class));
        client.onDestroy();
        BrowserClient.getOrCreate(activity, controller, recorder(BrowserClient.ClientCallbacks.class), "key", false);

        ReflectionHelpers.callInstanceMethod(client, "onPivotDataChangedNativeCallback");

        assertTrue(calls.contains("onPivotDataChanged"));
    }
}

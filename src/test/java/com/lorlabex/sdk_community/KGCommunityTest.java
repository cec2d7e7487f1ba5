/*
 * Robolectric tests for the community singleton against a local HttpServer that records "METHOD
 * URI" for each request and answers every path with the current reply text. initWithConfig
 * triggers a GET /api/init and a single "init" callback, which the init helper waits for and
 * returns. openCommunity opens a KGH5View whose WebView loads the H5 URL, and the tests drive its
 * WebViewClient directly to simulate page loads, links and errors. Windows are closed and the
 * server stopped after each test.
 */
package com.lorlabex.sdk_community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.common.view.KGLoading;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.widget.KGViewGroup;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class KGCommunityTest {

    private HttpServer server;
    private final List<String> queries = new ArrayList<>();
    private final List<JSONObject> callbacks = new ArrayList<>();
    /**
     * Volatile because tests change it while the server's handler thread reads it; the default
     * gives a successful init with show, notice, name and img.
     */
    private volatile String reply = "{\"code\":200,\"data\":{\"show\":1,\"notice\":2,\"name\":\"hub\",\"img\":\"i.png\"}}";

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context on "/" catches every path, so each test sees both init and any later
        // request.
        server.createContext("/", exchange -> {
            queries.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // KGTools needs an activity before the SDK creates windows.
        KGTools.init(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() {
        for (KGViewGroup window : KGWindowManager.getWindows()) {
            window.closeCurrentWindow();
        }
        server.stop(0);
    }

    private String config(String baseUrl) {
        // The test passes the base URL in as it is, so a test can supply one with or without a
        // trailing slash, or an empty one.
        return "{\"baseUrl\":\"" + baseUrl + "\",\"userInfo\":{\"gameId\":\"g1\",\"fpid\":\"f1\",\"name\":\"Ann\",\"lang\":\"en\"}}";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 10 ms (about 2 s) of main-looper idling; on timeout it returns
        // quietly.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private JSONObject init(String baseUrl) throws Exception {
        // Returns the first callback after those already recorded, so each call gets its own init
        // result; if none arrives, get throws.
        int before = callbacks.size();
        KGCommunity.Instance().initWithConfig(config(baseUrl), callbacks::add);
        await(() -> callbacks.size() > before);
        return callbacks.get(before);
    }

    @Test
    public void initSendsProfileAndReportsServerData() throws Exception {
        JSONObject result = init(base() + "/");
        // The init request is a GET carrying os, sid, fpid, lang and gameid in the query.
        assertTrue(queries.get(0).startsWith("GET /api/init?os=android&sid="));
        assertTrue(queries.get(0).contains("&fpid=f1&lang=en&gameid=g1&"));
        assertEquals(0, result.getInt("code"));
        assertEquals("init", result.getString("type"));
        JSONObject data = result.getJSONObject("data");
        assertEquals(2, data.getInt("notice"));
        assertEquals("hub", data.getString("name"));
        // The server's img field comes back under the name imgUrl.
        assertEquals("i.png", data.getString("imgUrl"));
    }

    @Test
    public void initFailuresReportCode1001() throws Exception {
        reply = "{\"code\":500,\"msg\":\"down\"}";
        // A non-200 server code relays the server's msg as the message.
        assertEquals("down", init(base()).getString("message"));
        reply = "{\"code\":200}";
        // A 200 reply without data, and an unreachable server, both report code 1001.
        assertEquals(1001, init(base()).getInt("code"));
        server.stop(0);
        JSONObject noAnswer = init(base());
        assertEquals(1001, noAnswer.getInt("code"));
        assertEquals("init", noAnswer.getString("type"));

        // An empty baseUrl sends no callback at all; waiting the full timeout proves the count
        // stays at three.
        KGCommunity.Instance().initWithConfig(config(""), callbacks::add);
        await(() -> false);
        assertEquals(3, callbacks.size());
    }

    private KGH5View open() {
        // name and avatar contain '&', '?' and spaces, so the URL check below proves they are
        // encoded as query values.
        KGCommunity.Instance().sendMessageToSdk("{\"method\":\"openCommunity\",\"parameters\":{\"biTrackKey\":\"k9\",\"vipLV\":\"5\","
                + "\"name\":\"Ayla & Co\",\"avatar\":\"https://a.example/p.png?s=2&t=1\"}}");
        // Returns the open window of that class, or null when there is none.
        return KGWindowManager.getNativeWindow(KGH5View.class);
    }

    private static WebView webView(KGH5View view) {
        // Returns the first WebView child, or null if the view has none.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof WebView) {
                return (WebView) view.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void openShowsOneCommunityWindowOnTheH5Url() throws Exception {
        init(base());
        KGH5View view = open();
        assertTrue(view instanceof KGH5ViewImpl);
        String url = shadowOf(webView(view)).getLastLoadedUrl();
        assertEquals(KGCommunity.Instance().getConfig().getH5Url(), url);
        assertTrue(url.startsWith(base() + "/ss?gameid=g1&"));
        assertTrue(url.contains("&track_key=k9&") && url.endsWith("&vip_lv=5"));
        assertEquals("Ayla & Co", Uri.parse(url).getQueryParameter("name"));
        assertEquals("https://a.example/p.png?s=2&t=1", Uri.parse(url).getQueryParameter("avatar"));
        // A loading overlay sits at index 0 until the page finishes.
        assertTrue(view.getChildAt(0) instanceof KGLoading);
        int children = view.getChildCount();

        shadowOf(webView(view)).getWebViewClient().onPageFinished(webView(view), url);
        // Finishing the page removes two children, the loading overlay among them.
        assertEquals(children - 2, view.getChildCount());
        // Opening again returns the same window instead of adding a second.
        assertEquals(view, open());
        assertEquals(1, KGWindowManager.getWindows().size());
    }

    @Test
    public void pageLinksShareAndClose() throws Exception {
        init(base());
        KGH5View view = open();
        WebView web = webView(view);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A /share link is handled natively and becomes a share_url callback with the decoded url
        // as linkAddress and loginfo as logInfo.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://h5.example/share?url=https%3A%2F%2Fa.b&loginfo=L1"));
        JSONObject share = callbacks.get(callbacks.size() - 1).getJSONObject("data");
        assertEquals("share_url", share.getString("sdkEvent"));
        assertEquals("https://a.b", share.getString("linkAddress"));
        assertEquals("L1", share.getString("logInfo"));
        // Other page links stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://h5.example/post/3"));

        int before = callbacks.size();
        // A /close link removes the window and reports close_community_view, then a fresh init
        // request follows, making two server requests in total.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://h5.example/close"));
        assertNull(KGWindowManager.getNativeWindow(KGH5View.class));
        assertEquals("close_community_view", callbacks.get(before).getJSONObject("data").getString("sdkEvent"));
        await(() -> callbacks.size() > before + 1);
        assertEquals("init", callbacks.get(before + 1).getString("type"));
        assertEquals(2, queries.size());
    }

    @Test
    public void loadErrorClosesReportsAndShowsHint() throws Exception {
        init(base());
        KGH5View view = open();
        WebView web = webView(view);
        // A load error closes the window, sends a loading-failed BI event and shows a hint with
        // the failure message.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", base());

        assertNull(KGWindowManager.getNativeWindow(KGH5View.class));
        List<String> events = new ArrayList<>();
        for (JSONObject json : callbacks) {
            JSONObject data = json.optJSONObject("data");
            events.add(json.getString("type") + ":" + (data == null ? "" : data.optString("sdkEvent")));
        }
        assertTrue(events.contains("bi:sdk_homepage_loading_failed"));
        KGHintView hint = KGWindowManager.getNativeWindow(KGHintView.class);
        assertNotNull(hint);
        ArrayList<android.view.View> shown = new ArrayList<>();
        hint.findViewsWithText(shown, "The page failed to load. Please try again later.", android.view.View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }
}

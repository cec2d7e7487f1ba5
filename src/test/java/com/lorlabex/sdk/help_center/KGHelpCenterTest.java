/*
 * Robolectric tests that drive the help-center singleton only through JSON messages passed to
 * sendMessageToSdk, after initWithConfig has stored a config and a callback that appends each
 * outgoing event to the events list. Each test then checks three things: which windows
 * KGWindowManager holds, what URL or JavaScript their WebViews last received (read through
 * Robolectric shadows), and which callbacks arrived in what order. Network paths are tested
 * against a local HttpServer whose request bodies collect in received. setUp must give KGTools an
 * activity before any SDK call, and tearDown closes every window, clears the singleton's
 * currentWeb and stops the server so the next test starts empty.
 */
package com.lorlabex.sdk.help_center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.widget.KGViewGroup;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class KGHelpCenterTest {

    /**
     * Synchronized because callbacks can be added while a test polls; sent() holds the list's lock
     * for its whole loop.
     */
    private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Appended from the HttpServer handler thread; bodies are decoded as ISO-8859-1 so every byte,
     * including binary upload bytes, maps to exactly one char.
     */
    private final StringBuffer received = new StringBuffer();
    /**
     * Set by serve() and stopped in tearDown; a test that stops it early sets it to null so
     * tearDown skips it.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // KGTools needs a live activity before the SDK can build any window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KGTools.init(activity);
    }

    @After
    public void tearDown() {
        // KGHelpCenter is a singleton shared across tests, so its open windows and currentWeb must
        // be reset here or the next test would see them.
        for (KGViewGroup window : KGWindowManager.getWindows()) {
            window.closeCurrentWindow();
        }
        KGHelpCenter.Instance().currentWeb.clear();
        if (server != null) {
            server.stop(0);
        }
    }

    private void init(String fields) {
        // fields goes first inside the object and must end with a comma, e.g.
        // init("\"baseUrl\":\"x\",") yields {"baseUrl":"x","appId":"koa",...}; an empty string
        // leaves just the fixed fields.
        KGHelpCenter.Instance().initWithConfig("{" + fields + "\"appId\":\"koa\",\"secretKey\":\"k1\","
                + "\"userInfo\":{\"gameId\":\"1001\",\"serverId\":12,\"fpid\":\"77\",\"uid\":\"5001\",\"lang\":\"en\"}}", events::add);
    }

    private static void send(String method, String parameters) {
        // parameters is spliced in unquoted, so it must already be JSON text such as "{}".
        KGHelpCenter.Instance().sendMessageToSdk("{\"method\":\"" + method + "\",\"parameters\":" + parameters + "}");
    }

    /** "type:sdkEvent" of each callback so far. */
    private List<String> sent() {
        List<String> list = new ArrayList<>();
        synchronized (events) {
            for (JSONObject e : events) {
                JSONObject data = e.optJSONObject("data");
                // A callback without a data object gives "type:" with nothing after the colon, as
                // the "unread:" entries show.
                list.add(e.optString("type") + ":" + (data == null ? "" : data.optString("sdkEvent")));
            }
        }
        return list;
    }

    private JSONObject last() {
        // Throws if no callback has arrived yet.
        return events.get(events.size() - 1);
    }

    private static <T> List<T> windows(Class<T> type) {
        // Keeps KGWindowManager's order, so index 0 is the earliest matching window still open.
        List<T> found = new ArrayList<>();
        for (KGViewGroup window : KGWindowManager.getWindows()) {
            if (type.isInstance(window)) {
                found.add(type.cast(window));
            }
        }
        return found;
    }

    private static String loaded(KGFAQView view) {
        return shadowOf(view.webView).getLastLoadedUrl();
    }

    private static boolean link(KGFAQView view, String url) {
        WebViewClient client = shadowOf(view.webView).getWebViewClient();
        // true means the SDK handled the URL itself; false lets the WebView load it.
        return client.shouldOverrideUrlLoading(view.webView, url);
    }

    private static Object field(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        // Walks up the superclasses so fields declared in a parent view class are found too; a
        // name absent from the whole chain ends in a NullPointerException once the walk goes past
        // Object.
        while (true) {
            try {
                java.lang.reflect.Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 20 ms (about 6 s); each round runs queued main-looper tasks, then
        // sleeps to give background threads time. On timeout it returns quietly and the caller's
        // assertions report the failure.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more pass runs whatever was posted in the same moment the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The JSON the view last handed to the page's function fn. */
    private static JSONObject jsCall(KGFAQView view, String fn) throws Exception {
        String js = shadowOf(view.webView).getLastEvaluatedJavascript();
        // The call must look like javascript:fn("..."), with the JSON passed as a quoted string.
        assertTrue(js, js.startsWith("javascript:" + fn + "("));
        // Takes the text after the first '(' and drops the closing ')'. The tokenizer unquotes the
        // string and the result is parsed again, e.g. chooseFinish("{\"code\":0}") becomes
        // {"code":0}.
        return new JSONObject((String) new JSONTokener(js.substring(js.indexOf('(') + 1, js.length() - 1)).nextValue());
    }

    private String serve(String path, int status, String reply) throws Exception {
        // Port 0 lets the OS pick a free port; the field is overwritten, so a test may call this
        // only once.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            received.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The reply goes out with the given status even when it is an error code, so error
            // handling sees a real body.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Returns only scheme, host and port; callers append the context path themselves.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Draws the screen once the window's background has loaded, as a device does when the window shows. */
    private static void draw(KGFAQView view) throws InterruptedException {
        // Assumes the view's first child is its background ImageView, which fills in
        // asynchronously.
        ImageView bg = (ImageView) view.getChildAt(0);
        idleUntil(() -> bg.getDrawable() != null);
        assertNotNull(bg.getDrawable());
        View screen = view.getRootView();
        // Drawing into a bitmap the size of the root view renders the whole window tree, which the
        // NATIVE graphics mode on the calling tests makes real.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static String withoutTs(String url) {
        // Timestamps differ between building the expected URL and loading it, so the digits are
        // blanked, e.g. "a&ts=123&b" becomes "a&ts=&b".
        return url.replaceAll("ts=\\d+", "ts=");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void openFaqShowsOneViewThenReloadsIt() throws Exception {
        // 786432 available blocks at the shadow's 4096-byte block size is 3 GiB, which the loaded
        // URL must report as remain_rom=3072.
        ShadowStatFs.registerStats("", 1 << 20, 786432, 786432);
        init("\"baseUrl\":\"https://faq.example\",\"isFaqV2\":1,");
        send("openFAQ", "{\"biTrackKey\":\"t1\"}");

        List<KGFAQViewImpl> views = windows(KGFAQViewImpl.class);
        assertEquals(1, views.size());
        KGFAQViewImpl view = views.get(0);
        // The expected URL is the config's encoded FAQ URL plus a head_height scaled through the
        // view's own realSize(61).
        String expected = KGHelpCenter.Instance().getConfig().getEncodeFAQUrl() + "&head_height=" + view.realSize(61);
        assertEquals(withoutTs(expected), withoutTs(loaded(view)));
        assertTrue(loaded(view).contains("&country_code=US&"));
        assertTrue(loaded(view).contains("&remain_rom=3072&"));
        // Opening sends the entry BI event first, then a window event; window 0 identifies the FAQ
        // window, and the tickets test expects 1 for tickets.
        assertEquals(Arrays.asList("bi:sdk_helpCenter_faq_entry", "bi:window"), sent());
        assertEquals("t1", events.get(0).getJSONObject("data").getString("biTrackKey"));
        JSONObject window = last().getJSONObject("data");
        assertEquals(0, window.getInt("window"));
        assertEquals("open", window.getString("action"));
        draw(view);

        // A second open reuses the same view and only reloads it with the new track key; two more
        // callbacks make four.
        send("openFAQ", "{\"biTrackKey\":\"t2\"}");
        assertEquals(1, windows(KGFAQViewImpl.class).size());
        assertSame(view, windows(KGFAQViewImpl.class).get(0));
        assertTrue(loaded(view).contains("track_key=t2"));
        assertEquals(4, events.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void openTicketsShowsTheTicketsViewOnlyWithItsBaseUrl() throws Exception {
        init("\"baseUrl\":\"https://faq.example\",\"ticketsBaseUrl\":\"https://tickets.example\",");
        send("openTickets", "{\"scene\":2,\"pay_amount\":30}");

        List<KGCommonViewImpl> views = windows(KGCommonViewImpl.class);
        assertEquals(1, views.size());
        String url = loaded(views.get(0));
        // The tickets view must use ticketsBaseUrl, not baseUrl.
        assertTrue(url, url.startsWith("https://tickets.example/tickets?gameid=1001&"));
        assertEquals(withoutTs(KGHelpCenter.Instance().getConfig().getTicketsUrl()), withoutTs(url));
        assertEquals(Collections.singletonList("bi:window"), sent());
        assertEquals(1, last().getJSONObject("data").getInt("window"));
        assertEquals("open", last().getJSONObject("data").getString("action"));
        draw(views.get(0));

        views.get(0).closeCurrentWindow();
        // Closing the first tickets view adds no callback, so the count below is one window event
        // per openTickets. Without ticketsBaseUrl no window opens, but a window event is still
        // sent with an empty url.
        init("\"baseUrl\":\"https://faq.example\",");
        send("openTickets", "{}");
        assertTrue(windows(KGFAQView.class).isEmpty());
        assertEquals(2, events.size());
        assertEquals(1, last().getJSONObject("data").getInt("window"));
        assertEquals("", last().getJSONObject("data").getString("url"));
    }

    @Test
    public void unreadMessagePostsSignedRequestAndRelaysTheReply() throws Exception {
        String url = serve("/api/v2/notice", 200, "{\"code\":0,\"msg\":\"ok\",\"data\":{\"new_msg\":3}}");
        // baseUrl points at port 1, where nothing listens, so a reply can only come if the unread
        // request uses ticketsBaseUrl.
        init("\"baseUrl\":\"http://127.0.0.1:1\",\"ticketsBaseUrl\":\"" + url + "\",");
        send("requestUnreadMessage", "{\"scene\":2}");
        idleUntil(() -> events.size() >= 3);

        // Expected order: a BI "loading" event, the relayed server answer, then a BI "turnback"
        // event carrying the result.
        assertEquals(Arrays.asList("bi:newmsg_request", "unread:", "bi:newmsg_request"), sent());
        assertEquals("loading", events.get(0).getJSONObject("data").getString("action"));
        JSONObject unread = events.get(1);
        assertEquals(0, unread.getInt("code"));
        assertEquals("ok", unread.getString("message"));
        assertEquals(3, unread.getJSONObject("data").getInt("new_msg"));
        assertEquals("turnback", last().getJSONObject("data").getString("action"));
        assertEquals(1, last().getJSONObject("data").getInt("result"));

        JSONObject body = new JSONObject(received.toString());
        assertEquals("koa", body.getString("appId"));
        assertEquals(5001, body.getLong("uid"));
        assertEquals(2, body.getInt("scene"));
        // Rebuilds the signature: every body key except auth, in the order body.keys() yields
        // them, joined as key=value with '&', then HMAC-SHA256 with the config's secretKey, as
        // lowercase hex.
        StringBuilder signed = new StringBuilder();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("auth")) {
                signed.append(signed.length() > 0 ? "&" : "").append(key).append('=').append(body.get(key));
            }
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("k1".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(signed.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), body.getString("auth"));
    }

    @Test
    public void unreadMessageReportsHttpErrorsAndMissingAnswers() throws Exception {
        String url = serve("/api/v2/notice", 503, "down");
        // With no ticketsBaseUrl, the unread request goes to baseUrl instead.
        init("\"baseUrl\":\"" + url + "\",");
        send("requestUnreadMessage", "{}");
        idleUntil(() -> events.size() >= 3);
        assertEquals(503, events.get(1).getInt("code"));
        // An HTTP error is relayed with its status as code and the reason phrase as message; the
        // turnback result is 0.
        assertEquals("Service Unavailable", events.get(1).getString("message"));
        assertEquals(0, last().getJSONObject("data").getInt("result"));

        server.stop(0);
        // Stopping the server makes the next request fail to connect; nulling the field keeps
        // tearDown from stopping it a second time.
        server = null;
        send("requestUnreadMessage", "{}");
        idleUntil(() -> events.size() >= 5);
        // On a connection failure the callbacks stop at the relayed answer; no turnback BI event
        // follows, so five in total.
        assertEquals(Arrays.asList("bi:newmsg_request", "unread:", "bi:newmsg_request", "bi:newmsg_request", "unread:"), sent());
        // Connection failures report code -1 with some non-empty message.
        assertEquals(-1, last().getInt("code"));
        assertFalse(last().getString("message").isEmpty());
    }

    @Test
    public void faqPageLinksAndButtons() throws Exception {
        init("\"baseUrl\":\"https://faq.example\",\"isFaqV2\":1,");
        send("openFAQ", "{}");
        KGFAQViewImpl first = windows(KGFAQViewImpl.class).get(0);

        // A /concat link is consumed and turned into an openConversation action carrying the
        // source parameter.
        assertTrue(link(first, "https://faq.example/concat?source=faq-7"));
        assertEquals("action", last().getString("type"));
        assertEquals("openConversation", last().getJSONObject("data").getString("sdkEvent"));
        assertEquals("faq-7", last().getJSONObject("data").getString("source"));

        // Non-http schemes such as mailto are left to the WebView.
        assertFalse(link(first, "mailto:help@faq.example"));
        // A title parameter changes the native title bar's text.
        assertTrue(link(first, "https://faq.example/page?title=Orders"));
        assertEquals("Orders", ((TextView) field(first, "tvTitle")).getText().toString());

        // An article link opens a second FAQ window on top, loading that exact URL.
        assertTrue(link(first, "https://faq.example/article/7"));
        assertEquals(2, windows(KGFAQViewImpl.class).size());
        KGFAQViewImpl second = windows(KGFAQViewImpl.class).get(1);
        assertEquals("https://faq.example/article/7", loaded(second));

        int before = events.size();
        // With web history, back goes back inside the page and keeps the window; without it, back
        // closes just that window and sends one close event for window 0.
        shadowOf(second.webView).setCanGoBack(true);
        ((View) field(second, "ivBack")).performClick();
        assertEquals(1, shadowOf(second.webView).getGoBackInvocations());
        assertEquals(2, windows(KGFAQViewImpl.class).size());
        shadowOf(second.webView).setCanGoBack(false);
        ((View) field(second, "ivBack")).performClick();
        assertEquals(Collections.singletonList(first), windows(KGFAQViewImpl.class));
        assertEquals(before + 1, events.size());
        assertEquals("close", last().getJSONObject("data").getString("action"));
        assertEquals(0, last().getJSONObject("data").getInt("window"));

        // The close button on the first window must also remove child windows opened from it, and
        // it reports closeView.
        assertTrue(link(first, "https://faq.example/article/8"));
        assertEquals(2, windows(KGFAQViewImpl.class).size());
        ((View) field(first, "ivClose")).performClick();
        assertTrue(windows(KGFAQView.class).isEmpty());
        assertEquals("closeView", last().getJSONObject("data").getString("sdkEvent"));

        send("openFAQ", "{}");
        // A /close link on the page closes the FAQ windows and reports closeView, just like the
        // close button.
        assertTrue(link(windows(KGFAQViewImpl.class).get(0), "https://faq.example/close"));
        assertTrue(windows(KGFAQView.class).isEmpty());
        assertEquals("closeView", last().getJSONObject("data").getString("sdkEvent"));
    }

    @Test
    public void openFaqAgainKeepsItsWindowsTracked() throws Exception {
        init("\"baseUrl\":\"https://faq.example\",\"isFaqV2\":1,");
        send("openFAQ", "{}");
        // Repeated opens of the main window must not lose track of child windows it has already
        // spawned.
        send("openFAQ", "{}");
        KGFAQViewImpl main = windows(KGFAQViewImpl.class).get(0);
        assertTrue(link(main, "https://faq.example/article/7"));
        assertEquals(2, windows(KGFAQViewImpl.class).size());

        send("openFAQ", "{}");
        ((View) field(main, "ivClose")).performClick();
        assertTrue(windows(KGFAQView.class).isEmpty());
    }

    @Test
    public void openFileUploadsThePickedImageAndHandsBackItsUrl() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Creates a file in the shadow public Pictures directory for the image picker path to
        // find.
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "shot.png"))) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        String url = serve("/up", 200, "{\"code\":0,\"data\":{\"url\":\"https://cdn.example/shot.png\"}}");
        init("\"baseUrl\":\"https://faq.example\",");
        send("openFAQ", "{}");
        KGFAQViewImpl view = windows(KGFAQViewImpl.class).get(0);
        // Cleared so the later assertions only see upload events.
        events.clear();

        // The link asks for up to three images and names its own upload URL; chooseFinish reports
        // the one image that exists.
        assertTrue(link(view, "https://faq.example/openFile?count=3&albumType=1&actionId=a7&storage=s3&fileUploadUrl=" + url + "/up"));
        JSONObject chosen = jsCall(view, "chooseFinish");
        assertEquals(0, chosen.getInt("code"));
        assertEquals(1, chosen.getInt("count"));
        assertEquals("a7", chosen.getString("actionId"));
        // The upload runs in the background; the test waits for both the loading and the result BI
        // event.
        idleUntil(() -> events.size() >= 2);

        JSONObject back = jsCall(view, "backImgUrl");
        assertEquals("a7", back.getString("actionId"));
        JSONObject file = back.getJSONArray("data").getJSONObject(0);
        assertEquals("image", file.getString("file_type"));
        assertEquals("https://cdn.example/shot.png", file.getString("url"));
        assertEquals("shot.png", file.getString("file_name"));
        assertEquals(Arrays.asList("bi:upload_file", "bi:upload_file"), sent());
        assertEquals("loading", events.get(0).getJSONObject("data").getString("action"));
        assertEquals(1, last().getJSONObject("data").getInt("result"));
        assertTrue(received.toString().contains("filename=\"shot.png\""));
        // The upload is multipart, with the file's name and the storage parameter sent as separate
        // parts.
        assertTrue(received.toString().contains("name=\"storage\"\r\n\r\ns3\r\n"));

        // After the WebView leaves the FAQ host, another openFile link must not reach the page:
        // the last evaluated call is still the earlier a7 callback.
        view.webView.loadUrl("https://elsewhere.example/page");
        assertTrue(link(view, "https://faq.example/openFile?count=3&albumType=1&actionId=a8&storage=s3&fileUploadUrl=" + url + "/up"));
        assertEquals("a7", jsCall(view, "backImgUrl").getString("actionId"));
    }

    @Test
    public void bigVideoIsRefusedAndFailedUploadReportsFailure() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // An empty image so the image path has a file to upload, next to a 50 MiB video.
        new FileOutputStream(new File(pictures, "shot.png")).close();
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        try (RandomAccessFile big = new RandomAccessFile(new File(movies, "clip.mp4"), "rw")) {
            big.setLength(50L * 1024 * 1024);
        }
        int closedPort;
        // Binding and closing a socket yields a port nobody listens on, so uploads to it are
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        init("\"baseUrl\":\"https://faq.example\",");
        send("openFAQ", "{}");
        KGFAQViewImpl view = windows(KGFAQViewImpl.class).get(0);
        events.clear();

        link(view, "https://faq.example/openFile?count=1&albumType=2&actionId=v1&storage=s3&fileUploadUrl=http://127.0.0.1:" + closedPort + "/up");
        // albumType 2 picks the video; its 50 MiB size makes chooseFinish return code 11000 before
        // any upload, so no events are sent.
        assertEquals(11000, jsCall(view, "chooseFinish").getInt("code"));
        assertTrue(events.isEmpty());

        // The image path does attempt the upload; the refused connection comes back as code 1 in
        // backImgUrl and result 0 in the BI event.
        link(view, "https://faq.example/openFile?count=1&albumType=1&actionId=p1&storage=s3&fileUploadUrl=http://127.0.0.1:" + closedPort + "/up");
        idleUntil(() -> events.size() >= 2);
        JSONObject back = jsCall(view, "backImgUrl");
        assertEquals("p1", back.getString("actionId"));
        assertEquals(1, back.getInt("code"));
        assertEquals(0, last().getJSONObject("data").getInt("result"));
    }

    @Test
    public void ticketsViewShowsOfflinePageAndItsRefreshReloads() throws Exception {
        init("\"baseUrl\":\"https://faq.example\",\"ticketsBaseUrl\":\"https://tickets.example\",");
        send("openTickets", "{}");
        KGCommonViewImpl view = windows(KGCommonViewImpl.class).get(0);
        WebView web = view.webView;
        String failing = "https://tickets.example/tickets/list";

        // -2 is passed as the error code for the failing tickets URL; the tickets view answers by
        // loading a bundled offline page instead of closing.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net", failing);
        idleUntil(() -> loaded(view).startsWith("file:"));
        String offline = loaded(view);
        // The offline page receives the header height, the error text and the button label as
        // query parameters.
        assertTrue(offline, offline.startsWith("file:///android_asset/common-offline/index.html?head_height=" + view.realSize(61) + "&"));
        assertTrue(offline, offline.contains("&text_error=The page failed to load"));
        assertTrue(offline, offline.endsWith("&text_btn=OK"));
        assertNotNull(web.getContext().getAssets().open("common-offline/index.html"));

        // The offline page's refresh link reloads the URL that failed and shows no hint window.
        assertTrue(link(view, "http://refresh-page.example/refresh"));
        assertEquals(failing, loaded(view));
        assertTrue(windows(KGHintView.class).isEmpty());
    }

    @Test
    public void faqLoadFailureClosesHelpWindowsAndShowsHint() throws Exception {
        init("\"baseUrl\":\"https://faq.example\",\"ticketsBaseUrl\":\"https://tickets.example\",");
        send("openFAQ", "{}");
        send("openTickets", "{}");
        KGFAQViewImpl view = windows(KGFAQViewImpl.class).get(0);
        int before = events.size();

        // A load error on the FAQ view closes every help-center window, including the tickets
        // view, sends no callback, and leaves one hint window.
        shadowOf(view.webView).getWebViewClient().onReceivedError(view.webView, -2, "net", "https://faq.example/koa/home");
        assertTrue(windows(KGFAQView.class).isEmpty());
        assertEquals(before, events.size());
        List<KGHintView> hints = windows(KGHintView.class);
        assertEquals(1, hints.size());
        assertEquals("The page failed to load. Please try again later.", ((TextView) field(hints.get(0), "tvMessage")).getText().toString());
        assertEquals("OK", ((TextView) field(hints.get(0), "btnFirst")).getText().toString());

        ((View) field(hints.get(0), "btnFirst")).performClick();
        assertTrue(windows(KGHintView.class).isEmpty());
    }
}

/*
 * Robolectric tests that drive KGCMS end to end against a local HTTP server, which logs each
 * request and answers by path from replies. The game's side is played by initWithConfig, whose
 * callback JSONs collect in callbacks, and by send(), which passes method messages through
 * sendMessageToCmsSdk. Assertions then read KGWindowManager's windows, each window's WebView URL
 * or evaluated script, the logged requests and the BI event list. setUp resets the KGCMS singleton
 * and starts the server before building the activity, tearDown closes leftover windows and stops
 * it, and most tests call init() first so status, activities and gifts are loaded before any
 * message.
 */
package com.lorlabex.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lorlabex.cms.views.CusTabLayout;
import com.lorlabex.cms.views.KGBrowserView;
import com.lorlabex.cms.views.KGCmsView;
import com.lorlabex.cms.views.KGGiftView;
import com.lorlabex.cms.views.KGHintView;
import com.lorlabex.cms.views.KGPopWebView;
import com.lorlabex.cms.views.KGShareView;
import com.lorlabex.cms.views.KGWebBrowserView;
import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.widget.KGMaskView;
import com.lorlabex.tools.widget.KGViewGroup;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A landscape 640x360dp screen at mdpi makes one dp one pixel, so screen fractions map to whole
 * pixels: in the web-window test x 0.25 of 640 is 160, y 0.5 of 360 is 180, width 0.5 of 640 is
 * 320 and height 0.25 of 360 is 90.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class KGCMSTest {
    /**
     * initEvent data with six entries, of which lottery alone has status false; all six still
     * reach the initActivity callback, but the activity-window test expects no window for lottery.
     */
    private static final String ACTIVITIES = "[{\"type\":\"activity\",\"path\":\"/act\",\"dot\":true,\"status\":true},"
            + "{\"type\":\"anniversary\",\"path\":\"/ann\",\"status\":true},{\"type\":\"activity2\",\"path\":\"/act2\",\"status\":true},"
            + "{\"type\":\"reservation\",\"path\":\"/res\",\"status\":true},{\"type\":\"lottery\",\"path\":\"/lot\",\"status\":false},"
            + "{\"type\":\"koaExpansion202007\",\"path\":\"/exp\",\"status\":true}]";

    /**
     * Local HTTP server that every base URL in config() points at; started in setUp and stopped in
     * tearDown.
     */
    private HttpServer server;
    private Activity activity;
    /**
     * Each request the server saw, as "METHOD URI BODY"; a GET has an empty body, so its entry
     * ends in a space. Written on the server's thread and read on the test thread, hence the
     * copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Reply body by request path; paths not in here get "{}", and any .png path gets the asset
     * image instead.
     */
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Every JSON the SDK passed to the init callback, in arrival order; callback() and events()
     * read from it.
     */
    private final List<JSONObject> callbacks = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Nulls the static KGCMS INSTANCE field so the instance an earlier test configured is not
        // reused.
        java.lang.reflect.Field instance = KGCMS.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        // The real asset bytes, served for any .png path; the share test compares the saved
        // picture's size with this file.
        byte[] png = Files.readAllBytes(Paths.get("src/main/assets/kg_cms__bg_cms.png"));
        // Port 0 lets the OS pick a free port; base() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            byte[] out = path.endsWith(".png") ? png : replies.getOrDefault(path, "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // Defaults: status and initEvent answer errCode 20001, and status lists [false,true] with
        // no share dot, which the CMS test sees as a red dot on tab 1 only. Tests that expect
        // preloaded views switch the relevant errCode to 0.
        status(20001, "[false,true]", false);
        replies.put("/api/activity/initEvent", "{\"errCode\":20001,\"data\":" + ACTIVITIES + "}");
        replies.put("/api/prg/init", "{\"errCode\":20001,\"data\":[{\"type\":\"personalized_gift\",\"path\":\"/prg\",\"status\":true}]}");
        replies.put("/api/cms/shareSendGift", "{\"errCode\":0}");
        // setup() runs the activity through create, start and resume before any test uses it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Closes every window the test left open before the server goes away.
        for (KGViewGroup window : KGWindowManager.getWindows()) {
            window.closeCurrentWindow();
        }
        server.stop(0);
    }

    /**
     * Builds the /api/cms/status reply: list feeds the tab red dots, share_dot the share dot, and
     * the window_pop id_list p1, p2 becomes both popWindowList and the order in which pop windows
     * appear.
     */
    private void status(int errCode, String list, boolean shareDot) {
        replies.put("/api/cms/status", "{\"errCode\":" + errCode + ",\"data\":{\"list\":" + list + ",\"share_dot\":" + shareDot
                + ",\"window\":true,\"window_pop\":{\"id_list\":[\"p1\",\"p2\"]}}}");
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * All base URLs point at the local server, the anniversary one under /anni; the userInfo
     * values are the ones page() expects in every query, and supportPayChannel later shows up in
     * getIapConfig().
     */
    private String config() {
        return "{\"cmsBaseUrl\":\"" + base() + "\",\"activityBaseUrl\":\"" + base() + "\",\"anniversaryBaseUrl\":\"" + base() + "/anni\","
                + "\"reservoirBaseUrl\":\"" + base() + "\",\"reservoirSecret\":\"sec\",\"supportPayChannel\":[\"google\"],\"userInfo\":{\"gameId\":\"g1\","
                + "\"serverId\":\"s2\",\"gameUid\":\"u3\",\"lang\":\"en\",\"fpid\":\"f4\",\"pkgChannel\":\"gp\",\"gameToken\":\"t5\",\"cityLevel\":\"7\"}}";
    }

    /**
     * Polls up to 300 times, running the main looper's queued work and sleeping 10 ms, so about 3
     * s at most; it does not fail on timeout and leaves that to the assertions after it. The final
     * idle runs work posted after the last check.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void init() throws Exception {
        // callbacks::add collects every result; init counts as done only once all three start-up
        // callbacks have arrived, since status, activities and gifts come from separate endpoints.
        KGCMS.getInstance().initWithConfig(activity, config(), callbacks::add);
        await(() -> callback("init") != null && callback("initActivity") != null && callback("initCMSGift") != null);
    }

    private void send(String json) throws Exception {
        KGCMS.getInstance().sendMessageToCmsSdk(activity, new JSONObject(json));
        // Handling may post to the main thread, so the looper is idled before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the latest callback of this type, or null when none arrived; each later match
     * overwrites the earlier one in the loop.
     */
    private JSONObject callback(String type) {
        JSONObject last = null;
        for (JSONObject json : callbacks) {
            last = type.equals(json.optString("type")) ? json : last;
        }
        return last;
    }

    /**
     * The sdkEvent of each "bi" callback in arrival order, so tests can assert exact BI sequences.
     */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (JSONObject json : callbacks) {
            if ("bi".equals(json.optString("type"))) {
                events.add(json.optString("sdkEvent"));
            }
        }
        return events;
    }

    /**
     * Depth-first search that checks the view itself first and returns the first match in child
     * order, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Last URL loaded by the first WebView found inside the window.
     */
    private static String url(View window) {
        return shadowOf(find(window, WebView.class)).getLastLoadedUrl();
    }

    /**
     * Last script evaluated on that WebView, which is how tests see callJSApi calls such as
     * refresh.
     */
    private static String js(View window) {
        return shadowOf(find(window, WebView.class)).getLastEvaluatedJavascript();
    }

    /**
     * First view under window whose text matches per findViewsWithText, or null when none does.
     */
    private static View text(View window, String text) {
        ArrayList<View> found = new ArrayList<>();
        window.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Expected page URL: the path plus the query built from config()'s userInfo, with user_name
     * and anni_token empty; for example page("/act") is base() +
     * "/act?gameid=g1&king=s2&uid=u3&...&sdk=4.6". Window tests append &is_preload=... after it.
     */
    private String page(String path) {
        return base() + path + "?gameid=g1&king=s2&uid=u3&fpid=f4&lang=en&pkg_channel=gp&game_token=t5&user_name=&anni_token=&city_level=7&platform=android&sdk=4.6";
    }

    @Test
    public void initReportsStatusActivitiesAndGiftsThenSweepsPreloadedActivities() throws Exception {
        // A file already in the cms files directory must be gone once init finishes.
        File stale = new File(FileUtil.getAppFilesDir(activity, "cms"), "old.png");
        assertTrue(stale.createNewFile());
        // With errCode 0 on initEvent, the activity entries get preloaded views, checked further
        // down.
        replies.put("/api/activity/initEvent", "{\"errCode\":0,\"data\":" + ACTIVITIES + "}");
        init();

        // From the default status reply: list [false,true] gives newsRedPointStatus 1, share_dot
        // false gives shareRedPointStatus 0, and id_list becomes popWindowList.
        JSONObject status = callback("init");
        assertEquals(0, status.getInt("code"));
        assertEquals(1, status.getInt("newsRedPointStatus"));
        assertEquals(0, status.getInt("shareRedPointStatus"));
        assertEquals(1, status.getInt("giftPackageStatus"));
        assertEquals("[\"p1\",\"p2\"]", status.getJSONArray("popWindowList").toString());
        // All six entries are reported, lottery included, even though its status is false.
        assertEquals(6, callback("initActivity").getJSONArray("activityList").length());
        assertEquals("/prg", callback("initCMSGift").getJSONArray("giftList").getJSONObject(0).getString("path"));
        // The status request is a GET with the page() query plus device_info and an empty body,
        // hence the trailing space; the gift init is a form POST whose body starts with the same
        // game fields.
        assertTrue(requests.contains("GET " + page("/api/cms/status").substring(base().length()) + "&device_info="
                + KGCMS.getInstance().getConfig().deviceInfo + " "));
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("POST /api/prg/init gameid=g1&king=s2&")));
        assertFalse(stale.exists());

        // Preloaded views load with is_preload=1; asking for the activity window then shows that
        // same view object rather than a new one.
        PreloadViews preload = KGCMS.getInstance().getPreloadViews();
        KGBrowserView activityView = preload.mActivityView;
        assertEquals(page("/act") + "&is_preload=1", url(activityView));
        assertTrue(url(preload.mAnniversaryView).startsWith(base() + "/anni/ann?"));
        send("{\"method\":\"activity\",\"parameters\":{}}");
        assertSame(activityView, KGWindowManager.getNativeWindow(KGCMS.CMS_ACTIVITY));

        // Re-running initCmsActivity with only the activity entry keeps its preloaded view but
        // leaves the anniversary and lottery preloads null.
        replies.put("/api/activity/initEvent", "{\"errCode\":0,\"data\":[{\"type\":\"activity\",\"path\":\"/act\",\"status\":true}]}");
        callbacks.clear();
        KGCMS.getInstance().initCmsActivity();
        await(() -> callback("initActivity") != null);
        assertSame(activityView, preload.mActivityView);
        assertNull(preload.mAnniversaryView);
        assertNull(preload.mLotteryView);
    }

    @Test
    public void initFailuresReportInvalidConfigAndCmsInitFailed() throws Exception {
        // Renaming fpid to fp in userInfo makes the config invalid: the first callback is
        // InvalidConfigData, nothing reaches the server and showCMS opens no window.
        KGCMS.getInstance().initWithConfig(activity, config().replace("\"fpid\"", "\"fp\""), callbacks::add);
        await(() -> !callbacks.isEmpty());
        assertEquals(KGCMSError.InvalidConfigData.toJSONObj().toString(), callbacks.get(0).toString());
        send("{\"method\":\"showCMS\"}");
        assertNull(KGWindowManager.getNativeWindow(KGCmsView.class));
        assertTrue(requests.isEmpty());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("kg-worker".equals(thread.getName())) {
                thread.join(5000); // the failed init ends before the next starts
            }
        }

        // status errCode 3 must yield exactly one CmsInitFailed callback and no init callback; the
        // list already holds InvalidConfigData, so waiting for more than three entries lets this
        // init's other callbacks arrive first.
        status(3, "[]", false);
        KGCMS.getInstance().initWithConfig(activity, config(), callbacks::add);
        await(() -> callbacks.size() > 3);
        assertEquals(1, callbacks.stream().filter(c -> c.optInt("code") == KGCMSError.CmsInitFailed.toJSONObj().optInt("code")).count());
        assertNull(callback("init"));
    }

    @Test
    public void gameValuesReachIapConfigGiftWindowAndCityLevel() throws Exception {
        init();
        // setDefaultIapList stores the list; setAppStoreIapList then replaces it, and
        // getIapConfig() wraps the store list together with supportPayChannel from config().
        send("{\"method\":\"setDefaultIapList\",\"parameters\":{\"iapConfig\":[{\"id\":\"a\",\"price\":\"1\"}]}}");
        assertTrue(KGCMS.getInstance().getConfig().getIapConfig().contains("\"price\":\"1\""));
        send("{\"method\":\"setAppStoreIapList\",\"parameters\":{\"iapConfig\":[{\"id\":\"a\",\"price\":\"US$1\"}]}}");
        send("{\"method\":\"setGoldCount\",\"parameters\":{\"goldCount\":\"88\"}}");
        // cityLevel 12 replaces the 7 from userInfo in later page queries.
        send("{\"method\":\"setCityLevel\",\"parameters\":{\"cityLevel\":\"12\"}}");
        assertEquals("{\"iapConfig\":[{\"id\":\"a\",\"price\":\"US$1\"}],\"supportPayChannel\":[\"google\"]}",
                KGCMS.getInstance().getConfig().getIapConfig());

        send("{\"method\":\"showGiftWindow\",\"parameters\":{}}");
        // Decoded first because iapConfig is percent-encoded in the URL; the gift page ends with
        // is_preload=0, iapConfig, then gold from setGoldCount.
        String url = URLDecoder.decode(url(KGWindowManager.getNativeWindow(KGGiftView.class)), "UTF-8");
        assertTrue(url, url.startsWith(base() + "/gift?") && url.contains("&city_level=12&") && url.endsWith(
                "&is_preload=0&iapConfig=" + KGCMS.getInstance().getConfig().getIapConfig() + "&gold=88"));
        // Only opening the gift window is reported; the setters send no BI event.
        assertEquals(List.of("cms_gift_open"), events());
    }

    @Test
    public void notInstalledWechatToastsAndClosesTheMask() throws Exception {
        // No KGCMS init here, so KGTools is initialised with the activity directly before a view
        // is shown.
        KGTools.init(activity);
        KGTools.showKGView(new KGMaskView(activity));
        // The message both closes the mask and toasts the not-installed text.
        send("{\"method\":\"notInstalledWechat\"}");
        assertNull(KGWindowManager.getNativeWindow(KGMaskView.class));
        assertEquals(activity.getString(R.string.kg_cms__toast_not_installed_wechat),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void webWindowOpensOnceAtScreenFractionsAndCloses() throws Exception {
        KGTools.init(activity);
        String show = "{\"method\":\"showWebWindow\",\"parameters\":{\"url\":\"https://w.example/p\",\"x\":\"0.25\",\"y\":\"0.5\",\"width\":\"0.5\",\"height\":\"0.25\"}}";
        // Sending the same message twice still leaves a single window.
        send(show);
        send(show);
        assertEquals(1, KGWindowManager.getWindows().size());
        KGWebBrowserView view = KGWindowManager.getNativeWindow(KGWebBrowserView.class);
        // The fractions scale by the 640x360 px screen from @Config, giving 160, 180, 320 and 90.
        assertEquals(160f, view.getX(), 0f);
        assertEquals(180f, view.getY(), 0f);
        assertEquals(320, view.getLayoutParams().width);
        assertEquals(90, view.getLayoutParams().height);
        assertEquals("https://w.example/p", url(view));
        send("{\"method\":\"closeWebWindow\"}");
        assertNull(KGWindowManager.getNativeWindow(KGWebBrowserView.class));
    }

    @Test
    public void cmsWindowShowsTabsSwitchesPageAndClosing() throws Exception {
        init();
        send("{\"method\":\"showCMS\"}");
        KGCmsView cms = KGWindowManager.getNativeWindow(KGCmsView.class);
        // showCMS opens on the News tab at /news.
        assertEquals(page("/news"), url(cms));
        CusTabLayout tabs = cms.findViewById(R.id.kg_cms__cus_tablayout);
        assertNotNull(text(tabs.getTabView(0), "News"));
        assertNotNull(text(tabs.getTabView(1), "Recommended"));
        // Child 3 of a tab view is its red dot; tab 1 shows it because status listed true at index
        // 1.
        assertEquals(View.VISIBLE, tabs.getTabView(1).getChildAt(3).getVisibility());

        // Clicking tab 1 loads /recommend and clears that tab's dot both in the view and in
        // config's tab info.
        tabs.getTabView(1).performClick();
        assertEquals(page("/recommend"), url(cms));
        assertEquals(View.INVISIBLE, tabs.getTabView(1).getChildAt(3).getVisibility());
        assertFalse(KGCMS.getInstance().getConfig().getTabInfos().get(1).isHasRedDot());
        // After a dispatched portrait change, tab clicks must still switch the page.
        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        tabs.dispatchConfigurationChanged(portrait);
        tabs.getTabView(0).performClick();
        assertEquals(page("/news"), url(cms));

        int sent = requests.size();
        // Child 3 of the CMS view is the close control; closing triggers fresh status and
        // initEvent requests, so the test waits for at least two new ones.
        cms.getChildAt(3).performClick();
        assertNull(KGWindowManager.getNativeWindow(KGCmsView.class));
        await(() -> requests.size() >= sent + 2);
        List<String> after = requests.subList(sent, requests.size());
        assertTrue(after.stream().anyMatch(r -> r.startsWith("GET /api/cms/status?")));
        assertTrue(after.stream().anyMatch(r -> r.startsWith("GET /api/activity/initEvent?")));
        // Each tab click reports its own event, then closing reports cms_window_close.
        assertEquals(List.of("news_click_event", "recommend_click_event", "news_click_event", "cms_window_close"), events());
    }

    @Test
    public void cmsPageLinksDotsBrowserSoundActivitiesAndErrorRefresh() throws Exception {
        init();
        send("{\"method\":\"showCMS\"}");
        KGCmsView cms = KGWindowManager.getNativeWindow(KGCmsView.class);
        WebView web = find(cms, WebView.class);
        // The client's URL interception is the page's channel into the SDK; each link asserted
        // below returns true, so the WebView does not load it itself.
        WebViewClient client = shadowOf(web).getWebViewClient();

        // submit_redpoint with share=1 sets hasShareRedDot, which lights tab 0's dot.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://c.example/submit_redpoint?news=0&share=1"));
        assertTrue(KGCMS.getInstance().getConfig().hasShareRedDot);
        CusTabLayout tabs = cms.findViewById(R.id.kg_cms__cus_tablayout);
        assertEquals(View.VISIBLE, tabs.getTabView(0).getChildAt(3).getVisibility());

        // redirect opens the decoded url parameter in an outside ACTION_VIEW activity.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://c.example/redirect?url=https%3A%2F%2Fx.example%2Fa"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://x.example/a"), browser.getData());

        // videoStatus reaches the game as a soundControl callback with the same soundStatus.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://c.example/videoStatus?soundStatus=0"));
        assertEquals(0, callback("soundControl").getInt("soundStatus"));

        // openActivity opens the window for the given type, here with is_preload=0; the
        // anniversary one loads under the /anni base.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://c.example/openActivity?type=activity&query=%7B%7D"));
        assertEquals(page("/act") + "&is_preload=0", url(KGWindowManager.getNativeWindow(KGCMS.CMS_ACTIVITY)));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://c.example/openActivity?type=anniversary"));
        assertTrue(url(KGWindowManager.getNativeWindow(KGCMS.CMS_ANNIVERSARY)).startsWith(base() + "/anni/ann?"));

        // A load error swaps in the bundled error page with a width parameter; the refresh link
        // then reloads the URL that failed.
        client.onReceivedError(web, -2, "down", "https://c.example/news");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(url(cms).startsWith("file:///android_asset/kg_cms__error.html?width="));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://webapp.example/refresh"));
        assertEquals("https://c.example/news", url(cms));
        // containsAll rather than equals, so other BI events in between do not break the check.
        assertTrue(events().containsAll(List.of("cms_news_loop_click", "cms_web_load_failed", "cms_web_error_refresh")));

        // Returning true marks the dead renderer as handled, and the CMS window is closed.
        assertTrue(client.onRenderProcessGone(web, null));
        assertNull(KGWindowManager.getNativeWindow(KGCmsView.class));
    }

    @Test
    public void shareShowsHintWithoutAppsElsePickerThenRewards() throws Exception {
        init();
        send("{\"method\":\"showCMS\"}");
        WebView web = find(KGWindowManager.getNativeWindow(KGCmsView.class), WebView.class);
        // Share link: title, page for EXTRA_TEXT, event as share_id in the reward request, and an
        // image the local server serves as PNG.
        String link = "https://c.example/submit_share?title=T&page=https%3A%2F%2Fpg.example&event=e1&image=" + base() + "/s.png";
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        await(() -> KGWindowManager.getNativeWindow(KGHintView.class) != null);
        KGHintView hint = KGWindowManager.getNativeWindow(KGHintView.class);
        assertNotNull(text(hint, activity.getString(R.string.kg_cms__none_social_app_title)));
        View ok = text(hint, activity.getString(R.string.kg_cms__ok));
        assertTrue(ok.getBackground() instanceof BitmapDrawable);
        ok.performClick();
        assertNull(KGWindowManager.getNativeWindow(KGHintView.class));

        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.chat";
        chat.activityInfo.name = "com.chat.Share";
        chat.nonLocalizedLabel = "Chat";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), chat);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        await(() -> KGWindowManager.getNativeWindow(KGShareView.class) != null);
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // Catches what the SDK writes to the first MediaStore image URI, so the saved picture can
        // be compared with the served PNG's size.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), picture);
        // Picking the app starts its activity with the page text and the image URI, closes the
        // picker, posts shareSendGift and reports a bi callback whose target is the package.
        text(KGWindowManager.getNativeWindow(KGShareView.class), "Chat").performClick();
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.chat.Share", shared.getComponent().getClassName());
        assertEquals("https://pg.example", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("content://media/external/images/media/1", shared.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals(Files.size(Paths.get("src/main/assets/kg_cms__bg_cms.png")), picture.size());
        assertNull(KGWindowManager.getNativeWindow(KGShareView.class));
        await(() -> requests.stream().anyMatch(r -> r.startsWith("POST /api/cms/shareSendGift")));
        // Form fields in this order: game_id, uid, fpid, share_id from the link's event, lang,
        // game_token.
        assertTrue(requests.contains("POST /api/cms/shareSendGift game_id=g1&uid=u3&fpid=f4&share_id=e1&lang=en&game_token=t5"));
        assertEquals("com.chat", callback("bi").getString("target"));
    }

    @Test
    public void popWindowsShowOneAtATimeInQueueOrder() throws Exception {
        init();
        // Only one pop window shows at a time, so a second send while it is open adds nothing;
        // each later send takes the next id from id_list, p1 then p2, and once the list is used up
        // no window opens.
        String pop = "{\"method\":\"showCMSPopWindow\"}";
        send(pop);
        send(pop);
        assertEquals(1, KGWindowManager.getWindows().size());
        KGPopWebView first = KGWindowManager.getNativeWindow(KGPopWebView.class);
        assertEquals(page("/window_pop") + "&id=p1", url(first));
        first.closeCurrentWindow();
        send(pop);
        assertEquals(page("/window_pop") + "&id=p2", url(KGWindowManager.getNativeWindow(KGPopWebView.class)));
        // Closing through KGWindowManager counts the same as the window's own close.
        KGWindowManager.closeWindow(KGPopWebView.class);
        send(pop);
        assertTrue(KGWindowManager.getWindows().isEmpty());
    }

    @Test
    public void preloadedGiftWindowShowsWithGoldCount() throws Exception {
        // status errCode 0 makes init preload the gift view, loaded with is_preload=1 but not
        // shown.
        status(0, "[false,true]", false);
        init();
        KGGiftView gift = KGCMS.getInstance().getPreloadViews().mGiftView;
        assertNull(KGWindowManager.getNativeWindow(KGCMS.CMS_GIFT));
        assertTrue(url(gift).contains("&is_preload=1&"));
        send("{\"method\":\"setGoldCount\",\"parameters\":{\"goldCount\":\"42\"}}");
        // Showing reuses the preloaded view and calls refresh with {"gold":"42"} passed through
        // JSONObject.quote by callJSApi, which is why the expected script holds escaped quotes.
        send("{\"method\":\"showGiftWindow\",\"parameters\":{\"lord\":\"L\"}}");
        assertSame(gift, KGWindowManager.getNativeWindow(KGCMS.CMS_GIFT));
        assertEquals("javascript:refresh(\"{\\\"gold\\\":\\\"42\\\"}\")", js(gift));
        assertEquals(List.of("cms_gift_open"), events());
    }

    @Test
    public void paySuccessRefreshesGiftWindowsAndReportsTheHintOnce() throws Exception {
        init();
        // cmsPaySuccess closes the mask, refreshes the open gift window with JS carrying
        // supportPayChannel, and with extra_gift true shows the discount success hint.
        send("{\"method\":\"showGiftWindow\",\"parameters\":{}}");
        KGGiftView gift = KGWindowManager.getNativeWindow(KGGiftView.class);
        KGTools.showKGView(new KGMaskView(activity));
        send("{\"method\":\"cmsPaySuccess\",\"parameters\":{\"extra_gift\":true,\"package_id\":\"pk\",\"window_id\":\"w1\"}}");
        assertNull(KGWindowManager.getNativeWindow(KGMaskView.class));
        assertTrue(js(gift).contains("supportPayChannel"));
        KGHintView hint = KGWindowManager.getNativeWindow(KGHintView.class);
        assertNotNull(text(hint, activity.getString(R.string.kg_cms__gift_buy_succeed_content_of_discount)));
        // Confirming closes the hint; this first purchase's hint accounts for iap_window_sure in
        // the event list.
        text(hint, activity.getString(R.string.kg_cms__confirm)).performClick();
        assertNull(KGWindowManager.getNativeWindow(KGHintView.class));
        gift.closeCurrentWindow();

        // For the personalized gift window the refresh carries the gold count; extra_gift false
        // picks the plain success text, and closing that hint with the back key goes with
        // iap_window_close.
        send("{\"method\":\"setGoldCount\",\"parameters\":{\"goldCount\":\"5\"}}");
        send("{\"method\":\"showPersonalizeGiftWindow\",\"parameters\":{}}");
        View personal = KGWindowManager.getNativeWindow(KGCMS.CMS_PERSONAL_GIFT);
        KGTools.showKGView(new KGMaskView(activity));
        send("{\"method\":\"cmsPaySuccess\",\"parameters\":{\"extra_gift\":false,\"package_id\":\"pk\",\"window_id\":\"w2\"}}");
        assertEquals("javascript:refresh(\"{\\\"gold\\\":\\\"5\\\"}\")", js(personal));
        hint = KGWindowManager.getNativeWindow(KGHintView.class);
        assertNotNull(text(hint, activity.getString(R.string.kg_cms__gift_buy_succeed_content)));
        hint.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(KGWindowManager.getNativeWindow(KGHintView.class));
        // cmsPayFailed leaves no mask window.
        send("{\"method\":\"cmsPayFailed\"}");
        assertNull(KGWindowManager.getNativeWindow(KGMaskView.class));
        assertEquals(List.of("cms_gift_open", "iap_window_sure", "cms_personalized_gift_open", "iap_window_close"), events());
    }

    @Test
    public void alertShowsTextsOnTheAskedColourAndItsButtonCloses() throws Exception {
        init();
        // button1Color blue must paint the button bitmap with 0xFF2E86C1, sampled at pixel (2,2);
        // the button's click closes the alert.
        send("{\"method\":\"showAlert\",\"parameters\":{\"title\":\"Hi\",\"message\":\"Msg\",\"button1Text\":\"Go\",\"button1Color\":\"blue\"}}");
        KGHintView hint = KGWindowManager.getNativeWindow(KGHintView.class);
        assertNotNull(text(hint, "Hi"));
        assertNotNull(text(hint, "Msg"));
        View go = text(hint, "Go");
        assertEquals(0xFF2E86C1, ((BitmapDrawable) go.getBackground()).getBitmap().getPixel(2, 2));
        go.performClick();
        assertNull(KGWindowManager.getNativeWindow(KGHintView.class));
    }

    @Test
    public void activityWindowsOpenForShownEntriesOnce() throws Exception {
        init();
        // Seven sends, with activity twice and lottery, whose entry has status false; five windows
        // result, so a repeat opens no second window and a false-status entry opens none. Only the
        // activity2 and expansion URLs carry bi_track_key.
        for (String method : new String[]{"activity", "showAnniversaryWindow", "showGameActivity2Window", "reservation", "lottery", "koaExpansion202007", "activity"}) {
            send("{\"method\":\"" + method + "\",\"parameters\":{\"bi_track_key\":\"k\"}}");
        }
        assertEquals(5, KGWindowManager.getWindows().size());
        assertEquals(page("/act") + "&is_preload=0", url(KGWindowManager.getNativeWindow(KGCMS.CMS_ACTIVITY)));
        assertEquals(base() + "/anni" + page("/ann").substring(base().length()) + "&is_preload=0", url(KGWindowManager.getNativeWindow(KGCMS.CMS_ANNIVERSARY)));
        assertEquals(page("/act2") + "&bi_track_key=k&is_preload=0", url(KGWindowManager.getNativeWindow(KGCMS.CMS_ACTIVITY_2)));
        assertEquals(page("/res") + "&is_preload=0", url(KGWindowManager.getNativeWindow(KGCMS.CMS_RESERVATION)));
        assertEquals(page("/exp") + "&bi_track_key=k&is_preload=0", url(KGWindowManager.getNativeWindow(KGCMS.CMS_EXPANSION)));
        assertNull(KGWindowManager.getNativeWindow(KGCMS.CMS_LOTTERY));
    }

    @Test
    public void personalGiftDropRatesAndSignedReservoirOpenBrowserWindows() throws Exception {
        init();
        // Personal gift URL: page, is_preload=0, encoded iapConfig JSON, then lord_name, empty
        // lord_power and cdn_source, and gold.
        send("{\"method\":\"showPersonalizeGiftWindow\",\"parameters\":{\"lord_name\":\"L\",\"gold\":\"9\"}}");
        String personal = url(KGWindowManager.getNativeWindow(KGCMS.CMS_PERSONAL_GIFT));
        assertTrue(personal, personal.startsWith(page("/prg") + "&is_preload=0&iapConfig=%7B") && personal.endsWith("&lord_name=L&lord_power=&cdn_source=&gold=9"));
        // targetKey arrives as target, after bi_track_key.
        send("{\"method\":\"openProbabilityFormulaUI\",\"parameters\":{\"targetKey\":\"box\",\"bi_track_key\":\"k\"}}");
        assertEquals(page("/droprate") + "&bi_track_key=k&target=box", url(KGWindowManager.getNativeWindow(KGCMS.DROPRATE)));
        send("{\"method\":\"openReservoirActivity\",\"parameters\":{\"userName\":\"U N\",\"allianceId\":\"a1\",\"allianceName\":\"A\",\"button\":\"b\",\"isApply\":1}}");
        Uri reservoir = Uri.parse(url(KGWindowManager.getNativeWindow(KGCMS.CMS_RESERVOIR)));
        assertEquals(base() + "/reservoir/", reservoir.toString().substring(0, reservoir.toString().indexOf('?')));
        // Query values are decoded into a TreeMap, so the payload JSON below is rebuilt with keys
        // inserted in sorted order.
        TreeMap<String, String> params = new TreeMap<>();
        for (String pair : reservoir.getEncodedQuery().split("&")) {
            params.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], "UTF-8"));
        }
        // Without signature, 13 parameters remain; the signature must equal md5 of payload=<those
        // as JSON>&seeds=..&secret=sec&timestamp=.., with seeds and timestamp from the query and
        // sec from reservoirSecret.
        String signature = params.remove("signature");
        assertEquals("U N", params.get("user_name"));
        assertEquals(13, params.size());
        String payload = new JSONObject(params).toString();
        assertEquals(KGTools.md5("payload=" + payload + "&seeds=" + params.get("seeds") + "&secret=sec&timestamp=" + params.get("timestamp")), signature);
        assertEquals(List.of("cms_personalized_gift_open", "cms_probability_open"), events());
    }

    @Test
    public void shareDotLightsTheLeftTab() throws Exception {
        init();
        // With the share dot set and tab 1's dot cleared, a new tab layout must show the dot on
        // tab 0 and not on tab 1.
        KGCMS.getInstance().getConfig().hasShareRedDot = true;
        KGCMS.getInstance().getConfig().setTabDot(1, false);
        CusTabLayout tabs = new CusTabLayout(activity);
        tabs.setData(200, 60);
        assertEquals(View.VISIBLE, tabs.getTabView(0).getChildAt(3).getVisibility());
        assertEquals(View.INVISIBLE, tabs.getTabView(1).getChildAt(3).getVisibility());
    }
}

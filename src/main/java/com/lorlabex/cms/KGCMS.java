/*
 * Acts as the single entry point of an embedded CMS layer. It parses a JSON init config into one
 * shared KGCMSConfig, then starts three requests (CMS status, timed activities, personalized
 * gifts). Their callbacks set the preload flags, fill activityInfos and personalGiftInfos, and
 * prebuild views held in PreloadViews. The game then drives the UI through sendMessageToCmsSdk,
 * which picks a branch by a method string. Some branches update config values directly. Others, on
 * the UI thread, open gift, activity, pop-up, drop-rate and reservoir windows, reusing a preloaded
 * view when the matching flag is set and otherwise building a browser view from a URL. Outcomes
 * reach the game as JSON through the OnCMSCallback stored at init, and window-opening messages do
 * nothing until init has parsed the config.
 */
package com.lorlabex.cms;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.lorlabex.cms.utils.BiUtil;
import com.lorlabex.cms.views.KGBrowserView;
import com.lorlabex.cms.views.KGCmsView;
import com.lorlabex.cms.views.KGGiftView;
import com.lorlabex.cms.views.KGHintView;
import com.lorlabex.cms.views.KGPopWebView;
import com.lorlabex.cms.views.KGWebBrowserView;
import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.NumberUtil;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.IToast;
import com.lorlabex.tools.widget.KGMaskView;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holder of all CMS state; init resets the existing config and preload objects instead
 * of replacing them, so references obtained from the getters stay tied to this instance.
 */
public class KGCMS {

	private static KGCMS INSTANCE;

	public static final String _TAG = "[sdk-log-cms]";
	/**
	 * Read reflectively from the resource package's BuildConfig through KGTools.getField; the cast
	 * assumes that field holds a String, and the field is public and not final.
	 */
	public static String GAME_NAME = (String) KGTools.getField("com.lorlabex.cms.resource.BuildConfig", "GAME_NAME");

	private static final String SDK_VERSION = "4.6";
	/**
	 * Default for a missing "errCode" in responses, so a body without that key counts as a failed
	 * request.
	 */
	private static final int NOT_FOUND = -1;
	/**
	 * Second accepted response code next to 0: each init request sets its preload flag to errCode
	 * == 0, so 0 means data plus preloading, 20001 means data with views built on demand, and any
	 * other value is handled as a failure.
	 */
	private static final int NOT_PRELOAD = 20001;
	/**
	 * Subfolder name under both the app files dir and the SD card dir; init clears both folders.
	 */
	public static final String FILE_CHILD_PATH = "cms";

	/**
	 * These keys are used to look up entries in activityInfos and personalGiftInfos and as window
	 * identifiers when checking KGWindowManager for an already open window.
	 */
	public static final String CMS_GIFT = "cms_gift";
	public static final String CMS_ACTIVITY = "cms_activity";
	public static final String CMS_RESERVATION = "cms_reservation";
	public static final String CMS_ACTIVITY_2 = "cms_activity2";
	public static final String CMS_LOTTERY = "cms_lottery";
	/**
	 * Also compared as a literal method name in sendMessageToCmsSdk, so a rename must keep that
	 * comparison in step.
	 */
	public static final String CMS_EXPANSION = "koaExpansion202007";
	public static final String CMS_ANNIVERSARY = "cms_anniversary";
	public static final String CMS_PERSONAL_GIFT = "cms_personalized_gift";
	public static final String CMS_RESERVOIR = "cms_reservoir";
	/**
	 * Used as the window identifier, the browser view type and the KGTools property key of the
	 * drop-rate page.
	 */
	public static final String DROPRATE = "droprate";

	/**
	 * Set to true only after every required config key parsed; it gates the remote init requests
	 * and every window-opening branch of sendMessageToCmsSdk.
	 */
	private boolean initialized;
	/**
	 * Built once with SDK_VERSION, which later goes to the personalized gift request as "sdk".
	 */
	private KGCMSConfig mConfig = new KGCMSConfig(SDK_VERSION);
	/**
	 * Holds prebuilt hidden views per window plus the queue of pop-up views or pop-up ids.
	 */
	private PreloadViews mPreloadViews = new PreloadViews();
	/**
	 * May be null; each use below checks it first.
	 */
	private OnCMSCallback mKGCMSCallback;

	private KGCMS() {
		KGLog.i(_TAG, "[KGCMS|res|build_code]==> ", KGTools.getField("com.lorlabex.cms.resource.BuildConfig", "VERSION_NAME"));
	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static KGCMS getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new KGCMS();
		}
		return INSTANCE;
	}

	/**
	 * The callback is stored and KGTools initialized before parsing, so a config error inside init
	 * can already be reported. On the UI thread the parsing and the request setup that follows are
	 * moved to a worker via ThreadUtil.start, and this call returns before they finish. From any
	 * other thread, init runs before this returns.
	 */
	public void initWithConfig(final Activity activity, final String configJsonStr, final OnCMSCallback callback) {
		KGLog.i(_TAG, "[KGCMS|initWithConfig]==> sdk_version: ", SDK_VERSION);
		this.mKGCMSCallback = callback;
		KGTools.init(activity);
		if (ThreadUtil.isUIThread()) {
			KGLog.d(_TAG, "[KGCMS|initWithConfig]==> main thread init cms...");
			ThreadUtil.start(new Runnable() {
				@Override
				public void run() {
					init(activity, configJsonStr);
				}
			});
		} else {
			init(activity, configJsonStr);
		}
	}

	/**
	 * Order matters: reset, parse, apply the language, clear cached folders, and only then start
	 * the network requests. Keys read with getString are required; a missing one throws, leaving
	 * initialized false and sending InvalidConfigData. Keys read with optString fall back to empty
	 * strings. For example, a config without userInfo.fpid fails, while one without gameToken
	 * succeeds with an empty token.
	 */
	private void init(Activity activity, String configJsonStr) {
		KGLog.i(_TAG, "[KGCMS|init]==> cms load init config: ", configJsonStr);

		try {
			// Both are reset before parsing because the steps below append to supportPayChannel
			// and the tab list rather than assigning them.
			mConfig.reset();
			mPreloadViews.reset();

			// 初始化配置参数
			JSONObject obj = new JSONObject(configJsonStr);
			// cmsBaseUrl is required. The other base URLs are optional; left empty, they make
			// initCmsActivity and the reservoir branch return without doing anything.
			mConfig.cmsBaseUrl = obj.getString("cmsBaseUrl");
			mConfig.activityBaseUrl = obj.optString("activityBaseUrl");
			mConfig.anniversaryBaseUrl = obj.optString("anniversaryBaseUrl");

			mConfig.reservoirBaseUrl = obj.optString("reservoirBaseUrl");
			mConfig.reservoirSecret = obj.optString("reservoirSecret");

			// 支持的充值方式
			JSONArray array = obj.optJSONArray("supportPayChannel");
			// Each channel string is added in array order; a missing or empty array adds nothing.
			if (null != array && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					mConfig.supportPayChannel.add(array.getString(i));
				}
			}

			// 用户信息
			JSONObject userObj = obj.getJSONObject("userInfo");
			mConfig.setGameId(userObj.getString("gameId"));
			mConfig.setServerId(userObj.getString("serverId"));
			mConfig.setGameUid(userObj.getString("gameUid"));
			mConfig.setLang(userObj.getString("lang"));
			mConfig.setFpid(userObj.getString("fpid"));
			mConfig.setPkgChannel(userObj.getString("pkgChannel"));
			mConfig.setGameToken(userObj.optString("gameToken"));
			mConfig.setGameUserName(userObj.optString("gameUserName"));
			mConfig.setAnniToken(userObj.optString("anniToken"));
			mConfig.setCityLevel(userObj.optString("cityLevel"));

			// Two fixed tabs; initCmsStatus applies tab red dots only when the server's "list"
			// array has exactly this many entries.
			mConfig.getTabInfos().add(new TabInfo("/news"));
			mConfig.getTabInfos().add(new TabInfo("/recommend"));
			initialized = true;
		} catch (JSONException e) {
			KGLog.w(_TAG, "[KGCMS|init]==> cms load init config failed", e);
			initialized = false;

			if (null != mKGCMSCallback) {
				mKGCMSCallback.onCMSCallback(KGCMSError.InvalidConfigData.toJSONObj());
			}
		}

		// The language and the folder clearing below run even when parsing failed.
		KGTools.setLang(mConfig.userInfo.lang);

		// 清除应用文件夹和sd卡下的cms目录
		FileUtil.clearFolder(FileUtil.getAppFilesDir(activity, FILE_CHILD_PATH));
		FileUtil.clearFolder(FileUtil.getSdCardDir(activity, FILE_CHILD_PATH));

		// An invalid config stops here, so no request runs with missing user info.
		if (!initialized) {
			return;
		}

		// CMS大礼包以及UI配置
		initCmsStatus(true);
		// 限时活动
		initCmsActivity();
		// 下载并注册个性化礼包
		initPersonalizedGiftPackage();
	}

	/**
	 * Config setters and the web-window branches run on the calling thread and work even when init
	 * failed. Every other method first needs initialized, then runs on the UI thread through
	 * runOnUiThread. A JSONException from the direct branches is caught at the end and only
	 * logged. Inside the runnable, only the showAlert and showGiftWindow branches catch parse
	 * errors themselves.
	 */
	public void sendMessageToCmsSdk(final Activity activity, JSONObject info) {
		KGLog.json(info);

		try {
			final String method = info.optString("method");
			if ("setDefaultIapList".equals(method)) {
				// 本地计费点
				JSONObject parameters = info.getJSONObject("parameters");
				// Stored as the raw JSON text of "parameters".
				mConfig.defaultIapList = parameters.toString();
				return;
			} else if ("setAppStoreIapList".equals(method)) {
				// iapConfig定价
				JSONObject parameters = info.getJSONObject("parameters");
				mConfig.appStoreIapList = parameters.toString();

			} else if ("setGoldCount".equals(method)) {
				// 金币数量
				JSONObject parameters = info.getJSONObject("parameters");
				mConfig.setGoldCount(parameters.getString("goldCount"));
				return;
			} else if ("notInstalledWechat".equals(method)) {
				// 未安装微信
				IToast.show(activity, UIUtil.getText(activity, R.string.kg_cms__toast_not_installed_wechat), UIUtil.getDrawableId(activity, "kg_cms__bg_toast"));
				KGWindowManager.closeWindow(KGMaskView.class);
				return;
			} else if ("setCityLevel".equals(method)) {
				// 城池等级
				JSONObject parameters = info.getJSONObject("parameters");
				mConfig.setCityLevel(parameters.getString("cityLevel"));
			} else if ("showWebWindow".equals(method)) {
				// 显示web视窗
				JSONObject parameters = info.getJSONObject("parameters");
				final String url = parameters.getString("url");
				// x, y, width and height are fractions of the screen size. For example, width
				// "0.5" and x "0.25" on a 1080-pixel-wide screen give realWidth 540 and realX 270;
				// the int casts truncate any fractional pixels.
				float x = NumberUtil.toFloat(parameters.getString("x"));
				float y = NumberUtil.toFloat(parameters.getString("y"));
				float width = NumberUtil.toFloat(parameters.getString("width"));
				float height = NumberUtil.toFloat(parameters.getString("height"));

				final float realX = UIUtil.scWidth() * x;
				final float realY = UIUtil.scHeight() * y;
				final int realWidth = (int) (UIUtil.scWidth() * width);
				final int realHeight = (int) (UIUtil.scHeight() * height);
				// Read from the top-level message rather than from "parameters", and defaults to
				// true.
				final boolean backPressedThrough = info.optBoolean("backThrough", true);
				final ViewGroup contentView = KGTools.getActivityContentView(activity);
				// Posted to the content view so the view is added on the UI thread; the existence
				// check runs inside the posted task, so at most one KGWebBrowserView is added by
				// this branch.
				contentView.post(new Runnable() {
					@Override
					public void run() {
						if (null == KGWindowManager.getNativeWindow(KGWebBrowserView.class)) {
							KGWebBrowserView browserView = new KGWebBrowserView(activity, url, realX, realY, realWidth, realHeight);
							browserView.setBackPressedThrough(backPressedThrough);
							contentView.addView(browserView, new ViewGroup.LayoutParams(realWidth, realHeight));
						}
					}
				});
			} else if ("closeWebWindow".equals(method)) {
				// 关闭web视窗
				KGWindowManager.closeWindow(KGWebBrowserView.class);
			} else {
				// Every remaining method needs parsed config, so these messages are only logged
				// and dropped until init succeeds.
				if (!initialized) {
					KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> cms config initialize failed");
					return;
				}
				// Everything below creates or shows views; a method name that matches no branch
				// does nothing.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if ("showCmsWindow".equals(method) || "showCMS".equals(method)) {
							// 礼包界面
							if (null == KGWindowManager.getNativeWindow(KGCmsView.class)) {
								KGCmsView cmsView = new KGCmsView(activity, null, null);
								KGTools.showKGView(activity, cmsView);
							}
						} else if ("showCMSPopWindow".equals(method)) {
							// 弹窗
							showPopWebView(activity);
						} else if ("cmsPaySuccess".equals(method)) {
							// 支付成功
							KGWindowManager.closeWindow(KGMaskView.class);

							// Both windows are looked up by identifier; each handler below does
							// nothing when its view is null, so a success message updates
							// whichever gift window is open.
							KGGiftView buyWebView = (KGGiftView) KGWindowManager.getNativeWindow(CMS_GIFT);
							KGBrowserView personalizeView = (KGBrowserView) KGWindowManager.getNativeWindow(CMS_PERSONAL_GIFT);
							// optJSONObject yields null when "parameters" is missing.
							JSONObject parameters = info.optJSONObject("parameters");
							giftPaySucceedHandler(activity, buyWebView, parameters);

							personalizeGiftPaySucceedHandler(activity, personalizeView, parameters);
						} else if ("cmsPayFailed".equals(method)) {
							// 支付失败
							KGWindowManager.closeWindow(KGMaskView.class);
							KGLog.i(_TAG, "[KGCMS|sendMessageToCmsSdk|run]==> pay failed, close mask");
						} else if ("showAlert".equals(method)) {
							// 显示弹框
							KGWindowManager.closeWindow(KGMaskView.class);
							try {
								JSONObject parameters = info.getJSONObject("parameters");
								String title = parameters.getString("title");
								String message = parameters.getString("message");
								String buttonText = parameters.getString("button1Text");
								String button1Color = parameters.getString("button1Color");

								int button1BgId;
								// Any color other than "blue", including a missing match, uses the
								// red button background.
								if ("red".equals(button1Color)) {
									button1BgId = UIUtil.getDrawableId(activity, "kg_cms__btn_red");
								} else if ("blue".equals(button1Color)) {
									button1BgId = UIUtil.getDrawableId(activity, "kg_cms__btn_blue");
								} else {
									button1BgId = UIUtil.getDrawableId(activity, "kg_cms__btn_red");
								}

								final KGHintView hintView = new KGHintView(activity);
								hintView.setCancelable(true);
								// The single button just closes the hint.
								hintView.setOnlyOneButton().setTitleText(title).setMessage(message).setFirstBtnText(buttonText).setFirstBtnBackground(button1BgId)
										.setOnFirstBtnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												hintView.close();
											}
										}).show();
							} catch (JSONException e) {
								KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk|showAlert]==> data parse failed, show alert failed", e);
							}
						} else if ("showGameActivityWindow".equals(method) || "activity".equals(method)) {
							// 活动
							KGCmsInfo cmsInfo = mConfig.activityInfos.get(CMS_ACTIVITY);
							if (null == cmsInfo || !cmsInfo.isShowEntrance) {
								logWarning(cmsInfo, "CMS_ACTIVITY is null");
								return;
							}

							if (null != KGWindowManager.getNativeWindow(CMS_ACTIVITY)) {
								logWarning(CMS_ACTIVITY);
								return;
							}

							// The red dot is cleared before opening, even when the preloaded view
							// turns out to be missing below.
							cmsInfo.hasRedDot = false;
							if (mConfig.isPreloadActivity) {
								if (null != mPreloadViews.mActivityView) {
									mPreloadViews.mActivityView.setEventFrom("Front");
									KGTools.showKGView(activity, mPreloadViews.mActivityView);
									// The activity view is refreshed with the caller's parameters
									// after it is shown, while the anniversary view below is
									// refreshed with null before it is shown.
									mPreloadViews.mActivityView.refresh(StrUtil.toString(info.optJSONObject("parameters")));
								} else {
									KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> mPreloadViews.mActivityView is null");
								}
							} else {
								// is_preload=0 marks an on-demand load, in contrast to the
								// is_preload=1 URLs built for preloaded views in initCmsActivity.
								String url = mConfig.buildUrl(mConfig.activityBaseUrl, cmsInfo.path, "is_preload", "0");
								showBrowserView(url, CMS_ACTIVITY, cmsInfo.type);
							}
						} else if ("showAnniversaryWindow".equals(method) || "anniversary".equals(method)) {
							// 周年庆
							KGCmsInfo cmsInfo = mConfig.activityInfos.get(CMS_ANNIVERSARY);
							if (null == cmsInfo || !cmsInfo.isShowEntrance) {
								logWarning(cmsInfo, "CMS_ANNIVERSARY is null");
								return;
							}

							if (null != KGWindowManager.getNativeWindow(CMS_ANNIVERSARY)) {
								logWarning(CMS_ANNIVERSARY);
								return;
							}

							cmsInfo.hasRedDot = false;
							if (mConfig.isPreloadActivity) {
								if (null != mPreloadViews.mAnniversaryView) {
									mPreloadViews.mAnniversaryView.setEventFrom("Front");
									mPreloadViews.mAnniversaryView.refresh(null);
									KGTools.showKGView(mPreloadViews.mAnniversaryView);
								} else {
									KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> mPreloadViews.mAnniversaryView is null");
								}
							} else {
								String url = mConfig.buildUrl(mConfig.anniversaryBaseUrl, cmsInfo.path, "is_preload", "0");
								showBrowserView(url, CMS_ANNIVERSARY, cmsInfo.type);
							}
						} else if ("showGiftWindow".equals(method)) {
							// 游戏内购
							if (!mConfig.isExistGiftBag) {
								KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk|showGiftWindow]==> gift.isExistGiftBag: false");
								return;
							}

							if (null != KGWindowManager.getNativeWindow(CMS_GIFT)) {
								logWarning(CMS_GIFT);
								return;
							}

							if (mConfig.isPreloadCms) {
								// 游戏内购界面
								if (null != mPreloadViews.mGiftView) {
									try {
										// The preloaded view is shown first and then refreshed
										// with the caller's parameters plus the "iapConfig" array
										// taken from mConfig.getIapConfig(). A missing
										// "parameters" throws after the view is already visible
										// and is caught below.
										KGTools.showKGView(activity, mPreloadViews.mGiftView);
										JSONObject parameters = info.getJSONObject("parameters");
										parameters.put("iapConfig", JsonUtil.buildJSONObject(mConfig.getIapConfig()).optJSONArray("iapConfig"));
										mPreloadViews.mGiftView.refresh(StrUtil.toString(parameters));
										mPreloadViews.mGiftView.updateGoldCount();
										BiUtil.get().openGiftWindow("Front");
									} catch (JSONException e) {
										KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk|showGiftWindow]==> show gift window failed", e);
									}
								} else {
									KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk|showGiftWindow]==> mGiftView is null");
								}
							} else {
								// Without preloading, a new full-screen KGGiftView is built for
								// each open; its identifier makes the already-open check above
								// find it.
								final KGGiftView buyWebView = new KGGiftView(activity);
								buyWebView.setLayoutParams(new ViewGroup.LayoutParams(UIUtil.scWidth(), UIUtil.scHeight()));
								buyWebView.setWindowIdentifier(CMS_GIFT);
								buyWebView.updateGoldCount();
								KGTools.showKGView(activity, buyWebView);
								BiUtil.get().openGiftWindow("Front");
							}
						} else if ("showPersonalizeGiftWindow".equals(method)) {
							// 个性化礼包界面
							KGCmsInfo cmsInfo = mConfig.personalGiftInfos.get(CMS_PERSONAL_GIFT);
							if (null == cmsInfo || !cmsInfo.isShowEntrance) {
								logWarning(cmsInfo, "CMS_PERSONAL_GIFT is null");
								return;
							}

							if (null != KGWindowManager.getNativeWindow(CMS_PERSONAL_GIFT)) {
								logWarning(CMS_PERSONAL_GIFT);
								return;
							}

							// isPreloadPrg is set by initPersonalizedGiftPackage from its own
							// response code, independently of the CMS and activity flags.
							if (mConfig.isPreloadPrg) {
								if (null != mPreloadViews.mPersonGiftView) {
									mPreloadViews.mPersonGiftView.setEventFrom("Front");
									KGTools.showKGView(activity, mPreloadViews.mPersonGiftView);
									JSONObject jsonObject = info.optJSONObject("parameters");
									// Unlike the gift branch, the whole iapConfig object is put
									// into the parameters, not just its "iapConfig" array.
									JsonUtil.put(jsonObject, "iapConfig", JsonUtil.buildJSONObject(mConfig.getIapConfig()));
									mPreloadViews.mPersonGiftView.refresh(StrUtil.toString(jsonObject));
									BiUtil.get().openPersonalizedGiftView();
								} else {
									KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> mPreloadViews.mPersonGiftView is null");
								}
							} else {
								// In the on-demand path the page gets everything as query values.
								// The iapConfig JSON is encoded here with the one-argument
								// URLEncoder.encode, which uses the platform default charset; the
								// lord, cdn and gold values are handed to buildUrl as read.
								String iapConfig = URLEncoder.encode(StrUtil.toString(JsonUtil.buildJSONObject(mConfig.getIapConfig())));
								JSONObject jsonObject = info.optJSONObject("parameters");
								String lordName = jsonObject.optString("lord_name");
								String lordPower = jsonObject.optString("lord_power");
								String cdnSource = jsonObject.optString("cdn_source");
								String gold = jsonObject.optString("gold");
								String url = mConfig.buildUrl(mConfig.cmsBaseUrl, cmsInfo.path, "is_preload", "0", "iapConfig", iapConfig, "lord_name", lordName, "lord_power",
										lordPower, "cdn_source", cdnSource, "gold", gold);
								showBrowserView(url, CMS_PERSONAL_GIFT, cmsInfo.type);
								BiUtil.get().openPersonalizedGiftView();
							}
						} else if ("showGameActivity2Window".equals(method) || "activity2".equals(method)) {
							// 活动2
							KGCmsInfo cmsInfo = mConfig.activityInfos.get(CMS_ACTIVITY_2);
							if (null == cmsInfo || !cmsInfo.isShowEntrance) {
								logWarning(cmsInfo, "CMS_ACTIVITY_2 is null");
								return;
							}

							if (null != KGWindowManager.getNativeWindow(CMS_ACTIVITY_2)) {
								logWarning(CMS_ACTIVITY_2);
								return;
							}

							cmsInfo.hasRedDot = false;
							if (mConfig.isPreloadActivity) {
								if (null != mPreloadViews.mActivity2View) {
									JSONObject parameters = info.optJSONObject("parameters");

									mPreloadViews.mActivity2View.setEventFrom("Front");
									mPreloadViews.mActivity2View.refresh(StrUtil.toString(parameters));
									KGTools.showKGView(activity, mPreloadViews.mActivity2View);
								} else {
									KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> mPreloadViews.mActivity2View is null");
								}
							} else {
								// Activity 2, lottery and expansion add the caller's bi_track_key
								// to the on-demand URL.
								String biTrackKey = info.optJSONObject("parameters").optString("bi_track_key");
								String url = mConfig.buildUrl(mConfig.activityBaseUrl, cmsInfo.path, "bi_track_key", biTrackKey, "is_preload", "0");
								showBrowserView(url, CMS_ACTIVITY_2, cmsInfo.type);
							}
						} else if ("showReserveWindow".equals(method) || "reservation".equals(method)) {
							// 预约
							KGCmsInfo cmsInfo = mConfig.activityInfos.get(CMS_RESERVATION);
							if (null == cmsInfo || !cmsInfo.isShowEntrance) {
								logWarning(cmsInfo, "CMS_RESERVATION is null");
								return;
							}

							if (null != KGWindowManager.getNativeWindow(CMS_RESERVATION)) {
								logWarning(CMS_RESERVATION);
								return;
							}

							cmsInfo.hasRedDot = false;
							if (mConfig.isPreloadActivity) {
								if (null != mPreloadViews.mReserveView) {
									JSONObject parameters = info.optJSONObject("parameters");

									mPreloadViews.mReserveView.setEventFrom("Front");
									mPreloadViews.mReserveView.refresh(StrUtil.toString(parameters));
									KGTools.showKGView(activity, mPreloadViews.mReserveView);
								} else {
									KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> CMS_RESERVATION is null");
								}
							} else {
								String url = mConfig.buildUrl(mConfig.activityBaseUrl, cmsInfo.path, "is_preload", "0");
								showBrowserView(url, CMS_RESERVATION, cmsInfo.type);
							}
						} else if ("lottery".equals(method)) {
							// 抽取活动
							KGCmsInfo cmsInfo = mConfig.activityInfos.get(CMS_LOTTERY);
							if (null == cmsInfo || !cmsInfo.isShowEntrance) {
								logWarning(cmsInfo, "CMS_LOTTERY is null");
								return;
							}

							if (null != KGWindowManager.getNativeWindow(CMS_LOTTERY)) {
								logWarning(CMS_LOTTERY);
								return;
							}

							// The lottery and expansion branches leave hasRedDot as it was, unlike
							// the other activity branches.
							if (mConfig.isPreloadActivity) {
								if (null != mPreloadViews.mLotteryView) {
									mPreloadViews.mLotteryView.setEventFrom("Front");
									JSONObject parameters = info.optJSONObject("parameters");
									// The caller's parameters are stored under this window's key
									// through KGTools.setProperties before the view is refreshed
									// with them.
									KGTools.setProperties(CMS_LOTTERY, parameters);

									mPreloadViews.mLotteryView.refresh(StrUtil.toString(parameters));
									KGTools.showKGView(activity, mPreloadViews.mLotteryView);
								} else {
									KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> CMS_LOTTERY is null");
								}
							} else {
								String biTrackKey = info.optJSONObject("parameters").optString("bi_track_key");
								String url = mConfig.buildUrl(mConfig.activityBaseUrl, cmsInfo.path, "bi_track_key", biTrackKey, "is_preload", "0");
								showBrowserView(url, CMS_LOTTERY, cmsInfo.type);
							}
						} else if ("koaExpansion202007".equals(method)) {
							// 扩张活动
							KGCmsInfo cmsInfo = mConfig.activityInfos.get(CMS_EXPANSION);
							if (null == cmsInfo || !cmsInfo.isShowEntrance) {
								logWarning(cmsInfo, "CMS_LOTTERY is null");
								return;
							}

							if (null != KGWindowManager.getNativeWindow(CMS_EXPANSION)) {
								logWarning(CMS_EXPANSION);
								return;
							}

							if (mConfig.isPreloadActivity) {
								if (null != mPreloadViews.mExpansionView) {
									mPreloadViews.mExpansionView.setEventFrom("Front");
									JSONObject parameters = info.optJSONObject("parameters");
									KGTools.setProperties(CMS_EXPANSION, parameters);

									mPreloadViews.mExpansionView.refresh(StrUtil.toString(parameters));
									KGTools.showKGView(activity, mPreloadViews.mExpansionView);
								} else {
									KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> CMS_EXPANSION is null");
								}
							} else {
								String biTrackKey = info.optJSONObject("parameters").optString("bi_track_key");
								String url = mConfig.buildUrl(mConfig.activityBaseUrl, cmsInfo.path, "bi_track_key", biTrackKey, "is_preload", "0");
								showBrowserView(url, CMS_EXPANSION, cmsInfo.type);
							}
						} else if ("openProbabilityFormulaUI".equals(method)) {
							// 概率公示
							String path = "/droprate";
							String url;
							JSONObject parameters = info.optJSONObject("parameters");
							KGTools.setProperties(DROPRATE, parameters);

							String biTrackKey = parameters.optString("bi_track_key");
							String targetKey = parameters.optString("targetKey");
							url = mConfig.buildUrl(mConfig.cmsBaseUrl, path, "bi_track_key", biTrackKey, "target", targetKey);
							showBrowserView(url, DROPRATE, DROPRATE);
							BiUtil.get().openProbability(targetKey, biTrackKey);
						} else if ("openReservoirActivity".equals(method)) {
							// The reservoir page needs both parameters and a configured
							// reservoirBaseUrl; otherwise the message is dropped without a log.
							JSONObject parameters = info.optJSONObject("parameters");
							if (null == parameters) {
								return;
							}

							if (TextUtils.isEmpty(mConfig.reservoirBaseUrl)) {
								return;
							}

							String userName = parameters.optString("userName");
							String allianceId = parameters.optString("allianceId");
							String allianceName = parameters.optString("allianceName");
							String button = parameters.optString("button");
							// optInt yields 0 when "isApply" is missing.
							int isApply = parameters.optInt("isApply");

							String reservoirUrl = buildReservoirActivityUrl(userName, allianceId, allianceName, button, isApply);
							showBrowserView(reservoirUrl, CMS_RESERVOIR, CMS_RESERVOIR);
						}
					}
				});
			}
		} catch (JSONException e) {
			KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> data parse failed", e);
		}
	}

	/**
	 * Builds a signed URL. The TreeMap iterates its keys in ascending order, so the payload fields
	 * are put into the JSON in sorted order (alliance_id, alliance_name, button, fpid, …). A fresh
	 * UUID seed and the current time make each signature differ between calls.
	 */
	private String buildReservoirActivityUrl(String userName, String allianceId, String allianceName, String button, int isApply) {

		long timestamp = System.currentTimeMillis();
		String seeds = UUID.randomUUID().toString();

		TreeMap<String, String> params = new TreeMap<>();
		params.put("game_id", mConfig.userInfo.gameId);
		params.put("uid", mConfig.userInfo.gameUid);
		params.put("fpid", mConfig.userInfo.fpid);
		params.put("user_name", userName);
		params.put("server_id", mConfig.userInfo.serverId);
		params.put("alliance_id", allianceId);
		params.put("alliance_name", allianceName);
		params.put("lang", mConfig.userInfo.lang);
		params.put("is_apply", Integer.toString(isApply));
		params.put("timestamp", Long.toString(timestamp));
		params.put("seeds", seeds);
		params.put("button", button);
		params.put("game_token", mConfig.userInfo.gameToken);

		JSONObject bodyJson = new JSONObject();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			JsonUtil.put(bodyJson, entry.getKey(), entry.getValue());
		}

		String payloadStr = bodyJson.toString();
		// The signed text joins payload, seeds, the configured secret and the timestamp in that
		// order; the secret goes only into the hashed text and never into the URL.
		String signStr = "payload=" + payloadStr + "&seeds=" + seeds + "&secret=" + mConfig.reservoirSecret + "&timestamp=" + timestamp;
		String signature = KGTools.md5(signStr);

		StringBuilder sb = new StringBuilder();
		sb.append(mConfig.reservoirBaseUrl);
		// Avoids a doubled slash: a base ending in "/api" becomes "/api/reservoir/?", and one
		// ending in "/api/" gets "reservoir/?".
		sb.append(!mConfig.reservoirBaseUrl.endsWith("/") ? "/reservoir/?" : "reservoir/?");
		sb.append("game_id=");
		// The query repeats the payload fields one by one, each passed through KGHttp.encode,
		// followed by timestamp, seeds and signature; the payload JSON itself is not sent.
		// is_apply and timestamp are appended as plain numbers without encoding.
		sb.append(KGHttp.encode(mConfig.userInfo.gameId));
		sb.append("&");
		sb.append("uid=");
		sb.append(KGHttp.encode(mConfig.userInfo.gameUid));
		sb.append("&");
		sb.append("fpid=");
		sb.append(KGHttp.encode(mConfig.userInfo.fpid));
		sb.append("&");
		sb.append("game_token=");
		sb.append(KGHttp.encode(mConfig.userInfo.gameToken));
		sb.append("&");
		sb.append("user_name=");
		sb.append(KGHttp.encode(userName));
		sb.append("&");
		sb.append("server_id=");
		sb.append(KGHttp.encode(mConfig.userInfo.serverId));
		sb.append("&");
		sb.append("alliance_id=");
		sb.append(KGHttp.encode(allianceId));
		sb.append("&");
		sb.append("alliance_name=");
		sb.append(KGHttp.encode(allianceName));
		sb.append("&");
		sb.append("lang=");
		sb.append(KGHttp.encode(mConfig.userInfo.lang));
		sb.append("&");
		sb.append("button=");
		sb.append(KGHttp.encode(button));
		sb.append("&");
		sb.append("is_apply=");
		sb.append(isApply);
		sb.append("&");
		sb.append("timestamp=");
		sb.append(timestamp);
		sb.append("&");
		sb.append("seeds=");
		sb.append(KGHttp.encode(seeds));
		sb.append("&");
		sb.append("signature=");
		sb.append(KGHttp.encode(signature));
		return sb.toString();
	}

	/**
	 * Logs the entry info together with the given message through StrUtil.toString.
	 */
	private void logWarning(KGCmsInfo cmsInfo, String msg) {
		KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> " + StrUtil.toString(cmsInfo, msg));
	}

	private void logWarning(String windowNameId) {
		KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> already open window: " + windowNameId);
	}

	/**
	 * Uses the activity held by KGTools rather than a caller's activity. cmsKey becomes the window
	 * identifier, which lets the getNativeWindow checks in sendMessageToCmsSdk detect an open
	 * window.
	 */
	private void showBrowserView(String url, String cmsKey, String type) {
		KGBrowserView browserView = new KGBrowserView(KGTools.getActivity(), url, type);
		browserView.setWindowIdentifier(cmsKey);
		browserView.setEventFrom("Front");
		browserView.setLayoutParams(new ViewGroup.LayoutParams(UIUtil.scWidth(), UIUtil.scHeight()));
		KGTools.showKGView(KGTools.getActivity(), browserView);
	}

	// 处理支付成功
	private void giftPaySucceedHandler(final Activity activity, final KGGiftView buyWebView, JSONObject parameters) {
		if (null != buyWebView) {
			buyWebView.refresh(mConfig.getIapConfig());

			try {
				// A missing key throws here, after the refresh but before the hint is shown, so
				// only the dialog and its BI events are skipped.
				final boolean isDiscount = parameters.getBoolean("extra_gift");
				final String packageId = parameters.getString("package_id");
				final String windowId = parameters.getString("window_id");

				final KGHintView hintView = new KGHintView(activity);
				hintView.setCancelable(true);
				hintView.setTitleText(R.string.kg_cms__note)
						.setMessage(isDiscount ? R.string.kg_cms__gift_buy_succeed_content_of_discount : R.string.kg_cms__gift_buy_succeed_content).setOnlyOneButton()
						.setFirstBtnText(R.string.kg_cms__confirm).setFirstBtnBackground(UIUtil.getDrawableId(activity, "kg_cms__btn_blue"))
						.setOnKGViewClosedListener(new OnKGViewClosedListener() {
							@Override
							public void onClosed(Object object) {
								BiUtil.get().closeIapSucceedWindow("iap_window_close", windowId, buyWebView.getTitleText(), packageId);
							}
						}).setOnCloseBtnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								hintView.setOnKGViewClosedListener(null);
								hintView.close();
								BiUtil.get().closeIapSucceedWindow("iap_window_close", windowId, buyWebView.getTitleText(), packageId);
							}
						}).setOnFirstBtnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								hintView.setOnKGViewClosedListener(null);
								hintView.close();
								BiUtil.get().closeIapSucceedWindow("iap_window_sure", windowId, buyWebView.getTitleText(), packageId);
							}
						}).show();
			} catch (JSONException e) {
				KGLog.w(_TAG, "[KGCMS|giftPaySucceedHandler] ==> data parse failed", e);
			}
		}
	}

	/**
	 * Same flow as giftPaySucceedHandler for the personalized view, except that the refresh
	 * payload is just {"gold": current gold count}.
	 */
	private void personalizeGiftPaySucceedHandler(final Activity activity, KGBrowserView personalizeView, JSONObject parameters) {
		if (null != personalizeView) {
			try {
				JSONObject gold = new JSONObject();
				gold.put("gold", mConfig.getGoldCount());
				personalizeView.refresh(gold.toString());

				final boolean isDiscount = parameters.getBoolean("extra_gift");
				final String packageId = parameters.getString("package_id");
				final String windowId = parameters.getString("window_id");
				// The slogan is captured before the hint opens, so every BI event reports the same
				// text even if the view changes later.
				final String sloganText = personalizeView.getSloganText();

				final KGHintView hintView = new KGHintView(activity);
				hintView.setCancelable(true);
				hintView.setTitleText(R.string.kg_cms__note)
						.setMessage(isDiscount ? R.string.kg_cms__gift_buy_succeed_content_of_discount : R.string.kg_cms__gift_buy_succeed_content).setOnlyOneButton()
						.setFirstBtnText(R.string.kg_cms__confirm).setFirstBtnBackground(UIUtil.getDrawableId(activity, "kg_cms__btn_blue"))
						.setOnKGViewClosedListener(new OnKGViewClosedListener() {
							@Override
							public void onClosed(Object object) {
								BiUtil.get().closeIapSucceedWindow("iap_window_close", windowId, sloganText, packageId);
							}
						}).setOnCloseBtnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								hintView.setOnKGViewClosedListener(null);
								hintView.close();
								BiUtil.get().closeIapSucceedWindow("iap_window_close", windowId, sloganText, packageId);
							}
						}).setOnFirstBtnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								hintView.setOnKGViewClosedListener(null);
								hintView.close();
								BiUtil.get().closeIapSucceedWindow("iap_window_sure", windowId, sloganText, packageId);
							}
						}).show();
			} catch (JSONException e) {
				KGLog.w(_TAG, "[KGCMS|personalizeGiftPaySucceedHandler] ==> data parse failed", e);
			}
		}
	}

	/**
	 * Opens at most one pop-up at a time. With CMS preloading, the next prebuilt view is taken
	 * from the queue. Without it, the next queued id is taken and a non-cancelable full-screen
	 * view is built; an empty queue returns an empty id and nothing opens.
	 */
	public void showPopWebView(Activity activity) {
		if (null == KGWindowManager.getNativeWindow(KGPopWebView.class)) {
			if (mConfig.isPreloadCms) {
				KGTools.showKGView(activity, mPreloadViews.pollPopView());
			} else {
				String id = mPreloadViews.pollPopViewId();

				if (TextUtils.isEmpty(id)) {
					return;
				}

				KGPopWebView kgPopWebView = new KGPopWebView(activity, id);
				kgPopWebView.setLayoutParams(new ViewGroup.LayoutParams(UIUtil.scWidth(), UIUtil.scHeight()));
				kgPopWebView.setCancelable(false);
				KGTools.showKGView(activity, kgPopWebView);
			}
		}
	}

	/**
	 * 处理弹窗
	 *
	 * @param dataId 后台返回的id列表数据
	 */
	private void preCreatePopWebView(JSONArray dataId) {
		if (null == dataId || dataId.length() == 0) {
			return;
		}

		for (int i = 0; i < dataId.length(); i++) {
			KGPopWebView kgPopWebView = new KGPopWebView(KGTools.getActivity(), dataId.optString(i));
			kgPopWebView.setLayoutParams(new ViewGroup.LayoutParams(UIUtil.scWidth(), UIUtil.scHeight()));
			kgPopWebView.setCancelable(false);
			mPreloadViews.addPopView(kgPopWebView);
		}
	}

	/**
	 * Stores the ids in order for on-demand creation in showPopWebView; optString turns a
	 * non-string element into its text form.
	 */
	private void savePopViewIds(JSONArray dataId) {
		if (null == dataId || dataId.length() == 0) {
			return;
		}

		for (int i = 0; i < dataId.length(); i++) {
			mPreloadViews.addPopViewId(dataId.optString(i));
		}
	}

	/**
	 * 初始化cms
	 */
	public void initCmsStatus(final boolean isAutoPop) {
		KGRequest request = new KGRequest().url(mConfig.getInitCmsUrl()).callback(new Callback() {
			@Override
			public void onResponse(KGResponse response) {
				KGLog.i(_TAG, "[KGCMS|initCmsStatus|onResponse]==> " + response.string());

				JSONObject resObj = response.toJSONObject();
				try {
					// A missing errCode becomes NOT_FOUND and is handled as a failure.
					int errCode = resObj.optInt("errCode", NOT_FOUND);

					// 失败
					if (errCode != 0 && errCode != NOT_PRELOAD) {
						KGLog.w(_TAG, "[KGCMS|initCmsStatus|onResponse]==> response data parse failed: " + response.string());
						if (mKGCMSCallback != null) {
							mKGCMSCallback.onCMSCallback(KGCMSError.CmsInitFailed.toJSONObj());
						}
						return;
					}

					mConfig.isPreloadCms = errCode == 0;

					// 解析status数据
					JSONObject data = resObj.getJSONObject("data");
					// newsDot
					JSONArray list = data.getJSONArray("list");
					boolean isNewsDot = false;
					boolean isShareDot = data.optBoolean("share_dot");
					mConfig.hasShareRedDot = isShareDot;
					int length = list.length();
					// With the two tabs from init, list [false, true] sets the second tab's dot
					// and makes newsRedPointStatus 1. A list of any other length is ignored, and
					// the news dot then stays false.
					if (length == mConfig.getTabInfos().size()) {
						for (int i = 0; i < length; i++) {
							boolean status = list.getBoolean(i);
							mConfig.setTabDot(i, status);
							isNewsDot |= status;
						}
					}

					boolean window = data.optBoolean("window");
					mConfig.isExistGiftBag = window;
					mConfig.windowBg = data.optString("window_bg");
					if (!TextUtils.isEmpty(mConfig.windowBg)) {
						// Only prefetches the background image to a file; the URL itself stays in
						// mConfig.windowBg.
						ImgLoader.load(mConfig.windowBg).asFile().submit();
					}

					// 弹窗数据保存
					JSONArray window_pop_id = null;
					JSONObject window_pop = data.optJSONObject("window_pop");

					if (isAutoPop) {
						if (null != window_pop) {
							// When "window_pop" is present, "id_list" is required; a missing one
							// throws and is reported as CmsInitFailed.
							window_pop_id = window_pop.getJSONArray("id_list");
							if (mConfig.isPreloadCms) {
								preCreatePopWebView(window_pop_id);
							} else {
								savePopViewIds(window_pop_id);
							}
						} else {
							// popWindowList in the callback is an array in every case, empty when
							// there are no pop-ups or auto pop-up is off.
							window_pop_id = new JSONArray();
						}
					} else {
						window_pop_id = new JSONArray();
					}

					if (mKGCMSCallback != null) {
						JSONObject extData = new JSONObject();
						JsonUtil.put(extData, "newsRedPointStatus", isNewsDot ? 1 : 0);
						JsonUtil.put(extData, "shareRedPointStatus", isShareDot ? 1 : 0);
						JsonUtil.put(extData, "giftPackageStatus", window ? 1 : 0);
						JsonUtil.put(extData, "popWindowList", window_pop_id);
						JsonUtil.putType(extData, "init");

						mKGCMSCallback.onCMSCallback(KGCMSError.None.toJSONObj(extData));
					}

					// The preloaded gift view is built invisible, shown once and closed again with
					// closeCurrentWindow, leaving a built instance in mPreloadViews for
					// showGiftWindow. An existing instance is kept as is. When preloading is off
					// or no gift window is offered, any existing instance is finished and dropped.
					if (mConfig.isPreloadCms && window) {
						if (mPreloadViews.mGiftView == null) {
							mPreloadViews.mGiftView = new KGGiftView(KGTools.getActivity());
							mPreloadViews.mGiftView.setLayoutParams(new ViewGroup.LayoutParams(UIUtil.scWidth(), UIUtil.scHeight()));
							mPreloadViews.mGiftView.setVisibility(View.INVISIBLE);
							mPreloadViews.mGiftView.setWindowIdentifier(CMS_GIFT);
							KGTools.showKGView(KGTools.getActivity(), mPreloadViews.mGiftView);
							mPreloadViews.mGiftView.closeCurrentWindow();
						}
					} else {
						if (null != mPreloadViews.mGiftView) {
							mPreloadViews.mGiftView.finish();
							mPreloadViews.mGiftView = null;
						}
					}
				} catch (JSONException e) {
					KGLog.w(_TAG, "[KGCMS|initCmsStatus|onResponse|catch]==> response data parse failed:\n", e);
					if (mKGCMSCallback != null) {
						mKGCMSCallback.onCMSCallback(KGCMSError.CmsInitFailed.toJSONObj());
					}
				}
			}

			@Override
			public void onError(KGResponse response) {
				KGLog.w(_TAG, "[KGCMS|initCmsStatus|onError]==> " + response.toString());
			}
		});

		request.start();
	}

	/**
	 * 初始化各种活动
	 */
	public void initCmsActivity() {

		if (TextUtils.isEmpty(mConfig.activityBaseUrl)) {
			return;
		}

		String activityUrl = mConfig.buildUrl(mConfig.activityBaseUrl, "/api/activity/initEvent", "device_info", mConfig.deviceInfo);

		KGRequest kgRequest = new KGRequest().url(activityUrl).get().callback(new Callback() {
			@Override
			public void onResponse(KGResponse response) {
				KGLog.i(_TAG, "[KGCMS|initCmsActivity|onResponse]==> " + response.string());

				JSONObject resObj = response.toJSONObject();
				try {
					int errCode = resObj.optInt("errCode", NOT_FOUND);

					// 失败
					if (errCode != 0 && errCode != NOT_PRELOAD) {
						KGLog.w(_TAG, "[KGCMS|initCmsActivity]==> response data parse failed: " + response.toString());
						return;
					}

					mConfig.isPreloadActivity = errCode == 0;

					// 保存类型
					JSONArray data = resObj.getJSONArray("data");
					mConfig.activityInfos.clear();
					// Flags every current activity view; entries present in the new response clear
					// their flag, and removeActivityViewIfFlag then removes views for activities
					// the server no longer lists.
					mPreloadViews.flagAllCurrentActivityView();

					for (int i = 0; i < data.length(); i++) {
						JSONObject obj = data.getJSONObject(i);
						KGCmsInfo cmsInfo = new KGCmsInfo();
						cmsInfo.type = obj.getString("type");
						cmsInfo.hasRedDot = obj.optBoolean("dot");
						cmsInfo.path = obj.optString("path");
						cmsInfo.isShowEntrance = obj.optBoolean("status");

						String viewId = mPreloadViews.map2ViewId(cmsInfo.type);
						mPreloadViews.removeActivityViewFlag(viewId);
						mConfig.activityInfos.put(viewId, cmsInfo);
						if (mConfig.isPreloadActivity) {
							String url;
							// Anniversary pages are loaded from their own base URL; every other
							// type uses activityBaseUrl.
							if ("anniversary".equals(cmsInfo.type)) {
								url = mConfig.buildUrl(mConfig.anniversaryBaseUrl, cmsInfo.path, "is_preload", "1");
							} else {
								url = mConfig.buildUrl(mConfig.activityBaseUrl, cmsInfo.path, "is_preload", "1");
							}
							mPreloadViews.preCreateBrowserView(cmsInfo, viewId, url);
						} else {
							mPreloadViews.destroyBrowserView(viewId);
						}
					}

					mPreloadViews.removeActivityViewIfFlag();

					if (mKGCMSCallback != null) {
						JSONObject extData = JsonUtil.putType("initActivity");
						JsonUtil.put(extData, "activityList", data);

						mKGCMSCallback.onCMSCallback(KGCMSError.None.toJSONObj(extData));
					}
				} catch (Exception e) {
					KGLog.w(_TAG, "[KGCMS|initCmsActivity|catch]==> response data parse failed: ", e);
				}
			}

			@Override
			public void onError(KGResponse response) {
				KGLog.w(_TAG, "[KGCMS|initCmsActivity|onError]==> " + response.toString());
			}
		});

		kgRequest.start();
	}

	/**
	 * 下载并注册个性化礼包
	 */
	public void initPersonalizedGiftPackage() {
		if (TextUtils.isEmpty(mConfig.cmsBaseUrl)) {
			return;
		}

		KGRequestBody body = new KGRequestBody().add("gameid", mConfig.userInfo.gameId).add("king", mConfig.userInfo.serverId).add("lang", mConfig.userInfo.lang)
				.add("uid", mConfig.userInfo.gameUid).add("fpid", mConfig.userInfo.fpid).add("platform", "android").add("pkg_channel", mConfig.userInfo.pkgChannel)
				.add("game_token", mConfig.userInfo.gameToken).add("sdk", mConfig.sdkVersion).add("city_level", mConfig.userInfo.cityLevel)
				.add("device_info", mConfig.deviceInfo);

		// Joined by plain concatenation, so cmsBaseUrl is expected without a trailing slash here.
		String url = mConfig.cmsBaseUrl + "/api/prg/init";

		KGRequest kgRequest = new KGRequest().url(url).post().body(body).callback(new Callback() {
			@Override
			public void onResponse(KGResponse response) {
				KGLog.d(_TAG, "[KGCMS|initPersonalizedGiftPackage|onResponse]==> " + response.string());

				JSONObject resObj = response.toJSONObject();
				try {
					int errCode = resObj.optInt("errCode", NOT_FOUND);

					// 失败
					if (errCode != 0 && errCode != NOT_PRELOAD) {
						KGLog.w(_TAG, "[KGCMS|initPersonalizedGiftPackage]==> response data parse failed: " + response.toString());
						return;
					}

					mConfig.isPreloadPrg = errCode == 0;

					// 个性化礼包数据
					JSONArray data = resObj.getJSONArray("data");
					mConfig.personalGiftInfos.clear();

					for (int i = 0; i < data.length(); i++) {
						JSONObject obj = data.getJSONObject(i);
						KGCmsInfo cmsInfo = new KGCmsInfo();
						cmsInfo.type = obj.getString("type");
						cmsInfo.hasRedDot = obj.optBoolean("dot");
						cmsInfo.path = obj.optString("path");
						cmsInfo.isShowEntrance = obj.optBoolean("status");

						String viewId = mPreloadViews.map2ViewId(cmsInfo.type);
						mConfig.personalGiftInfos.put(viewId, cmsInfo);
						if (mConfig.isPreloadPrg) {
							// Unlike the activity preloads, this URL carries no is_preload value.
							String endUrl = mConfig.buildUrl(mConfig.cmsBaseUrl, cmsInfo.path);
							mPreloadViews.preCreateBrowserView(cmsInfo, viewId, endUrl);
						} else {
							mPreloadViews.destroyBrowserView(viewId);
						}
					}

					// No flag-and-sweep step here; the preloaded personalized view is dropped only
					// when the server returns no entries at all.
					if (mConfig.personalGiftInfos.isEmpty() && mPreloadViews.mPersonGiftView != null) {
						mPreloadViews.mPersonGiftView.finish();
						mPreloadViews.mPersonGiftView = null;
					}

					if (mKGCMSCallback != null) {
						JSONObject extData = JsonUtil.putType("initCMSGift");
						JsonUtil.put(extData, "giftList", data);

						mKGCMSCallback.onCMSCallback(KGCMSError.None.toJSONObj(extData));
					}
				} catch (Exception e) {
					KGLog.w(_TAG, "[KGCMS|initPersonalizedGiftPackage|catch]==> response data parse failed: ", e);
				}
			}

			@Override
			public void onError(KGResponse response) {
				KGLog.w(_TAG, "[KGCMS|initPersonalizedGiftPackage|onError]==> " + response.toString());
			}
		});

		kgRequest.start();
	}

	/**
	 * Returns the live config, so changes made through it affect every later request and window
	 * this class opens.
	 */
	public KGCMSConfig getConfig() {
		return mConfig;
	}

	/**
	 * Returns the live preload holder shared with the init responses above.
	 */
	public PreloadViews getPreloadViews() {
		return mPreloadViews;
	}

	public OnCMSCallback getKGCMSCallback() {
		return mKGCMSCallback;
	}
}

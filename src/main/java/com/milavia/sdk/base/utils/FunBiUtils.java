/*
 * Builds account-flow analytics events as JSON strings and hands each one to the BIInterface
 * returned by FunSdk.getBiInterface, always under the event name ACCOUNT_CMS; when no interface is
 * set, the reporter methods send nothing. Every payload starts from getBaseDetail, which adds the
 * data-source and system-version keys, followed by a "type" key (plus an equal "action" key in the
 * obtain* builders) and the event's own fields. The bind flow keeps state: showBind stores the
 * role details in mBindViewInfo, and clickBindCancel later reports them through obtainClickBind.
 * Most reporters replace a null or empty uid with "0" before writing it.
 */
package com.milavia.sdk.base.utils;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.interfaces.BIInterface;

import org.json.JSONObject;

/**
 * Fun SDK BI 工具类. (For internal)
 *
 */
public class FunBiUtils {

    public static final String TAG = "FunBiUtils";
    /** 执行 huser 界面的动作埋点名 */
    public static final String ACCOUNT_CMS = "fp_user_center";

    /**
     * Values for the "from" field; showLogin and clickLogin choose between FROM_BIND and
     * FROM_SWITCH from the page type.
     */
    public final static String FROM_SWITCH = "change_fp";
    public final static String FROM_BIND = "bind";
    public final static String FROM_RELIEVE_BIND = "relieve_bind";
    public final static String FROM_USER_CENTER = "open_user_center";
    
    /**
     * Login channel names as the callers' docs list them; this class writes whatever login_account
     * string it is given.
     */
    public final static String LOGIN_PHONE = "phone";
    public final static String LOGIN_MAIL = "mail";
    public final static String LOGIN_CODE = "code";
    public final static String LOGIN_SESSION = "session";
    
    /**
     * Result strings: clickBindCancel and clickSwitchRoleCancel send RESULT_CANCEL, the
     * five-argument obtainSwitchRole always sends RESULT_FAIL, and bindResult passes its caller's
     * result through.
     */
    public final static String RESULT_SUCCESS = "success";
    public final static String RESULT_FAIL = "fail";
    public final static String RESULT_CANCEL = "cancel";
    
    /** 切号界面 */
    public static final int PAGE_TYPE_SWITCH = 1;
    /** 绑定界面 */
    public static final int PAGE_TYPE_BIND_ROLE = 2;
    /** 验证密保页 */
    public static final int PAGE_TYPE_VERIFY = 3;

    /**
     * showLogin 记录
     * @param loginAccount 打开的页面
     * @param fromPageType 哪个页面打开的。1:切号，2:绑定
     */
    public static void showLogin(String loginAccount, int fromPageType) {
        // Only PAGE_TYPE_BIND_ROLE (2) maps to "bind"; every other value, including
        // PAGE_TYPE_SWITCH (1) and PAGE_TYPE_VERIFY (3), is reported as "change_fp".
        BIInterface biInterface = FunSdk.getBiInterface();
        if (biInterface != null) {
            biInterface.onBiCallback(ACCOUNT_CMS, obtainShowLogin(loginAccount, fromPageType == PAGE_TYPE_BIND_ROLE ? FROM_BIND : FROM_SWITCH));
        }
    }

    /**
     * loginWriteNumber 记录
     * @param loginAccount 输入的凭证
     * @param fpUid 当前fpUid
     */
    public static void loginWriteNumber(String loginAccount, String fpUid) {
        BIInterface biInterface = FunSdk.getBiInterface();
        if (biInterface != null) {
            // A missing uid is sent as "0", so the fp_uid key always holds a non-empty string; for
            // example fpUid "" becomes "0" while "123" is kept.
            if (fpUid == null || fpUid.equals("")) {
                fpUid = "0";
            }
            // A fresh base object per event, so the keys added below never leak into another
            // event.
            JSONObject json = getBaseDetail();
            FunJson.put(json, "type", "write_number");
            FunJson.put(json, "fp_uid", fpUid);
            FunJson.put(json, "number", loginAccount);
            biInterface.onBiCallback(ACCOUNT_CMS, json.toString());
        }
    }

    /**
     * getVerificationCodeClick 点击获取验证码记录
     * @param loginAccount 输入的凭证
     * @param fpUid 当前fpUid
     */
    public static void getVerificationCodeClick(String loginAccount, String fpUid) {
        BIInterface biInterface = FunSdk.getBiInterface();
        if (biInterface != null) {
            if (fpUid == null || fpUid.equals("")) {
                fpUid = "0";
            }
            JSONObject json = getBaseDetail();
            FunJson.put(json, "type", "get_verification_code_click");
            FunJson.put(json, "fp_uid", fpUid);
            FunJson.put(json, "number", loginAccount);
            biInterface.onBiCallback(ACCOUNT_CMS, json.toString());
        }
    }

    /**
     * getVerificationCodeResult
     * @param loginAccount 输入的凭证
     * @param fpUid 当前fpUid
     * @param isSuccess 是否成功
     */
    public static void getVerificationCodeResult(String loginAccount, String fpUid, boolean isSuccess) {
        BIInterface biInterface = FunSdk.getBiInterface();
        if (biInterface != null) {
            if (fpUid == null || fpUid.equals("")) {
                fpUid = "0";
            }
            JSONObject json = getBaseDetail();
            FunJson.put(json, "type", "get_verification_code");
            FunJson.put(json, "fp_uid", fpUid);
            FunJson.put(json, "number", loginAccount);
            // The boolean is encoded as the string "1" or "0"; for isSuccess true the payload
            // carries is_succeed "1".
            FunJson.put(json, "is_succeed", isSuccess ? "1" : "0");
            biInterface.onBiCallback(ACCOUNT_CMS, json.toString());
        }
    }
    /**
     * writeVerificationCode
     * @param loginAccount 输入的凭证
     * @param fpUid 当前fpUid
     */
    public static void writeVerificationCode(String loginAccount, String fpUid) {
        BIInterface biInterface = FunSdk.getBiInterface();
        if (biInterface != null) {
            if (fpUid == null || fpUid.equals("")) {
                fpUid = "0";
            }
            JSONObject json = getBaseDetail();
            FunJson.put(json, "type", "write_verification_code");
            FunJson.put(json, "fp_uid", fpUid);
            FunJson.put(json, "number", loginAccount);
            biInterface.onBiCallback(ACCOUNT_CMS, json.toString());
        }
    }

    /** 展示了更换角色界面 */
    public static void showChangeAccountView(String number, String fpUid) {
        BIInterface biInterface = FunSdk.getBiInterface();
        if (biInterface != null) {
            if (fpUid == null || fpUid.equals("")) {
                fpUid = "0";
            }
            JSONObject json = getBaseDetail();
            FunJson.put(json, "type", "remind_fpuid_bound_page_loading");
            FunJson.put(json, "fp_uid", fpUid);
            FunJson.put(json, "number", number);
            biInterface.onBiCallback(ACCOUNT_CMS, json.toString());
        }
    }

    /**
     * 更换角色界面点击了按钮
     * @param iconId 点击的按钮
     */
    public static void showChangeAccountViewClick(String number, String fpUid, String iconId) {
        BIInterface biInterface = FunSdk.getBiInterface();
        if (biInterface != null) {
            if (fpUid == null || fpUid.equals("")) {
                fpUid = "0";
            }
            JSONObject json = getBaseDetail();
            FunJson.put(json, "type", "remind_fpuid_bound_page_click_icon");
            FunJson.put(json, "fp_uid", fpUid);
            FunJson.put(json, "number", number);
            FunJson.put(json, "icon_id", iconId);
            biInterface.onBiCallback(ACCOUNT_CMS, json.toString());
        }
    }

    /** 展示了切号界面 */
    public static void showSwitchAccountView(String number, String from) {
        BIInterface biInterface = FunSdk.getBiInterface();
        if (biInterface != null) {
            // Here the number argument is what gets written as fp_uid, and it is the value
            // defaulted to "0".
            if (number == null || number.equals("")) {
                number = "0";
            }
            JSONObject json = getBaseDetail();
            FunJson.put(json, "type", "switch_fpuid_page_loading");
            FunJson.put(json, "fp_uid", number);
            FunJson.put(json, "from", from);
            biInterface.onBiCallback(ACCOUNT_CMS, json.toString());
        }
    }

    /**
     * 切号界面点击了按钮
     * @param iconId 点击的按钮
     */
    public static void showSwitchAccountViewClick(String number, String iconId) {
        BIInterface biInterface = FunSdk.getBiInterface();
        if (biInterface != null) {
            if (number == null || number.equals("")) {
                number = "0";
            }
            JSONObject json = getBaseDetail();
            FunJson.put(json, "type", "switch_account_page_click_icon");
            FunJson.put(json, "fp_uid", number);
            FunJson.put(json, "icon_id", iconId);
            biInterface.onBiCallback(ACCOUNT_CMS, json.toString());
        }
    }

    /**
     * 绑定结果
     * @param result 结果：RESULT_SUCCESS：成功
     *                    RESULT_CANCEL：取消
     *                    RESULT_FAIL：失败
     * */
    public static void bindResult(String fpUidPost, String name, String oldFpUid, String result, String reason) {
        BIInterface biInterface = FunSdk.getBiInterface();
        if (biInterface != null) {
            // Only the new uid is defaulted; name, oldFpUid, result and reason go in as passed,
            // with oldFpUid stored under the "uid" key.
            if (fpUidPost == null || fpUidPost.equals("")) {
                fpUidPost = "0";
            }
            JSONObject json = getBaseDetail();
            FunJson.put(json, "type", "bind_result");
            FunJson.put(json, "fp_uid", fpUidPost);
            FunJson.put(json, "name", name);
            FunJson.put(json, "uid", oldFpUid);
            FunJson.put(json, "result", result);
            FunJson.put(json, "reason", reason);
            biInterface.onBiCallback(ACCOUNT_CMS, json.toString());
        }
    }

    /**
     * userCenterLoadComplete userCenter 加载完毕
     * @param fpUid 当前fpUid
     * @param isSuccess 是否加载成功 1 成功；0失败
     * @param from 来源
     */
    public static void userCenterLoadComplete(String fpUid, String isSuccess, String from) {
        BIInterface biInterface = FunSdk.getBiInterface();
        if (biInterface != null) {
            if (fpUid == null || fpUid.equals("")) {
                fpUid = "0";
            }
            JSONObject json = getBaseDetail();
            FunJson.put(json, "type", "user_center_load_complete");
            FunJson.put(json, "fp_uid", fpUid);
            // isSuccess is already a string here and is written unchanged, unlike
            // getVerificationCodeResult, which converts a boolean.
            FunJson.put(json, "is_succeed", isSuccess);
            FunJson.put(json, "from", from);
            biInterface.onBiCallback(ACCOUNT_CMS, json.toString());
        }
    }

    /**
     * clickLogin                       登录界面点击登录事件
     * @param fpUid 改变之前的 fpUid
     * @param loginAccount              通过什么登录：phone、mail、code、session
     * @param fromPageType              哪个页面打开的1:切号，2:绑定
     */
    public static void clickLogin(String fpUid, String loginAccount, int fromPageType, String result, String reason) {
        BIInterface biInterface = FunSdk.getBiInterface();
        if (biInterface != null) {
            // Same page-type mapping as showLogin; fpUid is not defaulted to "0" on this path.
            biInterface.onBiCallback(ACCOUNT_CMS, obtainClickLogin(fpUid, loginAccount, fromPageType == PAGE_TYPE_BIND_ROLE ? FROM_BIND : FROM_SWITCH, result, reason));
        }
    }

    // 绑定角色
    private static BindViewInfo mBindViewInfo;

    /**
     * showBind 展示绑定界面并记录绑定信息
     * @param fpUid 改变之前的 fpUid
     * @param loginAccount 通过什么登录：phone、mail、code、session
     * */
    public static void showBind(String fpUid, String loginAccount, String roleName) {
        // Saved before the interface check, so the bind details are kept even when no BI interface
        // is set and stay available to a later clickBindCancel; each call replaces the previous
        // details.
        mBindViewInfo = new BindViewInfo(fpUid, loginAccount, roleName);
        BIInterface biInterface = FunSdk.getBiInterface();
        if (biInterface != null) {
            biInterface.onBiCallback(ACCOUNT_CMS, obtainShowBind(fpUid, loginAccount, roleName));
        }
    }

    /**
     * Reports a cancelled bind with the uid, login type and role name from the latest showBind, so
     * it must follow a showBind call.
     */
    public static void clickBindCancel() {
        BIInterface biInterface = FunSdk.getBiInterface();
        if (biInterface != null) {
            biInterface.onBiCallback(ACCOUNT_CMS, obtainClickBind(RESULT_CANCEL));
        }
    }

    public static void clickUserCenter(String iconId, String fpUid) {
        BIInterface biInterface = FunSdk.getBiInterface();
        if (biInterface != null) {
            biInterface.onBiCallback(ACCOUNT_CMS, obtainUserCenter(iconId, fpUid));
        }
    }

    // 切号角色
    // 取消
    public static void clickSwitchRoleCancel() {
        // Sends a change_uid event that carries only result "cancel", with no uid fields.
        BIInterface biInterface = FunSdk.getBiInterface();
        if (biInterface != null) {
            biInterface.onBiCallback(ACCOUNT_CMS, obtainSwitchRole(RESULT_CANCEL));
        }
    }

    // 管理按钮
    public static void clickSwitchRoleManager(String iconId, String fpUid) {
        BIInterface biInterface = FunSdk.getBiInterface();
        if (biInterface != null) {
            biInterface.onBiCallback(ACCOUNT_CMS, obtainClickSwitchRole(fpUid, iconId));
        }
    }

    /**
     * Reports a failed switch with the old and new uid and the new name, game and world id; the
     * result is fixed to "fail" by the builder.
     */
    public static void clickSwitchRoleFail(String oldFpUid, String newFpUid, String newName, String newGame, String newServer) {
        BIInterface biInterface = FunSdk.getBiInterface();
        if (biInterface != null) {
            biInterface.onBiCallback(ACCOUNT_CMS, obtainSwitchRole(oldFpUid, newFpUid, newName, newGame, newServer));
        }
    }

    /**
     * The builders below only assemble the JSON string and send nothing; each writes the same
     * value under both "action" and "type".
     */
    public static String obtainUserCenter(String iconId, String fpUid){
        JSONObject json = getBaseDetail();
        FunJson.put(json, "action", "click_game_icon");
        FunJson.put(json, "type", "click_game_icon");
        FunJson.put(json, "fp_uid", fpUid);
        FunJson.put(json, "icon_id", iconId);
        return json.toString();
    }

    /**
     * Unlike most reporters above, the builders apply no "0" default, so a null fpUid is passed
     * straight to FunJson.put.
     */
    public static String obtainClickLogin(String fpUid, String loginAccount, String from, String result, String reason) {
        JSONObject json = getBaseDetail();
        FunJson.put(json, "fp_uid", fpUid);
        FunJson.put(json, "action", "login_in");
        FunJson.put(json, "type", "login_in");
        FunJson.put(json, "login_account", loginAccount);
        FunJson.put(json, "from", from);
        FunJson.put(json, "result", result);
        FunJson.put(json, "reason", reason);
        return json.toString();
    }

    /**
     * Used by showLogin; it carries no uid, only the login account and the from value.
     */
    public static String obtainShowLogin(String loginAccount, String from) {
        JSONObject json = getBaseDetail();
        FunJson.put(json, "action", "start_login_in");
        FunJson.put(json, "type", "start_login_in");
        FunJson.put(json, "login_account", loginAccount);
        FunJson.put(json, "from", from);
        return json.toString();
    }

    public static String obtainShowBind(String fpUid, String loginAccount, String roleName){
        JSONObject json = getBaseDetail();
        FunJson.put(json, "action", "start_bind");
        FunJson.put(json, "type", "start_bind");
        FunJson.put(json, "fp_uid", fpUid);
        FunJson.put(json, "login_account", loginAccount);
        FunJson.put(json, "name", roleName);
        return json.toString();
    }

    public static String obtainClickBind(String result) {
        JSONObject json = getBaseDetail();
        FunJson.put(json, "action", "start_bind");
        FunJson.put(json, "type", "start_bind");
        // Reads the static details stored by showBind; mBindViewInfo is null until showBind has
        // run at least once.
        FunJson.put(json, "fp_uid", mBindViewInfo.mFpUid);
        FunJson.put(json, "login_account", mBindViewInfo.mLoginType);
        FunJson.put(json, "name", mBindViewInfo.mRoleName);
        FunJson.put(json, "result", result);
        return json.toString();
    }

    /**
     * Overload used by clickSwitchRoleCancel; only the result is added to the base keys.
     */
    public static String obtainSwitchRole(String result) {
        JSONObject json = getBaseDetail();
        FunJson.put(json, "action", "change_uid");
        FunJson.put(json, "type", "change_uid");
        FunJson.put(json, "result", result);
        return json.toString();
    }

    public static String obtainClickSwitchRole(String fpUid, String iconId) {
        JSONObject json = getBaseDetail();
        FunJson.put(json, "action", "click_change_role");
        FunJson.put(json, "type", "click_change_role");
        FunJson.put(json, "fp_uid", fpUid);
        FunJson.put(json, "icon_id", iconId);
        return json.toString();
    }

    /**
     * newServer is written under the "new_world_id" key, and result is always RESULT_FAIL whatever
     * the caller passes.
     */
    public static String obtainSwitchRole(String oldFpUid, String newFpUid, String newName, String newGame,
                                                     String newServer) {
        JSONObject json = getBaseDetail();
        FunJson.put(json, "action", "change_uid");
        FunJson.put(json, "type", "change_uid");
        FunJson.put(json, "fp_uid", oldFpUid);
        FunJson.put(json, "new_uid", newFpUid);
        FunJson.put(json, "new_name", newName);
        FunJson.put(json, "new_game", newGame);
        FunJson.put(json, "new_world_id", newServer);
        FunJson.put(json, "result", RESULT_FAIL);
        return json.toString();
    }

    /**
     * Returns a new JSONObject on each call holding the datafrom "sdk" and sys_version keys that
     * every payload in this class carries; callers add their own keys to it.
     */
    public static JSONObject getBaseDetail() {
        JSONObject json = new JSONObject();
        FunJson.put(json, "datafrom", "sdk");
        FunJson.put(json, "sys_version", "v1.0.1");
        return json;
    }

    /**
     * Plain holder for the role details from showBind, read field by field by obtainClickBind; the
     * constructor stores loginAccount as mLoginType.
     */
    public static class BindViewInfo {
        public String mFpUid;
        public String mLoginType;
        public String mRoleName;

        BindViewInfo(String fpUid, String loginAccount, String roleName) {
            mRoleName = roleName;
            mFpUid = fpUid;
            mLoginType = loginAccount;
        }
    }
}

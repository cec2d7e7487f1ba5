/*
 * Checks that FunBiUtils report helpers hand events only to the interface set on FunSdk. A call
 * made while the interface is null must neither fail nor be delivered later. Each of the six calls
 * made with a recording lambda must produce exactly one entry of the form "event json", and the
 * JSON part is parsed to check its fields.
 */
package com.milavia.sdk.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milavia.sdk.base.FunSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FunBiUtilsTest {

    @Test
    public void eventsReachTheHandedInInterfaceOnly() throws Exception {
        FunSdk.setBiInterface(null);
        // With no interface set, this call must not throw. It must also not be queued, since the
        // count checked below is exactly 6.
        FunBiUtils.showLogin("phone", FunBiUtils.PAGE_TYPE_SWITCH);

        List<String> sent = new ArrayList<>();
        FunSdk.setBiInterface((event, json) -> sent.add(event + " " + json));
        FunBiUtils.showLogin("phone", FunBiUtils.PAGE_TYPE_BIND_ROLE);
        FunBiUtils.loginWriteNumber("123", "");
        FunBiUtils.showBind("77", "mail", "hero");
        FunBiUtils.clickBindCancel();
        FunBiUtils.bindResult("77", "hero", "66", FunBiUtils.RESULT_SUCCESS, "");
        FunBiUtils.userCenterLoadComplete("77", "1", FunBiUtils.FROM_USER_CENTER);

        // There is one entry per call, so a helper that sent nothing or sent twice would change
        // this count.
        assertEquals(6, sent.size());
        assertTrue(sent.get(0).startsWith(FunBiUtils.ACCOUNT_CMS + " "));
        // Drops the event name and the single space after it, leaving only the JSON text.
        JSONObject login = new JSONObject(sent.get(0).substring(FunBiUtils.ACCOUNT_CMS.length() + 1));
        assertEquals("start_login_in", login.getString("type"));
        // The page type PAGE_TYPE_BIND_ROLE must come out as FROM_BIND in the "from" field.
        assertEquals(FunBiUtils.FROM_BIND, login.getString("from"));
        JSONObject write = new JSONObject(sent.get(1).substring(FunBiUtils.ACCOUNT_CMS.length() + 1));
        assertEquals("write_number", write.getString("type"));
        // The call passed "123" and an empty string, yet the expected fp_uid is "0", not empty.
        assertEquals("0", write.getString("fp_uid"));
        assertEquals("123", write.getString("number"));
        // Entry 3 comes from clickBindCancel, which takes no arguments. It must still carry fp_uid
        // "77" and name "hero", the values given to showBind just before it.
        JSONObject cancel = new JSONObject(sent.get(3).substring(FunBiUtils.ACCOUNT_CMS.length() + 1));
        assertEquals("77", cancel.getString("fp_uid"));
        assertEquals("hero", cancel.getString("name"));
        assertEquals("bind_result", new JSONObject(sent.get(4).substring(FunBiUtils.ACCOUNT_CMS.length() + 1)).getString("type"));
        assertEquals("user_center_load_complete", new JSONObject(sent.get(5).substring(FunBiUtils.ACCOUNT_CMS.length() + 1)).getString("type"));
    }
}

/*
 * Checks the SDK's local behavior under Robolectric, with no server: the singleton, defaults from
 * empty preferences, input checks, what is kept in SharedPreferences before login, and how device
 * fields depend on the phone-state permission. Before each test, the singleton field is reset by
 * reflection and the preference file is cleared, so no state carries over between tests. PREFS and
 * BEFORE_LOGIN_INFO name the file and key the SDK writes, and the tests read them back directly.
 */
package com.vellatia.sdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.vellatia.sdk.core.SdkCore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class TKUserServiceSDKTest {
    static final String PREFS = "com.vellatia.sdk.userservice";
    static final String BEFORE_LOGIN_INFO = "com.vellatia.sdk.user_service.before_login_user_info";

    Context context;
    SharedPreferences prefs;
    TKUserServiceSDK sdk;
    final List<String> results = new ArrayList<>();
    /**
     * Collects callbacks as "code message" strings in call order. The asserts read it right after
     * the calls without waiting, so these paths must call back before returning.
     */
    final Callback record = (code, message) -> results.add(code + " " + message);

    /** getInstance keeps one SDK per process, while each test has its own application. */
    static TKUserServiceSDK freshSdk(Context context) throws Exception {
        // Clearing the private static sdkInstance makes getInstance build a new SDK bound to this
        // test's context.
        Field instance = TKUserServiceSDK.class.getDeclaredField("sdkInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        return TKUserServiceSDK.getInstance(context);
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sdk = freshSdk(context);
    }

    @Test
    public void getInstanceKeepsOneSdkAndRefusesNullContext() {
        assertSame(sdk, TKUserServiceSDK.getInstance(context));
        assertThrows(IllegalArgumentException.class, () -> TKUserServiceSDK.getInstance(null));
    }

    @Test
    public void gettersGiveDefaultsWithNothingStored() {
        // An empty store gives an empty id and empty JSON objects, not null.
        assertEquals("", sdk.getUserId());
        assertEquals("{}", sdk.getUserInfo());
        assertEquals("{}", sdk.getUserEnv());
    }

    @Test
    public void syncUserIdIsReadBackAndEmptyIsIgnored() {
        sdk.syncUserId("user-1");
        // An empty id must not overwrite the stored one.
        sdk.syncUserId("");
        assertEquals("user-1", sdk.getUserId());
    }

    @Test
    public void updateUserInfoWithoutLoginIsKeptAndMerged() throws Exception {
        // Empty text is refused with -2. The two valid updates each answer 20001 but are still
        // kept.
        sdk.updateUserInfo("", record);
        sdk.updateUserInfo("{\"name\":\"Ann\",\"level\":1}", record);
        sdk.updateUserInfo("{\"level\":2}", record);

        assertEquals(List.of("-2 user info is not json.", "20001 user not login.", "20001 user not login."), results);
        // The kept info is merged key by key: name survives from the first update, and level 2
        // from the second replaces 1.
        JSONObject kept = new JSONObject(prefs.getString(BEFORE_LOGIN_INFO, null));
        assertEquals("Ann", kept.getString("name"));
        assertEquals(2, kept.getInt("level"));
    }

    @Test
    public void setDeviceTokenBeforeLoginKeepsTokenAndSendsNothing() throws Exception {
        sdk.setDeviceToken("token-1");

        assertEquals("token-1", prefs.getString("com.vellatia.sdk.user_service.device_token", null));
        // Kept for the next login instead of being sent.
        assertEquals("token-1", new JSONObject(prefs.getString(BEFORE_LOGIN_INFO, null)).getString("device_token"));
    }

    @Test
    public void setUserIdRefusesEmptyId() {
        sdk.setUserId("", record);
        assertEquals(List.of("-2 user id is invalid."), results);
    }

    @Test
    public void deviceFieldsFollowPhoneStatePermission() {
        // device_model is expected to be brand and model joined by a space, "Acme Phone 1".
        ShadowBuild.setBrand("Acme");
        ShadowBuild.setModel("Phone 1");
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("us");

        // A new SdkCore is built for each reading, after the permission state is set. Without the
        // permission, carrier reads "unauthorized".
        Map<String, Object> params = newCore().deviceInfo.buildEventParams();
        assertEquals("Acme Phone 1", params.get("device_model"));
        assertEquals("unauthorized", params.get("carrier"));

        // Grants READ_PHONE_STATE by editing the package's requested permissions in Robolectric's
        // package manager.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.requestedPermissions = new String[] {Manifest.permission.READ_PHONE_STATE};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};

        params = newCore().deviceInfo.buildEventParams();
        // The SIM country "us" is expected upper-cased.
        assertEquals("US", params.get("client_country_code"));
        // This only checks that carrier differs from "unauthorized"; the test does not fix the
        // actual carrier value.
        assertFalse("unauthorized".equals(params.get("carrier")));
    }

    private SdkCore newCore() {
        SdkCore core = new SdkCore();
        core.init(context);
        return core;
    }
}

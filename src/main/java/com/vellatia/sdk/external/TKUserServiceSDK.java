/*
 * Provides the public entry point for the user service as a single process-wide instance.
 * getInstance(Context) builds and initializes one SdkCore on first use and wraps it. Every other
 * method casts the core's tracker to UserInfoTracker and does one of three things: reads or writes
 * values in its UserPrefs storage, sets fields on the shared session, or queues a request task on
 * the core's executor. Request results come back only through a Callback.
 */
package com.vellatia.sdk.external;

import android.content.Context;

import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.core.UserInfoTracker;
import com.vellatia.sdk.network.StringUtils;
import com.vellatia.sdk.postback.BaseTask;
import com.vellatia.sdk.postback.DeviceTokenRequest;
import com.vellatia.sdk.postback.LoginRequest;
import com.vellatia.sdk.postback.SignInRequest;
import com.vellatia.sdk.config.PrefKey;
import com.vellatia.sdk.config.UserPrefs;

/**
 * Main SDK class
 **/
public class TKUserServiceSDK {

    private final SdkCore mSdkImpl;
    public static final String VERSION = "2.5";

    private static final Object sdkInstanceLock = new Object();
    private static TKUserServiceSDK sdkInstance;

    //GetUserId
    public String getUserId() {
        // Each getter reads storage through the tracker's core. It passes "" as the fallback for a
        // missing user id, and "{}" (empty JSON object text) for env and info.
        UserPrefs userPrefs = ((UserInfoTracker) mSdkImpl.tracker).core.storage;
        return userPrefs.get(PrefKey.userIdKey, "", userPrefs.prefs);
    }

    //GetUserEnv
    public String getUserEnv() {
        UserPrefs userPrefs = ((UserInfoTracker) mSdkImpl.tracker).core.storage;
        return userPrefs.get(PrefKey.userEnvKey, "{}", userPrefs.prefs);
    }

    //GetUserInfo
    public String getUserInfo() {
        UserPrefs userPrefs = ((UserInfoTracker) mSdkImpl.tracker).core.storage;
        return userPrefs.get(PrefKey.userInfoKey, "{}", userPrefs.prefs);
    }

    /**
     * 自动登录接口方法, 如登录失败, 此方法应该针调用失败的原因给出对应的逻辑
     */
    //Login
    public void login(Callback callback) {
        UserInfoTracker tracker = (UserInfoTracker) mSdkImpl.tracker;
        BaseTask runnable = null;
        UserPrefs userPrefs = tracker.core.storage;
        // Reads the stored id with a null fallback. A non-empty id picks LoginRequest, while null
        // or "" picks SignInRequest, so a device without a stored id signs in instead of logging
        // in.
        String userId = userPrefs.get(PrefKey.userIdKey, null, userPrefs.prefs);
        if ( StringUtils.isNotEmpty(userId)){
            runnable = new LoginRequest(tracker.core, callback);
        } else {
            runnable = new SignInRequest(tracker.core, callback);
        }

        // The task runs on the core's executor, so login returns before the request finishes and
        // reports its outcome only through the callback.
        tracker.core.executor.execute(runnable);
    }

    //SetBaseUrlString
    public void setBaseUrlString(String baseUrl) {
        UserInfoTracker tracker = (UserInfoTracker) mSdkImpl.tracker;
        // Null or empty values are ignored, so any earlier session value stays in place. The same
        // check guards the two setters below.
        if ( StringUtils.isNotEmpty(baseUrl) ) {
            tracker.core.session.baseUrl = baseUrl;
        }
    }

    //SetCustomerUserId
    public void setCustomerUserId(String customerUserId) {
        UserInfoTracker tracker = (UserInfoTracker) mSdkImpl.tracker;
        if ( StringUtils.isNotEmpty(customerUserId) ) {
            tracker.core.session.customerUserId = customerUserId;
        }
    }

    //SetAppsflyerDeviceId
    /**
     * 设置AppsFlyer的Device id
     */
    public void setAppsflyerDeviceId(String afDeviceId) {
        UserInfoTracker tracker = (UserInfoTracker) mSdkImpl.tracker;
        if ( StringUtils.isNotEmpty(afDeviceId) ) {
            tracker.core.session.appsflyerDeviceId = afDeviceId;
        }
    }

    /**
     * 设置device token
     *
     * @param deviceToken device token
     */
    public void setDeviceToken(String deviceToken) {
        UserInfoTracker tracker = (UserInfoTracker) mSdkImpl.tracker;
        // Unlike the session setters, there is no empty check here. The token goes to the tracker
        // as given.
        tracker.reportDeviceToken(deviceToken);
    }

    /**
     * 更新用户信息
     *
     * @param userInfo 用户信息
     * @param cb 更新结果的回调
     */
    public void updateUserInfo(String userInfo, Callback cb) {
        UserInfoTracker tracker = (UserInfoTracker) mSdkImpl.tracker;
        tracker.reportUserInfo(userInfo, cb);
    }

    /**
     * 设置user id
     *
     * @param userId 用户id
     * @param callback 设置的结果回调
     */
    public void setUserId(String userId, Callback callback) {
        UserInfoTracker tracker = (UserInfoTracker) mSdkImpl.tracker;
        // Null or empty ids are rejected at once on the caller's thread with code -2, and no task
        // is queued. The callback must be non-null for this path.
        if ( !StringUtils.isNotEmpty(userId) ) {
            callback.onResult(-2, "user id is invalid.");
            return;
        }

        DeviceTokenRequest runnable = new DeviceTokenRequest(tracker.core, userId, callback);
        tracker.core.executor.execute(runnable);
    }

    //同步user id
    public void syncUserId(String userId) {
        UserInfoTracker tracker = (UserInfoTracker)mSdkImpl.tracker;
        if ( StringUtils.isNotEmpty(userId) ) {
            UserPrefs userPrefs = tracker.core.storage;
            // Writes the id straight to storage without any request. A later login() will then see
            // a non-empty id and choose LoginRequest.
            userPrefs.put(PrefKey.userIdKey, userId);
        }
    }

    private TKUserServiceSDK(SdkCore impl) {
        mSdkImpl = impl;
    }
    public static TKUserServiceSDK getInstance(Context context) {
        // The lock makes the existence check and creation one step, so concurrent first callers
        // share a single SdkCore. A later call with another context returns the first instance,
        // yet a null context throws even when an instance already exists.
        synchronized (sdkInstanceLock) {
            if ( context != null ) {
                if ( sdkInstance != null )
                    return sdkInstance;

                SdkCore core = new SdkCore();
                // Initialization finishes under the lock before the instance is published, so no
                // caller sees an uninitialized core.
                core.init(context);
                sdkInstance = new TKUserServiceSDK(core);

                return sdkInstance;
            } else {
                throw new IllegalArgumentException("No context specified");
            }
        }
    }
}

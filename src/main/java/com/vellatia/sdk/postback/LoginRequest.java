/*
 * Logs in the user whose id is stored, sending the device event parameters merged with any stored
 * pre-login user info. On success, it saves the login data and reports 200. On a 20000 failure, it
 * keeps the old id under originalUserIdKey, clears the stored user entries, and queues a
 * SignInRequest with the same callback. That SignInRequest later reports 20002 when the new id
 * differs from the old one.
 */
package com.vellatia.sdk.postback;

import com.vellatia.sdk.config.PrefKey;
import com.vellatia.sdk.core.JsonUtils;
import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.external.Callback;
import com.vellatia.sdk.network.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends PostbackSender {

    public final Callback resultCallback;

    public LoginRequest(SdkCore core, Callback callback) {
        super(core);
        resultCallback = callback;
    }

    @Override
    public String getEndpoint() {
        String baseUrl = core.session.baseUrl;
        // The user id is read on each call, so a later change to the stored id alters the
        // endpoint.
        String userId = core.storage.get(PrefKey.userIdKey, null, core.storage.prefs);
        if(StringUtils.isNotEmpty(baseUrl) && userId != null) {
            // The base url fills the host and the stored user id fills the path. With no stored user
            // id, which a 20000 from an earlier login removes, there is no endpoint.
            String url = "https://user.~/user-api/v2/user/login/{user_id}".
                    replace("~", baseUrl).
                    replace("{user_id}", userId);

            return url;
        }
        return null;
    }

    @Override
    public Map<String, Object> getPayload() {
        Map<String, Object> params = core.deviceInfo.buildEventParams();
        String beforeLoginUserInfo = core.storage.get(PrefKey.beforeLoginUserInfoKey, null, core.storage.prefs);
        if (beforeLoginUserInfo != null) {
            // putAll lets stored pre-login values override device parameters that have the same
            // name.
            Map<String, Object> map = JsonUtils.toMap(beforeLoginUserInfo, new HashMap<String,Object>());
            params.putAll(map);
        }
        return params;
    }

    @Override
    public void onSuccess(int code, JSONObject response) {
        // Nothing is saved or reported when no callback was given.
        if (resultCallback!=null) {
            try {
                saveLoginData(response);
                resultCallback.onResult(200,response.toString());
            } catch (JSONException e) {
                resultCallback.onResult(-1,"response parse failed");
            }
        }
    }

    @Override
    public void onFailure(int code, String message) {
        if (resultCallback != null) {
            if (code == 20000) {
                // Remember the current user id, clear the user data and sign in again.
                core.storage.put(PrefKey.originalUserIdKey, core.storage.get(PrefKey.userIdKey, null, core.storage.prefs));
                // These three removals use the names of userIdKey, userInfoKey and userEnvKey.
                // They run only after the id has been copied above, because the copy reads
                // userIdKey.
                core.storage.prefs.edit().remove("com.vellatia.sdk.user_service.user_id").apply();
                core.storage.prefs.edit().remove("com.vellatia.sdk.user_service.user_info").apply();
                core.storage.prefs.edit().remove("com.vellatia.sdk.user_service.user_env").apply();

                // The same callback is handed on, so the caller receives the sign-in result rather
                // than the 20000 code.
                SignInRequest request = new SignInRequest(core,resultCallback);
                core.executor.execute(request);
            } else {
                // Every failure code other than 20000 is reported as -1 with the server message.
                resultCallback.onResult(-1, message);
            }
        }
    }

}

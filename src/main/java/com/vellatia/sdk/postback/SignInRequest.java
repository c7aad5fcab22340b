/*
 * Creates a new user session through the sign-in endpoint, which needs no stored user id. It sends
 * device event parameters merged with any stored pre-login info. On success, it saves the login
 * data and compares the resulting user id with an original id kept by an earlier failed login,
 * reporting 20002 when the two differ and 200 otherwise.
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

public class SignInRequest extends PostbackSender {

    public final Callback resultCallback;

    public SignInRequest(SdkCore core, Callback callback) {
        super(core);
        resultCallback = callback;
    }

    @Override
    public String getEndpoint() {
        String baseUrl = core.session.baseUrl;
        if (StringUtils.isNotEmpty(baseUrl)) {
            // Only the base url is substituted; unlike login and update, no user id is placed in
            // the path.
            return "https://user.~/user-api/v2/user/sign-in".replace("~", baseUrl);
        }
        return null;
    }

    @Override
    public void onSuccess(int code, JSONObject response) {
        if (resultCallback!=null) {
            try {
                saveLoginData(response);
                // Read after saveLoginData, so this is the id produced by this sign-in.
                String userId = core.storage.get(PrefKey.userIdKey, null, core.storage.prefs);
                String originalUserId = core.storage.get(PrefKey.originalUserIdKey, null, core.storage.prefs);
                // With no stored original id, or one equal to the new id, the result is 200. A
                // different id yields 20002, and the original id is removed so that a later
                // sign-in reports 200.
                if (originalUserId!=null && !originalUserId.equals(userId)) {
                    core.storage.prefs.edit().remove("com.vellatia.sdk.user_service.original_user_id").apply();
                    resultCallback.onResult(20002,response.toString());
                } else {
                    resultCallback.onResult(200,response.toString());
                }
            } catch (JSONException e) {
                resultCallback.onResult(-1,"response parse failed");
            }
        }
    }

    @Override
    public void onFailure(int code, String message) {
        if (resultCallback!=null) {
            // Failures carry no special codes here; all of them become -1.
            resultCallback.onResult(-1,message);
        }
    }

    @Override
    public Map<String, Object> getPayload() {
        Map<String, Object> params = core.deviceInfo.buildEventParams();
        String beforeLoginUserInfo = core.storage.get(PrefKey.beforeLoginUserInfoKey, null, core.storage.prefs);
        if (beforeLoginUserInfo != null) {
            // Stored pre-login values override device parameters with the same name.
            Map<String, Object> map = JsonUtils.toMap(beforeLoginUserInfo, new HashMap<String,Object>());
            params.putAll(map);
        }
        return params;
    }


}

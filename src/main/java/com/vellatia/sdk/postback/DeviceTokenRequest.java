/*
 * Posts the stored device token, together with the device event parameters, to the user endpoint
 * for a given user id. It then saves the returned login data and reports the outcome through the
 * callback.
 */
package com.vellatia.sdk.postback;

import com.vellatia.sdk.config.PrefKey;
import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.external.Callback;
import com.vellatia.sdk.network.StringUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTokenRequest extends PostbackSender {
    public String userId;
    public Callback resultCallback;

    public DeviceTokenRequest(SdkCore core, String userId, Callback callback) {
        super(core);
        this.userId = userId;
        resultCallback = callback;
    }

    @Override
    public String getEndpoint() {
        String baseUrl = core.session.baseUrl;
        if(StringUtils.isNotEmpty(baseUrl)) {
            // The host becomes "user." followed by the session base url, and the user id given to
            // the constructor fills the path.
            return "https://user.~/user-api/v2/user/{user_id}".replace("~", baseUrl).replace("{user_id}", userId);
        }
        return null;
    }

    @Override
    public Map<String, Object> getPayload() {
        Map<String, Object> payload = core.deviceInfo.buildEventParams();
        String token = core.storage.get(PrefKey.deviceTokenKey, null, core.storage.prefs);
        // The device_token field is sent only when a non-empty token has been stored.
        if(StringUtils.isNotEmpty(token)) {
            payload.put("device_token",token);
        }
        return payload;
    }

    @Override
    public void onSuccess(int code, JSONObject response) {
        // With no callback, the response is ignored entirely, including the saveLoginData step.
        if (resultCallback!=null) {
            try {
                // If saving the login data throws, the caller gets -1 and a fixed message instead
                // of 200.
                saveLoginData(response);
                resultCallback.onResult(200,response.toString());
            } catch (JSONException e) {
                resultCallback.onResult(-1,"response parse failed");
            }
        }
    }

    @Override
    public void onFailure(int code, String message) {
        if (resultCallback!=null) {
            // A 20000 code is passed through unchanged; every other failure code is reported as
            // -1.
            if (code==20000) {
                resultCallback.onResult(20000, message);
            } else {
                resultCallback.onResult(-1, message);
            }
        }    }
}

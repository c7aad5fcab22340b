/*
 * Sends caller-supplied fields to the stored user's endpoint, saves the login data from the
 * response, and reports 200, a passed-through 20000, or -1 through the callback.
 */
package com.vellatia.sdk.postback;

import com.vellatia.sdk.config.PrefKey;
import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.external.Callback;
import com.vellatia.sdk.network.StringUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserRequest extends PostbackSender {
    /**
     * Sent as the whole body; device event parameters are not added.
     */
    public Map<String, Object> params;
    public Callback resultCallback;

    public UpdateUserRequest(SdkCore core, Map<String, Object> params, Callback callback) {
        super(core);
        this.params = params;
        this.resultCallback = callback;
    }

    @Override
    public String getEndpoint() {
        String baseUrl = core.session.baseUrl;
        String userId = core.storage.get(PrefKey.userIdKey, null, core.storage.prefs);
        // Without a stored user id, for example after a login 20000 has cleared it, no endpoint is
        // built.
        if(StringUtils.isNotEmpty(baseUrl) && userId != null) {
            // Requires a stored user id; without one there is no endpoint.
            String url = "https://user.~/user-api/v2/user/{user_id}".
                    replace("~", baseUrl).
                    replace("{user_id}", userId);

            return url;
        }
        return null;
    }


    @Override
    public void onSuccess(int code, JSONObject response) {
        // With a null callback, the response is neither saved nor reported.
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
        if (resultCallback!=null) {
            // A 20000 code reaches the caller unchanged, while other failure codes become -1;
            // unlike LoginRequest, no sign-in is started here.
            if (code==20000) {
                resultCallback.onResult(20000, message);
            } else {
                resultCallback.onResult(-1, message);
            }
        }    }

    @Override
    public Map<String, Object> getPayload() {
        // Returns the same map instance that was given to the constructor.
        return this.params;
    }
}

/*
 * Sends user attributes to the user service, or buffers them in preferences until a user id
 * exists. reportDeviceToken skips unchanged tokens and routes new ones through reportUserInfo,
 * whose callback stores the token. When logged in, reportUserInfo queues an UpdateUserRequest on
 * the core's executor.
 */
package com.vellatia.sdk.core;

import com.vellatia.sdk.external.Callback;
import com.vellatia.sdk.network.StringUtils;
import com.vellatia.sdk.postback.UpdateUserRequest;
import com.vellatia.sdk.config.PrefKey;

import java.util.HashMap;
import java.util.Map;

public class UserInfoTracker implements Tracker {

  public SdkCore core;

  public UserInfoTracker(SdkCore core) {
    this.core = core;
  }


  public void reportDeviceToken(final String token) {
    if (StringUtils.isNotEmpty(token)) {
      String oldToken = core.storage.get(PrefKey.deviceTokenKey, null, core.storage.prefs);
      // A token is reported only when it differs from the stored one; a null stored token counts
      // as different.
      if (!token.equals(oldToken)) {
        Map<String, Object> userInfos = new HashMap<>();
        userInfos.put("device_token", token);
        reportUserInfo(JsonUtils.toJson(userInfos, ""), (errorCode, errorMessage) -> {
          saveDeviceToken(token, errorCode, errorMessage);
        });
      }
    }
  }

  /**
   * The token is stored whatever code comes back, including the not-logged-in 20001, so the same
   * token is not reported again.
   */
  private void saveDeviceToken(String token, int errorCode, String errorMessage) {
    core.storage.put(PrefKey.deviceTokenKey, token);
  }

  public void reportUserInfo(String userInfoJson, Callback callback) {
    // Only emptiness is checked here; a non-empty string that isn't JSON passes.
    if (!StringUtils.isNotEmpty(userInfoJson)) {
      callback.onResult(-2, "user info is not json.");
      return;
    }

    String userId = core.storage.get(PrefKey.userIdKey, null, core.storage.prefs);
    if (!StringUtils.isNotEmpty(userId)) {
      String cacheUserInfo = core.storage.get(PrefKey.beforeLoginUserInfoKey, null, core.storage.prefs);

      Map<String, Object> userInfoMap = new HashMap<>();

      if (cacheUserInfo != null) {
        // Cached values go in first and the new JSON second, so new keys overwrite old ones:
        // cached {"a":1} plus {"a":2,"b":3} becomes {"a":2,"b":3}.
        userInfoMap.putAll(JsonUtils.toMap(cacheUserInfo, new HashMap<>()));
      }

      userInfoMap.putAll(JsonUtils.toMap(userInfoJson, new HashMap<>()));

      String userInfoStr = JsonUtils.toJson(userInfoMap, "");
      core.storage.put(PrefKey.beforeLoginUserInfoKey, userInfoStr);

      callback.onResult(20001, "user not login.");

      return;
    }

    UpdateUserRequest request = new UpdateUserRequest(core, JsonUtils.toMap(userInfoJson, new HashMap<>()), callback);
    // Runs asynchronously on the executor's single thread; the callback is handed to the request.
    core.executor.execute(request);
  }

}

/*
 * Sends an encrypted JSON POST for a subclass that supplies the endpoint and payload, and reports
 * the outcome through onSuccess or onFailure. run() serializes getPayload(), AES-encrypts and
 * Base64-encodes it, wraps it as {"data": ...}, derives a Request-Id header from an MD5 of the app
 * identity, timestamp and payload, and posts it through core.requestSender. A 2xx/3xx reply whose
 * body code is 200 goes to the shared callback, which decrypts its "data" field with the same key
 * and passes the inner JSON to onSuccess. Every other path ends in onFailure with an HTTP, body or
 * negative internal code, and saveLoginData stores a login reply in core.storage.
 */
package com.vellatia.sdk.postback;

import android.util.Base64;

import com.vellatia.sdk.http.HttpConnector;
import com.vellatia.sdk.config.Defaults;
import com.vellatia.sdk.config.PrefKey;
import com.vellatia.sdk.core.DeviceInfoCollector;
import com.vellatia.sdk.core.JsonUtils;
import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.external.TKUserServiceSDK;
import com.vellatia.sdk.network.NetworkUtils;
import com.vellatia.sdk.network.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PostbackSender extends BaseTask {

    /**
     * Built once per instance when the object is constructed and reused by every run() of that
     * instance.
     */
    public final HttpConnector.ResponseCallback<JSONObject> callback = createCallback();

    public abstract String getEndpoint();

    /**
     * The map is converted with JsonUtils.toJson before encryption, so its values must be types
     * that method can serialize.
     */
    public abstract Map<String, Object> getPayload();

    /**
     * Receives the decrypted inner JSON, not the raw {"data": ...} envelope.
     */
    public abstract void onSuccess(int status, JSONObject response);

    /**
     * Status is an HTTP code, a server body code, or a negative internal code such as -900 for a
     * non-HTTP endpoint or -800 for an unparseable body.
     */
    public abstract void onFailure(int status, String message);

    public PostbackSender(SdkCore core) {
        super(core);
    }

    public final HttpConnector.ResponseCallback<JSONObject> createCallback() {
        return new HttpConnector.ResponseCallback<JSONObject>() {

            @Override
            public void onResponse(int statusCode, JSONObject response) {
                try {
                    // A missing "data" field falls back to "{}" instead of throwing, so decoding
                    // and decryption decide whether the reply is rejected.
                    String data = response.optString("data", "{}");
                    byte[] rawData = Base64.decode(data, Base64.NO_WRAP);
                    // 解密body
                    byte[] raw = "AES_KEY_16_BYTES".getBytes("UTF-8");
                    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
                    // Must match the key and transformation used in run(); changing one side alone
                    // breaks every reply.
                    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                    byte[] buff = cipher.doFinal(rawData);
                    String d = new String(buff, "UTF-8");
                    onSuccess(statusCode, new JSONObject(d));
                } catch (Exception e) {
                    // Decoding, decryption, JSON parsing and exceptions thrown by onSuccess itself
                    // all end here with -1.
                    onFailure(-1, "Unable parse the remote response");
                }
            }
        };
    }

    public void saveLoginData(JSONObject data) throws JSONException {
        // getJSONObject and getString throw if "user" or "user_id" is missing, so a malformed
        // reply stores nothing.
        JSONObject userData = data.getJSONObject("user");
        JSONObject remoteConfig = data.optJSONObject("remote_config");
        String uid = userData.getString("user_id");

        core.storage.put(PrefKey.userInfoKey, userData.toString());
        core.storage.put(PrefKey.userIdKey, uid);

        // Without remote_config, any previously stored environment value is left in place.
        if (remoteConfig != null) {
            core.storage.put(PrefKey.userEnvKey, remoteConfig.toString());
        }

        // 移除before_login_user_info 信息
        core.storage.prefs.edit().remove("com.vellatia.sdk.user_service.before_login_user_info").apply();
    }

    @SuppressWarnings("Duplicates")
    @Override
    public void run() {
        // encode data
        String payloadStr = null;
        try {
            // PKCS5 padding rounds the ciphertext up to the next 16-byte block: a 20-byte JSON
            // becomes 32 bytes and then 44 Base64 characters; NO_WRAP keeps the string free of
            // line breaks.
            byte[] rawData = JsonUtils.toJson(getPayload()).toString().getBytes("UTF-8");
            byte[] key = "AES_KEY_16_BYTES".getBytes("UTF-8");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            byte[] data = cipher.doFinal(rawData);
            payloadStr = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception ignored) {
        }

        // Any exception in the block above leaves payloadStr null, which is reported here as -1
        // before any network work.
        if (!StringUtils.isNotEmpty(payloadStr)) {
            onFailure(-1, "Invalid internal status");
            return;
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put("data", payloadStr);
        } catch (JSONException ignored) {
        }

        HashMap<String, String> headers = new HashMap<>();
        DeviceInfoCollector.AppInfo appInfo = core.deviceInfo.getAppInfo();
        String bundleId = appInfo.packageId;
        String clientVersion = appInfo.appVersion;
        // The same millisecond string is used both in the signature input and the Timestamp
        // header, so the two must stay identical.
        String timestamp = System.currentTimeMillis() + "";
        String appName = appInfo.appName;
        // Stays empty if hashing fails, and the header is still sent with that empty value.
        String requestId = "";

        try {
            // requestId
            String signatureFormat = "request_android_%s_%s_%s_%s";
            String unEncodeStr = String.format(signatureFormat, bundleId, clientVersion, timestamp, payloadStr);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(unEncodeStr.getBytes("UTF-8"));
            byte[] bytes = digest.digest();

            // hexString
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Masking turns a signed byte into 0–255: byte -1 becomes 255 and prints "ff",
                // while 10 gets a leading zero and prints "0a", so the hex string is always 32
                // characters.
                int i = (b & 0xFF);
                if (i < 0x10) sb.append('0');
                sb.append(Integer.toHexString(i));
            }

            // base64 encode
            byte[] rawData = sb.toString().getBytes("UTF-8");
            // The 32 hex characters are Base64-encoded, giving a 44-character Request-Id.
            requestId = Base64.encodeToString(rawData, Base64.NO_WRAP);
        } catch (Exception ignored) {
        }

        headers.put("Request-Id", requestId);
        headers.put("Platform", "android");
        headers.put("Bundle-Id", bundleId);
        headers.put("Client-Version", clientVersion);
        headers.put("Timestamp", timestamp);
        headers.put("App-Name", appName);
        headers.put("Sdk-Version", TKUserServiceSDK.VERSION);

        String endpoint = getEndpoint();
        JSONObject response = new JSONObject();
        int requestTimeout = Defaults.sendTimeout;
        HttpConnector http = core.requestSender;
        HttpConnector.ResponseCallback<JSONObject> callback = this.callback;

        if (endpoint == null) {
            onFailure(-1, "No endpoint specified");
            return;
        }
        if (callback == null) {
            throw new IllegalArgumentException("No callback specified");
        }

        if (!endpoint.toLowerCase().startsWith("http")) {
            onFailure(-900, "Requested postback submission to non HTTP endpoint");
            return;
        }

        long startTime = System.currentTimeMillis();
        HttpURLConnection connection = null;
        InputStream stream = null;
        int status = 0;
        try {
            connection = http.openConnection(endpoint, "POST", headers, requestTimeout);
            String body = payload.toString();
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            // Length is counted in UTF-8 bytes, not characters, so the declared length matches
            // what the writer sends.
            connection.setFixedLengthStreamingMode(body.getBytes(Charset.forName("UTF-8")).length);
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF8"));
            writer.print(body);
            // Closing the writer flushes the body; the response code is read only afterwards.
            writer.close();

            try {
                status = connection.getResponseCode();
                if (status > 0) {
                    stream = connection.getInputStream();
                }
                // Redirect-range codes count as transport success too; the body's own "code" then
                // decides, e.g. HTTP 200 with {"code":401,"message":"x"} leads to onFailure(401,
                // "x").
                if (status > 0 && status >= 200 && status < 400) {
                    String responseText = NetworkUtils.readStream(stream);
                    if (responseText == null) {
                        callback.onResponse(status, response);
                    } else {
                        try {
                            JSONObject json = new JSONObject(responseText);
                            int code = json.optInt("code", -1);
                            if (code == 200) {
                                http.logSuccess("POST", endpoint, status, startTime);
                                // A body shorter than three characters leaves the empty response
                                // object in place.
                                if (responseText.length() >= 3) {
                                    response = new JSONObject(responseText);
                                }
                                callback.onResponse(status, response);
                            } else {
                                http.logFailure("POST", endpoint, code, json.optString("message"), startTime);
                                onFailure(code, json.optString("message", "Unknown Internal Error"));
                            }
                        } catch (Throwable t) {
                            // Also catches anything thrown by the callback, since it runs inside
                            // this try.
                            onFailure(-800, "Unable to parse response");
                        }
                    }
                } else {
                    http.logError("POST", endpoint, status, startTime, null);
                    onFailure(status, "");
                }
            } catch (MalformedURLException e) {
                http.logError("POST", endpoint, status, startTime, e);
                onFailure(-901, "Internal error");
            }
        } catch (Throwable e) {
            // a failed connection may still carry an error body with code and message
            InputStream errorStream = connection != null ? connection.getErrorStream() : null;
            try {
                String message;
                if (errorStream != null) {
                    JSONObject error = new JSONObject(NetworkUtils.readStream(errorStream));
                    status = error.optInt("code");
                    message = error.optString("message");
                } else {
                    message = e.getLocalizedMessage();
                }
                http.logFailure("POST", endpoint, status, message, startTime);
            } catch (IOException | JSONException ex) {
                // Only replaces status when no HTTP or body code was obtained, classifying the
                // exception raised while reading the error body.
                if (status == 0) {
                    if (ex instanceof UnknownHostException) {
                        status = -103;
                    } else if (ex instanceof SocketTimeoutException) {
                        status = -102;
                    } else if (ex instanceof IOException) {
                        status = -100;
                    } else if (ex instanceof JSONException) {
                        status = -104;
                    } else {
                        status = -1;
                    }
                }
                http.logError("POST", endpoint, status, startTime, ex);
            }
            // The detailed message goes only to the log; callers always see "Internal Error" on
            // this path.
            onFailure(status, "Internal Error");
        } finally {
            // Runs on every path after the try begins, releasing the stream and connection whether
            // the request succeeded or failed.
            JsonUtils.closeStream(stream);
            JsonUtils.disconnect(connection);
        }
    }
}

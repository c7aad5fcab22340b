/*
 * Builds the flat parameter map sent with user-service events, combining the SDK version, app
 * identity, device traits and the session's user ids. App and device data are each gathered once
 * and then kept in a synchronized map keyed by their holder class, so later calls reuse the first
 * result. On a cache miss, buildEventParams calls getAppInfo and then probes settings, network
 * interfaces, build tags, file paths, telephony and the advertising ID client before caching. The
 * constructor reads core.getContext(), so SdkCore's static context must already be set.
 */
package com.vellatia.sdk.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.vellatia.sdk.external.TKUserServiceSDK;
import com.vellatia.sdk.network.StringUtils;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DeviceInfoCollector {
  public final Context context;
  public final SdkCore core;
  /**
   * Keyed by AppInfo.class or DeviceInfo.class; each get and put is synchronized, but
   * check-then-put is not, so two callers missing at once may both build the data and the later
   * put wins.
   */
  public final Map<Class<?>, Object> cache;

  public DeviceInfoCollector(SdkCore core) {
    this.core = core;
    this.context = core.getContext();
    this.cache = Collections.synchronizedMap(new HashMap<Class<?>, Object>());
  }

  /**
   * Any Throwable from the class lookup, such as a missing class, yields false, which guards the
   * getAdvertisingIdInfo call below when the library isn't on the classpath.
   */
  public final boolean hasAdvertisingLibrary() {
    String adIdClient = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    if (!TextUtils.isEmpty(adIdClient)) {
      try {
        Class.forName(adIdClient);
        return true;
      } catch (Throwable ignored) {}
    }
    return false;
  }

  public Map<String, Object> buildEventParams() {
    HashMap<String, Object> params = new HashMap<>();
    params.put("user_service_sdk_version", TKUserServiceSDK.VERSION);

    AppInfo info = getAppInfo();
    params.put("bundle_id", info.packageId);
    params.put("app_version", info.appVersion);
    params.put("app_name", info.appName);

    DeviceInfo deviceInfo;
    // A cache hit skips all probing, so VPN state, root status and the other device fields reflect
    // the first call only.
    Object cached = cache.get(DeviceInfo.class);
    if (cached != null) {
      deviceInfo = (DeviceInfo) cached;
    } else {
      deviceInfo = new DeviceInfo();

      deviceInfo.model = Build.BRAND + " " + Build.MODEL;
      deviceInfo.osVersion = Build.VERSION.RELEASE;
      deviceInfo.platform =  "android";

      String aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      // A null id is stored as an empty string so this parameter is never null.
      deviceInfo.androidId = aid != null ? aid : "";

      // a tunnel-like network interface means a VPN is active
      boolean vpnActive = false;
      try {
        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        if (ifaces != null) {
          while (ifaces.hasMoreElements()) {
            NetworkInterface iface = ifaces.nextElement();
            String iface_name = iface.getDisplayName();
            // Matched as substrings of the display name, so names like "tun0" or "ppp1" count; the
            // first match stops the scan, and any failure while listing leaves the flag false.
            if (iface_name.contains("tun") || iface_name.contains("ppp") || iface_name.contains("ipsec")) {
              vpnActive = true;
              break;
            }
          }
        }
      } catch (Throwable ignored) { }
      deviceInfo.vpnActive = vpnActive;
      deviceInfo.language = Locale.getDefault().getLanguage();

      // test-keys build or a known su binary marks the device as rooted
      String buildTags = Build.TAGS;
      // Build tags are checked first; only when they lack "test-keys" are the listed paths tried,
      // stopping at the first that exists.
      boolean isRooted = buildTags != null && buildTags.contains("test-keys");
      if (!isRooted) {
        for (String file : new String[]{
            "/su",
            "/su/bin/su",
            "/sbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/data/local/su",
            "/system/xbin/su",
            "/system/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/system/bin/cufsdosck",
            "/system/xbin/cufsdosck",
            "/system/bin/cufsmgr",
            "/system/xbin/cufsmgr",
            "/system/bin/cufaevdd",
            "/system/xbin/cufaevdd",
            "/system/bin/conbb",
            "/system/xbin/conbb"}) { if (new File(file).exists()) { isRooted = true; break; } }
      }
      deviceInfo.rooted = isRooted;

      if (context == null) {
        throw new IllegalArgumentException("No context specified");
      }
      String packageName = context.getPackageName();

      PackageManager pm = this.context.getPackageManager();
      boolean granted = false;
      // A result of 0 equals PackageManager.PERMISSION_GRANTED; any exception counts as not
      // granted.
      try { granted = (pm.checkPermission("android.permission.READ_PHONE_STATE", packageName) == 0); } catch (Throwable ignored) { }
      // With the permission, country and carrier come from the SIM and network operator, and if
      // the manager is null both stay null; without it carrier is the literal "unauthorized" and
      // country falls back to the default locale's country.
      if (granted) {
        TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
          deviceInfo.country = tm.getSimCountryIso().toUpperCase(Locale.ENGLISH);
          deviceInfo.carrier = tm.getNetworkOperatorName();
        }
      } else {
        deviceInfo.carrier = "unauthorized";
        deviceInfo.country = Locale.getDefault().getCountry();
      }

      // Every branch ends with a holder; on a missing library or any failure its id stays the
      // empty default, and an empty id leaves gaid null.
      AdvertisingHolder holder;
      if (hasAdvertisingLibrary()) {
        try {
          holder = new AdvertisingHolder();
          AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
          adInfo.isLimitAdTrackingEnabled();
          holder.advertisingId = adInfo.getId();
        } catch (Throwable ignored) {
          holder = new AdvertisingHolder();
        }
      } else {
        holder = new AdvertisingHolder();
      }

      if (StringUtils.isNotEmpty(holder.advertisingId)) {
        deviceInfo.gaid = holder.advertisingId;
      }

      // Cached only after every field is filled, so a throw above, such as the missing-context
      // check, caches nothing.
      cache.put(DeviceInfo.class, deviceInfo);
    }

    params.put("device_model", deviceInfo.model);
    params.put("carrier", deviceInfo.carrier);
    params.put("client_country_code", deviceInfo.country);
    params.put("language", deviceInfo.language);
    params.put("os_version", deviceInfo.osVersion);
    params.put("platform", deviceInfo.platform);
    params.put("android_id", deviceInfo.androidId);
    params.put("vs", deviceInfo.vpnActive);
    // "network" is always sent as null.
    params.put("network", null);
    params.put("gaid", deviceInfo.gaid);
    params.put("is_customized", deviceInfo.rooted);
    // Session ids are read on every call rather than cached, so they track the session's current
    // values.
    params.put("customer_user_id", core.session.customerUserId);
    params.put("appsflyer_device_id", core.session.appsflyerDeviceId);

    return params;
  }

  /**
   * If the package info lookup fails, the version becomes an empty string while id and name still
   * come from ApplicationInfo.
   */
  public AppInfo getAppInfo() {
    Object cached = cache.get(AppInfo.class);
    if (cached != null) {
      return (AppInfo) cached;
    }

    ApplicationInfo applicationInfo = context.getApplicationInfo();
    PackageManager pm = context.getPackageManager();

    PackageInfo packageInfo;
    try {
      packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
    } catch (Throwable ignored) {
      packageInfo = null;
    }

    AppInfo appInfo = new AppInfo();
    appInfo.packageId = applicationInfo.packageName;
    // String.valueOf turns the CharSequence label into a String, giving "null" for a null label.
    appInfo.appName = String.valueOf(pm.getApplicationLabel(applicationInfo));
    appInfo.appVersion = packageInfo != null ? packageInfo.versionName : "";

    cache.put(AppInfo.class, appInfo);

    return appInfo;
  }

  public static class AdvertisingHolder {
    public String advertisingId = "";
  }

  public static class AppInfo {
    public String packageId;
    public String appName;
    public String appVersion;
  }

  public static class DeviceInfo {
    public String model;
    public String country;
    public String platform;
    public String language;
    public String osVersion;
    public String androidId;
    public boolean vpnActive;
    public boolean rooted;
    public String carrier;
    public String gaid;
  }
}

/*
 * Supplies static helpers for reading HTTP-style streams and labelling the current connection.
 * readStream drains a stream into one UTF-8 string. getNetworkType asks ConnectivityManager for
 * the active network only when ACCESS_NETWORK_STATE is granted. It then maps the network to a
 * label, using the three TelephonyManager subtype tables through containsSubtype.
 */
package com.vellatia.sdk.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.config.Defaults;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Network utilities.
 **/
public class NetworkUtils {

    public static final int[] TYPES_2G = new int[] {
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_IDEN
    };

    public static final int[] TYPES_3G = new int[] {
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_EHRPD
    };

    public static final int[] TYPES_4G = new int[] {
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_LTE
    };

    public static String readStream(InputStream stream) throws IOException {
        // A null stream yields null, not an empty string.
        if (stream == null) return null;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[Defaults.bufferSize.intValue()];
        // The loop ends when read returns -1 at end of stream, and also if it ever returns 0.
        for (int len; (len = stream.read(buf)) > 0; ) {
            bout.write(buf, 0, len);
        }
        // Bytes are decoded once at the end, so a multi-byte UTF-8 character split across two
        // reads is still decoded correctly.
        return bout.toString("UTF-8");
    }

    public static String getNetworkType(SdkCore core) {
        // "forbidden" is returned when the permission is missing, no ConnectivityManager is
        // available, or there is no active network. The context comes from the static
        // SdkCore.appContext.
        String networkType = "forbidden";
        Context context = SdkCore.appContext;
        NetworkInfo network = getActiveNetworkInfo(context);
        if (network != null) {
            int ntype = network.getType();
            int stype = network.getSubtype();
            // Wi-Fi is tested first and ignores the subtype. For example, TYPE_MOBILE with
            // NETWORK_TYPE_LTE misses the 2G and 3G tables and matches TYPES_4G, giving "4g". A
            // mobile subtype found in none of the tables gives "mobile", and any other network
            // type gives "unknown".
            networkType = ntype == ConnectivityManager.TYPE_WIFI
                    ? "wifi"
                    : ntype == ConnectivityManager.TYPE_MOBILE
                    ? containsSubtype(stype, TYPES_2G)
                    ? "2g"
                    : containsSubtype(stype, TYPES_3G)
                    ? "3g"
                    : containsSubtype(stype, TYPES_4G)
                    ? "4g"
                    : "mobile"
                    : "unknown";
        }
        return networkType;
    }

    private static boolean hasNetworkStatePermission(Context context) {
        return context.getPackageManager().checkPermission(
                Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm;
        // Short-circuit evaluation means the system service is fetched only after the permission
        // check passes, so getActiveNetworkInfo is never called without ACCESS_NETWORK_STATE.
        if (hasNetworkStatePermission(context)
                && (cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)) != null) {
            return cm.getActiveNetworkInfo();
        }
        return null;
    }

    /**
     * Linear scan of the table, returning true on the first equal entry. An empty array always
     * gives false.
     */
    public static boolean containsSubtype(int subtype, int[] subtypes) {
        for (int i : subtypes) {
            if (i == subtype) return true;
        }
        return false;
    }
}

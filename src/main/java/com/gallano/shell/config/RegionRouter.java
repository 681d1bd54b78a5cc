package com.gallano.shell.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

/**
 * Routes the H5 site between its two regions: mainland (eventhub-cn) and global (eventhub). A
 * manual choice is stored and wins over the device locale.
 */
public final class RegionRouter {

    private static final String PREFS_NAME = "region_router";
    private static final String KEY_MANUAL_REGION = "manual_region";

    private static final String MAINLAND = "mainland";
    private static final String GLOBAL = "global";

    private static final String MAINLAND_MOBILE_HOST = "m.eventhub-cn.example";
    private static final String MAINLAND_WWW_HOST = "www.eventhub-cn.example";
    private static final String GLOBAL_MOBILE_HOST = "m.eventhub.example";
    private static final String GLOBAL_WWW_HOST = "www.eventhub.example";

    private RegionRouter() {
    }

    /** 只认四个票务域名；调用方传入小写 host */
    public static boolean isTicketingHost(String host) {
        return MAINLAND_MOBILE_HOST.equals(host)
                || MAINLAND_WWW_HOST.equals(host)
                || GLOBAL_MOBILE_HOST.equals(host)
                || GLOBAL_WWW_HOST.equals(host);
    }

    /**
     * The stored manual choice; without one, mainland when the device's locale country is CN,
     * else global.
     */
    public static String currentRegion(Context context) {
        String manual = prefs(context).getString(KEY_MANUAL_REGION, null);
        if (!TextUtils.isEmpty(manual)) {
            return manual;
        }
        Locale locale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
        return locale != null && "CN".equalsIgnoreCase(locale.getCountry()) ? MAINLAND : GLOBAL;
    }

    public static void setManualRegion(Context context, String region) {
        prefs(context).edit().putString(KEY_MANUAL_REGION, region).apply();
    }

    public static String homeUrl(Context context) {
        return homeUrlOf(currentRegion(context));
    }

    /**
     * The same page on the region's site: m. stays m., www. stays www.; scheme, path, query and
     * fragment are kept. Empty URLs and URLs off the four hosts give the region's home URL.
     */
    public static String switchUrl(Context context, String currentUrl, String region) {
        if (TextUtils.isEmpty(currentUrl)) {
            return homeUrlOf(region);
        }
        Uri uri = Uri.parse(currentUrl);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (!isTicketingHost(host)) {
            return homeUrlOf(region);
        }
        boolean www = host.startsWith("www.");
        String target;
        if (MAINLAND.equals(region)) {
            target = www ? MAINLAND_WWW_HOST : MAINLAND_MOBILE_HOST;
        } else {
            target = www ? GLOBAL_WWW_HOST : GLOBAL_MOBILE_HOST;
        }
        return uri.buildUpon().encodedAuthority(target).build().toString();
    }

    private static String homeUrlOf(String region) {
        return "https://" + (MAINLAND.equals(region) ? MAINLAND_MOBILE_HOST : GLOBAL_MOBILE_HOST);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

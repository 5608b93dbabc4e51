package com.game.plugin;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Puts login cookies into the WebView's cookie store and clears them again.
 */
public class CookieSyncer {

    public static void clear(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /**
     * Each "name=value" piece of a ";"-joined cookie string is set for the domain.
     */
    public static void sync(Context context, String domain, String cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (String cookie : cookies.split(";")) {
            if (cookie.contains("=")) {
                cookieManager.setCookie(domain, cookie.trim());
            }
        }
        cookieManager.flush();
    }
}

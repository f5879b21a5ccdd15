/*
 * Process-wide configuration held in one lazily created instance. The calling app sets the app
 * token and the Auth0 flag before authentificating, and the reply's app settings are stored here
 * for later readers such as the tests.
 */
package com.zenratra.keosklib.util;

import android.content.Context;

/**
 * The library's configuration: the calling app sets the app token and the Auth0 flag, the
 * server's reply sets the app settings.
 */
public class AppConfig {

    /** Settings the server sends with a successful authentification. */
    public static class AppSettings {
        private String threedz_google_analytics_id;

        public String getThreedz_google_analytics_id() {
            return threedz_google_analytics_id;
        }
    }

    private static AppConfig sInstance;

    private String mAppToken;
    private boolean mUseAuth0;
    private AppSettings mAppSettings;

    /**
     * The context is ignored, and both overloads return the same instance, so a value set through
     * one is seen through the other.
     */
    public static synchronized AppConfig getInstance(Context context) {
        return getInstance();
    }

    public static synchronized AppConfig getInstance() {
        // Both getInstance methods synchronize on the class, so two threads racing on the first
        // call still get a single instance.
        if (sInstance == null) {
            sInstance = new AppConfig();
        }
        return sInstance;
    }

    public String getAppToken() {
        return mAppToken;
    }

    public void setAppToken(String appToken) {
        mAppToken = appToken;
    }

    public boolean getUseAuth0() {
        return mUseAuth0;
    }

    public void setUseAuth0(boolean useAuth0) {
        mUseAuth0 = useAuth0;
    }

    public AppSettings getAppSettings() {
        return mAppSettings;
    }

    public void setAppSettings(AppSettings appSettings) {
        mAppSettings = appSettings;
    }
}

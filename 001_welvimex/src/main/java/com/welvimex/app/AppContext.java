/*
 * Keeps the running Application in a static field so code without a Context can reach it. Reads
 * the acquirer host's address and port from the private "mpos_host" preferences. Both are stored
 * as strings, the port too, and come back null until something writes them.
 */
package com.welvimex.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's Application. OperateMPOS reaches the acquirer host through it: the host's address is
 * the app's setting, which a caller writes to the preferences named PREFS.
 */
public class AppContext extends Application {

    public static final String PREFS = "mpos_host";
    public static final String KEY_IP = "ip";
    public static final String KEY_PORT = "port";

    /**
     * Set only in onCreate, so getAppContext returns null before the Application has been created.
     */
    private static AppContext appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }

    public static AppContext getAppContext() {
        return appContext;
    }

    public String getIp() {
        return getHostSettings().getString(KEY_IP, null);
    }

    public String getPort() {
        return getHostSettings().getString(KEY_PORT, null);
    }

    private SharedPreferences getHostSettings() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

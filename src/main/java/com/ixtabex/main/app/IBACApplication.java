/*
 * Process-wide singleton holding the session manager, the in-memory logged-in user and a lazily
 * built BLE client; getInstance returns null until onCreate has run. Login is tracked twice:
 * loginUser in memory and a stored flag in SessionManager. isLoggedIn here looks only at
 * loginUser, so it is false after each process start until login is called again.
 */
package com.ixtabex.main.app;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.ixtabex.main.model.LoginUser;
import com.ixtabex.main.model.User;
import com.google.gson.Gson;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.internal.RxBleLog;

import org.json.JSONObject;

public class IBACApplication extends Application {

    private static IBACApplication ibacApplication;
    private SessionManager sessionManager;
    private LoginUser loginUser;
    private RxBleClient mRxBleClient;

    public static IBACApplication getInstance() {
        return ibacApplication;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed before onCreate so classes in secondary dex files can be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sessionManager = new SessionManager(this);
        ibacApplication = this;
        sessionManager.isLoggedIn();
    }

    public RxBleClient getRxBleClient() {
        // Built on the first call and reused afterwards; the log level is set once, at creation.
        if(mRxBleClient == null) {
            mRxBleClient = RxBleClient.create(getApplicationContext());
            RxBleClient.setLogLevel(RxBleLog.DEBUG);
        }
        return mRxBleClient;
    }

    // Login/ Logout methods
    public void login(final Gson gson, User user, JSONObject jsonObject) {
        // Without a "session" key the call does nothing and any earlier login stays in place.
        if (jsonObject != null && jsonObject.has("session")) {
            loginUser = user.login(jsonObject);
            sessionManager.logIn(user, jsonObject);
        }
    }

    public void logout() {
        sessionManager.logOut();
        loginUser = null;
    }

    public void stopServiceBeforeLogout() {
    }

    public boolean isLoggedIn() {
        return loginUser != null;
    }

    public LoginUser getUserDetails() {
        if (isLoggedIn()) {
            return loginUser;
        }
        return null;
    }

    public User getLastLoginUser() {
        return sessionManager.getLastLoginUser();
    }

    public String getLogoutMessage() {
        return null;
    }
}

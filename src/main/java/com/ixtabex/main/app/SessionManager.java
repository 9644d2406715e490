/*
 * Persists login state in a private SharedPreferences file named session_manager. Per-user entries
 * append the user id to a base key, e.g. user "42" writes login_json42, while last_login_id
 * records which suffix logOut clears. Every write goes through apply, so it is committed
 * asynchronously.
 */
package com.ixtabex.main.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtabex.main.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {

    protected SharedPreferences settings;
    private Context mContext;

    public SessionManager(Context context) {
        mContext = context;
        settings = context.getSharedPreferences("session_manager", Context.MODE_PRIVATE);
    }

    public User getLastLoginUser() {
        return null;
    }

    public int getLastLoginId() {
        return settings.getInt("last_login_id", -1);
    }

    private boolean isAutoLogin(User user) {
        int autoId = settings.getInt("auto_login", -1);
        // Integer.valueOf parses the user id, so a non-numeric id throws NumberFormatException;
        // the result is unboxed before comparing.
        return autoId == Integer.valueOf(user.getUserId());
    }

    public int getApiVersion(String suffix) {
        return settings.getInt("api_version".concat(suffix), -1);
    }

    public void setApiVersion(String suffix, int apiVersion) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("api_version".concat(suffix), apiVersion);
        editor.apply();
    }

    public boolean isLoggedIn() {
        return settings.getBoolean("logged_in", false);
    }

    public void logOut() {
        // Clears the entries of the last stored id; if none was stored the suffix is "-1".
        String loginId = String.valueOf(getLastLoginId());
        SharedPreferences.Editor editor = settings.edit();
        // Values are overwritten with empty strings rather than removed, so getLoginJson then
        // returns null because "" does not parse.
        editor.putString("login_json".concat(loginId), "");
        editor.putString("password".concat(loginId), "");
        editor.putInt("auto_login", -1);
        editor.putInt("api_version".concat(loginId), -1);
        editor.putBoolean("logged_in", false);
        editor.apply();
    }

    public void logIn(User user, JSONObject jsonObject) {
        SharedPreferences.Editor editor = settings.edit();
        // The user id must be numeric here too, or NumberFormatException is thrown before anything
        // is written.
        editor.putInt("last_login_id", Integer.valueOf(user.getUserId()));
        editor.putString("login_json".concat(user.getUserId()), jsonObject == null ? "" : jsonObject.toString());
        editor.putBoolean("logged_in", true);
        editor.apply();
    }

    public JSONObject getLoginJson(String suffix) {
        // A missing key also defaults to "", so the parse fails and null is returned.
        String json = settings.getString("login_json".concat(suffix), "");
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    public Context getContext() {
        return mContext;
    }
}

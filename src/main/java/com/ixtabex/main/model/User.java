/*
 * Models an account that can be passed between Android components as a Serializable in a Bundle or
 * Intent, keyed by the class's simple name. Logging in turns it into a LoginUser, either plainly
 * or with the name and session id taken from a JSON server response. Logging out yields a copy
 * with no session id. The profile image is kept as encoded bytes and decoded on demand.
 */
package com.ixtabex.main.model;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.Serializable;
import java.net.URLEncoder;

import org.json.JSONObject;

public class User implements Serializable, Cloneable {

    private static final String TAG = User.class.getSimpleName();
    private String userId;
    private String userName;
    private String name;
    private byte[] image;
    private String sessionId;

    public User() {

    }

    public static User fromBundle(Bundle bundle) {
        if (bundle == null || !bundle.containsKey(TAG)) return null;
        return (User) bundle.getSerializable(TAG);
    }

    /**
     * Returns null if the response is null, has no "session" object, or that object lacks "name"
     * or "sessionid"; otherwise the session id is stored URL-encoded, so "a b/c" becomes
     * "a+b%2Fc".
     */
    public LoginUser login(JSONObject response) {
        if (response == null || !response.has("session")) return null;
        LoginUser loginUser = new LoginUser(this);
        try {
            JSONObject session = response.getJSONObject("session");
            loginUser.setName(session.getString("name"));
            loginUser.setSessionId(URLEncoder.encode(session.getString("sessionid"), "UTF-8"));
        } catch (Exception e) {
            return null;
        }
        return loginUser;
    }

    public LoginUser login() {
        return new LoginUser(this);
    }

    /**
     * Returns a shallow copy without the session id, so the image array is shared with this user.
     */
    public User logout() {
        User user = clone();
        user.setSessionId(null);
        return user;
    }

    public Bitmap getImage() {
        // Decodes the bytes again on each call; a null or empty array yields null.
        if (image == null || image.length <= 0) return null;
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserId(long userId) {
        this.userId = String.valueOf(userId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        // Drops the image bytes from this instance itself before serializing, so getImage on this
        // user returns null from then on.
        image = null;
        bundle.putSerializable(TAG, this);
        return bundle;
    }

    public Intent getIntent() {
        Intent intent = new Intent();
        intent.putExtras(getBundle());
        return intent;
    }

    @Override
    protected User clone() {
        try {
            return (User) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }
}

/*
 * Runs IBACApplication's session handling once through, in order, on the Robolectric host,
 * checking the "session_manager" preferences next to the in-memory state after each step. A
 * rejected login comes first, so the later checks start from nothing stored. Then an accepted
 * login's details are read back and carried through an Intent parcel, and logout follows.
 */
package com.ixtabex.main.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Parcel;

import com.google.gson.Gson;
import com.ixtabex.main.model.LoginUser;
import com.ixtabex.main.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IBACApplicationTest {

    /** Job 15: login keeps the user and the stored session, a response without "session" is ignored, logout clears both. */
    @Test
    public void loginAndLogoutKeepUserAndStoredSession() throws Exception {
        IBACApplication app = IBACApplication.getInstance();
        SharedPreferences stored = app.getSharedPreferences("session_manager", 0);
        User user = new User();
        user.setUserId(42);
        user.setUserName("anna");

        app.login(new Gson(), user, new JSONObject("{\"error\":\"wrong password\"}"));
        assertFalse(app.isLoggedIn());
        assertNull(app.getUserDetails());
        assertFalse(stored.getBoolean("logged_in", false));

        JSONObject response = new JSONObject("{\"session\":{\"name\":\"Anna A\",\"sessionid\":\"a+b/c\"}}");
        app.login(new Gson(), user, response);
        assertTrue(app.isLoggedIn());
        LoginUser details = app.getUserDetails();
        assertEquals("42", details.getUserId());
        assertEquals("anna", details.getUserName());
        assertEquals("Anna A", details.getName());
        // The session id is URL-encoded on the way in: '+' becomes %2B and '/' becomes %2F, so
        // "a+b/c" is kept as "a%2Bb%2Fc".
        assertEquals("a%2Bb%2Fc", details.getSessionId());
        assertTrue(stored.getBoolean("logged_in", false));
        assertEquals(42, stored.getInt("last_login_id", -1));
        // The raw response is stored under a key that ends in the user id, so user 42 gets
        // login_json42.
        assertEquals(response.toString(), stored.getString("login_json42", null));
        // Passed on with a picture, the user crosses a parcel without it; logged out, it keeps no session.
        details.setUserImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        Parcel parcel = Parcel.obtain();
        details.getIntent().writeToParcel(parcel, 0);
        // The parcel must be rewound to 0 before it is read, or createFromParcel would start after
        // the written data.
        parcel.setDataPosition(0);
        Intent passed = Intent.CREATOR.createFromParcel(parcel);
        assertEquals("a%2Bb%2Fc", User.fromBundle(passed.getExtras()).getSessionId());
        assertNull(details.logout().getSessionId());

        app.logout();
        assertFalse(app.isLoggedIn());
        assertNull(app.getUserDetails());
        assertFalse(stored.getBoolean("logged_in", true));
        // Logout leaves the JSON key in place holding an empty string, which is why the null
        // default does not come back.
        assertEquals("", stored.getString("login_json42", null));
    }
}

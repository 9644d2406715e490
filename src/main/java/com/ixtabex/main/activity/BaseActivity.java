/*
 * Provides a shared base for screens: each activity gets a Gson instance, a Volley request queue,
 * an alert view and a progress dialog in onCreate, so subclasses must call super.onCreate before
 * using them. setContentView picks up a view with id toolBar as the action bar with an up arrow,
 * and the up arrow acts as back. Click, refresh and network callbacks are empty hooks apart from
 * the finish button. Helpers cover the soft keyboard, progress dialog, notification text and
 * toasts, and a pause flag follows the lifecycle.
 */
package com.ixtabex.main.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtabex.main.R;
import com.ixtabex.main.view.AlertView;
import com.ixtabex.main.view.ProgressDialog;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, Response.Listener<JSONObject>, Response.ErrorListener {

    protected Gson gson;
    private AlertView alertView;
    private ProgressDialog progressDialog;
    private RequestQueue requestQueue;
    private Toolbar toolbar;
    private BroadcastReceiver mReceiver;
    private InputMethodManager imm;
    private SwipeRefreshLayout swipeRefreshLayout;

    private boolean pause = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Every String this Gson serialises first passes through EscapeStringSerializer.
        gson = gsonBuilder.registerTypeAdapter(String.class, new EscapeStringSerializer()).create();
        requestQueue = Volley.newRequestQueue(this);
        alertView = new AlertView(this);
        progressDialog = new ProgressDialog(this);
    }

    public AlertView getAlertView() {
        return alertView;
    }

    public void setDisplayHomeAsUpEnabled(boolean display) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(display);
            getSupportActionBar().setHomeButtonEnabled(display);
        }
    }

    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        this.toolbar = toolbar;
        super.setSupportActionBar(toolbar);
        // Any toolbar set here also gets the up button switched on whenever an action bar results.
        setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // Layouts with no Toolbar under id toolBar leave getToolbar returning null.
        View view = findViewById(R.id.toolBar);
        if (view instanceof Toolbar)
            setSupportActionBar((Toolbar) view);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only btnFinish is handled here; any other id is ignored unless a subclass overrides.
        if (R.id.btnFinish == id) finish(v);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // pause is false after onResume and true after onPause, which isPause reports.
        pause = false;
    }

    public void hideKeyboard(IBinder windowToken) {
        // The input manager is fetched once and reused by both hideKeyboard and showKeyboard.
        if (imm == null)
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && windowToken != null)
            imm.hideSoftInputFromWindow(windowToken, 8192);
    }

    public void showKeyboard(IBinder windowToken) {
        if (imm == null)
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // With a token, the keyboard is toggled for that window; without one, for the focused window.
        if (windowToken != null)
            imm.toggleSoftInputFromWindow(windowToken, InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        else imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY); // 2, 1
    }

    public void showKeyboard(View view) {
        showKeyboard(view.getWindowToken());
    }

    public void hideKeyboard() {
        // Hides by forcing the window's soft input state rather than through a window token.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void hideKeyboard(View view) {
        if (view != null)
            hideKeyboard(view.getWindowToken());
    }

    @Override
    protected void onPause() {
        super.onPause();
        pause = true;
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onResponse(JSONObject response) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public void showProgressDialog() {
        showProgressDialog(getString(R.string.loading));
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public void showProgressDialog(String text) {
        // This variant can be cancelled with back but not by a touch outside; the non-cancellable
        // variant leaves the outside-touch setting as last set.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show(text);
    }

    public void showNonCancellableProgressDialog(String text) {
        progressDialog.setCancelable(false);
        progressDialog.show(text);
    }

    public void dismissProgressDialog() {
        try {
            // Any exception thrown by dismiss is swallowed.
            progressDialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    public void showNotification(String msg) {
        TextView textView = findViewById(R.id.tvNotification);
        // Screens without a tvNotification view fall back to a long toast; with one, an empty or
        // null message hides it and clears its text.
        if (textView == null) {
            toast(msg);
            return;
        }
        textView.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        textView.setText(TextUtils.isEmpty(msg) ? "" : msg);
    }

    public void showNotification(@StringRes int resId) {
        showNotification(getString(resId));
    }

    public void toast(String message) {
        // Empty or null messages produce no toast.
        if (!TextUtils.isEmpty(message))
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public boolean isPause() {
        return pause;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void finish(View v) {
        finish();
    }

    private static class EscapeStringSerializer implements JsonSerializer<String> {

        /**
         * Undoes quote escaping before Gson writes the string: pairs run in order, each replacing
         * every occurrence. Example: {"a":"{b}"} becomes {"a":{b}"} after the quote-brace pair,
         * then {"a":{b}} after the quote-closing-brace pair, so an object held as text loses its
         * surrounding quotes; a backslash-quote becomes a bare quote first.
         */
        public static String escapeJS(String str) {
            String[][] replacementTuples = {
                    {"\\\"", "\""},
                    {"\\\"{", "{"},
                    {"\\\"}", "}"},
                    {"\"{", "{"},
                    {"\"}", "}"}};
            for (String[] replacementTuple : replacementTuples) {
                str = str.replace(replacementTuple[0], replacementTuple[1]);
            }
            return str;
        }

        @Override
        public JsonElement serialize(String src,
                                     Type typeOfSrc,
                                     JsonSerializationContext context) {
            // The unescaped text is wrapped as a JSON string primitive, so Gson still quotes and
            // escapes it when writing.
            return new JsonPrimitive(escapeJS(src));
        }
    }

}

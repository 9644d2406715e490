/*
 * Turns failures from several sources into one value holding a numeric code and a message text.
 * Factories cover Gson-mapped JSON, hand-parsed JSON with alternate key names, Android string
 * resources and Volley errors. type is filled only on the Gson path, where Gson sets fields from
 * matching JSON keys.
 */
package com.ixtabex.main.api;

import android.content.Context;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorHandler {
    private String type;
    private int code;
    private String content;

    private ErrorHandler(int code, String content) {
        this.code = code;
        this.content = content;
    }

    /**
     * Leaves code at 0 and content null when keys are absent or a JSONException is caught; for
     * example {"response":{"message":{"errcode":5,"errmessage":"x"}}} yields code 5 and content
     * "x".
     */
    private ErrorHandler(Context context, JSONObject json) {
        try {
            // Unwrap nested "response" and "message" objects
            if (json.has("response")) {
                json = json.getJSONObject("response");
            }
            // optJSONObject leaves the object as is when "message" is a plain string instead of
            // throwing.
            if (json.optJSONObject("message") != null) {
                json = json.getJSONObject("message");
            }
            if (json.has("content")) {
                content = json.getString("content");
            } else if (json.has("errmessage")) {
                content = json.getString("errmessage");
            }
            if (json.has("code")) {
                code = json.getInt("code");
            } else if (json.has("errcode")) {
                code = json.getInt("errcode");
            }
        } catch (JSONException e) {
        }
    }

    public static ErrorHandler errorHandler(Gson gson, JSONObject jsonObject) {
        // If "message" is not an object, getJSONObject throws, the stack trace is printed and the
        // outer object is mapped instead.
        if (jsonObject.has("message")) {
            try {
                jsonObject = jsonObject.getJSONObject("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return gson.fromJson(jsonObject.toString(), ErrorHandler.class);
    }

    public static ErrorHandler errorCode(Context context, int messageId) {
        // The resource id serves as both the code and the key for the message text.
        return new ErrorHandler(messageId, context.getString(messageId));
    }

    public static ErrorHandler errorHandler(int code, String content) {
        return new ErrorHandler(code, content);
    }

    public static ErrorHandler errorHandler(Context context, JSONObject jsonObject) {
        return new ErrorHandler(context, jsonObject);
    }

    public static ErrorHandler errorHandler(Context context, VolleyError volleyError) {
        // With no network response, as on a timeout or lost connection, the code is 0.
        int statusCode = volleyError.networkResponse == null ? 0 : volleyError.networkResponse.statusCode;
        return errorHandler(statusCode, volleyError.getMessage());
    }

    public String getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }
}

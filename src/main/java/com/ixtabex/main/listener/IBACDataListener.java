/*
 * Callbacks the UI implements to follow one breath test, from connecting through blow prompts and
 * photo capture to the reading, alerts and failures; IBACHandlerV1 calls them when it handles the
 * matching actions.
 */
package com.ixtabex.main.listener;

import android.support.annotation.NonNull;

import com.ixtabex.main.model.IBACDevice;
import com.ixtabex.main.view.AlertDialog;

public interface IBACDataListener {

    void connecting(@NonNull IBACDevice device);

    void attempt(@NonNull IBACDevice device);

    void connected(@NonNull IBACDevice device);

    void capturePhoto();

    void alert(@NonNull AlertDialog.AlertMessage message);

    void testInProgress();

    void blowStart();

    void blowMore();

    void blowFailed(@NonNull String message);

    void showResult(double result);

    void connectionFailed();

    void ready();

    void unpaired(IBACDevice device);

    void progressDialog(String message);

    void stopBlowing();
}

/*
 * Callback run with one received message whose type is given by the generic parameter T.
 */
package com.ixtabex.main.messages.interfaces;

import android.support.annotation.NonNull;

import com.ixtabex.main.messages.IBACMessage;

public interface IAction<T extends IBACMessage> {

    void invoke(@NonNull T message);

}

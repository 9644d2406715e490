/*
 * Starts a device connection, sets its color picker and ends a test connection.
 */
package com.ixtabex.main;

import com.ixtabex.main.utils.FinalColorPicker;

public interface RxAndroidBleConnectionInterface {
    void connect();

    void setColorPicker(FinalColorPicker colorPicker);

    void terminateTestConnection();
}

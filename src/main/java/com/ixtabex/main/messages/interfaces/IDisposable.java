/*
 * A single no-argument dispose method for implementers to release what they hold.
 */
package com.ixtabex.main.messages.interfaces;

public interface IDisposable {

    void dispose();

}

/*
 * Receives connection lifecycle events: an error with a message, connect, and disconnect.
 */
package com.bbpos.bbdevice001;

interface ConnectionCallback {

    void onError(String message);

    void onConnected();

    void onDisconnected();
}

package ru.fenlalio.cordovaplugin.print_manager.sunmi;

import com.multisoft.drivers.fiscalcore.IExceptionCallback;

import org.apache.cordova.CallbackContext;

/**
 * Passed to every fiscal core call of one action: an error that the service reports answers the
 * action's callback context with the error's code and message.
 */
public class ExceptionCallback extends IExceptionCallback.Stub {
    private final CallbackContext callbackContext;

    public ExceptionCallback(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    @Override
    public void HandleException(int code, String message) {
        callbackContext.error(code + ": " + message);
    }
}

// Stand-in for the vendor's fiscal core service on the POS terminal: binding it hands out one FiscalRegister,
// which keeps its state for as long as the service lives.
package com.multisoft.drivers.fiscalcore;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FiscalCoreService extends Service {
    private final FiscalRegister register = new FiscalRegister();

    @Override
    public IBinder onBind(Intent intent) {
        return register;
    }
}

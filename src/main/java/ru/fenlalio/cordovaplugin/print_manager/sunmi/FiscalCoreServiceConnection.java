package ru.fenlalio.cordovaplugin.print_manager.sunmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.multisoft.drivers.fiscalcore.IFiscalCore;

/**
 * Binds the fiscal core service for one plugin action and hands its IFiscalCore to the plugin
 * through SetCore once the service is connected.
 */
public class FiscalCoreServiceConnection implements ServiceConnection {
    public static final String ACTION = "com.multisoft.drivers.fiscalcore.IFiscalCore";
    public static final String PACKAGE = "com.multisoft.drivers.fiscalcore";

    private final Context context;
    private MyposSunmiCordovaPlugin plugin;
    private boolean bound;

    public FiscalCoreServiceConnection(Context context) {
        this.context = context;
    }

    /** The language and the settings go to the service with the bind intent. */
    public void Initialize(String language, String settings, MyposSunmiCordovaPlugin plugin) {
        this.plugin = plugin;
        Intent intent = new Intent(ACTION).setPackage(PACKAGE)
                .putExtra("language", language)
                .putExtra("settings", settings);
        bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void Uninitialize() {
        if (bound) {
            bound = false;
            context.unbindService(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        plugin.SetCore(IFiscalCore.Stub.asInterface(service));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}

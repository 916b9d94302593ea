// Stand-in for the location app (package com.mdm.location) that the terminal SDK's GPSBinder starts: on the broadcast
// bd.start.location it answers bd.request.location with its fix (latitude, "lontitude" as the SDK spells it, time,
// radius, a message), logged under the tag "Terminal"; with no fix yet the position is empty and the message says so.
// The fix is where moveTo put the device.
package com.mdm.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.pos.service.Terminal;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class LocationApp extends BroadcastReceiver {
    private static Double latitude, longitude;

    /** The app, listening for the SDK's broadcasts in the context. */
    public static void install(Context context) {
        context.registerReceiver(new LocationApp(), new IntentFilter("bd.start.location"));
    }

    public static synchronized void moveTo(double latitude, double longitude) {
        LocationApp.latitude = latitude;
        LocationApp.longitude = longitude;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent fix = new Intent("bd.request.location");
        synchronized (LocationApp.class) {
            boolean known = latitude != null;
            fix.putExtra("latitude", known ? String.valueOf(latitude) : "")
                    .putExtra("lontitude", known ? String.valueOf(longitude) : "")
                    .putExtra("time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                    .putExtra("radius", known ? "10" : "")
                    .putExtra("msg", known ? "GPS" : "no fix");
            Log.i(Terminal.TAG, known ? "GPS fix " + latitude + ", " + longitude : "GPS: no fix");
        }
        context.sendBroadcast(fix);
    }
}

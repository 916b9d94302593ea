/*
 * Finds the first attached USB device whose vendor id matches and whose product id matches or is
 * the wildcard, and opens it through UsbManager, asking the user for permission when it is
 * missing. When permission is needed, the calling thread blocks on connectLock until a broadcast
 * receiver, running on its own HandlerThread, records the reply, opens the device if granted and
 * wakes the caller. The caller and the receiver share device, connection and permissionReplied;
 * getDevice reports the device last opened or replied for. getFD wraps getConnection and returns
 * the raw file descriptor or -1.
 */
package ru.obvonex.drivers10.fptr.ports;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;

public class UsbDeviceConnector {

	/**
	 * Action of the broadcast that carries the permission reply; the same string builds the
	 * PendingIntent and the receiver's filter.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private final Object connectLock = new Object();
    /**
     * Set by the receiver under connectLock; getConnection resets it before each request and waits
     * until it turns true.
     */
    private boolean permissionReplied = false;

    private UsbDeviceConnection connection = null;
    private UsbDevice device = null;
    
    // pid == 0xffff означает любое устройство данного производителя
    static String getFilePath(Context ctx, int vid, int pid){
      // Returns the device node name of the first match, or an empty string when nothing matches
      // or the lookup throws.
      String res = "";
      try {
        UsbManager manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        for(UsbDevice d : manager.getDeviceList().values()) { 
        	if ( d.getVendorId() == vid && (pid == 0xffff || d.getProductId() == pid)) {
           	    res = d.getDeviceName();
           	    break;
           	}
        }
      } catch (Exception e) {
      }
      return res;
    }

    static boolean hasPermission(Context ctx, int vid, int pid){
      // Stays false when no device matches or the lookup throws.
      boolean res = false;
      try {
        UsbManager manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        for(UsbDevice d : manager.getDeviceList().values()) { 
        	if ( d.getVendorId() == vid && (pid == 0xffff || d.getProductId() == pid)) {
        		res = manager.hasPermission(d);
           	    break;
           	}
        }
      } catch (Exception e) {
      }
      return res;
    }
    int getFD(final Context ctx, int vid, int pid){
        UsbDeviceConnection h = getConnection(ctx, vid, pid);
                
        // -1 means no connection: no matching device, permission refused, or the device could not
        // be opened.
        return h == null ? -1 : h.getFileDescriptor();
    }
    
    // Используется первое подходящее устройство
    UsbDeviceConnection getConnection(final Context ctx, int vid, int pid){
		// Reset first so a call that finds no matching device returns null rather than an earlier
		// connection.
		connection = null;
        final UsbManager manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        final Context context =  ctx;
        for(final UsbDevice d : manager.getDeviceList().values()) {        	
        	if ( d.getVendorId() == vid && (pid == 0xffff || d.getProductId() == pid)) {
        		 if (!manager.hasPermission(d)) {
        	        	// Register receiver for USB permission
        				IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        	           	synchronized (connectLock) {
        	           		permissionReplied = false;
        	           	}
        	           	HandlerThread receiverThread = new HandlerThread("UsbPermissionReceiver");
        	           	receiverThread.start();
        	           	// The reply is delivered on this HandlerThread, not on the thread blocked
        	           	// below, so onReceive can run while getConnection waits.
        	           	context.registerReceiver(usbPermissionReceiver, filter, null, new Handler(receiverThread.getLooper()));

        	            // The 300 ms delay lets this thread reach connectLock.wait() before the
        	            // reply can arrive. A reply that arrives earlier is recorded in
        	            // permissionReplied, so the wait still ends.
        	            new Thread(new Runnable() {
        		          @Override
        		          public void run() {
        		        	  try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
        		             PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        		        	  manager.requestPermission(d, permissionIntent);
        		          }
        		        }).start();

        				// ждем ответа пользователя, receiver разбудит поток
        				synchronized (connectLock) {
        					while (!permissionReplied) {
        						try {
        							// An interrupt ends the wait without a reply; connection is
        							// then null unless the receiver has already opened the device.
        							connectLock.wait();
        						} catch (InterruptedException e) {
        							e.printStackTrace();
        							break;
        						}
        					}
        				}
        				// Stops the reply thread's looper; the receiver has already unregistered
        				// itself on delivery.
        				receiverThread.quit();
        		 } else {
   	                UsbDeviceConnector.this.device = d;
   	                connection = manager.openDevice(UsbDeviceConnector.this.device);
        		 }      
        		 break;
           }
        }
		// On the permission path this is the connection the receiver opened, or null if permission
		// was refused.
		return connection;
	}
    
    UsbDevice getDevice(){
        return device;
    }
    
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                
                if (ACTION_USB_PERMISSION.equals(action)) {
                        try {
	                        device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
	    		              if(device != null){
		        		        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		        		        connection  = manager.openDevice(device);
	                        }
	                        }
                        } catch (Exception e) {
                        	e.printStackTrace();
                            connection = null;
  	                    }

                        // Runs after the open attempt, so the woken caller sees the connection.
                        synchronized (connectLock) {
	                        permissionReplied = true;
	                        connectLock.notify();
	                    }
                        
                        // Unregistered after one reply, so each permission request registers it
                        // again.
                        context.unregisterReceiver(usbPermissionReceiver);
                }
    
        }
    };
    
}

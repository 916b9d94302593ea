/*
 * Serial byte channel over a Bluetooth RFCOMM link to one already-bonded device chosen by MAC
 * address. open switches the adapter on if allowed, connects the socket with up to three attempts,
 * and starts a background thread that copies each incoming chunk into a shared byte list. It also
 * registers a broadcast receiver that marks the link lost on disconnect, adapter shutdown or bond
 * loss. read polls that list until enough bytes are queued or the timeout passes, while write goes
 * straight to the socket stream. setSettings belongs before open, since the MAC is read while
 * connecting; close undoes open in reverse order.
 */
package ru.obvonex.drivers10.fptr.ports;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BluetoothPort {
	private static final String TAG = "Drivers10";
	/**
	 * Monitor held by addData, getData and clearData so the receiver thread's appends and the
	 * caller's reads of data do not interleave.
	 */
	private final Object lock = new Object();
    private InputStream inStream;
    private OutputStream outStream;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // SPP
    
    /**
     * Bond state recorded while connecting; the pairing-request handler auto-confirms only when it
     * is BOND_BONDED, and connectToDevice fails on any other value, so after a successful open it
     * is BOND_BONDED.
     */
    private int bondStateOnOpening = BluetoothDevice.BOND_NONE;
    
    private boolean autoEnableBluetooth = true;
    private boolean autoDisableBluetooth = false;
    private String mac = "";
    /**
     * Read timeout in milliseconds used by read; the constructor sets 2000 and setWaitTimeout
     * changes it.
     */
    private int timeout;
    
    private BluetoothAdapter adapter = null;
    private BluetoothSocket socket = null;
    private boolean isOpened = false;
    /**
     * Written by the receiver thread, the broadcast receiver and write, and read on the caller's
     * thread, hence volatile.
     */
    private volatile boolean isConnected = false;
    
    /**
     * Guarded by lock in addData, getData and clearData; the adapter-off and bond-loss paths of the
     * broadcast receiver clear it directly without taking the lock.
     */
    private List<Byte> data = new ArrayList<Byte>();
    
    /**
     * Milliseconds waitForBluetoothEnabling polls the adapter after asking it to turn on.
     */
    private static final int ADAPTER_ENABLE_TIMEOUT = 5000;
    private ReceiverThread receiverThread = null; 
	private Context context = null;
	
	public BluetoothPort(Context context){
		// Null on hardware without Bluetooth; enableBluetooth and connectToDevice then fail with
		// an IOException.
		adapter = BluetoothAdapter.getDefaultAdapter();
		setWaitTimeout(2000);
		this.context = context;
    }
	
	/**
	 * Возвращает текст, соответствующий состоянию сопряжения. Использую для более информативного вывода состояния.
	 * 
	 * @param state
	 *            - состояние сопряжения (BluetoothDevice.BOND_NONE, BOND_BONDING или BOND_BONDED)
	 * @return что-то человеко-понятное: "NONE", "BONDING", "BONDED" или "???".
	 */
	private String bondState(int state) {
		String bondState;
		switch (state) {
		case BluetoothDevice.BOND_NONE:
			bondState = "NONE";
			break;
		case BluetoothDevice.BOND_BONDING:
			bondState = "BONDING";
			break;
		case BluetoothDevice.BOND_BONDED:
			bondState = "BONDED";
			break;
		default:
			bondState = "???";
			break;
		}
		return bondState;
	}
	
	
    public boolean isConnected() {
		return isConnected;
	}
    
    /**
     * The values are read by the next open and close and by the broadcast receiver, not applied to
     * a connection already made.
     */
    public void setSettings(String mac, boolean autoEnableBluetooth, boolean autoDisableBluetooth){
    	// Запомним MAC-адрес устройства
    	this.mac = mac;
    	
    	// Включать ли блютуз автоматом? Соединение работать не будет, если блютуз выключен
    	this.autoEnableBluetooth = autoEnableBluetooth;
    	
    	// Выключать ли блютуз автоматом при закрытии порта? Если нет, то адаптер блютуз останется включенным 
    	this.autoDisableBluetooth = autoDisableBluetooth;
    }
	    
	/**
	 * Does nothing when already open. An exception from enableBluetooth or connectToDevice
	 * propagates before the receiver is registered and before isOpened is set, so a failed open
	 * leaves the port closed and open can be called again.
	 */
	public void open() throws IOException{
		if (!isOpened){			
			enableBluetooth();
     		
     		// Создадим сокет, установим соединение
    		connectToDevice();
    		
    		//наблюдатель за отсоединением
    		IntentFilter disconnectIntent = new IntentFilter();
    		disconnectIntent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    		disconnectIntent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    		disconnectIntent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
    		disconnectIntent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    		disconnectIntent.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
    		context.registerReceiver(disconnectReceiver, disconnectIntent);

    		// Set last, so the receiver's isOpened checks stay false until the connection and the
    		// receiver are both in place.
    		isOpened = true;
		}
    }
    
    public void close(){
    	if (isOpened) {
    		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
    		// registered; any exception is swallowed so the rest of close still runs.
    		try {
        		if (context != null)
        			context.unregisterReceiver(disconnectReceiver);
    		} catch (Exception e){
    		}
    		
    		// Once this is false, read returns null and write returns -1 without touching the
    		// socket.
    		isOpened = false;
			
    		purge();

			// Закрыть сокет и порт
    		disconnectFromDevice();

    		// Turns the adapter off only when autoDisableBluetooth was set; otherwise it is left
    		// on.
    		disableBluetooth();
		}
    }
    
	public boolean isOpened() {
		return isOpened;
	}	
    
    /**
     * Returns exactly size bytes or null. Null also comes back when the port is closed or size is
     * not positive; an IOException only when the link is already marked lost on entry. Example:
     * with timeout 2000 and 3 of 5 requested bytes buffered, the loop polls getData for about two
     * seconds and returns null unless two more bytes arrive.
     */
    public byte[] read(int size) throws IOException{
    	    	
    	if (!isOpened())
			return null;
		
    	if (size <= 0){
			return null;
		}
		
		if (!isConnected())
			throw new IOException("Соединение потеряно");
			
		long start = SystemClock.elapsedRealtime();
		long end = start + timeout;
		// The loop checks only the buffer, so a link lost during the wait still ends in null after
		// the timeout, and the IOException comes on the next call.
		while (SystemClock.elapsedRealtime() <= end){
			// Получить данные из входного буфера
	    	byte[] tmp = getData(size);
			
			if (tmp != null){
				return tmp;
			}
		}

    	return null;
    }
    
    /**
     * Returns -1 when closed, 0 for a null buffer, otherwise the full length after flushing. A
     * write failure clears the buffer, marks the link lost and rethrows, so later calls throw at
     * the isConnected check.
     */
    public int write(byte[] buf) throws IOException{
    	if (!isOpened())
            return -1;
    	
    	if (buf == null)
    		 return 0;
    	
    	if (!isConnected())
			throw new IOException("Соединение потеряно");
    	
    	try {
    		outStream.write(buf);
        	outStream.flush();
        	return buf.length;
    	} catch (IOException e){
			 e.printStackTrace();
			 clearData();
			 isConnected = false;
			 throw e;
		 }
         
    }
    
    public void setWaitTimeout(int timeout_ms){
        // -1 оставляет текущий таймаут без изменений
        if(timeout_ms!=-1)
           timeout = timeout_ms;
    }
    
    public void purge(){
    	clearData();
    }
    
    /**
     * Throws when there is no adapter. When the adapter is off and autoEnableBluetooth is false it
     * returns quietly, and connectToDevice then throws its own not-enabled error.
     */
    private void enableBluetooth() throws IOException{
    	if (adapter == null){
			throw new IOException("Bluetooth-адаптер не найден");
		}
		
		// Проверим, включен ли BT-адаптер
		if (!adapter.isEnabled() && autoEnableBluetooth){
			waitForBluetoothEnabling();
		    if (!adapter.isEnabled()){
		    	throw new IOException("Не удалось включить Bluetooth-адаптер");
		    }
		}
    }
    
    /**
     * adapter.enable() only starts the switch, so the loop polls isEnabled every 100 ms for up to
     * ADAPTER_ENABLE_TIMEOUT. If enable() returns false nothing is waited for and the caller's
     * isEnabled check fails.
     */
    private void waitForBluetoothEnabling(){
		if (adapter.enable()){
	    	long end = SystemClock.elapsedRealtime() + ADAPTER_ENABLE_TIMEOUT;
	    	while (SystemClock.elapsedRealtime() <= end){
	    		if (adapter.isEnabled())
	    			break;
	    		try {
	    			Thread.sleep(100);
	    		}
	    		catch (InterruptedException e) {
	    			e.printStackTrace();
	    			// An interrupt ends the wait early; the caller then reports failure if the
	    			// adapter is still off.
	    			break;
	    		}
	    	}
		}
    }

    private void disableBluetooth(){
    	if (adapter != null && adapter.isEnabled() && autoDisableBluetooth){
			adapter.disable();
			Log.d(TAG, "Disabling bluetooth adapter.");
		}
    }
    
  /**
   * Returns a connected socket, or null when the socket could not be created or connect failed; a
   * socket whose connect failed is closed here. An IOException from
   * createRfcommSocketToServiceRecord still escapes to the caller.
   */
  private BluetoothSocket doConnect(BluetoothDevice remoteDevice) throws IOException{
  	BluetoothSocket tmp = null;
  	
  	tmp = remoteDevice.createRfcommSocketToServiceRecord(SPP_UUID);
  	if (tmp == null) {
          return null;
      }

      try {
          tmp.connect();
      } catch (IOException e) {
          try {
              tmp.close();
          } catch (IOException e1) {
              // Do nothing
          }
          tmp = null;
      }

      return tmp;
  }
    
    private void connectToDevice() throws IOException{
    	if (adapter == null) {
			throw new IOException("Bluetooth-адаптер не найден");
		}
    	
    	if (!adapter.isEnabled())
        	throw new IOException("Bluetooth-адаптер не включен");
    	
    	if (mac == null) {
			throw new IOException("MAC-адрес не задан");
		}
    	
    	// The address is checked and looked up in upper case. The broadcast receiver compares
    	// against mac as it was given; the disconnect check ignores case.
    	if (!BluetoothAdapter.checkBluetoothAddress(mac.toUpperCase(Locale.getDefault()))) {
			throw new IOException(String.format("Некорректный MAC <%s>", mac.toUpperCase(Locale.getDefault())));
		}
    	
    	BluetoothDevice remoteDevice = null;
    	try {
    		// getRemoteDevice throws IllegalArgumentException for a malformed address; that case
    		// becomes a null device and the IOException below.
    		remoteDevice = adapter.getRemoteDevice(mac.toUpperCase(Locale.getDefault()));
		}
		catch (IllegalArgumentException e) {
		}
        
        if (remoteDevice == null) {
			throw new IOException("Не удалось найти устройство по MAC");
		}
        
        // Отменим сканирование перед подключением к устройству
        adapter.cancelDiscovery();
        
        // The device must already be bonded; no pairing is started here.
        bondStateOnOpening = remoteDevice.getBondState();

        if (bondStateOnOpening != BluetoothDevice.BOND_BONDED) 
            throw new IOException("Нет сопряжения с устройством");
        
        // дадим три попытки заюзать сокет
        for (int i=0; i< 3; ++i) {
            try {
            	socket = doConnect(remoteDevice);
            	if (socket != null)
            		break;
            } catch (IOException e) {
            	// Only an exception pauses 100 ms before the next try; a null result from
            	// doConnect retries at once.
            	sleep(100);
            }
        }
        
        if (socket == null) {
			throw new IOException("Не удалось подключиться к устройству");
		}
        
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Get the input and output streams via temp objects, so the member
        // streams are set only if both are obtained
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
        		e.printStackTrace();
        		try {
        			socket.close();
        		} catch (IOException e1) {
					e1.printStackTrace();
				}
        		socket = null;
            throw new IOException("Не удалось подключиться к устройству");
        }

        inStream = tmpIn;
        outStream = tmpOut;
        
        // The thread starts before isConnected is set, so bytes can be buffered before the port
        // reports itself connected.
        receiverThread = new ReceiverThread(inStream);
        receiverThread.start();
        
        isConnected = true;
    }
    
    private void disconnectFromDevice() {
    	if (receiverThread != null) {
			// Cancelling only sets a flag; the thread stays blocked in read until socket.close
			// below makes that read throw, and with mCanceled set it then leaves isConnected
			// alone.
			receiverThread.cancel();
			receiverThread = null;
		}
    	
    	inStream = null;
        outStream = null;
        
    	if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // Do nothing
            }
            socket = null;
        }
    	
    	isConnected = false;
    	
 		// Adds a fixed one-second pause to every close.
 		sleep(1000);
    }
    
    /**
     * Sleeps for ms milliseconds and swallows an interrupt.
     */
    private void sleep(int ms) {
		  try {
	        Thread.sleep(ms);
	      } catch (InterruptedException e) {
	          // Do nothing
	      }
   }
    
    /**
     * Reads up to 256 bytes per call from the socket stream and appends each chunk to data until
     * cancelled or a read fails.
     */
    private class ReceiverThread extends Thread {
      private InputStream mInStream;
    	private volatile boolean mCanceled = false;
    	ReceiverThread(InputStream in) {
    		mInStream = in;
    	}

    	public void cancel() {
    		mCanceled = true;
    	}
    	
    	public void run() {
        	byte[] buffer = new byte[256];
        	int bytes = 0;
        	// любая ошибка чтения завершает поток
        	try {
        	  // Any exception, including the -1 returned at end of stream (it makes the array
        	  // length negative), ends the loop. Unless cancelled, the link is then marked lost.
        	  while(!mCanceled) {
        		if (mInStream != null){
        			bytes = mInStream.read(buffer);
        			byte[] tmp = new byte[bytes];
        			System.arraycopy(buffer, 0, tmp, 0, bytes);
        			addData(tmp);
        		}
			  }
        	} catch (Throwable ignore) {
        	}
        	if (!mCanceled)
        		isConnected = false;
        }
    }
    
    /**
     * Appends in arrival order, so getData hands bytes out first in, first out.
     */
    private void addData(byte[] buf){
    	synchronized (lock) {
			for (byte b : buf) {
				data.add(b);
			}
    	}
    }
    
    /**
     * All or nothing: returns null while fewer than size bytes are queued, otherwise removes and
     * returns the oldest size bytes. Example: with 7 queued and size 5, five come out and two
     * remain for the next call.
     */
    private byte[] getData(int size){
    	synchronized (lock) {
    		byte[] res;
			if (data.size() < size)
				res = null;
			else {
				res = new byte[size];
				for (int i = 0; i < size; i++) {
					res[i] = data.remove(0);
				}
			}
			return res;
    	}
    }
    
    private void clearData(){
    	synchronized (lock) {
			data.clear();
    	}
    }
    
    /**
     * Runs on the main thread of the registering context and turns system events about the
     * configured device or the adapter into isConnected = false plus an emptied buffer, after
     * which read and write throw.
     */
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	    final String action = intent.getAction();
    	    
    	    Log.d(TAG, intent.getAction());

    	    if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
    	    	
    	    	// Pairing requests are auto-confirmed only for the configured MAC and only when it
    	    	// was bonded at open, through setPairingConfirmation looked up by reflection; any
    	    	// failure there is only logged.
    	    	if (bondStateOnOpening == BluetoothDevice.BOND_BONDED) {

	    			// подтверждаем сопряжение с нашим устройством автоматически
	    			BluetoothDevice iDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	    			
	    			if (iDevice != null && iDevice.getAddress().equals(mac)) {
	    		    	
	    				try {
	    			        Log.d(TAG, BluetoothPort.this.toString() + " " + action);
	    					iDevice.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(iDevice, true);
	    				} catch (Exception e) {
	    			        e.printStackTrace();
	    				}
	    			}
    	    	}
    		}
    	    else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) || BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) { 
    	    	BluetoothDevice iDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    			
    			if (iDevice != null && iDevice.getAddress().equalsIgnoreCase(mac)  // мак совпадает
    					&& isOpened && isConnected){ // порт открыт и соединение установлено
    	
                    Log.d(TAG, BluetoothPort.this.toString() + " " + action);
                                
		    		clearData();
		    		
		    		isConnected = false;
		    		
		    		Log.d(TAG, "Connection lost (disconnected)");
    			}        		 
    	    }
    	    else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) { 
                Bundle extras = intent.getExtras();
                
                // EXTRA_STATE holds the new adapter state; both turning off and off count as a
                // lost link.
                int i = extras.getInt(BluetoothAdapter.EXTRA_STATE);
                if (i == BluetoothAdapter.STATE_OFF || i == BluetoothAdapter.STATE_TURNING_OFF){
                	
        			if (isOpened && isConnected){ // порт открыт и соединение установлено
                        Log.d(TAG, BluetoothPort.this.toString() + " " + action);                       
    		    		data.clear();		    		
    		    		isConnected = false;    		    		
    		    		Log.d(TAG, "Connection lost (adapter disabled)");
        			}
    			}
    	    }
    	    else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) { 
    	    	
    			// Уведомление об изменении состояния спаривания
    			BluetoothDevice iDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    			if (iDevice != null && iDevice.getAddress().equals(mac) && isOpened && isConnected) {
					
    		        Log.d(TAG, BluetoothPort.this.toString() + " " + action);
    		        
    				int bondState = iDevice.getBondState();
    				Log.d(TAG, String.format("Bond state of <%s> changed to %s", mac, bondState(bondState)));
    				
    				// Any state other than BONDED, including BONDING, counts as a lost link.
    				if (bondState != BluetoothDevice.BOND_BONDED) {
    					// упс, произошла потеря соединения
    			    	data.clear();
    		    		
    		    		isConnected = false;
    		    		
    		    		Log.d(TAG, "Connection lost (bond losted)");
    				}
    			}
    	    }
    	    
    	}
    };

}

package android.usbserialport.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * Interface for a driver that handles multiple ports and exposes each port as
 * {@link UsbSerialPort}.
 */
public interface UsbSerialDriver {

	/**
	 * Returns the raw {@link UsbDevice} backing this port.
	 */
	public UsbDevice getDevice();

	/**
	 * Returns all available ports
	 */
	public List<UsbSerialPort> getPorts();

}

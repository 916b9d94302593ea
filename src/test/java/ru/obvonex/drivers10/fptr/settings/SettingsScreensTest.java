package ru.obvonex.drivers10.fptr.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import ru.obvonex.drivers10.fptr.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private static final String SETTINGS = "{\"Model\":\"500\",\"Port\":\"1\",\"AccessPassword\":\"0\",\"UserPassword\":\"30\","
            + "\"OfdChannel\":\"1\",\"BaudRate\":\"115200\",\"ComFile\":\"/dev/ttyS1\"}";

    private static String text(Activity screen, String row, int id) {
        return ((TextView) Screens.row(screen, row).findViewById(id)).getText().toString();
    }

    @Test
    public void setsTheTcpAddress() throws Exception {
        SettingsActivity screen = Screens.startSettings(SETTINGS);
        assertEquals("Модель ККТ", text(screen, "Model", R.id.text));
        assertEquals("", text(screen, "Device", R.id.textDeviceAddr)); // USB has no address
        Screens.choose(screen, "Port", "TCP/IP");
        Screens.click(screen, "Device");
        TCPSettingsActivity tcp = Screens.opened(screen, TCPSettingsActivity.class);
        assertEquals("IP-адрес", text(tcp, "IPAddress", R.id.text));
        Screens.type(tcp, "IPAddress", "10.0.0.5");
        Screens.type(tcp, "IPPort", "5555");
        Intent address = Screens.back(tcp, screen);
        assertEquals("5555", address.getStringExtra(TCPSettingsActivity.EXTRA_DEVICE_PORT));
        assertEquals("10.0.0.5:5555", text(screen, "Device", R.id.textDeviceAddr));

        JSONObject result = new JSONObject(Screens.back(screen, null).getStringExtra(SettingsActivity.DEVICE_SETTINGS));
        assertEquals("2", result.getString("Port"));
        assertEquals("10.0.0.5", result.getString("IPAddress"));
        assertEquals("5555", result.getString("IPPort"));
        assertEquals("1", result.getString("OfdChannel"));
    }

    @Test
    public void setsTheSerialPortAndSpeed() throws Exception {
        SettingsActivity screen = Screens.startSettings(SETTINGS);
        Screens.choose(screen, "Port", "COM");
        Screens.click(screen, "Device");
        TTYSettingsActivity tty = Robolectric.buildActivity(TTYSettingsActivity.class,
                shadowOf(screen).peekNextStartedActivityForResult().intent).setup().recreate().get(); // the device turned
        assertEquals("/dev/ttyS1", ((TextView) Screens.row(tty, "ComFile").findViewById(R.id.edit)).getText().toString());
        Screens.type(tty, "ComFile", "/dev/ttyS3");
        Screens.choose(tty, "BaudRate", "9600");
        Screens.back(tty, screen);

        JSONObject result = new JSONObject(Screens.back(screen, null).getStringExtra(SettingsActivity.DEVICE_SETTINGS));
        assertEquals("0", result.getString("Port"));
        assertEquals("/dev/ttyS3", result.getString("ComFile"));
        assertEquals("9600", result.getString("BaudRate"));
    }

    @Test
    public void settingsWithoutAPortStartOnUsb() {
        SettingsActivity screen = Screens.startSettings("{\"Model\":\"500\"}");
        assertEquals("", text(screen, "Device", R.id.textDeviceAddr));
    }

    @Test
    public void picksAPairedBluetoothDevice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        SettingsActivity screen = Screens.startSettings(SETTINGS);
        Screens.choose(screen, "Port", "Bluetooth");
        Screens.click(screen, "Device");
        BluetoothSettingsActivity bluetooth = Screens.opened(screen, BluetoothSettingsActivity.class);
        ListView devices = bluetooth.findViewById(R.id.list_devices);
        shadowOf(devices).populateItems();
        assertEquals("Printer\n00:11:22:33:44:55", ((TextView) devices.getChildAt(1)).getText().toString());
        Screens.pick(bluetooth, "00:11:22:33:44:55");
        Screens.closed(bluetooth, screen);

        JSONObject result = new JSONObject(Screens.back(screen, null).getStringExtra(SettingsActivity.DEVICE_SETTINGS));
        assertEquals("3", result.getString("Port"));
        assertEquals("00:11:22:33:44:55", result.getString("MACAddress"));
        assertTrue(result.has("AutoEnableBluetooth"));
    }

    @Test
    public void bluetoothScreenClosesWithoutAnAdapter() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothSettingsActivity bluetooth = Robolectric.buildActivity(BluetoothSettingsActivity.class).create().get();
        assertTrue(bluetooth.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bluetooth).getResultCode());
        assertEquals("Bluetooth адаптер не найден", ShadowToast.getTextOfLatestToast());
    }
}

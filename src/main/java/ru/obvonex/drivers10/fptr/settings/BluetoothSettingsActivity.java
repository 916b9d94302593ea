/*
 * Lets the user pick a paired Bluetooth device and set two on/off options, then returns them to
 * the calling activity as result extras. onCreate builds the device list and the option list,
 * taking the option values from saved state or from the launch intent. onStart makes sure the
 * adapter is on, asking the system if it is off, before it fills the list from bonded devices.
 * Picking a device, going back or pressing Up ends the activity, and serializeSettings packs the
 * options under the same keys that onCreate reads.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.obvonex.drivers10.fptr.R;

public class BluetoothSettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Result extra that holds the chosen device's hardware address; the two keys below are also
     * the option names, so they act as both launch extras and result extras.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "MACAddress";
    public static final String EXTRA_BLUETOOTH_AUTOENABLE="AutoEnableBluetooth";
    public static final String EXTRA_BLUETOOTH_AUTODISABLE="AutoDisableBluetooth";

    /**
     * Request code that onActivityResult matches to recognise the reply from the system enable
     * dialog.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;

    private ArrayAdapter<String> pairedDevicesArrayAdapter;
    private SeparatedListAdapter dataAdapter;
    private BluetoothAdapter btAdapter;
    /**
     * True while the system enable dialog is pending; device clicks are ignored and the list is
     * not filled until this is cleared.
     */
    private boolean waitingForBluetoothEnabling = false;

    /**
     * Built in onCreate only when an adapter exists; serializeSettings and the option click
     * listener both read it.
     */
    private List<OptionItem> options = null;

    // device listview click listener
    private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            if (!waitingForBluetoothEnabling) {
                // Any discovery still running is stopped before the device is handed back.
                btAdapter.cancelDiscovery();

                String info = ((TextView) v).getText().toString();
                // startDiscovery builds each entry as name, newline, address, so the last 17
                // characters are the colon-separated address, e.g. "Printer\n00:11:22:AA:BB:CC"
                // gives "00:11:22:AA:BB:CC".
                String address = info.substring(info.length() - 17);

                BluetoothDevice device = null;
                try {
                    // getRemoteDevice rejects a malformed address with IllegalArgumentException;
                    // device then stays null and the activity stays open.
                    device = btAdapter.getRemoteDevice(address.toUpperCase(Locale.getDefault()));
                } catch (IllegalArgumentException e) {
                    // invalid device address
                }

                if (device != null)
                    closeActivity(device);
            }
        }
    };

    private AdapterView.OnItemClickListener optionClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            switch (options.get(position).getType()) {
                case itCheckBox:{
                    OptionItemCheckbox oiv = (OptionItemCheckbox) options.get(position);
                    // Only the check box view is toggled here; the change listener that
                    // OptionItemArrayAdapter attaches to it writes the new state into the
                    // OptionItemCheckbox.
                    CompoundButton cb = (CompoundButton)v.findViewById(R.id.checkBox);
                    if( cb != null)
                        cb.setChecked(!oiv.isChecked());

                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fptr_bluetooth_settings_activity);

        if( getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Default result, so any finish that sets no other result, such as a missing adapter or a
        // refused enable request, reports cancellation.
        setResult(RESULT_CANCELED);

        btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null)
        {
            closeActivity("Bluetooth адаптер не найден");
        }
        else {
            // инициализация списка найденых устройств
            pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.fptr_device_name);
            dataAdapter = new SeparatedListAdapter(this);
            dataAdapter.addSection("Подключенные устройства", pairedDevicesArrayAdapter);
            ListView listDevices = (ListView) findViewById(R.id.list_devices);
            listDevices.setAdapter(dataAdapter);
            listDevices.setOnItemClickListener(deviceClickListener);

            // восстановление значения из bundle
            if (savedInstanceState == null)
                savedInstanceState = getIntent().getExtras();
            // Saved state is tried first and launch extras second; if both are absent, an empty
            // Bundle makes getBoolean return false, so both options start unchecked.
            if (savedInstanceState == null)
                savedInstanceState = new Bundle();

            // инициализация опций
            options = new ArrayList<>();
            // Each option's name is an EXTRA_ constant, so serializeSettings writes it back under
            // the same key it was read from here.
            OptionItemCheckbox opAutoEnable = new OptionItemCheckbox(EXTRA_BLUETOOTH_AUTOENABLE, "Включать Bluetooth", "Включать при необходимости модуль Bluetooth");
            opAutoEnable.setChecked(savedInstanceState.getBoolean(EXTRA_BLUETOOTH_AUTOENABLE));
            options.add(opAutoEnable);
            OptionItemCheckbox opAutoDisable = new OptionItemCheckbox(EXTRA_BLUETOOTH_AUTODISABLE, "Выключать Bluetooth", "Выключать модуль Bluetooth при завершении работы");
            opAutoDisable.setChecked(savedInstanceState.getBoolean(EXTRA_BLUETOOTH_AUTODISABLE));
            options.add(opAutoDisable);
            ((ListView) findViewById(R.id.list)).setAdapter(new OptionItemArrayAdapter(this, options));
            ((ListView) findViewById(R.id.list)).setOnItemClickListener(optionClickListener);
        }
    }

    private void showError(String errorMessage){
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    private void closeActivity(String errorMessage)
    {
        showError(errorMessage);
        finish();
    }

    private void closeActivity(BluetoothDevice device)
    {
        if (device != null)
        {
            Intent dataIntent = new Intent();
            // The result carries the address plus every option, keyed as serializeSettings writes
            // them.
            dataIntent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
            dataIntent.putExtras(serializeSettings());
            setResult(RESULT_OK,dataIntent);
            finish();
        }
    }

    @Override
    public void onBackPressed(){
        // Going back still returns RESULT_OK with the options, but with no device address extra.
        Intent dataIntent = new Intent();
        dataIntent.putExtras(serializeSettings());
        setResult(RESULT_OK,dataIntent);
        finish();

        super.onBackPressed();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // If Bluetooth is off, the system enable dialog is shown, and listing waits for its answer
        // in onActivityResult.
        if (!btAdapter.isEnabled())
        {
            waitingForBluetoothEnabling = true;
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BLUETOOTH);
        }
        else
        {
            startSearchDevices();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_ENABLE_BLUETOOTH:
                // Any answer other than RESULT_OK, including the user declining, closes the
                // activity with an error toast and the cancelled result.
                if (resultCode != RESULT_OK) {
                    closeActivity("Не удалось включить модуль Bluetooth");
                } else {
                    waitingForBluetoothEnabling = false;
                    startSearchDevices();
                }
                break;
        }
    }

    private void startSearchDevices()
    {
        // Both checks are needed because onStart can reach this while the enable request is still
        // pending.
        if (!waitingForBluetoothEnabling && btAdapter.isEnabled()) {
            startDiscovery();
        }
    }

    private void startDiscovery()
    {
        // Cleared first so that repeated starts do not add each bonded device twice; only devices
        // already bonded are listed, and no discovery scan is started.
        pairedDevicesArrayAdapter.clear();
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        if (pairedDevices.size() > 0)
        {
            for (BluetoothDevice device : pairedDevices) {
                pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        }
        // The section adapter wraps the device adapter, so the section adapter is the one notified
        // to redraw the list.
        dataAdapter.notifyDataSetChanged();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Options are saved so that onCreate restores the check states after the activity is
        // recreated.
        savedInstanceState.putAll(serializeSettings());
        super.onSaveInstanceState(savedInstanceState);
    }


    private Bundle serializeSettings(){
        Bundle result = new Bundle();
        for (int i = 0; i < options.size(); i++) {
            OptionItem curItem = options.get(i);
            // Check boxes are stored as booleans and every other option type as its string value,
            // both under the option name.
            if (curItem.getType() == OptionItem.itemType.itCheckBox) {
                result.putBoolean(curItem.getName(), ((OptionItemCheckbox) curItem).isChecked());
            } else {
                result.putString(curItem.getName(), curItem.getValueAsString());
            }
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // app icon in action bar clicked; go home
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}

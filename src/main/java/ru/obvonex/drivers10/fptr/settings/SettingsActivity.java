/*
 * Shows an editable list of device driver settings held in one JSON object, and hands the object
 * back to the caller as a JSON string. onCreate reads that JSON from the launching intent or from
 * saved state. createOptionsAdapter then builds the option rows, asking the driver for the allowed
 * values of model, port, OFD channel and baud rate. A click on the device row opens the TCP, TTY
 * or Bluetooth sub-screen picked by the current port value, and onActivityResult writes the
 * returned address back into that row. serializeSettings folds every row back into the shared
 * settings object on back press and on state save.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obvonex.drivers10.fptr.Fptr;
import ru.obvonex.drivers10.fptr.IFptr;
import ru.obvonex.drivers10.fptr.R;

/**
 * Настройки библиотеки libfptr10.
 */

public class SettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final String LIBFPTR_SETTING_DEVICE = "Device";

    /**
     * Extra and saved-state key under which the whole settings object travels as a JSON string,
     * both into and out of this screen.
     */
    public static final String DEVICE_SETTINGS = "DEVICE_SETTINGS";
    /**
     * Request code for the device sub-screens; onActivityResult ignores results that carry any
     * other code.
     */
    private static final int REQUEST_DEVICE_SETTINGS = 1;
    /**
     * Список всех параметров.
     */
    private List<OptionItem> options = null;
    /**
     * Адаптер для списка параметров.
     */
    private OptionItemArrayAdapter optionsAdapter;
    /**
     * Сами настройки.
     */
    private JSONObject settings;

    /**
     * Allowed baud rates as reported by the driver; it gets no row of its own and is only passed
     * on to the TTY sub-screen, which offers it as a spinner.
     */
    private JSONArray baudRateList = null;

    /**
     * Поля для редактирования некоторых групп параметров. Хранятся здесь для
     * некоторых связанных параметров;
     */
    private OptionItemSpinner optionPort;
    /**
     * Row whose single address string packs different settings per port: the MAC for port 3,
     * host:port for 2, file:baudrate for 0 and an empty string for 1.
     */
    private OptionItemDevice optionDevice;

    /**
     * Создает экран настроек.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fptr_settings_activity);

        /**
         * Включаем возможность закрытия активити по нажатию на стрелку «Домой» в
         * левом верхнем углу экрана.
         */
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        /**
         * Восстановим настройки устройства.
         */
        Bundle driverSettingsBundle;
        // A fresh start takes the JSON from the caller's intent; after recreation the copy written
        // by onSaveInstanceState is used instead, so edits survive the restart.
        if (savedInstanceState == null) {
            //Настройки приходят из вызывающего приложения.
            Intent intent = getIntent();
            driverSettingsBundle = intent.getExtras();
        } else {
            //Настройки пересохранились в Bundle.
            driverSettingsBundle = savedInstanceState;
        }
        try {
            // If no JSON arrives or it fails to parse, settings stays null and
            // createOptionsAdapter loads the driver's own settings instead.
            settings = new JSONObject(driverSettingsBundle.getString(DEVICE_SETTINGS));
        } catch (JSONException | java.lang.NullPointerException e) {
            //Никаких настроек не пришло. Значит, поставимся на дефолтные.
        }

        // The option list must exist before the adapter is built, because the adapter is handed
        // this list.
        createOptionsAdapter();
        optionsAdapter = new OptionItemArrayAdapter(this, options);
        ((ListView) findViewById(R.id.param_list)).setAdapter(optionsAdapter);
        ((ListView) findViewById(R.id.param_list)).setOnItemClickListener(this);
    }

    /**
     * Создание списка адаптера списка параметров с полученными на основе
     * возможностей ККТ значениями. Вызывается при создании экрана.
     */
    private void createOptionsAdapter() {
        options = new ArrayList<OptionItem>();
        //Подключаемся к библиотеке и получаем настройки.
        IFptr device = new Fptr(getApplication());
        // Driver settings are used only when onCreate found nothing to restore.
        if (settings == null) {
            try {
                settings = new JSONObject(device.getSettings());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        OptionItemLineEdit optionEdit;
        //Заполняем значения для параметра "Скорость".
        try {
            // Each lookup follows the same pattern: name a setting, call utilMapping, then read
            // its allowed values back as a JSON array string; a parse failure only skips that one
            // block.
            device.setParam(65652, "BaudRate");
            device.utilMapping();
            JSONArray array = new JSONArray(device.getParamString(65653));
            // No row is added here, because the baud rate is edited on the TTY sub-screen.
            baudRateList = array;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //Заполняем значения для параметра "Модель ККТ".
        try {
            device.setParam(65652, "Model");
            device.utilMapping();
            JSONArray array = new JSONArray(device.getParamString(65653));
            OptionItemSpinner optionSpinner = new OptionItemSpinner("Model",
                    "Модель ККТ",
                    "",
                    array);
            optionSpinner.setPrompt("Выберите модель ККТ");
            optionSpinner.setValueAsString(settings.optString("Model"));
            options.add(optionSpinner);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        optionEdit = new OptionItemLineEdit("AccessPassword",
                "Пароль доступа",
                "Пароль доступа к ККТ");
        // The defaults apply only when the key is missing from settings: "0" for the access
        // password and "30" for the user password.
        optionEdit.setValueAsString(settings.optString("AccessPassword", "0"));
        options.add(optionEdit);

        optionEdit = new OptionItemLineEdit("UserPassword",
                "Пароль пользователя",
                "Пароль пользователя по умолчанию");
        optionEdit.setValueAsString(settings.optString("UserPassword", "30"));
        options.add(optionEdit);


        //Заполняем значения для параметра "Порт".
        try {
            device.setParam(65652, "Port");
            device.utilMapping();
            JSONArray array = new JSONArray(device.getParamString(65653));
            optionPort = new OptionItemSpinner("Port",
                    "Порт",
                    "Способ связи с ККТ",
                    array);
            optionPort.setPrompt("Выберите порт");
            // When no port is stored it defaults to 1 (USB by the branch comments below); the
            // address code below repeats the same default so the two agree.
            optionPort.setValueAsString(settings.optString("Port", String.valueOf(1)));
            options.add(optionPort);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Устанавливаем адрес устройства
        int port = Integer.parseInt(settings.optString("Port", String.valueOf(1)));
        optionDevice = new OptionItemDevice("Device", "Устройство", "");
        if (port == 3) { // Bluetooth
            optionDevice.setDeviceAddr(settings.optString("MACAddress"));
        } else if (port == 2) { // TCP/IP
            optionDevice.setDeviceAddr(settings.optString("IPAddress", "192.168.1.1") + ":" + settings.optString("IPPort", "5555"));
        } else if (port == 1) { // USB
            optionDevice.setDeviceAddr("");
        } else if (port == 0) { // TTY
            optionDevice.setDeviceAddr(settings.optString("ComFile", "/dev/ttyMT1") + ":" + settings.optString("BaudRate", String.valueOf(115200)));
        }
        options.add(optionDevice);

        //Заполняем значения для параметра "Канал до ОФД".
        try {
            device.setParam(65652, "OfdChannel");
            device.utilMapping();
            JSONArray array = new JSONArray(device.getParamString(65653));
            OptionItemSpinner optionSpinner = new OptionItemSpinner("OfdChannel",
                    "Канал до ОФД",
                    "",
                    array);
            optionSpinner.setPrompt("Выберите канал до ОФД");
            optionSpinner.setValueAsString(settings.optString("OfdChannel", String.valueOf(0)));
            options.add(optionSpinner);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Releases the driver, which is needed only while the option list is built.
        device.destroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The branch is chosen by the port currently selected in optionPort, which is the same
        // value that chose the sub-screen in onItemClick.
        if (requestCode == REQUEST_DEVICE_SETTINGS && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();

            int port = Integer.parseInt(optionPort.getValueAsString());
            if (port == 3) { // Bluetooth
                // Keeps the old MAC when the Bluetooth screen returns none.
                optionDevice.setDeviceAddr(bundle.getString("MACAddress", optionDevice.getDeviceAddr()));

                try {
                    // No row holds these two flags, so they go straight into settings, and
                    // serializeSettings leaves them untouched.
                    settings.put("AutoEnableBluetooth", bundle.getBoolean("AutoEnableBluetooth"));
                    settings.put("AutoDisableBluetooth", bundle.getBoolean("AutoDisableBluetooth"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (port == 2) { // TCP/IP
                // Rebuilds the host:port form that serializeSettings later splits on the colon.
                optionDevice.setDeviceAddr(bundle.getString(TCPSettingsActivity.EXTRA_DEVICE_ADDRESS) + ":" + bundle.getString(TCPSettingsActivity.EXTRA_DEVICE_PORT));
            } else if (port == 0) { // TTY
                optionDevice.setDeviceAddr(bundle.getString(TTYSettingsActivity.EXTRA_DEVICE_ADDRESS) + ":" + bundle.getString(TTYSettingsActivity.EXTRA_DEVICE_BAUDRATE));
            }

            // Redraws the list so the device row shows the new address.
            optionsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        //Составим полученные данные в переданный bundle.
        Intent intent = new Intent();
        // The result has to be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        String serialized = serializeSettings();
        intent.putExtra(DEVICE_SETTINGS, serialized);
        //Выкидываем результат работы.
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * На случай, если настройки изменятся, сохраним их в Bundle в момент
     * сохранения состояния активити.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saved under the same key that onCreate reads, so a recreated screen keeps unsaved edits.
        bundle.putString(DEVICE_SETTINGS, serializeSettings());
        super.onSaveInstanceState(bundle);
    }

    /**
     * Архивация внутренних данных, представленных в виде набора OptionItem.
     *
     * @return строка JSON с данными настроек
     */
    private String serializeSettings() {
        // Writes each row into the existing settings object rather than a new one, so keys with no
        // row, such as the Bluetooth flags, are kept.
        for (int i = 0; i < options.size(); i++) {
            final OptionItem it = options.get(i);
            try {
                if (it.type != OptionItem.itemType.itDevice) {
                    //Стандартное сохранение значения
                    settings.put(it.getName(), it.getValueAsString());
                } else {
                    //Преобразуем полученную строку в различные значения в зависимости от выбранного порта.
                    OptionItemDevice itd = (OptionItemDevice) it;
                    // The port row is read live, so the split follows the port selected now, not
                    // the port the address was built for.
                    int port = Integer.parseInt(optionPort.getValueAsString());
                    String device = itd.getDeviceAddr();
                    // Port 1 has no case, so a USB device row writes no address keys.
                    switch (port) {
                        case 0: // TTY
                            // For example, "/dev/ttyMT1:115200" splits into ComFile and BaudRate;
                            // a string that does not split into exactly two parts leaves both keys
                            // unchanged.
                            String[] params = device.split(":");
                            if (params.length == 2) {
                                settings.put("ComFile", params[0]);
                                settings.put("BaudRate", params[1]);
                            }
                            break;
                        case 3: // Bluetooth
                            settings.put("MACAddress", device);
                            break;
                        case 2: // TCP/IP
                            params = device.split(":");
                            if (params.length == 2) {
                                settings.put("IPAddress", params[0]);
                                settings.put("IPPort", params[1]);
                            }
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return settings.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home arrow goes through onBackPressed, so it returns the same result as the back
        // key.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Обрабатывает нажатия на параметры: переключает чекбокс или открывает
     * экран настройки устройства для выбранного порта.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (options.get(position).type) {
            case itCheckBox: {
                OptionItemCheckbox oi = (OptionItemCheckbox) options.get(position);
                CompoundButton cb = (CompoundButton) view.findViewById(R.id.checkBox);
                if (cb != null) {
                    cb.setChecked(!oi.isChecked());
                }
            }
            break;
            case itDevice: {
                Intent intent;
                // The sub-screen inputs are read from settings, which takes in device-row changes
                // only when serializeSettings runs.
                int port = Integer.parseInt(optionPort.getValueAsString());
                if (port == 3) { // Bluetooth
                    intent = new Intent(this, BluetoothSettingsActivity.class);
                    intent.putExtra("AutoEnableBluetooth", settings.optBoolean("AutoEnableBluetooth"));
                    intent.putExtra("AutoDisableBluetooth", settings.optBoolean("AutoDisableBluetooth"));
                } else if (port == 2) { // TCP/IP
                    intent = new Intent(this, TCPSettingsActivity.class);
                    intent.putExtra(TCPSettingsActivity.EXTRA_DEVICE_ADDRESS, settings.optString("IPAddress"));
                    intent.putExtra(TCPSettingsActivity.EXTRA_DEVICE_PORT, settings.optString("IPPort"));
                } else if (port == 0) { // TTY
                    intent = new Intent(this, TTYSettingsActivity.class);
                    intent.putExtra(TTYSettingsActivity.EXTRA_DEVICE_ADDRESS, settings.optString("ComFile"));
                    intent.putExtra(TTYSettingsActivity.EXTRA_DEVICE_BAUDRATE, settings.optString("BaudRate"));
                    // The baud-rate list gathered in createOptionsAdapter goes along so the TTY
                    // screen can fill its spinner.
                    intent.putExtra(TTYSettingsActivity.EXTRA_DEVICE_BAUDRATE_LIST, baudRateList.toString());
                } else
                    break;
                // Port 1 and any other unmatched value leave through the break above, so only
                // ports 0, 2 and 3 open a sub-screen.
                startActivityForResult(intent, REQUEST_DEVICE_SETTINGS);
            }
            break;
            default:
                break;
        }
    }
}

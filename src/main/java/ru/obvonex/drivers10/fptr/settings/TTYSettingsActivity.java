/*
 * Edits a serial device path and baud rate for the caller and returns them as string extras.
 * onCreate builds a text row for the path and a spinner whose choices come from the JSON array
 * passed under EXTRA_DEVICE_BAUDRATE_LIST; if that array fails to parse, the baud-rate row is left
 * out. serializeSettings copies each row into a Bundle under its own name, for both the back
 * result and saved state. onSaveInstanceState also saves the list, so the spinner can be rebuilt
 * after recreation.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.obvonex.drivers10.fptr.R;

public class TTYSettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    public static final String EXTRA_DEVICE_ADDRESS = "ComFile";
    public static final String EXTRA_DEVICE_BAUDRATE = "BaudRate";
    /**
     * Carries the allowed rates as a JSON array string; it is an input only and is not returned in
     * the result.
     */
    public static final String EXTRA_DEVICE_BAUDRATE_LIST = "BaudRateList";

    /**
     * Список всех параметров.
     */
    private List<OptionItem> options = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fptr_tty_settings_activity);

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

        // After recreation the saved bundle replaces the intent as the source of both the values
        // and the rate list.
        if (savedInstanceState == null) {
            // Настройки приходят из вызывающего приложения.
            Intent intent = getIntent();
            savedInstanceState = intent.getExtras();
        }

        options = new ArrayList<OptionItem>();

        OptionItemLineEdit host = new OptionItemLineEdit(EXTRA_DEVICE_ADDRESS, "Устройство", "");
        host.setValueAsString(savedInstanceState.getString(EXTRA_DEVICE_ADDRESS));
        options.add(host);

        // Добавляем возможность выбора скорости порта
        try {
            // The list is read from the same bundle as the values, which is why
            // onSaveInstanceState stores it as well.
            OptionItemSpinner baudrate = new OptionItemSpinner(EXTRA_DEVICE_BAUDRATE,
                    "Скорость",
                    "",
                    new JSONArray(savedInstanceState.getString(EXTRA_DEVICE_BAUDRATE_LIST)));
            baudrate.setPrompt("Выберите скорость ККТ");
            baudrate.setValueAsString(savedInstanceState.getString(EXTRA_DEVICE_BAUDRATE));
            options.add(baudrate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ((ListView) findViewById(R.id.param_list)).setAdapter(new OptionItemArrayAdapter(this, options));
        ((ListView) findViewById(R.id.param_list)).setOnItemClickListener(this);
    }

    @Override
    public void onBackPressed() {
        //Составим полученные данные в переданный bundle.
        Intent intent = new Intent();
        // Returns only ComFile and BaudRate, which SettingsActivity joins as path:rate.
        Bundle bundle = serializeSettings();
        intent.putExtras(bundle);
        //Выкидываем результат работы.
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putAll(serializeSettings());
        // Copied from the original intent because serializeSettings stores only row values; after
        // recreation onCreate reads the list from this bundle.
        bundle.putString(EXTRA_DEVICE_BAUDRATE_LIST, getIntent().getStringExtra(EXTRA_DEVICE_BAUDRATE_LIST));
        super.onSaveInstanceState(bundle);
    }

    /**
     * Архивация внутренних данных, представленных в виде набора OptionItem в bundle.
     *
     * @return Bundle с данными настроек
     */
    private Bundle serializeSettings() {
        Bundle bundle = new Bundle();
        for (int i = 0; i < options.size(); i++) {
            final OptionItem it = options.get(i);
            bundle.putString(it.getName(), it.getValueAsString());
        }
        return bundle;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Clicks on rows do nothing on this screen.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}

/*
 * Edits a TCP/IP host and port for the caller and returns them as string extras keyed by
 * EXTRA_DEVICE_ADDRESS and EXTRA_DEVICE_PORT. onCreate fills two rows from saved state or, on
 * first start, from the launching intent's extras. serializeSettings copies each row back into a
 * Bundle under its own name, and that Bundle serves both as the result on back and as saved state.
 * SettingsActivity joins the two values as host:port.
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

import ru.obvonex.drivers10.fptr.R;

public class TCPSettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Row names double as extra keys, so serializeSettings writes rows back under the same keys
     * that onCreate reads.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "IPAddress";
    public static final String EXTRA_DEVICE_PORT = "IPPort";

    /**
     * Список всех параметров.
     */
    private List<OptionItem> options = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fptr_tcp_settings_activity);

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

        // After recreation the saved bundle, which holds the same keys, replaces the intent as the
        // source of values.
        if (savedInstanceState == null) {
            // Настройки приходят из вызывающего приложения.
            Intent intent = getIntent();
            savedInstanceState = intent.getExtras();
        }

        options = new ArrayList<OptionItem>();

        OptionItemLineEdit host = new OptionItemLineEdit(EXTRA_DEVICE_ADDRESS, "IP-адрес", "");
        host.setValueAsString(savedInstanceState.getString(EXTRA_DEVICE_ADDRESS));
        options.add(host);

        // The port stays a string even in a numeric row, since it is both read and written through
        // getString and putString.
        OptionItemNumericEdit port = new OptionItemNumericEdit(EXTRA_DEVICE_PORT, "IP-порт", "");
        port.setValueAsString(savedInstanceState.getString(EXTRA_DEVICE_PORT));
        options.add(port);

        ((ListView) findViewById(R.id.param_list)).setAdapter(new OptionItemArrayAdapter(this, options));
        ((ListView) findViewById(R.id.param_list)).setOnItemClickListener(this);
    }

    @Override
    public void onBackPressed() {
        //Составим полученные данные в переданный bundle.
        Intent intent = new Intent();
        // The result has to be set before super.onBackPressed finishes the screen.
        Bundle bundle = serializeSettings();
        intent.putExtras(bundle);
        //Выкидываем результат работы.
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // putAll stores the row values next to the framework's own state, under the keys that
        // onCreate looks for.
        bundle.putAll(serializeSettings());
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

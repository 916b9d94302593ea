package ru.obvonex.drivers10.fptr.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import ru.obvonex.drivers10.fptr.R;

/**
 * The fiscal driver's settings screens used as a person would: rows found by their setting's
 * name, a port chosen from the spinner, a row clicked, text typed, Back pressed.
 */
public class Screens {

    /** SettingsActivity as a host app starts it, with the settings JSON. */
    public static SettingsActivity startSettings(String settings) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(SettingsActivity.DEVICE_SETTINGS, settings);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** The row of the option with this name. */
    public static View row(Activity screen, String name) {
        ListView list = screen.findViewById(R.id.param_list);
        shadowOf(list).populateItems();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((OptionItem) adapter.getItem(i)).getName().equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError("No row " + name);
    }

    public static void choose(Activity screen, String name, String label) {
        Spinner spinner = row(screen, name).findViewById(R.id.spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(label)) spinner.setSelection(i);
        }
        ShadowLooper.idleMainLooper();
    }

    public static void click(Activity screen, String name) {
        ListView list = screen.findViewById(R.id.param_list);
        View row = row(screen, name);
        list.performItemClick(row, list.indexOfChild(row), 0);
    }

    public static void type(Activity screen, String name, String text) {
        EditText edit = row(screen, name).findViewById(R.id.edit);
        edit.requestFocus();
        edit.setText(text);
        edit.clearFocus();
    }

    /** The screen that the last click opened, started with the intent it was given. */
    public static <T extends Activity> T opened(Activity screen, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(screen).peekNextStartedActivityForResult();
        if (started == null || !started.intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("Did not open " + type.getSimpleName());
        }
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Clicks the row of the paired device with this address on the Bluetooth screen. */
    public static void pick(BluetoothSettingsActivity screen, String address) {
        ListView devices = screen.findViewById(R.id.list_devices);
        shadowOf(devices).populateItems();
        for (int i = 0; i < devices.getChildCount(); i++) {
            View row = devices.getChildAt(i);
            if (((TextView) row).getText().toString().endsWith("\n" + address)) {
                devices.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("No paired device " + address);
    }

    /** Back on the screen; its result goes to the screen that opened it, if any. Gives the result. */
    public static Intent back(Activity screen, Activity opener) {
        screen.onBackPressed();
        return closed(screen, opener);
    }

    /** The closed screen's result goes to the screen that opened it, if any. Gives the result. */
    public static Intent closed(Activity screen, Activity opener) {
        ShadowActivity shadow = shadowOf(screen);
        if (opener != null) {
            ShadowActivity.IntentForResult started = shadowOf(opener).getNextStartedActivityForResult();
            shadowOf(opener).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        return shadow.getResultIntent();
    }
}

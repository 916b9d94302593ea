/*
 * Turns each OptionItem into a list row, choosing a layout by the item's type and wiring the row's
 * widget so user edits are written straight back into the item. The item is kept as the widget's
 * tag or captured by the listener, so the list passed in is the shared model that
 * BluetoothSettingsActivity later serializes. Text fields commit only when they lose focus, while
 * check boxes and spinners commit on each change. focusedPosition records the last row touched.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import ru.obvonex.drivers10.fptr.R;

public class OptionItemArrayAdapter extends ArrayAdapter<OptionItem> {
    private final Activity activity;
    private final List<OptionItem> list;

    /**
     * Stays -1 until a row gains focus or a check box changes.
     */
    private int focusedPosition = -1;

    public OptionItemArrayAdapter(Activity context, List<OptionItem> list) {
        super(context, R.layout.fptr_option_item_text, list);
        this.activity = context;
        this.list = list;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final int currentPosition = position;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int resID;
        switch (list.get(position).getType()) {
            case itCheckBox:
                resID = R.layout.fptr_option_item_checkbox;
                break;
            case itHeader:
                resID = R.layout.fptr_option_item_header;
                break;
            case itNumericEdit:
                resID = R.layout.fptr_option_item_numeric_edit;
                break;
            case itDevice:
                resID = R.layout.fptr_option_item_device;
                break;
            case itSpinner:
                resID = R.layout.fptr_option_item_spinner;
                break;
            case itLineEdit:
                resID = R.layout.fptr_option_item_line_edit;
                break;
            default:
                // The default covers itNone and any other type with the plain text layout.
                resID = R.layout.fptr_option_item_text;
                break;
        }
        // A new row is inflated on every call and the recycled view is not reused, so each row
        // gets fresh listeners and tags.
        View rowView = inflater.inflate(resID, parent, false);

        // Every layout except the header must contain text and textHint views, because their
        // setText calls are not null-checked.
        if( list.get(position).getType() != OptionItem.itemType.itHeader) {
            TextView textView = (TextView) rowView.findViewById(R.id.text);
            TextView textHintView = (TextView) rowView.findViewById(R.id.textHint);
            textView.setText(list.get(position).getText());
            textHintView.setText(list.get(position).getTextHint());
        }

        switch (list.get(position).getType()) {
            case itHeader: {
                OptionItemHeader pos = (OptionItemHeader) list.get(position);

                // Header rows drop their click handlers and long-click, so they act only as
                // labels.
                rowView.setOnClickListener(null);
                rowView.setOnLongClickListener(null);
                rowView.setLongClickable(false);

                TextView sectionView = (TextView) rowView.findViewById(R.id.header);
                // The header caption comes from the item's value, not from its text.
                sectionView.setText(pos.getValueAsString());
            }
                break;
            case itCheckBox: {
                OptionItemCheckbox oi = (OptionItemCheckbox) list.get(position);
                CompoundButton btnCheck = (CompoundButton) rowView.findViewById(R.id.checkBox);
                // The stored state is applied before the listener is attached, so filling the row
                // does not write back into the item.
                btnCheck.setChecked(oi.isChecked());
                // The tag carries the model item, so the listener updates the item bound to this
                // button.
                btnCheck.setTag(oi);
                btnCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        OptionItemCheckbox pos = (OptionItemCheckbox) buttonView.getTag();
                        pos.setChecked(isChecked);

                        focusedPosition = currentPosition;
                    }
                });
            }
            break;

            case itNumericEdit: {
                OptionItemNumericEdit pos = (OptionItemNumericEdit) list.get(position);

                EditText edText = (EditText) rowView.findViewById(R.id.edit);
                // Text is set before the listeners are attached, so restoring the field triggers
                // no commit.
                edText.setText(pos.getEdit());

                edText.setTag(pos);

                edText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Done hides the keyboard and clears focus; the focus listener below then
                        // commits the text.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            // hideKeyboard

                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            v.clearFocus();
                        }

                        // Returning true consumes every editor action, not only Done.
                        return true;
                    }
                });

                edText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        EditText editText = (EditText) v;
                        // Losing focus copies the typed string into the item; gaining focus
                        // records this row.
                        if (hasFocus == false) {
                            ((OptionItemNumericEdit) v.getTag()).setEdit(editText.getText().toString());
                        } else {
                            focusedPosition = currentPosition;
                        }
                    }
                });
            }
            break;
            case itDevice:{
                OptionItemDevice pos = (OptionItemDevice) list.get(position);

                String addr = pos.getDeviceAddr();
                TextView txt = (TextView) rowView.findViewById(R.id.textDeviceAddr);
                txt.setText(addr);
            }
                break;
            case itSpinner:{
                final OptionItemSpinner pos = (OptionItemSpinner) list.get(position);

                Spinner spinner = (Spinner) rowView.findViewById(R.id.spinner);
                // Spinner entries are the descriptions from the item's JSON values, in array
                // order.
                ArrayAdapter<String> adap = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, pos.getNames());
                adap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adap);
                spinner.setPrompt(pos.getPrompt());
                // The stored index is shown first; each selection reported afterwards is written
                // back through setSelectedItem, and the first one also fixes the item's starting
                // value.
                spinner.setSelection(pos.getSelectedItem());

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        pos.setSelectedItem(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        // -1 makes the item's getValueAsString and getLabel return an empty
                        // string.
                        pos.setSelectedItem(-1);
                    }
                });


            }
            break;
            case itLineEdit: {
                OptionItemLineEdit pos = (OptionItemLineEdit) list.get(position);

                EditText edText = (EditText) rowView.findViewById(R.id.edit);
                // Same flow as the numeric field: stored text first, then commit on focus loss.
                edText.setText(pos.getEdit());

                edText.setTag(pos);

                edText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            // hideKeyboard

                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            v.clearFocus();
                        }

                        return true;
                    }
                });

                edText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        EditText editText = (EditText) v;
                        if (hasFocus == false) {
                            ((OptionItemLineEdit) v.getTag()).setEdit(editText.getText().toString());
                        } else {
                            focusedPosition = currentPosition;
                        }
                    }
                });
            }
            break;
            default:
                break;
        }

        return rowView;
    }

}

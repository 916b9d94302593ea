/*
 * Holds an on/off setting and converts it to and from text for the generic OptionItem value calls.
 * parseBoolean reads "true" in any case as true and anything else, null included, as false.
 */
package ru.obvonex.drivers10.fptr.settings;

/**
 * An on/off option; its value is "true" or "false".
 */
public class OptionItemCheckbox extends OptionItem {
    private boolean checked;

    public OptionItemCheckbox(String Name, String sText, String sTextHint) {
        super(Name, sText, sTextHint);
        // The constructor replaces the type that the superclass constructor set, so the list shows
        // this item as a checkbox.
        type = itemType.itCheckBox;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String getValueAsString() {
        return String.valueOf(checked);
    }

    @Override
    public void setValueAsString(String value) {
        checked = Boolean.parseBoolean(value);
    }
}

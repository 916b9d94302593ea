package ru.obvonex.drivers10.fptr.settings;

/**
 * A text option edited in one line; its value is the text.
 */
public class OptionItemLineEdit extends OptionItem {
    private String edit;

    public OptionItemLineEdit(String Name, String sText, String sTextHint) {
        super(Name, sText, sTextHint);
        type = itemType.itLineEdit;
    }

    public String getEdit() {
        return edit;
    }

    public void setEdit(String edit) {
        this.edit = edit;
    }

    @Override
    public String getValueAsString() {
        return edit;
    }

    @Override
    public void setValueAsString(String value) {
        edit = value;
    }
}

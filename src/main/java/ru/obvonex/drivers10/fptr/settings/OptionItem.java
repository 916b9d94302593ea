/*
 * Base for one row of a settings list: it holds a key name, a caption and a hint, plus a type tag
 * that subclasses overwrite in their constructors to choose the row layout and how the value is
 * read.
 */
package ru.obvonex.drivers10.fptr.settings;

public abstract class OptionItem {
    public enum itemType {itNone, itNumericEdit, itCheckBox, itDevice, itSpinner, itLineEdit, itHeader}
    private String textHint;
    private String text;

    private String name;
    private boolean isValueChanged = false;
    /**
     * Starts as itNone; each subclass constructor sets its own kind.
     */
    protected itemType type;
    public OptionItem(String Name, String sText, String sTextHint) {
        name = Name;
        type = itemType.itNone;
        text = sText;
        textHint = sTextHint;
    }

    public itemType getType(){
        return type;
    }

    public String getText() { return text; }
    public String getTextHint() { return textHint; }
    public String getName(){ return name; }

    public boolean isValueChanged() { return isValueChanged; }
    public void setValueChanged(boolean valueChanged) { isValueChanged = valueChanged; }

    public abstract String getValueAsString();

    public abstract void setValueAsString(String value);

}

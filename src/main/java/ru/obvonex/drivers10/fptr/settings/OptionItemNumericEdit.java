package ru.obvonex.drivers10.fptr.settings;

/**
 * A number option, edited with the digit keyboard; its value is the number as typed.
 */
public class OptionItemNumericEdit extends OptionItemLineEdit {

    public OptionItemNumericEdit(String Name, String sText, String sTextHint) {
        super(Name, sText, sTextHint);
        type = itemType.itNumericEdit;
    }
}

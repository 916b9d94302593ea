/*
 * Option whose value is chosen from a JSON array of objects, each with a "key" returned as the
 * value and a "description" shown to the user. selectedItem is an index into that array, and
 * firstValue keeps the first index ever set so that isValueChanged can compare against it.
 */
package ru.obvonex.drivers10.fptr.settings;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class OptionItemSpinner extends OptionItem {
    private int firstValue = -1;
    private int selectedItem;
    private JSONArray values;
    private String prompt;

    public OptionItemSpinner(String Name, String sText, String sTextHint, JSONArray values) {
        super(Name, sText,sTextHint);
        type = itemType.itSpinner;
        this.values = values;
    }
    public int getSelectedItem() {
        return selectedItem;
    }
    public void setSelectedItem(int selectedItem) {
        if( this.firstValue == -1 ) {
            this.firstValue = selectedItem;
        }

        this.selectedItem = selectedItem;
    }

    public String[] getNames(){
        List<String> val = new LinkedList<>();
        for( int i = 0; i < values.length(); i++) {
            try {
                // An entry without a description is skipped instead of failing the whole list.
                val.add(values.getJSONObject(i).getString("description"));
            }catch( JSONException ex){}
        }
        return val.toArray(new String[]{});
    }

    public String getPrompt() { return prompt; }
    public void setPrompt(String prompt) { this.prompt = prompt; }

    @Override
    public String getValueAsString() {
        // Out-of-range indexes, including -1 from onNothingSelected, give an empty string.
        if( selectedItem >= 0 && selectedItem < values.length() ) {
            try {
                return values.getJSONObject(selectedItem).getString("key");
            }catch(JSONException ex){}
        }
        return "";
    }

    public String getLabel(){
        if( selectedItem >= 0 && selectedItem < values.length() ) {
            try {
                return values.getJSONObject(selectedItem).getString("description");
            }catch(JSONException ex){}
        }
        return "";
    }
    @Override
    public void setValueAsString(String value) {
        try {
            for (int i = 0; i < values.length(); i++) {
                // Keys are compared as strings; if nothing matches, the selection stays unchanged.
                if (values.getJSONObject(i).getString("key").equals(value)) {
                    if( this.firstValue == -1 )
                            this.firstValue = i;
                    selectedItem = i;
                    return;
                }
            }
        }catch( NumberFormatException ex){
            this.firstValue = this.selectedItem = 0;
        }catch(JSONException ex){}
    }

    @Override
    public boolean isValueChanged(){
        // E.g. first set to 0 and then moved to 2 gives true, moved back to 0 gives false, and
        // never set gives false.
        return (firstValue != -1) && (firstValue != selectedItem);
    }
}

/*
 * Represents one purchase line as a JSON object held by AbstractEntity, with keys Title, Price,
 * Quantity and a TaxCode string array. Build assembles that object from plain values, and the
 * getters read it back with fallbacks instead of exceptions.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase extends AbstractEntity {

    private static final long serialVersionUID = -3000311692810950196L;

    public static class TaxCode{
        public static final String VAT_0 = "VAT0000";
        public static final String VAT_10 = "VAT1000";
        public static final String VAT_18 = "VAT1800";
        public static final String VAT_NA = "VATNA";
    }

    /**
     * Key names shared by Build and the getters; Purchases is package-visible while the rest stay
     * private.
     */
    static class Consts{
        static final String Purchases = "Purchases";
        private static final String Title = "Title";
        private static final String Price = "Price";
        private static final String Quantity = "Quantity";
        private static final String TaxCode = "TaxCode";
    }

    /**
     * Returns null instead of throwing when any put fails; a NaN or infinite price or quantity
     * makes JSONObject.put throw, so Build("Tea", Double.NaN, 1, codes) yields null.
     */
    public static Purchase Build(String title, double price, double qty, List<String> taxCodes){
        JSONObject j_obj = new JSONObject();
        Purchase res = null;
        try {
            j_obj.put(Consts.Title, title);
            j_obj.put(Consts.Price, price);
            j_obj.put(Consts.Quantity, qty);
            j_obj.put(Consts.TaxCode, new JSONArray(taxCodes));
            res = new Purchase(j_obj);
        } catch(JSONException e){}
        return res;
    }

    public Purchase(JSONObject obj){
        super(obj);
    }

    public String getTitle(){
        return getString(Consts.Title, "");
    }

    public double getPrice(){
        return getDouble(Consts.Price, 0);
    }

    public double getQuantity(){
        return getDouble(Consts.Quantity, 0);
    }

    /**
     * Copies the TaxCode array into a new list in array order, and returns null when the key is
     * absent, holds JSON null, is not an array, or any element read throws.
     */
    public List<String> getTaxCodes(){
        try {
            if( getJSON().has(Consts.TaxCode) && ! getJSON().isNull(Consts.TaxCode) ){
                JSONArray jArray = getJSON().getJSONArray(Consts.TaxCode);
                if( jArray != null ) {
                    List<String> list = new ArrayList<String>(jArray.length());
                    for (int i=0;i<jArray.length();i++){
                        list.add(jArray.getString(i));
                    }
                    return list;
                }
            }
        } catch (Exception e){}
        return null;
    }
}

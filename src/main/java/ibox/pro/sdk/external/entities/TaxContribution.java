/*
 * Wraps a JSON tax amount entry with Name, Code, Rate and a total stored under the TotalTax key;
 * each getter returns a default when its read throws.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

public class TaxContribution extends AbstractEntity {

    private static final long serialVersionUID = -6235170990003842123L;

    private static class Consts{
        private static final String Name = "Name";
        private static final String Code = "Code";
        private static final String Rate = "Rate";
        private static final String Total = "TotalTax";
    }

    public TaxContribution(JSONObject obj) {
        super(obj);
    }

    /**
     * Reads Name directly with no has or isNull check, so a missing key ends in the catch and
     * yields "".
     */
    public String getName(){
        String val="";
        try { val = getJSON().getString(Consts.Name); } catch (Exception ignored){}
        return val;
    }

    public String getCode(){
        String val="";
        try { val = getJSON().getString(Consts.Code); } catch (Exception ignored){}
        return val;
    }

    /**
     * The total comes from the TotalTax key, not Total, and is 0 when that key is missing or not
     * numeric.
     */
    public double getTotal(){
        double val=0;
        try { val = getJSON().getDouble(Consts.Total); } catch (Exception ignored){}
        return val;
    }

    public double getRate(){
        double val=0;
        try { val = getJSON().getDouble(Consts.Rate); } catch (Exception ignored){}
        return val;
    }
}

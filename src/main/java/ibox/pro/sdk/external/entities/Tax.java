/*
 * Wraps a JSON tax description with Name, Code and Rate; each getter reads one key and returns a
 * default instead of throwing.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

public class Tax extends AbstractEntity {

    private static final long serialVersionUID = 1524857794529088922L;

    private static class Consts{
        private static final String Name = "Name";
        private static final String Code = "Code";
        private static final String Rate = "Rate";
    }

    public Tax(JSONObject obj) {
        super(obj);
    }

    /**
     * Returns "" when Name is absent or JSON null; the has/isNull check keeps a JSON null away
     * from getString.
     */
    public String getName(){
        String val="";
        try {
            val = getJSON().has(Consts.Name) && !getJSON().isNull(Consts.Name) ?
                    getJSON().getString(Consts.Name) : "";
        } catch (Exception ignored){}
        return val;
    }

    /**
     * Returns 0 when Rate is missing or not numeric.
     */
    public double getRate(){
        double val=0;
        try { val = getJSON().getDouble(Consts.Rate); } catch (Exception ignored){}
        return val;
    }

    public String getCode(){
        String val="";
        try {
            val = getJSON().has(Consts.Code) && !getJSON().isNull(Consts.Code) ?
                    getJSON().getString(Consts.Code) : "";
        } catch (Exception ignored){}
        return val;
    }
}

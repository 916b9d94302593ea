/*
 * Wraps a JSON schedule entry that holds a numeric ID and an optional nested Card object, and
 * reads both with defaults instead of exceptions.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

public class ScheduleItem extends AbstractEntity {

    private static final long serialVersionUID = 8124687493877980744L;

    private static class Consts{
        private static final String ID = "ID";
        private static final String Card = "Card";
    }

    public ScheduleItem(JSONObject obj) {
        super(obj);
    }

    /**
     * Returns 0 when ID is missing or cannot be read as an int.
     */
    public int getID(){
        int id = 0;
        try {id = getJSON().getInt(Consts.ID);} catch (Exception e){}
        return id;
    }

    /**
     * Builds a new TransactionItem.Card from the nested object on each call, and returns null when
     * the key is absent, JSON null or not an object.
     */
    public TransactionItem.Card getCard(){
        try { if( getJSON().has(Consts.Card) && ! getJSON().isNull(Consts.Card) ) {
            return new TransactionItem.Card(getJSON().getJSONObject(Consts.Card));
        } } catch (Exception e){}
        return null;
    }
}

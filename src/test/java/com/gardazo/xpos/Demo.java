package com.gardazo.xpos;

import org.json.JSONObject;
import org.junit.Test;

import qpos.QposReader;

/**
 * DemoApp's start (README), on a plain JVM: the QPOS reader stand-in on one end of a serial pair
 * with the card of the property "card" ({entry, pan, expiry, pin}) in front of it, and DemoApp on
 * the other end, or on the port that the property "port" names. Not part of the tests.
 */
public class Demo {
    @Test
    public void run() throws Exception {
        try (SerialPair pair = new SerialPair()) {
            String card = System.getProperty("card");
            if (card != null) {
                JSONObject given = new JSONObject(card);
                QposReader.presentCard(given.getString("entry"), given.getString("pan"), given.getString("expiry"),
                        given.optString("pin", null));
            }
            if (System.getProperty("port") == null) System.setProperty("port", pair.hostPort);
            DemoApp.main(new String[0]);
        }
    }
}

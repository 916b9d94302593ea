// Stand-in for the reader vendor's audio tuning table, which the audio channel reads when it opens: one default
// entry (play buffer multiplier, decoder configuration, jump thresholds, volume control, modem parameters).
package com.gardazo.xpos;

import java.util.Hashtable;

public class RequestBuilder {
    public static Hashtable<String, Object> getParams() {
        Hashtable<String, Object> params = new Hashtable<>();
        params.put("PLAY_BUF_SIZE_COO", 2);
        params.put("audio_decode_config_index", 0);
        params.put("positive", 0);
        params.put("negatvie", 0);
        params.put("audioControl", true);
        params.put("paras", new byte[0]);
        return params;
    }
}

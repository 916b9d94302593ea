// Stand-in for the fiscal driver (libfptr10, native): it keeps its settings as the JSON the settings screens read
// and write, and maps a setting's name (parameter 65652) to the list of its values, [{"key", "description"}]
// (parameter 65653), as utilMapping does. The models and lists are this stand-in's own.
package ru.obvonex.drivers10.fptr;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Fptr implements IFptr {
    private static final int PARAM_SETTING_NAME = 65652, PARAM_SETTING_VALUES = 65653;
    private static final String[][] MODELS = {{"500", "Автоопределение"}, {"1", "ККТ 1"}, {"2", "ККТ 2"}};
    private static final String[][] PORTS = {{"0", "COM"}, {"1", "USB"}, {"2", "TCP/IP"}, {"3", "Bluetooth"}};
    private static final String[][] OFD_CHANNELS = {{"0", "Нет"}, {"1", "Через USB"}, {"2", "Через сеть"}};
    private static final String[] BAUD_RATES = {"1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200"};

    private final JSONObject settings = new JSONObject();
    private final Map<Integer, String> params = new HashMap<>();
    private boolean destroyed;

    public Fptr(Context context) {
        try {
            settings.put("Model", "500").put("AccessPassword", "0").put("UserPassword", "30").put("Port", "1")
                    .put("ComFile", "/dev/ttyS1").put("BaudRate", "115200").put("IPAddress", "192.168.1.10")
                    .put("IPPort", "5555").put("MACAddress", "").put("OfdChannel", "0");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getSettings() {
        check();
        return settings.toString();
    }

    @Override
    public void setParam(int paramId, String value) {
        check();
        params.put(paramId, value);
    }

    /** Puts the values of the setting named in 65652 into 65653; -1, and nothing, for another name. */
    @Override
    public int utilMapping() {
        check();
        String name = params.get(PARAM_SETTING_NAME);
        JSONArray values = new JSONArray();
        String[][] table = "Model".equals(name) ? MODELS : "Port".equals(name) ? PORTS
                : "OfdChannel".equals(name) ? OFD_CHANNELS : null;
        try {
            if (table != null) {
                for (String[] value : table) values.put(new JSONObject().put("key", value[0]).put("description", value[1]));
            } else if ("BaudRate".equals(name)) {
                for (String rate : BAUD_RATES) values.put(new JSONObject().put("key", rate).put("description", rate));
            } else {
                params.remove(PARAM_SETTING_VALUES);
                return -1;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        params.put(PARAM_SETTING_VALUES, values.toString());
        return 0;
    }

    @Override
    public String getParamString(int paramId) {
        check();
        String value = params.get(paramId);
        return value == null ? "" : value;
    }

    @Override
    public void destroy() {
        destroyed = true;
    }

    private void check() {
        if (destroyed) throw new IllegalStateException("The driver is destroyed");
    }
}

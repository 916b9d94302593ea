package ru.fenlalio.myposoid_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.fenlalio.cordovaplugin.print_manager.sunmi.MyposSunmiCordovaPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithBothPluginsRegistered() {
        CordovaHost host = new CordovaHost();
        List<PluginEntry> entries = CordovaHost.field(CordovaActivity.class, "pluginEntries", host.activity);
        Map<String, String> classes = new HashMap<>();
        for (PluginEntry entry : entries) classes.put(entry.service, entry.pluginClass);
        assertEquals("ru.fenlalio.cordovaplugin.print_manager.ibox.MyposIboxCordovaPlugin",
                classes.get("MyposIboxCordovaPlugin"));
        assertEquals(MyposSunmiCordovaPlugin.class.getName(), classes.get("MyposSunmiCordovaPlugin"));
        assertTrue(host.pluginManager.getPlugin("MyposSunmiCordovaPlugin") instanceof MyposSunmiCordovaPlugin);
    }
}

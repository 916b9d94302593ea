/*
 * Checks under Robolectric that a newly built CordovaHost's plugin manager returns, by service
 * name, an instance of each of the two print plugin classes.
 */
package ru.fenlalio.myposoid_android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.fenlalio.cordovaplugin.print_manager.ibox.MyposIboxCordovaPlugin;
import ru.fenlalio.cordovaplugin.print_manager.sunmi.MyposSunmiCordovaPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithBothPluginsRegistered() {
        CordovaHost host = new CordovaHost();
        // An instanceof test on null is false, so a name with no plugin fails the assertion here
        // too.
        assertTrue(host.pluginManager.getPlugin("MyposIboxCordovaPlugin") instanceof MyposIboxCordovaPlugin);
        assertTrue(host.pluginManager.getPlugin("MyposSunmiCordovaPlugin") instanceof MyposSunmiCordovaPlugin);
    }
}

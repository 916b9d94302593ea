package ru.fenlalio.myposoid_android;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

import ru.fenlalio.cordovaplugin.service_locator.ServiceLocator;

/**
 * The launcher: a Cordova host that loads the page named in res/xml/config.xml and the plugins
 * registered there. ServiceLocator gets the application's context the first time.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceLocator.Initialize(getApplicationContext());
        loadUrl(launchUrl);
    }
}

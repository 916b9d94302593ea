package ru.fenlalio.myposoid_android;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher: a Cordova host that loads the page named in res/xml/config.xml and the plugins
 * registered there.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}

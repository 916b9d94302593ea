// Stand-in for the support library's AppCompatActivity (served only as aar files): a plain Activity whose
// support action bar is the platform's action bar of its theme.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    /** Null when the theme has no action bar. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}

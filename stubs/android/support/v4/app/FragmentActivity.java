// Stand-in for the Android support library's FragmentActivity: hands on to the platform fragment manager.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        // Builds a new wrapper on each call; the support library returns one manager.
        return new FragmentManager(getFragmentManager());
    }
}

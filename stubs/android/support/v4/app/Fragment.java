// Stand-in for the Android support library's Fragment: the platform fragment does the work.
package android.support.v4.app;

/**
 * Extends the platform Fragment, unlike the support library's Fragment, which does not.
 */
public class Fragment extends android.app.Fragment {
}

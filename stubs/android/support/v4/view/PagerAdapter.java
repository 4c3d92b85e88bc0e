// Stand-in for the Android support library's PagerAdapter: supplies the pages a ViewPager shows.
package android.support.v4.view;

import android.view.ViewGroup;

/**
 * There is no isViewFromObject here, which the support library requires subclasses to implement.
 */
public abstract class PagerAdapter {

    public abstract int getCount();

    /** Adds the page for position to container and returns the object that stands for it. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);
}

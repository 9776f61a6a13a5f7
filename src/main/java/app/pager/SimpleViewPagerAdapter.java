/*
 * A minimal ViewPager adapter that builds a fresh view through createView for every page, adds it
 * to the container and removes it on destroy, with no caching. The page object is the view itself.
 */
package app.pager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 简单的ViewPager适配器
 */
public abstract class SimpleViewPagerAdapter extends PagerAdapter {


    public SimpleViewPagerAdapter() {
        super();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Keeps PagerAdapter's default, so existing pages are not re-created on
        // notifyDataSetChanged.
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = createView(container, position);
        container.addView(view);
        return view;
    }

    /**
     * 初始化一个ViewPager的Item
     */
    public abstract View createView(ViewGroup container, int position);

}

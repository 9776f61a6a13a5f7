/*
 * A ViewPager adapter base that caches views from createView by position and reuses one only while
 * it is detached. It calls onItemInstantiated after each page is added. Returning POSITION_NONE
 * and clearing the cache on notifyDataSetChanged make every page rebuild from fresh data.
 */
package app.pager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.zebra.paoyou.R;

import java.util.ArrayList;

/**
 * 
 * 简单的ViewPager适配器基类
 */
public abstract class PagerAdapterBase extends PagerAdapter  {

    public PagerAdapterBase() {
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

    private ArrayList<View> cachedViews = new ArrayList<View>();

    @Override
    public void notifyDataSetChanged() {
        cachedViews.clear();
        super.notifyDataSetChanged();
    }
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getOrCreateView(container, position);
        container.addView(view);
        // Runs for reused and new views alike, after the view is already in the container. It is
        // empty by default.
        onItemInstantiated(view,position);
        return view;
    }

    /**
     * 根据 View 的TAG 获取/创建一个ViewPager的Item
     */
    private View getOrCreateView(ViewGroup container, int position) {
        for (View view : cachedViews) {
            // A view still attached elsewhere is skipped, so a new one is created rather than the
            // same view being added twice.
            if ((Integer) view.getTag(R.id.viewpager_inner) == position && view.getParent() == null) {
                return view;
            }
        }

        View view = createView(container, position);
        view.setTag(R.id.viewpager_inner, position);
        cachedViews.add(view);
        return view;
    }

    /**
     * 初始化一个ViewPager的Item
     */
    public abstract View createView(ViewGroup container, int position);
    
    public void onItemInstantiated(View view, int position){
        
    }
}

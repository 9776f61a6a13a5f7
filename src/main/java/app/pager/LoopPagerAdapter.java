/*
 * Shows a finite set of pages as an endless ViewPager. getCount reports Integer.MAX_VALUE when any
 * real pages exist, and instantiateItem folds each position back into the real range with modulo.
 * When an observer registers or the data changes, the pager index moves to a multiple of the real
 * count near the middle, so paging works both ways from real item 0. Views from createView are
 * cached by real position, and a hint delegate reports folded positions to the RollPagerView.
 */
package app.pager;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.zebra.paoyou.R;

import com.jude.rollviewpager.RollPagerView;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 
 * 补充ViewPager的Adapter
 * 
 */
public abstract class LoopPagerAdapter extends PagerAdapter {

    private RollPagerView rollPager;
    /**
     * Every view built so far, tagged with its real position. The list is cleared before super
     * notifies on a data change, so the re-created pages call createView again instead of reusing
     * stale views.
     */
    private ArrayList<View> cachedViews = new ArrayList<View>();

    public LoopPagerAdapter(RollPagerView rollPager) {
        this.rollPager = rollPager;
        rollPager.setHintViewDelegate(new HintDelegate());
    }

    @Override
    public void notifyDataSetChanged() {
        cachedViews.clear();
        centerPosition();
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and re-create every page on each change.
        return POSITION_NONE;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        centerPosition();
    }

    private void centerPosition() {
        if (rollPager.getViewPager().getCurrentItem() == 0 && getRealCount() > 0) {
            // This only runs while the index is still 0. With a real count of 4, Integer.MAX_VALUE
            // / 2 is 1073741823, and subtracting 1073741823 % 4 = 3 gives 1073741820, which folds
            // to real item 0.
            setCurrentItem(Integer.MAX_VALUE / 2 - (Integer.MAX_VALUE / 2) % getRealCount());
        }
    }

    // 通过反射直接设置ViewPager的当前位置
    private void setCurrentItem(int currentItem) {
        // Writes only the private mCurItem field and triggers no scroll or callback. If that
        // fails, the error is printed and the index stays unchanged.
        try {
            Field mCurItem = ViewPager.class.getDeclaredField("mCurItem");
            mCurItem.setAccessible(true);
            mCurItem.set(rollPager.getViewPager(), currentItem);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        position %= getRealCount();
        View view = getOrCreateView(container, position);
        container.addView(view);
        return view;
    }


    /**
     * 获取/创建一个ViewPager的Item
     */
    private View getOrCreateView(ViewGroup container, int position) {
        for (View view : cachedViews) {
            // The parent check matters when the real count is small. With 2 pages, the neighbours
            // on both sides share a real position, and a view already in the container can't be
            // added twice.
            if ((Integer) view.getTag(R.id.viewpager_inner) == position && view.getParent() == null) {
                return view;
            }
        }

        View view = createView(container, position);
        view.setTag(R.id.viewpager_inner, position);
        cachedViews.add(view);
        return view;
    }

    private class HintDelegate implements RollPagerView.HintViewDelegate {
        @Override
        public void a(int currentPositon, com.jude.rollviewpager.HintView hintView) {
            if (hintView != null && getRealCount() > 0) {
                currentPositon %= getRealCount();
                hintView.setCurrent(currentPositon);
            }
        }

        @Override
        public void a(int currentPositon, int currentOffset, com.jude.rollviewpager.HintView hintView) {
            if (hintView != null) {
                hintView.a(getRealCount(), currentOffset);
            }
        }
    }

    /**
     * 初始化一个ViewPager的Item
     */
    public abstract View createView(ViewGroup container, int position);

    /**
     * 获取ViewPager项的真实数量
     */
    public abstract int getRealCount();

    @Override
    @Deprecated
    public final int getCount() {
        // Final, so subclasses supply getRealCount instead. With a real count of 0 the pager sees
        // 0.
        return (getRealCount() > 0 ? Integer.MAX_VALUE : getRealCount());
    }
}

/*
 * Adds "load more" paging to a ListView. A footer progress view is shown while more data exists,
 * and reaching the bottom of the list asks a LoadMoreChecker to start the next load. hasMore
 * survives recreation through saveState and the constructor. loadingMore blocks repeat requests
 * until onLoadComplete or setHasMore clears it. attachListView must run before setHasMore, which
 * uses the list and the footer.
 */
package com.zebra.android.ui.lightui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zebra.paoyou.R;

public class LoadMoreHelper {

    /**
     * Bundle key for hasMore; when it is absent, hasMore starts false and no footer is shown.
     */
    private static final String STATE_STATE2_LOADMORE = "state_state2_loadmore";

    private boolean hasMore;

    private boolean footerAdded;

    private boolean loadingMore;

    private final Activity activity;
    private ListView listView;

    private View footerView;

    private LoadMoreChecker loadMoreChecker;

    public LoadMoreHelper(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
        if (savedInstanceState != null) {
            hasMore = savedInstanceState.getBoolean(STATE_STATE2_LOADMORE);
        }
    }

    public void setLoadMoreChecker(LoadMoreChecker loadMoreChecker) {
        this.loadMoreChecker = loadMoreChecker;
    }

    public void saveState(Bundle state) {
        state.putBoolean(STATE_STATE2_LOADMORE, hasMore);
    }

    /**
     * Replaces any scroll listener already set on the list.
     */
    public void attachListView(ListView lv) {
        this.listView = lv;

        footerView = View.inflate(activity, R.layout.bottom_progressbar, null);
        listView.setOnScrollListener(scrollListener);
        // From KitKat on, the footer is added only while hasMore and removed otherwise. Older
        // versions keep the footer added and only toggle its visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (hasMore) {
                listView.addFooterView(footerView);
                footerAdded = true;
            }
        } else {
            // 加载更多的布局(也是progressbar)，添加布局时要先于adpter，这样adpter才能将其一起加载
            listView.addFooterView(footerView);
            if (!hasMore) {
                footerView.setVisibility(View.GONE);
            }
        }
    }

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        private static final String TAG = "OnScrollListener";

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (hasMore && !loadingMore) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // The footer counts as an item. With 20 rows plus the footer, the count is 21,
                    // so the test passes when position 20 is the last one visible.
                    if (view.getLastVisiblePosition() + 1 == view.getCount()) {
                         // loadingMore is set only when the checker accepts, so a refused request
                         // is asked again at the next idle stop at the bottom.
                         if (loadMoreChecker != null && loadMoreChecker.canLoadMore()) {
                             loadingMore = true;
                        }
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    };

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (hasMore) {
                if (!footerAdded) {
                    listView.addFooterView(footerView);
                    footerAdded = true;
                }
            } else {
                if (footerAdded) {
                    listView.removeFooterView(footerView);
                    footerAdded = false;
                }
            }
        } else {
            footerView.setVisibility(hasMore ? View.VISIBLE : View.GONE);
        }
        // Any call, whether it turns paging on or off, also ends the in-flight load state.
        loadingMore = false;
    }

    public void onLoadComplete() {
        loadingMore = false;
    }

    /**
     * 没有更多数据后标记
     */
    public void markNoMoreData() {
        setHasMore(false);
    }

    /**
     * 是否可以加载更多
     *
     */
    public interface LoadMoreChecker {
        public boolean canLoadMore();
    }
}

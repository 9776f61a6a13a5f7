package state;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.paoyou.R;

/**
 * LoadingView for a panel built in code: shows a loading or error panel in the place of a list,
 * or the list itself.
 */
public class StateView extends LoadingView {

    private final Activity activity;
    private View contentView;
    private View listView;
    private LinearLayout statePanel;

    public StateView(Activity activity) {
        super(activity, null);
        this.activity = activity;
    }

    /** The view that holds the list. */
    public void setContentView(View contentView) {
        // Call before setListView when the list has no parent yet; this view then takes the panel.
        this.contentView = contentView;
    }

    /** The list that the loading and error panel stands in for; the panel takes its place. */
    public void setListView(View listView) {
        this.listView = listView;
        // Each call builds a new panel and adds it to the parent.
        statePanel = new LinearLayout(activity);
        statePanel.setOrientation(LinearLayout.VERTICAL);
        statePanel.setGravity(Gravity.CENTER);
        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setId(R.id.comm_iv_loading);
        ImageView refreshImage = new ImageView(activity);
        refreshImage.setId(R.id.common_refresh_img);
        TextView tipsText = new TextView(activity);
        tipsText.setId(R.id.comm_tv_loading_tips);
        statePanel.addView(progressBar);
        statePanel.addView(refreshImage);
        statePanel.addView(tipsText);
        // The panel goes into the list's parent, else the content view, at the list's index, so it
        // sits just before the list. It uses the list's layout params, or full size when the list
        // has none.
        ViewGroup parent = (ViewGroup) (listView.getParent() != null ? listView.getParent() : contentView);
        parent.addView(statePanel, parent.indexOfChild(listView),
                listView.getLayoutParams() != null ? listView.getLayoutParams()
                        : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Starts with the list shown.
        attachViews(listView, statePanel);
        showContent();
    }

    /** A tap on the error panel calls the listener. */
    public void setRetryListener(final View.OnClickListener listener) {
        setRetryListener(new RetryListener() {
            @Override
            public void onRetry() {
                // The panel is passed as the clicked view.
                listener.onClick(statePanel);
            }
        });
    }

    /** true shows the loading panel, false the list. */
    public void setLoadingState(boolean loading) {
        if (loading) {
            showLoading();
        } else {
            showContent();
        }
    }

    /** Hides the panel and shows the list. */
    public void showContent() {
        // Needs setListView first; until then statePanel and listView are null.
        hide();
        statePanel.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }
}

/*
 * Drives a shared loading, error and empty panel from one state value. Each show or hide method
 * stores the state and calls applyState. applyState sets the progress bar, tip text and title bar,
 * and switches visibility between the state panel and an optional hint panel. A state set before
 * the views are attached is kept and applied at attach time. Taps on the panel reach the
 * RetryListener only in the error and empty-with-retry states. The state can be saved to and
 * restored from a Bundle, optionally under a per-instance key.
 */
package com.zebra.android.ui.lightui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zebra.paoyou.R;

import app.util.ToastUtil;

public class LoadingView implements View.OnClickListener {
    /** 隐藏 */
    public static final int STATE_HIDDEN = 0;
    /** 加载中 */
    public static final int STATE_LOADING = 1;
    /** 加载失败 */
    public static final int STATE_ERROR = 2;
    /** 空内容 */
    public static final int STATE_EMPTY = 3;
    /** 带有重新加载按钮的空内容 */
    public static final int STATE_EMPTY_RETRY = 4;

    /**
     * Base key for the saved state. A non-null key given to the constructor is appended, so
     * several instances in one activity save separately.
     */
    private static final String STATE_STATE1_EMPTY = "state_state1_empty";

    /**
     * Starts as loading, so a panel attached before any show call displays the loading text.
     */
    private int state = STATE_LOADING;

    private final Activity activity;
    private final String stateKey;

    private View statePanel;
    private View hintPanel;
    private TextView tipsText;
    private ImageView refreshImage;
    private ProgressBar progressBar;
    private View titleBar;

    private int imageRes;
    private String loadingText;
    private String emptyText;

    private RetryListener retryListener;

    /**
     * @param key
     *            保存状态的key
     */
    public LoadingView(Activity activity, Bundle savedInstanceState, String key) {
        // A restored Bundle that lacks the key yields 0, which is STATE_HIDDEN.
        this.activity = activity;
        this.stateKey = key;
        if (savedInstanceState != null) {
            if (stateKey == null)
                state = savedInstanceState.getInt(STATE_STATE1_EMPTY);
            else
                state = savedInstanceState.getInt(STATE_STATE1_EMPTY + stateKey);
        }

    }

    public LoadingView(Activity activity, Bundle savedInstanceState) {
        this(activity, savedInstanceState, null);
    }

    /**
     *
     * @param loadingTextRes
     *            加载数据的文案
     * @param emptyTextRes
     *            空数据的文案
     */
    public void setTextResources(int loadingTextRes, int emptyTextRes) {
        // Only positive ids are looked up, so passing 0 keeps the current text for that slot.
        if (loadingTextRes > 0)
            this.loadingText = activity.getString(loadingTextRes);
        if (emptyTextRes > 0)
            this.emptyText = activity.getString(emptyTextRes);
    }


    /**
     * Applies at once if the image view is attached; otherwise applyState sets it later, as long
     * as imageRes is positive.
     */
    public void setRefreshImageRes(int res) {
        this.imageRes = res;
        if (refreshImage != null)
            refreshImage.setImageResource(imageRes);
    }

    /**
     * Takes effect on the next applyState, not immediately. A null value falls back to the default
     * string resource.
     */
    public void setMessages(String loadingText, String emptyText) {
        this.loadingText = loadingText;
        this.emptyText = emptyText;
    }

    public void hide() {
        state = STATE_HIDDEN;
        applyState(state);
    }

    public void setRetryListener(RetryListener retryListener) {
        this.retryListener = retryListener;
    }

    /**
     * attach到指定的view
     */
    public View attachViews(View hintPanel, View statePanel) {
        this.statePanel = statePanel;
        this.hintPanel = hintPanel;

        // These children are looked up inside statePanel. If the tip text, progress bar or refresh
        // image is missing, applyState does nothing; titleBar is optional.
        tipsText = (TextView) this.statePanel.findViewById(R.id.comm_tv_loading_tips);
        titleBar = this.statePanel.findViewById(R.id.fl_title);
        refreshImage = (ImageView) this.statePanel.findViewById(R.id.common_refresh_img);
        progressBar = (ProgressBar) this.statePanel.findViewById(R.id.comm_iv_loading);
        // The whole panel is the retry tap target.
        this.statePanel.setOnClickListener(this);
        applyState(state);
        return this.statePanel;
    }

    /**
     * attach到指定的id
     */
    public View attachById(View hintPanel, int statePanelId) {
        // Looks the panel up in the activity's content, so the activity layout must already be
        // set.
        View sp = activity.findViewById(statePanelId);
        return attachViews(hintPanel, sp);
    }

    public void saveState(Bundle state) {
        if (stateKey == null)
            state.putInt(STATE_STATE1_EMPTY, this.state);
        else
            state.putInt(STATE_STATE1_EMPTY + stateKey, this.state);
    }

    public void showError() {
        state = STATE_ERROR;
        applyState(state);
    }

    public void showLoading() {
        state = STATE_LOADING;
        applyState(state);
    }

    public void showEmpty(boolean retry) {
        state = retry ? STATE_EMPTY_RETRY : STATE_EMPTY;
        applyState(state);
    }

    /**
     * Must be called after attach, because tipsText is used directly. The text is set after
     * applyState, so it replaces the network-dependent error message.
     */
    public void showErrorText(int resId) {
        state = STATE_ERROR;
        applyState(state);
        tipsText.setText(resId);
    }

    /**
     * 应用状态
     */
    private void applyState(int State) {
        // Before attach, this returns early; the stored state is applied when attachViews runs.
        if (progressBar == null || refreshImage == null
                || tipsText == null) {
            return;
        }
        // Hidden leaves the visibility of statePanel and hintPanel unchanged. It uses INVISIBLE
        // for the refresh image, so the image keeps its layout space.
        if (state == STATE_HIDDEN) {
            progressBar.setVisibility(View.GONE);
            refreshImage.setVisibility(View.INVISIBLE);
            tipsText.setVisibility(View.GONE);
            if (titleBar != null) {
                titleBar.setVisibility(View.GONE);
            }
            return;
        }
        progressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        tipsText.setVisibility(View.VISIBLE);
        if (titleBar != null) {
            titleBar.setVisibility(View.VISIBLE);
        }
        if (imageRes > 0) {
            refreshImage.setImageResource(imageRes);
        }
        if (state == STATE_LOADING) {
            if (loadingText != null) {
                tipsText.setText(loadingText);
            } else {
                tipsText.setText(R.string.common_loading);
            }
            statePanel.setVisibility(View.VISIBLE);
            if (this.hintPanel != null) {
                this.hintPanel.setVisibility(View.GONE);
            }
        } else if (state == STATE_EMPTY) {
            if (emptyText != null) {
                tipsText.setText(emptyText);
            } else {
                tipsText.setText(R.string.common_loading_empty);
            }
            // Plain empty is the only state that hides statePanel and shows hintPanel.
            // Empty-with-retry keeps the panel visible so it can be tapped.
            statePanel.setVisibility(View.GONE);
            if (this.hintPanel != null) {
                this.hintPanel.setVisibility(View.VISIBLE);
            }
        } else if (state == STATE_EMPTY_RETRY) {
            if (emptyText != null) {
                tipsText.setText(emptyText);
            } else {
                tipsText.setText(R.string.common_loading_empty);
            }
            statePanel.setVisibility(View.VISIBLE);
            if (this.hintPanel != null) {
                this.hintPanel.setVisibility(View.GONE);
            }
        } else if (state == STATE_ERROR){
            // Connectivity is checked each time this state is applied, to choose between the
            // system-error and the network-error message.
            if (ToastUtil.isNetworkAvailable(activity)) {
                tipsText.setText(R.string.common_loading_system_error);
            } else {
                tipsText.setText(R.string.common_loading_net_error);
            }
            statePanel.setVisibility(View.VISIBLE);
            if (this.hintPanel != null) {
                this.hintPanel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps in the loading, hidden or plain empty states are ignored.
        if ((state == STATE_ERROR || state == STATE_EMPTY_RETRY) && retryListener != null) {
            retryListener.onRetry();
        }
    }

    public interface RetryListener {
        public void onRetry();
    }
}

/*
 * Sends an article praise request off the main thread. On success it writes the server's new
 * praise count into the caller's Article and then notifies an OnPraiseListener. start builds and
 * runs the task, doInBackground delegates to requestPraise, and onPostExecute delegates to
 * handleResult; both of those are protected and can be overridden. PraiseTextUpdater is a
 * ready-made listener that puts a TextView into the praised state.
 */
package com.zebra.android.article;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.TextView;

import app.api.ApiClient;
import app.api.ArticleApi;
import app.http.ApiResult;

import com.zebra.android.bo.Article;
import com.zebra.paoyou.R;

import app.concurrent.ThreadPools;

import app.util.ToastUtil;

/**
 * 文章点赞异步任务
 */
public class ArticlePraiseTask extends AsyncTask<Void, Void, ApiResult> {

    private final Activity activity;
    private final Article article;
    private final String userId;
    private final OnPraiseListener callback;

    public static class PraiseTextUpdater implements OnPraiseListener {

        private Activity activity;
        private TextView praiseView;
        private boolean large;

        public PraiseTextUpdater(Activity activity, TextView praiseView, boolean large) {
            this.activity = activity;
            this.praiseView = praiseView;
            this.large = large;
        }

        @Override
        public void onPraised(Article article) {
            if (praiseView != null) {
                // The icon is 20 units square for the large style and 14 otherwise, passed through
                // dipToPx.
                int size = ToastUtil.dipToPx(activity, large ? 20 : 14);
                praiseView.setText(String.valueOf(article.getPraiseCount()));
                Drawable praiseIcon = activity.getResources().getDrawable(R.drawable.icon_article_zan_down_a);
                // setCompoundDrawables draws with the drawable's own bounds, so they must be set
                // first.
                praiseIcon.setBounds(0, 0, size, size);
                praiseView.setTextColor(activity.getResources().getColor(R.color.text_color_green));
                praiseView.setCompoundDrawables(praiseIcon, null, null, null);
            }
        }
    }

    public interface OnPraiseListener {
        void onPraised(Article article);
    }

    private ArticlePraiseTask(Activity activity, Article article, String userId, OnPraiseListener callback) {
        this.article = article;
        this.activity = activity;
        this.userId = userId;
        this.callback = callback;
    }

    public static ArticlePraiseTask start(Activity activity, String userId, Article article, OnPraiseListener callback) {
        ArticlePraiseTask task = new ArticlePraiseTask(activity, article, userId, callback);
        // On API 11 and above the task runs on the shared ThreadPools executor; older versions use
        // the default execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(ThreadPools.getExecutor());
        } else {
            task.execute();
        }
        return task;
    }

    @Override
    protected ApiResult doInBackground(Void... voids) {
        return requestPraise(voids);
    }

    @Override
    protected void onPostExecute(ApiResult result) {
        handleResult(result);
    }

    protected ApiResult requestPraise(Void[] voids) {
        // The article's activity id must be a decimal integer string; otherwise parseInt throws
        // inside the background thread.
        int articleId = Integer.parseInt(article.getActivityId());
        return ArticleApi.praiseArticle(activity, articleId, userId);
    }

    protected void handleResult(ApiResult result) {
        super.onPostExecute(result);
        if (result != null && result.isSuccess()) {
            Article praiseResult = (Article) result.getData();
            // Only the count is copied from the response, into the same Article the caller passed,
            // so anything holding that object sees the new value.
            article.setPraiseCount(praiseResult.getPraiseCount());
            if (callback != null) {
                callback.onPraised(article);
            }
        } else {
            // A failed result and a null result both go to the shared error display, and the
            // listener is not called.
            ApiClient.showResultError(activity, result);
        }
    }

}

/*
 * Shows the signed-in user's articles as a refreshable list in one of two modes, published or
 * drafts. The mode comes from the "contant_type" intent extra and is held in contentType. The base
 * list activity drives loading: loadInBackground reads drafts from local storage and a page of
 * articles from the server and publishes each through the runner. onProgress routes them to
 * setDraftArticles or renderPage, and renderPage merges, sorts and refreshes the adapter. The
 * articles, draftArticles and listPage fields are shared by these steps and saved across
 * recreation, while results from the picker, editor and detail screens switch modes or trigger a
 * reload.
 */
package com.zebra.android.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.article.ArticleDetailActivity;
import com.zebra.android.article.ArticleEditActivity;
import com.zebra.android.bo.Article;
import com.zebra.android.bo.ArticlePageListEntry;
import com.zebra.android.bo.Movement;
import com.zebra.android.data.ArticleDao;
import com.zebra.android.movement.MovementActivity;
import com.zebra.android.ui.base.RefreshListActivityBase;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.android.ui.photo.PhotoAlbumActivity;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.util.MatchTextFormatter;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.ArticleApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.BaseTask;
import app.task.TaskRunner;

import app.dialog.AlertDialogBuilder;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;
import app.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyPaperActivity extends RefreshListActivityBase implements View.OnClickListener,
        AdapterView.OnItemClickListener, TopTitleView.OnTopTitleViewClickListener {
    /**
     * Values of contentType, also sent as the "contant_type" extra and as the type argument of the
     * server article list request.
     */
    private static final int TYPE_PUBLISHED = 1;
    private static final int TYPE_DRAFT = 2;

    /**
     * Number of articles requested from the server per page.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * Request codes matched in onActivityResult to tell which child screen returned.
     */
    public static final int REQUEST_PICK_PICTURE = 114;
    public static final int REQUEST_EDIT_ARTICLE = 115;
    public static final int REQUEST_ARTICLE_DETAIL = 116;
    public static final int REQUEST_EDIT_DRAFT = 117;

    private ArticleAdapter adapter;
    private ImageView writeButton;
    private SettingsApi session;

    /**
     * Current mode, TYPE_PUBLISHED or TYPE_DRAFT; it picks the title bar, empty text, data sources
     * and which screen a tapped row opens.
     */
    private int contentType;

    /**
     * Rows shown by the adapter; the adapter holds this same list instance, so it is changed in
     * place and never reassigned.
     */
    private final List<Article> articles = new ArrayList<>();
    /**
     * Last page returned by the server; its last id is the cursor for the next page and its
     * has-next flag decides whether more can load. It is null before the first load and after a
     * mode switch.
     */
    private ArticlePageListEntry listPage;

    /**
     * Locally stored drafts, merged into articles whenever a first page is rendered.
     */
    private final List<Article> draftArticles = new ArrayList<>();

    public static void start(Activity starter) {
        Intent intent = new Intent(starter, MyPaperActivity.class);
        starter.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the mode is already set if the base class calls any
        // overridden hook here that branches on it; it defaults to published.
        contentType = getIntent().getIntExtra("contant_type", TYPE_PUBLISHED);
        super.onCreate(savedInstanceState);

        session = Navigator.getSession(this);
        // On recreation the lists and page cursor come back from the bundle and no load starts;
        // keys left out because their lists were empty read as null and are skipped.
        if (savedInstanceState != null) {
            listPage = savedInstanceState.getParcelable("state_data");
            ArrayList<Article> list = savedInstanceState
                    .getParcelableArrayList("state_listdata");
            if (list != null) {
                articles.addAll(list);
            }

            ArrayList<Article> list1 = savedInstanceState
                    .getParcelableArrayList("state_listdata1");
            if (list1 != null) {
                draftArticles.addAll(list1);
            }
        }
        adapter = new ArticleAdapter(this, articles);
        initViews(savedInstanceState);
        // A fresh start loads page one without the refresh flag.
        if (savedInstanceState == null) {
            loadPage(1, false);
        }
    }

    @Override
    protected int close() {
        return R.layout.activity_paper_list;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        initTitleBar();
        writeButton = (ImageView) findViewById(R.id.iv_write_paper);
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the album in multi-select mode with a value of 30; the chosen paths come
                // back in onActivityResult under REQUEST_PICK_PICTURE.
                PhotoAlbumActivity.startMultiSelect(self, 30, REQUEST_PICK_PICTURE);
            }
        });
    }

    private void initTitleBar() {
        TopTitleView titleBar = (TopTitleView) findView(R.id.title_bar);
        // Published mode shows a draft-box button handled in onTopTitleClick, while draft mode
        // hides it. This runs again after every mode switch to rebuild the bar.
        if (contentType != TYPE_DRAFT) {
            titleBar.setTitle(R.string.my_paper);
            titleBar.setRightButtonText(R.string.draft_box);
            titleBar.setTopTitleViewClickListener(this);
        } else {
            titleBar.setTitle(R.string.draft_box);
            titleBar.hideRightButtons();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The casts hold because both fields are ArrayList instances; empty lists are left out and
        // restore as nothing.
        if (!articles.isEmpty()) {
            outState.putParcelableArrayList("state_listdata", (ArrayList<Article>) articles);
        }
        if (!draftArticles.isEmpty()) {
            outState.putParcelableArrayList("state_listdata1", (ArrayList<Article>) draftArticles);
        }
        if (null != listPage) {
            outState.putParcelable("state_data", listPage);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only successful results are handled; any other result code changes nothing and triggers
        // no reload.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PICK_PICTURE) {
                if (intent == null) {
                    ToastUtil.show(self, R.string.select_pic_error);
                    return;
                }
                ArrayList<String> urls = intent.getStringArrayListExtra(
                        "constant_picture");
                // A missing or empty selection shows an error instead of opening the editor;
                // otherwise the picked paths seed a new article.
                if (urls == null || urls.size() == 0) {
                    ToastUtil.show(self, R.string.select_pic_error);
                    return;
                }
                ArticleEditActivity.startFromParagraphs(this, urls, REQUEST_EDIT_ARTICLE);
            } else if (requestCode == REQUEST_EDIT_ARTICLE) {
                if (intent != null) {
                    // The editor's "contant_flag" decides whether the mode flips. True while
                    // showing drafts switches to published, and false while showing published
                    // switches to drafts. The other two combinations keep the mode, and without
                    // the flag only a reload happens.
                    if (intent.hasExtra("contant_flag")) {
                        boolean isDraft = intent.getBooleanExtra("contant_flag", false);
                        Intent i = null;
                        if (isDraft && contentType == TYPE_DRAFT) {
                            i = new Intent();
                            i.putExtra("contant_type", TYPE_PUBLISHED);
                            contentType = TYPE_PUBLISHED;
                        } else if (!isDraft && contentType != TYPE_DRAFT) {
                            i = new Intent();
                            i.putExtra("contant_type", TYPE_DRAFT);
                            contentType = TYPE_DRAFT;
                        }
                        if (null != i) {
                            // The replaced intent carries the new mode; cached rows, drafts and
                            // the cursor are dropped so the reload below starts clean in that
                            // mode.
                            setIntent(i);
                            listPage = null;
                            draftArticles.clear();
                            articles.clear();
                            adapter.notifyDataSetChanged();
                            initTitleBar();
                        }
                    }
                }
                // Refreshes from page one, which in draft mode also rereads the local drafts.
                loadPage(1, true);
            } else if (requestCode == REQUEST_ARTICLE_DETAIL) {
                // Any successful return from the detail screen refreshes from page one.
                loadPage(1, true);
            } else if (requestCode == REQUEST_EDIT_DRAFT) {
                if (intent != null) {
                    if (intent.hasExtra("contant_flag")) {
                        boolean isPublish = intent.getBooleanExtra("contant_flag", false);
                        // A published draft switches this screen to published mode and clears its
                        // cached rows; a false or missing flag keeps draft mode and only reloads.
                        if (isPublish) {
                            Intent i = new Intent();
                            i.putExtra("contant_type", TYPE_PUBLISHED);
                            contentType = TYPE_PUBLISHED;
                            setIntent(i);

                            listPage = null;
                            draftArticles.clear();
                            articles.clear();
                            adapter.notifyDataSetChanged();
                            initTitleBar();
                        }
                    }
                }
                loadPage(1, true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_delete:
                // The delete button's tag holds its row's Article, set in the adapter's getView.
                final Article article = (Article) v.getTag();
                AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this);
                dialogBuilder.setMessage(getString(R.string.sure_to_delete_article));
                dialogBuilder.setTitle("");
                ConfirmDialog dialog = dialogBuilder.create();
                dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        dialog.dismiss();
                        String articleId = article.getActivityId();
                        // An article with an activity id is deleted on the server by
                        // DeleteArticleTask, which removes the row only on success. One without an
                        // id is removed from local storage and from the list at once.
                        if (!TextUtils.isEmpty(articleId)) {
                            deleteArticle(article);
                        } else {
                            // not yet uploaded, only stored locally
                            ArticleDao.deleteArticle(self, article.getArticleSummary());
                            articles.remove(article);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                dialogBuilder.show();
                break;
            case R.id.rl_movement:
                // The movement card stores its Movement under the rl_movement tag key in
                // bindMovement.
                Movement movement = (Movement) v.getTag(R.id.rl_movement);
                MovementActivity.start(self, movement);

                break;
        }
    }

    @Override
    protected boolean isEmpty() {
        // Emptiness is judged by the displayed rows only, which include drafts once merged.
        return articles.isEmpty();
    }

    @Override
    protected void onStatusHelperReady(LoadingView helper) {
        // The empty-state text follows the mode.
        if (contentType != TYPE_DRAFT) {
            helper.setTextResources(R.string.common_loading, R.string.article_no_article);
        } else {
            helper.setTextResources(R.string.common_loading, R.string.article_no_draft);
        }

        helper.setRefreshImageRes(R.drawable.chat_f215);
    }

    @Override
    protected void onListViewReady(ListView listView) {
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
    }

    @Override
    public void onTopTitleClick(TopTitleView titleBar, View titleButton, int buttonIndex) {
        if (buttonIndex == TopTitleView.ACTION_LEFT) {
            finish();
        } else if (TopTitleView.ACTION_RIGHT == buttonIndex) {
            // The draft box opens as a new instance of this activity in draft mode. This instance
            // then clears its rows and cursor, rebuilds its title bar and refreshes from page one
            // in its own mode.
            Intent i = new Intent(this, MyPaperActivity.class);
            i.putExtra("contant_type", TYPE_DRAFT);
            startActivity(i);

            listPage = null;
            draftArticles.clear();
            articles.clear();
            adapter.notifyDataSetChanged();
            initTitleBar();
            loadPage(1, true);
        }
    }

    @Override
    protected int getLoadMorePage() {
        // Returns 2 whenever the last page reports more, otherwise -1. The number only marks a
        // non-first page, because loadInBackground pages by listPage's last id and renderPage
        // appends for any page other than 1.
        return (listPage != null && listPage.isHasNext()) ? 2 : -1;
    }

    private void setDraftArticles(List<Article> list) {
        // Replaces the cached drafts; a null list leaves them empty.
        draftArticles.clear();
        if (null != list) {
            draftArticles.addAll(list);
        }
    }

    /**
     * The action is the page number: 1 replaces all rows and appends the cached drafts, while any
     * other value appends the server page. Example: 10 articles on page 1 plus 2 drafts give 12
     * rows, and page 2 with 10 more gives 22, resorted newest first each time.
     */
    private void renderPage(int action, ArticlePageListEntry page) {
        listPage = page;
        if (action == 1) {
            articles.clear();
        }
        if (null != page.getArticles()) {
            articles.addAll(page.getArticles());
        }
        if (action == 1 && !draftArticles.isEmpty()) {
            articles.addAll(draftArticles);
        }
        ArticleDateComparator cmptor = new ArticleDateComparator();
        Collections.sort(articles, cmptor);
        adapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onProgress(int page, Object param, Object... values) {
        // values[0] is the tag given to runner.run in loadInBackground. "Draft" carries a List of
        // articles, and any other tag carries an ArticlePageListEntry.
        String type = (String) values[0];//参考loadInBackground中runner的publish调用
        if (type.equals("Draft")) {
            setDraftArticles((List<Article>) values[1]);
        } else {
            renderPage(page, (ArticlePageListEntry) values[1]);
        }
    }

    @Override
    protected ApiResult loadInBackground(TaskRunner runner, int page, boolean refresh, Object param) {
        String userId = Session.getUserId(session);
        if (TYPE_DRAFT == contentType) {
            // Local drafts are read on a refresh, or on page one when none are cached, so drafts
            // restored from the bundle are not reread. Published mode never reads them.
            if (refresh || (1 == page && draftArticles.isEmpty())) {
                runner.run("Draft", ArticleDao.getArticlesByUser(this, userId));
            }
        }

        // A cursor of 0 asks for the newest page, while a later page sends the previous page's
        // last id. Example: with refresh false and a saved listPage whose last id is 500, 500 is
        // sent.
        long time = 0;
        if (!refresh && listPage != null) {
            time = listPage.getLastId();
        }

        // The server is asked in both modes with contentType as the type, and only a successful
        // result is published to the UI.
        ApiResult result = ArticleApi.getArticleList(self, userId, contentType, time, PAGE_SIZE);
        if (null != result && result.isSuccess()) {
            runner.run("Article", (ArticlePageListEntry) result.getData());
        }
        // The raw result, which may be null or failed, goes back to the base class.
        return result;
    }

    @Override
    protected void onResult(ApiResult result) {
        if (result != null && !result.isSuccess()) {

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Article article = (Article) parent.getItemAtPosition(position);

        // Published articles open their detail screen. Drafts open the editor, whose result
        // returns as REQUEST_EDIT_DRAFT.
        if (contentType != TYPE_DRAFT) {
            ArticleDetailActivity.startForResult(self, article, REQUEST_ARTICLE_DETAIL);
        } else {//草稿在编辑页面进行操作
            ArticleEditActivity.startWithArticleDraft(self, article, true, REQUEST_EDIT_DRAFT);
        }
    }

    private void deleteArticle(Article article) {
        // From Honeycomb on, the task runs on the executor from ThreadPools; older versions use
        // the default execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new DeleteArticleTask(article).executeOnExecutor(ThreadPools.getExecutor(), new Void[0]);
        } else {
            new DeleteArticleTask(article).execute(new Void[0]);
        }
    }

    /**
     * Orders articles by creation time, newest first.
     */
    private class ArticleDateComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByTime((Article) lhs, (Article) rhs);
        }

        // 晚的时间排前面
        public int compareByTime(Article p1, Article p2) {
            // A non-negative difference, equal times included, returns -1 so p1 sorts first.
            // Example: times 200 and 100 give -1, and 100 and 200 give 1.
            if (p1.getArticleCreateTime() - p2.getArticleCreateTime() >= 0) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Binds each Article to an item_article row, reusing recycled rows through a ViewHolder kept
     * in the view's tag. It reads the activity's own articles list, so changes show after
     * notifyDataSetChanged.
     */
    private static class ArticleAdapter extends BaseAdapter {

        private final List<Article> articles;
        private final MyPaperActivity activity;

        public ArticleAdapter(MyPaperActivity activity, List<Article> strArray) {
            this.articles = strArray;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public Object getItem(int position) {
            return articles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A recycled row already carries its holder, so the view lookups run once per inflated
            // row.
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.item_article, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Article article = (Article) getItem(position);

            String url = article.getArticleImgUrl();
            // Non-empty URLs not ending in "_small" get "_little" appended. For example, "a/b.jpg"
            // becomes "a/b.jpg_little", while "a/b_small" stays as is.
            if (!TextUtils.isEmpty(url) && !url.endsWith("_small")) {
                url = url + "_little";
            }

            // The cover uses the adjusted image URL first, then the description as an image
            // source. With neither, the cover turns INVISIBLE, keeping its space, and the no-cover
            // layout shows. Every branch sets both views because rows are recycled.
            if (!TextUtils.isEmpty(url)) {
                holder.coverImage.setVisibility(View.VISIBLE);
                holder.noCoverLayout.setVisibility(View.GONE);
                ImageDisplayHelper.displayActivityLoading(activity, holder.coverImage, url,
                        R.drawable.activity_default_loading);
            } else if (!TextUtils.isEmpty(article.getArticleDescription())) {
                holder.coverImage.setVisibility(View.VISIBLE);
                holder.noCoverLayout.setVisibility(View.GONE);
                ImageDisplayHelper.displayActivityLoading(
                        activity, holder.coverImage, article.getArticleDescription(),
                        R.drawable.activity_default_loading);
            } else {
                holder.coverImage.setVisibility(View.INVISIBLE);
                holder.noCoverLayout.setVisibility(View.VISIBLE);
            }

            holder.titleText.setText(article.getTheme());

            String date = MatchTextFormatter.formatDottedDate(article.getArticleCreateTime());
            holder.dateText.setText(date);

            int reads = article.getPageView();
            holder.readText.setText(activity.getString(R.string.article_read_number, reads));

            int likes = article.getPraiseCount();
            holder.likeText.setText(activity.getString(R.string.article_like_number, likes));

            // A linked activity id ties the article to an event, so a Movement is built from the
            // article's event fields and shown in a card. Otherwise the card is hidden, which
            // matters when a recycled row showed one before.
            if (null != article.getLinkedActivityId()) {
                Movement movement = new Movement();
                movement.setActivityId(String.valueOf(article.getLinkedActivityId()));
                movement.setActivityName(article.getActivityTitle());
                movement.setHomeImgUrl(article.getActivityImgUrl());
                movement.setStartingTime(article.getActivityStartingTime());
                movement.setEndTime(article.getActivityEndTime());
                holder.divider.setVisibility(View.VISIBLE);
                holder.bindMovement(activity, movement, activity);
            } else {
                holder.divider.setVisibility(View.GONE);
                holder.hideMovement();
            }

            // The article travels in the tag so the activity's onClick knows which row to delete.
            holder.deleteButton.setTag(article);
            holder.deleteButton.setOnClickListener(activity);

            return convertView;
        }

        static class ViewHolder {
            ImageView coverImage, deleteButton;
            View divider, noCoverLayout;
            TextView titleText, dateText, readText, likeText;
            /**
             * The stub stays uninflated until a row first needs a movement card; movementView
             * keeps the inflated card afterwards.
             */
            ViewStub movementStub = null;
            private View movementView = null;

            public ViewHolder(View view) {
                deleteButton = view.findViewById(R.id.iv_delete);
                coverImage = view.findViewById(R.id.iv_cover);
                titleText = view.findViewById(R.id.tv_title);
                dateText = view.findViewById(R.id.tv_date);
                readText = view.findViewById(R.id.tv_read);
                likeText = view.findViewById(R.id.tv_like);
                divider = view.findViewById(R.id.line);
                noCoverLayout = view.findViewById(R.id.ll_no_cover);
                movementStub = view.findViewById(R.id.vs_movement);
            }

            public void hideMovement() {
                // There is nothing to hide if the stub was never inflated.
                if (movementView != null) {
                    movementView.setVisibility(View.GONE);
                }
            }

            public void bindMovement(Activity mContext, Movement movement, View.OnClickListener listener) {
                // A ViewStub can be inflated only once, so the card is inflated on first use and
                // reused when the recycled row is bound again.
                if (movementView == null) {
                    movementView = movementStub.inflate();
                }
                TextView title = movementView.findViewById(R.id.tv_movement_title);
                TextView time = movementView.findViewById(R.id.tv_movement_date);
                ImageView image = movementView.findViewById(R.id.iv_movement_cover);
                movementView.setVisibility(View.VISIBLE);

                String url = movement.getHomeImgUrl();
                // Same "_little" suffix rule as the cover image.
                if (!TextUtils.isEmpty(url) && !url.endsWith("_small")) {
                    url = url + "_little";
                }
                ImageDisplayHelper.displayActivityLoading(mContext, image, url, R.drawable.activity_default_loading);
                title.setText(movement.getActivityName());
                time.setText(MatchTextFormatter.formatTimeRange(mContext, movement.getStartingTime(), movement.getEndTime()));
                // The tag and listener let the activity's onClick open MovementActivity for this
                // event.
                movementView.setTag(R.id.rl_movement, movement);
                movementView.setOnClickListener(listener);
            }
        }

    }

    /**
     * Deletes one uploaded article on the server off the UI thread and removes its row once the
     * server reports success.
     */
    private class DeleteArticleTask extends BaseTask {
        private Article article;

        public DeleteArticleTask(Article article) {
            super(self);
            this.article = article;
        }

        protected ApiResult deleteRemote(Void... params) {
            String userId = Session.getUserId(session);

            ApiResult ret = ArticleApi.deleteArticle(self, userId, article.getActivityId());
            // A failed result's message is shown as a toast, while a null result shows nothing.
            if (ret != null && !ret.isSuccess()) {
                ToastUtil.show(self, ret.getMessage());
            }

            return ret;
        }

        protected void handleDeleteResult(ApiResult result) {
            super.onPostExecute(result);
            if (null != result && result.isSuccess()) {
                try {
                    articles.remove(article);
                    // When the last row is removed, refreshState(true) is called; the adapter is
                    // notified in every successful case.
                    if (articles.isEmpty()) {
                        refreshState(true);
                    }
                    adapter.notifyDataSetChanged();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Both overrides only forward, casting between the untyped task signature and
            // ApiResult.
            return deleteRemote((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleDeleteResult((ApiResult) o);
        }
    }
}

/*
 * Shows one article as a scrolling list of paragraphs, with a header for author, title, date and
 * read and like counts, and a footer card for a linked activity; the same screen also serves as a
 * read-only preview before publishing. The article and paragraphs arrive in the launching intent.
 * Outside preview, on a fresh start, a page-1 load fetches the article detail in the background
 * and hands it through the runner to onProgress. reloadArticle then re-decides ownership, redraws
 * the header and refills the paragraph list that the adapter shares. Sharing chains three screens:
 * the share platform result opens ForwardActivity, and its chosen receiver feeds ShareSendTask,
 * which builds, sends and stores an XMPP message and then opens the chat.
 */
package com.zebra.android.article;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import cc.velroro.im.xmpp.IXMPPMessage;
import cc.velroro.im.xmpp.ServerResponse;

import com.zebra.android.bo.Article;
import com.zebra.android.bo.ArticleParagraph;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.User;
import com.zebra.android.data.ContactRepository;
import com.zebra.android.data.user.ChatMessageStore;
import com.zebra.android.movement.MovementActivity;
import com.zebra.android.share.SharePlatformActivity;
import com.zebra.android.ui.base.ListActivityBase;
import com.zebra.android.util.HtmlUtil;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.util.MatchTextFormatter;
import com.zebra.android.view.TopTitleView;
import com.zebra.android.xmpp.ForwardActivity;
import com.zebra.android.xmpp.XMPPMessageWapper;
import com.zebra.android.xmpp.XmppMessageHelper;
import com.zebra.android.xmpp.XmppNetUtils;
import com.zebra.paoyou.R;

import app.api.ArticleApi;
import app.data.session.CircleActions;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.BaseTask;
import app.task.TaskRunner;

import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章详情
 * <p>
 * 该页面同时承担文章发布预览的功能。
 * <p>
 * 根据fromIm字段判断是否从IM进入。
 */
public class ArticleDetailActivity extends ListActivityBase implements
        View.OnClickListener, TopTitleView.OnTopTitleViewClickListener {

    // data
    private final static String fromImKey = "FROM_IM";
    /**
     * onActivityResult routes results by these three request codes (share platform, forward
     * picker, editor), so the values must stay distinct.
     */
    private final int shareRequestCode = 100;
    private final int forwardRequestCode = 101;
    private final static int editRequestCode = 102;

    /**
     * The same list instance is handed to ParagraphAdapter. It is filled in onCreate and cleared
     * and refilled in reloadArticle, so it must be changed in place and never reassigned, or the
     * adapter keeps showing the old list.
     */
    private final List<ArticleParagraph> paragraphs = new ArrayList<ArticleParagraph>();
    private SettingsApi account;
    private Article article;
    /**
     * Becomes true in reloadArticle when the logged-in user is the publisher. It is saved and
     * restored under "state_state" so a recreated screen keeps the author buttons without a
     * reload.
     */
    private boolean owner = false; //是否作者
    /**
     * Read only from the "contant_flag" extra. When true, paragraphs come from the intent, no
     * network load runs, and the adapter also accepts the paragraph note as an image source.
     */
    private boolean preview = false; // 预览状态
    /**
     * When true, even the author gets the reader title bar (share and like) instead of edit and
     * share.
     */
    private boolean fromIm = false;

    // ui
    private ParagraphAdapter adapter;
    private TopTitleView titleBar;
    /**
     * Made visible only when the detail load fails with code -410.
     */
    private View noFindView;

    // header ui
    private ImageView portraitView;
    private TextView usernameView;
    private TextView titleView;
    private TextView dateView;
    private TextView readView;
    private TextView likeView;
    private TextView pointView;

    // footer ui
    private ImageView lineTopView;
    private ImageView lineBottomView;
    private View movementLayout;
    private ImageView movementCoverView;
    private TextView movementTitleView;
    private TextView movementDateView;


    /**
     * 查看文章
     */
    public static void startForResult(Activity activity, Article article, int requestCode) {
        // The caller receives RESULT_OK after the article has been edited here, because
        // onActivityResult finishes with that result when the editor returns.
        Intent intent = new Intent(activity, ArticleDetailActivity.class);
        intent.putExtra("constant_data", article);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 来自IM 查看文章
     *
     * @param fromIm 是否从IM进入
     */
    public static void startFromIm(Activity activity, Article article, boolean fromIm) {
        // The FROM_IM extra is put only when true; onCreate reads it with a false default, so
        // leaving it out means the same as false.
        Intent intent = new Intent(activity, ArticleDetailActivity.class);
        if (fromIm)
            intent.putExtra(fromImKey, fromIm);
        intent.putExtra("constant_data", article);
        activity.startActivity(intent);
    }

    /**
     * 提前准备文章数据，直接查看本地
     */
    public static void startWithParagraphs(Activity activity, Article article,
                                           List<ArticleParagraph> paragraphs) {
        Intent intent = new Intent(activity, ArticleDetailActivity.class);
        intent.putExtra("constant_data", article);

        // The cast requires the caller to pass an ArrayList; any other List implementation throws
        // ClassCastException here.
        ArrayList<ArticleParagraph> array = (ArrayList<ArticleParagraph>) paragraphs;
        // This list goes with the "contant_flag" extra set next, which puts onCreate into preview
        // mode so it reads this list instead of loading from the server.
        intent.putExtra("cloudconstant_listdata", array);

        // 处理预览状态
        intent.putExtra("contant_flag", true);

        activity.startActivity(intent);
    }

    // activity livecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session settings used by every Session call in this class, including the background
        // tasks.
        account = Navigator.getSession(this);
        // On recreation the saved article is used instead of the intent extra, because it may hold
        // the server copy that reloadArticle installed after launch.
        if (savedInstanceState != null) {
            article = savedInstanceState.getParcelable("state_data");
        } else {
            article = (Article) getIntent().getParcelableExtra("constant_data");
        }

        // preview and fromIm always come from the intent, which is redelivered on recreation, so
        // they are not saved in the bundle.
        preview = getIntent().getBooleanExtra("contant_flag", false);
        fromIm = getIntent().getBooleanExtra(fromImKey, false);

        if (preview) {
            // A missing list leaves the screen with no paragraphs, while an empty one gets a
            // single blank paragraph.
            List<ArticleParagraph> list = getIntent().getParcelableArrayListExtra(
                    "cloudconstant_listdata");
            if (list != null) {
                if (list.isEmpty()) {
                    // 空列表时添加一个空段落
                    list.add(new ArticleParagraph());
                }
                paragraphs.addAll(list);
            }
        } else {
            // Outside preview, the paragraphs carried by the parcelled article are shown at once,
            // before any server copy arrives.
            if (article.getParagraphs() != null) {
                paragraphs.addAll(article.getParagraphs());
            }
        }

        // owner is restored before refreshHeader runs, so a recreated author screen draws the edit
        // and share buttons straight away.
        if (savedInstanceState != null) {
            owner = savedInstanceState.getBoolean("state_state");
        }
        // refreshHeader writes into titleBar and the header and footer views, so the views must be
        // set up before it is called.
        initViews(savedInstanceState);
        refreshHeader(article);
        // The network load runs only on a fresh, non-preview start; a recreated screen relies on
        // the saved article and does not fetch again.
        if (savedInstanceState == null && !preview) {
            requestPage(1, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The article is saved only when present; onCreate then reads it back from "state_data".
        if (article != null) {
            outState.putParcelable("state_data", article);
        }
        outState.putBoolean("state_state", owner);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_airticle_detail_list;
    }

    @Override
    protected void initViews(Bundle defState) {
        super.initViews(defState);
        // title
        titleBar = (TopTitleView) findView(R.id.title_bar);
        // The title starts empty; refreshHeader replaces it only in preview.
        titleBar.setTitle("");
        titleBar.setTopTitleViewClickListener(this);

        noFindView = findView(R.id.view_no_find);
    }

    @Override
    protected void onListViewReady(ListView listView) {
        // The adapter holds the activity's paragraphs list itself, which is why later updates only
        // need notifyDataSetChanged.
        adapter = new ParagraphAdapter(this, paragraphs);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        // Header and footer are added as list rows, so they scroll together with the paragraphs.
        View headerView = View.inflate(this, R.layout.item_paragraph_detail_header, null);
        listView.addHeaderView(headerView);
        View footerView = View.inflate(this, R.layout.item_paragraph_detail_footer, null);
        listView.addFooterView(footerView);

        // header
        portraitView = (ImageView) headerView.findViewById(R.id.iv_portrait);
        portraitView.setOnClickListener(this);
        usernameView = (TextView) headerView.findViewById(R.id.tv_username);
        titleView = (TextView) headerView.findViewById(R.id.tv_article_title);
        dateView = (TextView) headerView.findViewById(R.id.tv_article_date);
        readView = (TextView) headerView.findViewById(R.id.tv_article_read);
        likeView = (TextView) headerView.findViewById(R.id.tv_article_like);
        pointView = (TextView) headerView.findViewById(R.id.point);

        // footer
        lineTopView = (ImageView) footerView.findViewById(R.id.line_top);
        lineBottomView = (ImageView) footerView.findViewById(R.id.line_bottom);
        movementLayout = footerView.findViewById(R.id.rl_movement);
        // The dot, the footer rules and the activity card start hidden. refreshHeader shows the
        // dot only on the author path and the card only when a linked activity id exists.
        pointView.setVisibility(View.GONE);
        lineTopView.setVisibility(View.GONE);
        lineBottomView.setVisibility(View.GONE);
        movementLayout.setVisibility(View.GONE);

        movementCoverView = (ImageView) footerView.findViewById(R.id.iv_movement_cover);
        movementTitleView = (TextView) footerView.findViewById(R.id.tv_movement_title);
        movementDateView = (TextView) footerView.findViewById(R.id.tv_movement_date);
    }

    /**
     * 刷新整个head，默认作者不可见点赞按钮，非作者不可见编辑按钮
     */
    private void refreshHeader(Article article) {
        // title
        if (preview) { //预览状态
            // Preview removes every right button, so nothing can be edited, shared or liked there.
            titleBar.hideRightButtons();
            titleBar.setTitle(R.string.preview);
        } else {

            /**
             * 作者本人（非IM进入）：编辑、分享按钮
             * 其他情况：分享、点赞按钮
             */
            if (owner && !fromIm) {
                // Author path: edit is right button 1 and share is right button 2. The like count
                // moves into the header text, next to the dot.
                setupOwnerTitleBar(titleBar);
                pointView.setVisibility(View.VISIBLE); // 点
                likeView.setText(getString(R.string.article_like_number, article.getPraiseCount()));

            } else { // 分享、点赞
                // Reader path: share is button 1, and button 2 shows the praise count with a
                // filled or empty like icon depending on isPraised. onTopTitleClick relies on
                // these same positions.
                titleBar.setRightButtonDrawable(R.drawable.btn_share_green);
                titleBar.setRightButton2Text(String.valueOf(article.getPraiseCount()));

                if (article.isPraised()) {
                    titleBar.setRightButton2Drawable(R.drawable.icon_article_zan_down_a,20);
                } else {
                    titleBar.setRightButton2Drawable(R.drawable.icon_article_zan_up_a,20);
                }
            }
        }
        titleView.setText(article.getTheme());

        // content：根据匹配图片或者文字（用户名 时间）
        String name, portrait;
        // In preview the author shown is the current session user, and the date and read count are
        // left as they are.
        if (preview) {
            name = Session.getUser(account).getUserName();
            portrait = Session.getUser(account).getUserIconUrl();
        } else {
            name = article.getPublisherUserName();
            portrait = article.getPublisherImgUrl();
            String date = MatchTextFormatter.formatSlashDateTime(article.getArticleCreateTime());
            dateView.setText(date);
            readView.setText(getString(R.string.article_read_number, article.getPageView()));
        }
        usernameView.setText(name);
        ImageDisplayHelper.displayBorderedPortrait(this, portraitView, portrait);

        // Cover source order: in preview a non-empty summary is used as the image source;
        // otherwise the activity image URL is used; with neither, the placeholder drawable is
        // shown.
        if (preview && !TextUtils.isEmpty(article.getArticleSummary())) {
            ImageDisplayHelper.displayActivityLoading(this, movementCoverView,
                    article.getArticleSummary(), R.drawable.activity_default_loading);
        } else if (article.getActivityImgUrl() != null) {
            String url = article.getActivityImgUrl();
            // Size suffix rule: a non-empty URL not ending in "_small" gets "_little" appended.
            // For example ".../a.jpg" becomes ".../a.jpg_little", while ".../a_small" is kept as
            // is.
            if (!TextUtils.isEmpty(url)
                    && !url.endsWith("_small")) {
                url += "_little";
            }
            ImageDisplayHelper.displayActivityLoading(this, movementCoverView, url,
                    R.drawable.activity_default_loading);
        } else {
            movementCoverView.setImageResource(R.drawable.activity_default_loading);
        }

        // The card is shown and made clickable only when there is a linked activity id. A Movement
        // holding just that id is stored in the view's tag under the rl_movement key, so that
        // onClick can open it.
        if (!TextUtils.isEmpty(article.getLinkedActivityId())) {
            Movement movement = new Movement();
            movement.setActivityId(String.valueOf(article.getLinkedActivityId()));
            lineTopView.setVisibility(View.VISIBLE);
            lineBottomView.setVisibility(View.VISIBLE);
            movementLayout.setVisibility(View.VISIBLE);
            movementLayout.setTag(R.id.rl_movement, movement);
            movementLayout.setOnClickListener(this);

            // This loads the cover again from the activity image URL with the same suffix rule.
            // When a linked activity exists, it replaces whatever the branch above loaded.
            String url = article.getActivityImgUrl();
            if (!TextUtils.isEmpty(url)
                    && !url.endsWith("_small")) {
                url += "_little";
            }
            ImageDisplayHelper.displayActivityLoading(this, movementCoverView, url,
                    R.drawable.activity_default_loading);
            movementTitleView.setText(article.getActivityTitle());
            // The card's date line is the activity's start-to-end time range.
            String date = MatchTextFormatter.formatTimeRange(self,
                    article.getActivityStartingTime(), article.getActivityEndTime());
            movementDateView.setText(date);
        } else {
            // Without a linked activity, the rules and the card are hidden again.
            lineTopView.setVisibility(View.GONE);
            lineBottomView.setVisibility(View.GONE);
            movementLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 根据作者本人设置titleBar
     */
    private void setupOwnerTitleBar(TopTitleView titleBar) {
        // Buttons are hidden through the parameter but set through the field; both are the same
        // view when refreshHeader calls this.
        titleBar.hideRightButtons(); // 隐藏所有按钮
        this.titleBar.setRightButtonDrawable(R.drawable.btn_article_edit); // 右1编辑
        this.titleBar.setRightButtonDrawable2(R.drawable.btn_share_green); // 右2分享
    }

    // controller

    @Override
    protected boolean isListEmpty() {
        // Always reports the list as non-empty, even when there are no paragraphs.
        return false;
    }

    @Override
    public void onTopTitleClick(TopTitleView titleView, View button, int position) {
        // 下标1开始算右按钮
        if (position == 0) { // 左
            // Position 0 is the left button; positions 1 and 2 are the right buttons in the order
            // refreshHeader set them.
            finish();
        } else if (position == 1) { // 分两种设置(作者/来源于发布)
            if (preview) { // 预览
                finish();
            } else if (owner && !fromIm) { //作者自己 排除非法
                // The editor opens only for a positive paragraph id; with zero or less the tap
                // does nothing.
                if (article.getParagraphId() > 0) {
                    ArticleEditActivity.startWithArticle(self, article, editRequestCode); // 编辑
                }
            } else { // 来源于发布  分享弹出框
                // For readers, including the author when entering from IM, button 1 is share.
                SharePlatformActivity.shareArticle(self, article, shareRequestCode);
            }
        } else if (position == 2) { //点赞
            if (owner && !fromIm) { // 作者可以多平台分享
                SharePlatformActivity.shareArticle(self, article, shareRequestCode); // 其他平台分享
            } else { // 其他人只能点赞
                // The like request gets the user id, the article and an updater bound to the
                // tapped button, so the count and icon change on that button.
                ArticlePraiseTask.start(this, Session.getUserId(account), article,
                        new ArticlePraiseTask.PraiseTextUpdater(self, (TextView) button, true));
            }
        }
    }

    /**
     * 处理分享、转发、编辑页面的返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Sharing is a chain: a successful share-platform result opens the forward picker, and a
        // successful pick starts ShareSendTask with the chosen receiver.
        if (requestCode == shareRequestCode && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, ForwardActivity.class);
            startActivityForResult(intent, forwardRequestCode);
        } else if (requestCode == forwardRequestCode && resultCode == RESULT_OK) {
            // With RESULT_OK the forward picker's data is read without a null check. For a group,
            // the receiver id is the group id.
            String receiverId = data.getStringExtra("cloudconstant_userid");
            String receiverName = data.getStringExtra("cloudconstant_name");
            boolean isGroup = data.getBooleanExtra("group_chat", false);
            new ShareSendTask(this, receiverId, receiverName, isGroup).executeTask(new Void[0]);
        } else if (requestCode == editRequestCode && resultCode == RESULT_OK) {
            // After an edit the screen closes with RESULT_OK instead of reloading, so the caller
            // that used startForResult can refresh.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_portrait:
                // 查看头像
                Navigator.openUserProfile(self, account, article.getPublisherUserId(), article.getPublisherUserName());
                break;
            case R.id.rl_movement:
                // This tag was set in refreshHeader and carries only the linked activity id.
                Movement movement = (Movement) v.getTag(R.id.rl_movement);
                MovementActivity.start(self, movement);
                break;
            default:
                break;
        }
    }


    // loader

    /**
     * 加载完成后用新数据刷新页面
     */
    private void reloadArticle(int method, Article newArticle) {
        // The whole article is replaced by the server copy, including the counts and praise state
        // used by the title bar.
        article = newArticle;
        // 重新判断拥用者是谁
        if (Session.isLoggedIn(account) && Session.getUserId(account).equals(article.getPublisherUserId())) {
            owner = true;
        }
        refreshHeader(article);

        // Clearing and refilling keeps the same list instance the adapter holds, then the notify
        // call redraws the rows.
        paragraphs.clear();
        if (article.getParagraphs() != null) {
            paragraphs.addAll(article.getParagraphs());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onProgress(int method, Object... params) {
        // params[0] is the Article that loadInBackground passed to runner.run.
        reloadArticle(method, (Article) params[0]);
    }

    @Override
    protected ApiResult loadInBackground(TaskRunner runner, int page, boolean force) {
        String userId = Session.getUserId(account);
        // The detail is requested by the article's activity id together with the session user id;
        // page and force are not used.
        ApiResult result = ArticleApi.getArticleDetail(self, userId, article.getActivityId());
        // Only a successful result is handed to the runner, which leads to onProgress with the
        // article as its first parameter.
        if (result != null && result.isSuccess()) {
            runner.run((Article) result.getData());
        }
        // The result is returned whether or not it succeeded, so onLoadFinished can react to
        // failures.
        return result;
    }

    @Override
    protected void onLoadFinished(ApiResult result, int page) {
        // article not exist
        if (result == null || !result.isSuccess()) {
            // Only code -410 hides the right buttons and shows the not-found view. Other failures
            // leave the current content on screen.
            if (result != null && result.getCode() == -410) {
                titleBar.hideRightButtons();
                noFindView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 构建分享文章的消息
     */
    private XMPPMessageWapper buildShareMessage(String receiverId, String receiverName,
                                                boolean isGroup) throws JSONException {

        // One Date serves as both the wrapper's time and the message's server date.
        Date date = new Date();
        XMPPMessageWapper media = new XMPPMessageWapper(IXMPPMessage.Direction.OUT, date);
        media.getMessage().setServerDate(date);
        User currentUser = Session.getUser(account);
        media.getMessage().setSender(currentUser.getUserId());
        media.getMessage().setSenderName(currentUser.getUserName());
        media.getMessage().setSenderIconUrl(currentUser.getUserIconUrl());
        media.getMessage().setReceiver(receiverId);
        media.getMessage().setReceiverName(receiverName);
        // A group message carries the receiver id both as receiver and as group id; a one-to-one
        // message uses the NORMAL type.
        if (isGroup) {
            media.getMessage().setType(IXMPPMessage.MessageType.GROUPSEND);
            media.getMessage().setGroupId(receiverId);
        } else {
            media.getMessage().setType(IXMPPMessage.MessageType.NORMAL);
        }
        // The body is the article serialized to JSON by Article.toJson, sent together with the
        // article title and the "articleShare" message type tag.
        JSONObject json = new JSONObject();
        article.toJson(json);
        String message = json.toString();
        media.getMessage().setContent(message);
        media.getMessage().setFileType(IXMPPMessage.ContentType.MESSAGE);
        media.getMessage().setTitle(article.getTheme());
        media.getMessage().setMessageType("articleShare");
        // The status is set to sent before any network call; sendShare stores the message only
        // after a 200 reply.
        media.setSendStatus(XmppMessageHelper.SendStatus.SENDED);
        return media;
    }

    /**
     * Thin wrapper around XmppNetUtils; exceptions propagate to sendShare, which catches them.
     */
    private ServerResponse sendMessage(XMPPMessageWapper media) throws Exception {
        // 发送消息至服务端
        return XmppNetUtils.sendMessage(this, media);
    }

    /***
     * 根据id，type，发送消息。
     *
     */
    private class ShareSendTask extends BaseTask {
        private final String receiverId;
        private final String receiverName;
        private final boolean isGroup;

        @Override
        protected Object doInBackground(Object[] params) {
            // The Void[] cast matches the executeTask(new Void[0]) call in onActivityResult.
            return sendShare((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // This forwards to onShareResult, which makes the super.onPostExecute call itself.
            onShareResult((ServerResponse) result);
        }

        public ShareSendTask(Context context, String receiverId, String receiverName,
                             boolean isGroup) {
            super(context);
            this.receiverId = receiverId;
            this.receiverName = receiverName;
            this.isGroup = isGroup;
        }

        /**
         * Builds and sends the message. Only on return code 200 does it save the message to the
         * local chat store and, for groups, resolve the circle. Any Throwable at any step, even
         * after a successful send, makes it return null, so onShareResult does nothing.
         */
        protected ServerResponse sendShare(Void... params) {

            ServerResponse response = null;
            XMPPMessageWapper media = null;
            try {
                // 1-build xmpp message
                media = buildShareMessage(receiverId, receiverName, isGroup);
                response = sendMessage(media);
                if (response != null && response.getReturnCode() == 200) {
                    User currentUser = Session.getUser(account);
                    // 2-save xmpp message
                    if (isGroup) {
                        // Group messages are stored with the receiver id and name; one-to-one
                        // messages are stored with 0 and the receiver name.
                        ChatMessageStore.saveGroupMessage(ArticleDetailActivity.this, account, currentUser.getUserId(), null, media, receiverId, receiverName);
                    } else {
                        ChatMessageStore.saveMessage(ArticleDetailActivity.this, account, currentUser.getUserId(), null, media, 0, receiverName);
                    }

                    // 3-find/download circle
                    if (isGroup) {
                        // The circle is taken from the local contacts first and from CircleActions
                        // only when absent. It rides on the response extra to onShareResult and
                        // may still be null.
                        CircleInfo circle = ContactRepository.getCircle(ArticleDetailActivity.this, account, receiverId);
                        if (circle == null) {
                            circle = CircleActions.getCircleInfo(ArticleDetailActivity.this, currentUser.getUserId(), receiverId);
                        }
                        response.setExtra(circle);
                    }
                }
            } catch (Throwable e) {
                response = null;
                e.printStackTrace();
            }
            return response;
        }

        protected void onShareResult(ServerResponse response) {
            super.onPostExecute(response);
            // On success this opens the group chat when a circle was found, or the one-to-one chat
            // with the receiver. Failures produce no message.
            if (response != null && response.getReturnCode() == 200) { //分享成功
                if (isGroup) {  //群聊
                    if (response.getExtra() != null) {
                        Navigator.startGroupChat(ArticleDetailActivity.this, (CircleInfo) response.getExtra());
                    }
                } else {
                    Navigator.startChat(ArticleDetailActivity.this, receiverId, receiverName); // 分享给个人
                }
            }
        }
    }

    // ui

    private static class ParagraphAdapter extends BaseAdapter {
        /**
         * Draws each paragraph as plain text or HTML plus an optional image, reading the
         * activity's preview flag on every getView call.
         */
        private final ArticleDetailActivity activity;
        private final List<ArticleParagraph> paragraphs;
        /**
         * Screen size is read once at construction; resizeImage scales loaded images to it.
         */
        private int screenWidth;
        private int screenHeight;

        /**
         * Only completed loads matter here: the loaded bitmap sets the image view's size.
         */
        private final ImageLoadingListener imageListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUrl, View holder) {
            }

            @Override
            public void onLoadingFailed(String imageUrl, View holder, FailReason reason) {
            }

            @Override
            public void onLoadingComplete(String imageUrl, View holder, Bitmap bitmap) {
                resizeImage(holder, bitmap);
            }

            @Override
            public void onLoadingCancelled(String imageUrl, View holder) {
            }
        };

        public ParagraphAdapter(ArticleDetailActivity activity, List<ArticleParagraph> paragraphs) {
            this.paragraphs = paragraphs;
            this.activity = activity;

            screenWidth = ToastUtil.getScreenWidth(activity);
            screenHeight = ToastUtil.getScreenHeight(activity);
        }

        @Override
        public int getCount() {
            return paragraphs.size();
        }

        @Override
        public Object getItem(int position) {
            return paragraphs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change whenever the list is refilled.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ParagraphViewHolder holder;
            // A new row is inflated only when there is none to recycle; recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.item_paragraph_detail, null);
                holder = new ParagraphViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ParagraphViewHolder) convertView.getTag();
            }

            ArticleParagraph paragraph = paragraphs.get(position);

            if (!TextUtils.isEmpty(paragraph.getParagraphText())) {
                holder.contentView.setVisibility(View.VISIBLE);

                // 如果是html内容就开启h5
                if (HtmlUtil.isHtml(paragraph.getParagraphText())){
                    holder.webView.setVisibility(View.VISIBLE);
                    holder.webView.loadData(paragraph.getParagraphText(), "text/html;charset=UTF-8", null);
                    holder.contentView.setVisibility(View.GONE);
                } else {
                    holder.contentView.setVisibility(View.VISIBLE);
                    holder.contentView.setText(paragraph.getParagraphText());
                    holder.webView.setVisibility(View.GONE);
                }
            } else {
                // With no text both the WebView and the text view are hidden.
                holder.contentView.setVisibility(View.GONE);
                holder.webView.setVisibility(View.GONE);
            }

            // Preview prefers the paragraph note over the image URL as the image source, and the
            // note image loads without the resize listener. Outside preview, only the image URL is
            // used.
            if (activity.preview) {
                if (!TextUtils.isEmpty(paragraph.getParagraphNote())) {
                    holder.imageView.setVisibility(View.VISIBLE);
                    ImageDisplayHelper.displayActivityLoading(activity, holder.imageView,
                            paragraph.getParagraphNote(), R.drawable.activity_default_loading);
                } else if (!TextUtils.isEmpty(paragraph.getParagraphImgUrl())) {
                    holder.imageView.setVisibility(View.VISIBLE);
                    String url = paragraph.getParagraphImgUrl();
                    // Same suffix rule as the header but with "_middle": ".../p.jpg" becomes
                    // ".../p.jpg_middle", while a URL ending in "_small" is kept.
                    if (!TextUtils.isEmpty(url)
                            && !url.endsWith("_small")) {
                        url += "_middle";
                    }
                    ImageDisplayHelper.displayActivityLoadingWithListener(activity, holder.imageView,
                            url, imageListener);
                } else {
                    holder.imageView.setVisibility(View.GONE);
                }
            } else {
                if (!TextUtils.isEmpty(paragraph.getParagraphImgUrl())) {
                    holder.imageView.setVisibility(View.VISIBLE);
                    String url = paragraph.getParagraphImgUrl();
                    if (!TextUtils.isEmpty(url)
                            && !url.endsWith("_small")) {
                        url += "_middle";
                    }
                    ImageDisplayHelper.displayActivityLoadingWithListener(activity, holder.imageView,
                            url, imageListener);
                } else {
                    // Rows without an image hide the view, which otherwise keeps the image and
                    // size of the paragraph it last showed.
                    holder.imageView.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        private void resizeImage(View view, Bitmap bitmap) {
            // The width is the full screen width, and the height keeps the bitmap's aspect ratio,
            // capped at screen height. On a 1080×1920 screen, an 800×600 bitmap gives 1080*600/800
            // = 810; a 500×1000 bitmap gives 2160, which is capped to 1920.
            int width = screenWidth;
            int viewHeight = width * bitmap.getHeight() / bitmap.getWidth();
            int height;
            if (viewHeight > screenHeight) {
                height = screenHeight;
            } else {
                height = viewHeight;
            }

            // These params replace any size from the layout and stay on the recycled row until
            // another listened load completes.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            view.setLayoutParams(lp);
        }

        static class ParagraphViewHolder {
            private TextView contentView;
            private ImageView imageView;
            private WebView webView;

            /**
             * Looks up the three views once per inflated row and sets the WebView's default text
             * encoding to UTF-8 to match the HTML loaded in getView.
             */
            public ParagraphViewHolder(View view) {
                contentView = (TextView) view.findViewById(R.id.tv_paragraph_content);
                imageView = (ImageView) view.findViewById(R.id.iv);
                webView = (WebView) view.findViewById(R.id.webView);
                webView.getSettings().setDefaultTextEncodingName("UTF-8");
            }

        }
    }
}

/*
 * Static launchers pack a title, text, link, image URL and an optional Movement, Article or image
 * Uri into intent extras and start this screen. shareText and shareWithUri funnel into
 * shareWithOptions, while the movement and article launchers use startActivityForResult. onCreate
 * unpacks the same keys into fields. initPages then builds a ShareDialogController matched to the
 * payload and shows its one or two grids of targets in a ViewPager, with two dots marking the
 * selected page. Any bound click, or close() from the controller, finishes the activity.
 */
package com.zebra.android.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zebra.android.bo.Article;
import com.zebra.android.bo.ArticleParagraph;
import com.zebra.android.bo.Movement;
import com.zebra.android.ui.WebActivity;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.util.HtmlUtil;
import com.zebra.android.util.ServerConfig;
import com.zebra.paoyou.R;

import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;

import java.util.ArrayList;
import java.util.List;

public class SharePlatformActivity extends ActivityBase implements ShareCloseListener {

    /**
     * Extra keys; the literal keys "cloudconstant_data", "constant_data", "contant_type" and
     * "contant_flag" are spelled inline and must match exactly between the launchers and onCreate.
     */
    private static final String EXTRA_CONTENT = "share_content";
    private static final String EXTRA_TITLE = "share_title";
    private static final String EXTRA_URL = "share_url";
    private static final String EXTRA_IMG_URL = "share_ImgUrl";
    private static final String EXTRA_ARTICLE = "share_article";

    /**
     * An empty or null shareUrl is replaced by a movement link built from the server prefix and a
     * formatted string resource. The Movement goes into the shared payload key, and with no
     * article flag, onCreate reads it back as a Movement.
     */
    public static void shareMovement(final Activity activity, final SettingsApi session,
                                     String shareUrl, String shareContent, Movement movement, int requestCode) {
        String title = movement.getTheme();
        String prefix = ServerConfig.getServerUrl(activity);
        if (TextUtils.isEmpty(shareUrl)) {
            // Logged-in users get a link that also carries their user id; otherwise only the
            // activity id and the fixed tag are formatted in.
            if (Session.isLoggedIn(session)) {
                shareUrl = prefix + activity.getString(R.string.movement_url_uid,
                        movement.getActivityId(), Session.getUser(session).getUserId(),
                        "PaoYouBill");
            } else {
                shareUrl = prefix + activity.getString(R.string.movement_url,
                        movement.getActivityId(), "PaoYouBill");
            }
        }
        Intent intent = new Intent(activity, SharePlatformActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_IMG_URL, movement.getHomeImgUrl());
        intent.putExtra(EXTRA_URL, shareUrl);
        intent.putExtra("cloudconstant_data",  movement);
        intent.putExtra(EXTRA_CONTENT, shareContent);
        intent.putExtra("contant_type", true);
        // The caller receives the result under requestCode when this screen finishes.
        activity.startActivityForResult(intent, requestCode);
    }

    public static void shareArticle(final Activity activity, Article article,  int requestCode) {
        /* 页面title */
        String title = article.getTheme();
        // The link is plain concatenation: server prefix, then the article share path resource,
        // then the article's activity id.
        String url = ServerConfig.getServerUrl(activity) + activity.getString(R.string.article_share_url)
                + article.getActivityId();
        // Starts as "" rather than null, so the trim() check below is safe even when there are no
        // paragraphs.
        String content = "";
        if (article.getParagraphs() != null && article.getParagraphs().size() > 0) {
            // Takes the text of the first paragraph with non-empty text; break stops at that
            // paragraph, so later paragraphs never override it.
            for (ArticleParagraph paragraph: article.getParagraphs()) {
                if (!TextUtils.isEmpty(paragraph.getParagraphText())) {
                    content = paragraph.getParagraphText();
                    break;
                }
            }
        }
        if (!TextUtils.isEmpty(content) && HtmlUtil.isHtml(content)) {
            // HTML paragraph text is flattened to plain text through the Spanned returned by
            // Html.fromHtml.
            content = String.valueOf(Html.fromHtml(content));
        }
        // The fallback covers no usable paragraph, whitespace-only text, and HTML that leaves
        // nothing after its tags are removed.
        if (TextUtils.isEmpty(content.trim())) {
            content = activity.getString(R.string.article_default_share_content);
        }

        Intent intent = new Intent(activity, SharePlatformActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_IMG_URL, article.getArticleImgUrl());
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra("cloudconstant_data",  article);
        intent.putExtra(EXTRA_CONTENT, content);
        // This flag makes onCreate read the shared payload key as an Article instead of a
        // Movement.
        intent.putExtra(EXTRA_ARTICLE, true);
        activity.startActivityForResult(intent, requestCode);
    }

    /* 文字的分享 */
    public static void shareText(final Context context, final String title, final String content, final String url, final String imgUrl) {
        // Plain text share: no image Uri, and the Instagram target is not skipped.
        shareWithUri(context, title, content, url, imgUrl, null, false);
    }

    /* 分享文字和图片*/
    public static void shareWithUri(final Context context, final String title, final String content, final String url, final String imgUrl, final Uri uri, final boolean skipInstagram) {
        // Non-forum share; the last argument of shareWithOptions is false.
        shareWithOptions(context, title, content, url, imgUrl, uri, skipInstagram, false);
    }
    /* 所有分享的接口 */
    public static void shareWithOptions(final Context context, final String title, final String content, final String url, final String imgUrl, final Uri uri, final boolean skipInstagram, final boolean forum) {
        // Unlike the movement and article launchers, this uses startActivity, so no result is
        // returned to the caller.
        Intent intent = new Intent(context, SharePlatformActivity.class);

        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_CONTENT, content);
        intent.putExtra(EXTRA_IMG_URL, imgUrl);
        intent.putExtra(EXTRA_URL, url);
        // onCreate reads this key into isArticleShare, which is handed on to the controller.
        intent.putExtra("contant_type", forum);
        // When uri is null, the key is absent, so onCreate's getParcelableExtra yields null.
        if (uri != null) {
            intent.putExtra("constant_data", uri);
        }
        // The flag is written only when true; onCreate defaults it to false when it is missing.
        if (skipInstagram) {
            intent.putExtra("contant_flag", true);
        }
        context.startActivity(intent);
    }




    /**
     * Package-private so the generated ButterKnife binding can assign these views; they are null
     * until ButterKnife.bind runs in onCreate.
     */
    @BindView(R.id.page0_select)
    ImageView page0_select;
    @BindView(R.id.page1_select)
    ImageView page1_select;
    @BindView(R.id.page_select)
    LinearLayout page_select;


    /**
     * Page numbers handed to the controller start at 1; the optional second page is PAGE_ONE + 1.
     */
    public static final int PAGE_ONE = 1;

    /**
     * Grids actually shown; its size, 1 or 2, is the pager's page count.
     */
    private final List<GridView> pageGrids = new ArrayList<>();

    private ViewPager viewPager;


    private GridView firstGrid, secondGrid;


    /**
     * Built in initPages from whichever payload is present; it also supplies the grid adapters for
     * each page.
     */
    private ShareDialogController shareAdapter;
    private SettingsApi session;

    private String title;
    private String content;
    private String url;
    private String imgUrl;
    private Uri imageUri;
    private boolean skipInstagram;
    private boolean isArticleShare;

    private Movement movement;

    private Article article;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_platform);

        session = Navigator.getSession(this);

        // The article flag picks how the payload is read. For shareText-style launches the key is
        // absent, so both article and movement stay null.
        if (getIntent().getBooleanExtra(EXTRA_ARTICLE, false)) {
            article = getIntent().getParcelableExtra("cloudconstant_data");
        } else {
            movement = getIntent().getParcelableExtra("cloudconstant_data");
        }

        content = getIntent().getStringExtra(EXTRA_CONTENT);
        title = getIntent().getStringExtra(EXTRA_TITLE);
        url = getIntent().getStringExtra(EXTRA_URL);
        imgUrl = getIntent().getStringExtra(EXTRA_IMG_URL);
        imageUri = getIntent().getParcelableExtra("constant_data");
        skipInstagram = getIntent().getBooleanExtra("contant_flag", false);
        isArticleShare = getIntent().getBooleanExtra("contant_type", false);
        // Must run before initPages, which touches page_select and, through the page listener, the
        // dot views.
        ButterKnife.bind(this);
        initPages();
    }

    private void initPages() {
        firstGrid = (GridView) View.inflate(this, R.layout.share_grid, null);
        secondGrid = (GridView) View.inflate(this, R.layout.share_grid, null);

        // The page dots stay hidden unless a second page is added below.
        page_select.setVisibility(View.INVISIBLE);
        // Movement wins over Article. When neither is present, the constructor without a payload
        // is used.
        if (movement != null) {
            shareAdapter = new ShareDialogController(this, movement, title, content, url,
                    imgUrl, imageUri, skipInstagram, isArticleShare, this);
        } else if (article != null) {
            shareAdapter = new ShareDialogController(this, article, title, content, url,
                    imgUrl, imageUri, skipInstagram, isArticleShare, this);
        } else {
            shareAdapter = new ShareDialogController(this, title, content, url
                    , imgUrl, imageUri, skipInstagram, isArticleShare, this);
        }
        firstGrid.setAdapter(shareAdapter.getAdapter(PAGE_ONE));
        pageGrids.add(firstGrid);
        // The second grid is added only when the controller returns a non-empty adapter for page
        // 2. Otherwise the pager has one page and the dots stay hidden.
        if (!shareAdapter.getAdapter(PAGE_ONE + 1).isEmpty()) {
            secondGrid.setAdapter(shareAdapter.getAdapter(PAGE_ONE + 1));
            pageGrids.add(secondGrid);
            page_select.setVisibility(View.VISIBLE);
        }
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Each page's grid view is its own key object, so isViewFromObject is a reference
        // comparison and instantiateItem returns the view it attached.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                return pageGrids.size();
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(pageGrids.get(position));
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(pageGrids.get(position));
                return pageGrids.get(position);
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 and 1 can occur. Each case puts the focused drawable on the
                // selected dot and the unfocused one on the other.
                switch (position) {
                    case 0:
                        page0_select.setImageDrawable(getResources().getDrawable(R.drawable.page_point_focused));
                        page1_select.setImageDrawable(getResources().getDrawable(R.drawable.page_point_unfocused));
                        break;
                    case 1:
                        page0_select.setImageDrawable(getResources().getDrawable(R.drawable.page_point_unfocused));
                        page1_select.setImageDrawable(getResources().getDrawable(R.drawable.page_point_focused));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Logo, cancel icon, background layout and gift button all share this handler, bound by the
     * generated ViewBinding class.
     */
    @OnClick({R.id.logo, R.id.iv_cancel, R.id.main_layout, R.id.bt_share_for_gift})

    public void onClick(View v) {
        // The gift button first opens a web page whose URL is the official-site string joined with
        // the gift path. finish() below still runs, so this screen closes behind it.
        if (v.getId() == R.id.bt_share_for_gift) {
            WebActivity.start(this, getString(R.string.share_for_gift),
                    getString(R.string.about_official_website_content)
                            .concat(getString(R.string.share_for_gift_url)));
        }
        finish();
    }

    @Override
    public void close() {
        finish();
    }

}

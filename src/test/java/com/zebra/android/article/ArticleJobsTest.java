/*
 * Drives the article screens end to end under Robolectric, with the rule from
 * TestAccounts.standIn() around each test. The write helper saves a small PNG to the cache
 * directory and opens ArticleEditActivity from the intent its own start method fires. nextStarted
 * polls a shadowed activity for the intent it launched, so each next screen can be built from that
 * intent. The first test carries one article from editing through publishing, listing, detail,
 * praise and in-app forwarding, switching the logged-in account on the way. The second saves two
 * drafts by two routes, and results between screens are handed back by hand with receiveResult.
 */
package com.zebra.android.article;

import static com.zebra.android.user.TestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.Article;
import com.zebra.android.bo.ArticlePageListEntry;
import com.zebra.android.bo.ArticleParagraph;
import com.zebra.android.user.MyPaperActivity;
import com.zebra.android.share.SharePlatformActivity;
import com.zebra.android.user.TestAccounts;
import com.zebra.android.xmpp.ForwardActivity;
import com.zebra.paoyou.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

import app.api.ArticleApi;
import standin.api.ImHttpServer;

/**
 * G1-G3: write an article from a picture with a styled paragraph, publish it, find it in my
 * articles, open it, praise it and forward it as another user; drafts stay in the drafts box.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleJobsTest {
    private Context context;
    /**
     * User id from the second login. It is the forwarding target in the first test and the owner
     * whose published list must stay empty in the second.
     */
    private String writerId;

    /**
     * The resource from TestAccounts.standIn() wraps every test, while ImHttpServer is started and
     * stopped on its own, inside the forwarding step only.
     */
    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void setUp() {
        // Logs in the reader and then the writer, so the writer acts when each test starts
        // writing; the first test later logs the reader in again to view the article as another
        // user.
        context = RuntimeEnvironment.getApplication();
        TestAccounts.login(context, "13800000031", "Reader");
        writerId = TestAccounts.login(context, "13800000032", "Writer").getUserId();
    }

    /**
     * Polls through waitFor until the shadow reports a started activity and returns its intent,
     * using a one-element array so the lambda can store what it found. getNextStartedActivity
     * removes the intent it returns, so each call yields the next launch rather than the same one
     * again.
     */
    private static Intent nextStarted(Activity from) throws Exception {
        final ShadowActivity shadow = shadowOf(from);
        final Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadow.getNextStartedActivity()) != null);
        return intent[0];
    }

    /** The edit screen opened the way "write" opens it: one paragraph per picked picture. */
    private ArticleEditActivity write(String picture) throws Exception {
        // Writes an 8x8 ARGB PNG, so the picked picture is a real decodable file at a real path.
        File file = new File(context.getCacheDir(), picture);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ArrayList<String> pictures = new ArrayList<String>();
        pictures.add(file.getPath());
        // A bare Activity serves only as the launcher; the edit screen is built from the intent
        // startFromParagraphs started, carrying its extras.
        Activity start = Robolectric.buildActivity(Activity.class).setup().get();
        ArticleEditActivity.startFromParagraphs(start, pictures, 1);
        return Robolectric.buildActivity(ArticleEditActivity.class, nextStarted(start)).setup().get();
    }

    /**
     * Collects the theme of each Article the adapter holds and skips items of any other type. A
     * null adapter yields an empty list, so a waitFor built on it keeps polling instead of
     * throwing.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Article) {
                titles.add(((Article) item).getTheme());
            }
        }
        return titles;
    }

    @Test
    public void writePublishFindOpenAndPraise() throws Exception {
        // Row 0 of the edit list is the header holding the title field, and row 1 is the paragraph
        // for the single picked picture.
        ArticleEditActivity edit = write("lake.png");
        ListView list = edit.findViewById(R.id.listview);
        View header = list.getAdapter().getView(0, null, list);

        // write the picture's paragraph on the content screen, its text in the large size
        list.getAdapter().getView(1, null, list).findViewById(R.id.rl_paragraph_content).performClick();
        // The content screen is built from the intent the edit screen launched, so its result can
        // later be passed back with that same intent.
        Intent contentIntent = nextStarted(edit);
        ArticleContentActivity content = Robolectric.buildActivity(ArticleContentActivity.class, contentIntent).setup().get();
        EditText text = content.findViewById(R.id.et_content);
        text.setText("A day by the lake");
        // Selects the whole text before a size is picked, so the chosen size covers all of it; the
        // detail check later looks for a font-size in the shown HTML.
        text.setSelection(0, text.length());
        content.findViewById(R.id.iv_textsize).performClick();
        // The text-size button opens a popup window, and view3 is the size option clicked inside
        // it.
        shadowOf(content.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.view3).performClick();
        content.findViewById(R.id.tv_done).performClick();
        // Separately built activities do not pass results to each other here, so the content
        // screen's result intent goes to the edit screen by hand, paired with the request intent.
        shadowOf(edit).receiveResult(contentIntent, Activity.RESULT_OK, shadowOf(content).getResultIntent());

        // publishing without a title is refused on the screen, nothing reaches the server
        edit.findViewById(R.id.tv_titlebar_right).performClick();
        assertEquals(edit.getString(R.string.article_input_title_pls), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        ((EditText) header.findViewById(R.id.et_title)).setText("Lake walk");
        edit.findViewById(R.id.tv_titlebar_right).performClick();
        // Publishing finishes later than the click, so the test polls until the edit screen is
        // finishing and treats that as the publish being done.
        waitFor(edit::isFinishing);

        // my articles lists it; tapping it opens the detail
        MyPaperActivity papers = Robolectric.buildActivity(MyPaperActivity.class).setup().get();
        ListView paperList = papers.findViewById(R.id.listview);
        // Waits until the adapter holds more than its header rows. The first item after the
        // headers is then taken as the article, which holds because this test publishes only one.
        waitFor(() -> paperList.getAdapter() != null && paperList.getAdapter().getCount() > paperList.getHeaderViewsCount());
        int at = paperList.getHeaderViewsCount();
        Article listed = (Article) paperList.getAdapter().getItem(at);
        assertEquals("Lake walk", listed.getTheme());
        // performItemClick takes the adapter position with headers counted, the same index used to
        // read the item above.
        paperList.performItemClick(paperList, at, 0);
        Intent detailIntent = nextStarted(papers);
        assertEquals(ArticleDetailActivity.class.getName(), detailIntent.getComponent().getClassName());

        // another user opens it, sees the picture and the sized paragraph, and praises it once
        TestAccounts.login(context, "13800000031", "Reader");
        ArticleDetailActivity detail = Robolectric.buildActivity(ArticleDetailActivity.class, detailIntent).setup().get();
        TestAccounts.settle(); // its own load, whose count would land over the praise's
        ListView detailList = detail.findViewById(R.id.listview);
        // Waits until rows exist between the header and footer rows, meaning the paragraphs have
        // loaded.
        waitFor(() -> detailList.getAdapter().getCount() > detailList.getHeaderViewsCount() + detailList.getFooterViewsCount());
        int first = detailList.getHeaderViewsCount();
        // The paragraph's picture is now an http URL, not the local cache path it was written
        // with.
        assertTrue(((ArticleParagraph) detailList.getAdapter().getItem(first)).getParagraphImgUrl().startsWith("http"));
        WebView paragraph = detailList.getAdapter().getView(first, null, detailList).findViewById(R.id.webView);
        // ShadowWebView records the last loadData call, so the paragraph's generated HTML can be
        // read back and checked for the text and a font-size.
        String shown = ((ShadowWebView) Shadow.extract(paragraph)).getLastLoadData().data;
        assertTrue(shown, shown.contains("A day by the lake") && shown.contains("font-size"));
        TextView like = detail.findViewById(R.id.tv_titlebar_right_2);
        assertEquals("a reader sees the praise count", "0", like.getText().toString());
        like.performClick();
        waitFor(() -> "1".equals(like.getText().toString()));
        // A second click by the same reader must leave the count at 1. settle lets any request
        // from that click finish before the check, and the server's own detail record must also
        // hold exactly one praise.
        like.performClick();
        TestAccounts.settle();
        waitFor(() -> "1".equals(like.getText().toString()));
        Article held = (Article) ArticleApi.getArticleDetail(context, null, listed.getActivityId()).getData();
        assertEquals(1, held.getPraiseCount());

        // the reader forwards it to the writer in the app: it goes as an article card and the chat opens
        ImHttpServer.start();
        try {
            detail.findViewById(R.id.tv_titlebar_right).performClick();
            Intent sheetIntent = nextStarted(detail);
            SharePlatformActivity sheet = Robolectric.buildActivity(SharePlatformActivity.class, sheetIntent).setup().get();
            // The share sheet's platforms sit in a GridView that is the first child of the
            // ViewPager.
            GridView platforms = (GridView) ((ViewPager) sheet.findViewById(R.id.viewpager)).getChildAt(0);
            platforms.getAdapter().getView(0, null, platforms).performClick(); // the app itself comes first
            // The sheet's result code and intent are handed back to the detail, which then starts
            // the forward screen read next.
            shadowOf(detail).receiveResult(sheetIntent, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
            Intent forwardIntent = nextStarted(detail);
            ForwardActivity forward = Robolectric.buildActivity(ForwardActivity.class, forwardIntent).setup().get();
            // Forwards straight to writerId without choosing from a list; this leaves a dialog
            // whose confirm button must be clicked before the forward screen's result is passed
            // on.
            forward.sendForward(writerId, false, "Writer");
            ShadowDialog.getLatestDialog().findViewById(R.id.helper_dialog2_confirm).performClick();
            shadowOf(detail).receiveResult(forwardIntent, shadowOf(forward).getResultCode(), shadowOf(forward).getResultIntent());
            Intent chat = nextStarted(detail);
            // The chat opens with the writer, and the first message the IM server recorded is
            // addressed to the writer with the articleShare type.
            assertEquals(writerId, chat.getStringExtra("cloudconstant_userid"));
            assertEquals(writerId, ImHttpServer.messages().get(0).get("receiver"));
            assertEquals("articleShare", ImHttpServer.messages().get(0).get("messageType"));
        } finally {
            ImHttpServer.stop();
        }
    }

    @Test
    public void draftsSavedWithoutPublishingStayInTheDraftsBox() throws Exception {
        // "save draft" sends it to the server as a draft
        ArticleEditActivity edit = write("draft1.png");
        ListView list = edit.findViewById(R.id.listview);
        ((EditText) list.getAdapter().getView(0, null, list).findViewById(R.id.et_title)).setText("Half done");
        edit.findViewById(R.id.tv_save_draft).performClick();
        waitFor(edit::isFinishing);
        // The extra must be present and false, because its default of true makes a missing extra
        // fail the check.
        assertFalse(shadowOf(edit).getResultIntent().getBooleanExtra("contant_flag", true));

        // leaving a new article and choosing "save" keeps it on the device as a draft
        ArticleEditActivity second = write("draft2.png");
        ListView secondList = second.findViewById(R.id.listview);
        ((EditText) secondList.getAdapter().getView(0, null, secondList).findViewById(R.id.et_title)).setText("Kept here");
        second.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.helper_dialog2_confirm).performClick();
        // The screen is finishing as soon as the dialog is confirmed, so this is asserted without
        // waiting.
        assertTrue(second.isFinishing());

        // Neither draft may be among the writer's published articles; a null list counts as empty.
        ArticlePageListEntry published = (ArticlePageListEntry) ArticleApi.getArticleList(context, writerId, 1, 0, 20).getData();
        assertTrue(published.getArticles() == null || published.getArticles().isEmpty());
        MyPaperActivity papers = Robolectric.buildActivity(MyPaperActivity.class).setup().get();
        papers.findViewById(R.id.tv_titlebar_right).performClick();
        // The title bar's right button on my articles starts another MyPaperActivity, and the
        // drafts list is read from the instance built with that intent.
        MyPaperActivity drafts = Robolectric.buildActivity(MyPaperActivity.class, nextStarted(papers)).setup().get();
        ListView draftList = drafts.findViewById(R.id.listview);
        // Both titles must show: the draft sent to the server and the one kept on the device
        // appear in the same list.
        waitFor(() -> titles(draftList).contains("Half done") && titles(draftList).contains("Kept here"));
    }
}

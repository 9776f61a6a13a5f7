package com.zebra.android.article;

import static com.zebra.android.user.TestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.Article;
import com.zebra.android.user.MyPaperActivity;
import com.zebra.android.user.TestAccounts;
import com.zebra.paoyou.R;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.api.ArticleApi;
import standin.api.ApiServer;

/** G1-G3: write and publish an article, find it in my articles, open it, and praise it as another user. */
@RunWith(RobolectricTestRunner.class)
public class ArticleJobsTest {
    private Context context;

    @Before
    public void setUp() {
        ApiServer.start();
        context = RuntimeEnvironment.getApplication();
        TestAccounts.loggedOut(context);
        TestAccounts.login(context, "13800000031", "Reader");
        TestAccounts.login(context, "13800000032", "Writer");
    }

    @After
    public void tearDown() throws Exception {
        TestAccounts.settle();
        ApiServer.stop();
    }

    private static Intent nextStarted(Activity from) throws Exception {
        final ShadowActivity shadow = shadowOf(from);
        final Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadow.getNextStartedActivity()) != null);
        return intent[0];
    }

    @Test
    public void writePublishFindOpenAndPraise() throws Exception {
        Activity start = Robolectric.buildActivity(Activity.class).setup().get();
        ArticleEditActivity.startFromParagraphs(start, new ArrayList<String>(), 1);
        ArticleEditActivity edit = Robolectric.buildActivity(ArticleEditActivity.class, nextStarted(start)).setup().get();
        ListView list = edit.findViewById(R.id.listview);
        View header = list.getAdapter().getView(0, null, list);
        header.findViewById(R.id.iv_add_parageagh).performClick();

        // write the paragraph on the content screen and hand its result back
        list.getAdapter().getView(1, null, list).findViewById(R.id.rl_paragraph_content).performClick();
        Intent contentIntent = nextStarted(edit);
        ArticleContentActivity content = Robolectric.buildActivity(ArticleContentActivity.class, contentIntent).setup().get();
        ((EditText) content.findViewById(R.id.et_content)).setText("A day by the lake");
        content.findViewById(R.id.tv_done).performClick();
        shadowOf(edit).receiveResult(contentIntent, Activity.RESULT_OK, shadowOf(content).getResultIntent());

        // publishing without a title is refused on the screen, nothing reaches the server
        edit.findViewById(R.id.tv_titlebar_right).performClick();
        assertEquals(edit.getString(R.string.article_input_title_pls), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        ((EditText) header.findViewById(R.id.et_title)).setText("Lake walk");
        edit.findViewById(R.id.tv_titlebar_right).performClick();
        waitFor(edit::isFinishing);

        // my articles lists it; tapping it opens the detail
        MyPaperActivity papers = Robolectric.buildActivity(MyPaperActivity.class).setup().get();
        ListView paperList = papers.findViewById(R.id.listview);
        waitFor(() -> paperList.getAdapter() != null && paperList.getAdapter().getCount() > paperList.getHeaderViewsCount());
        int at = paperList.getHeaderViewsCount();
        Article listed = (Article) paperList.getAdapter().getItem(at);
        assertEquals("Lake walk", listed.getTheme());
        paperList.performItemClick(paperList, at, 0);
        Intent detailIntent = nextStarted(papers);
        assertEquals(ArticleDetailActivity.class.getName(), detailIntent.getComponent().getClassName());

        // another user opens it, sees the paragraph, and praises it once
        TestAccounts.login(context, "13800000031", "Reader");
        ArticleDetailActivity detail = Robolectric.buildActivity(ArticleDetailActivity.class, detailIntent).setup().get();
        ListView detailList = detail.findViewById(R.id.listview);
        waitFor(() -> detailList.getAdapter().getCount() > detailList.getHeaderViewsCount() + detailList.getFooterViewsCount());
        TextView paragraph = detailList.getAdapter().getView(detailList.getHeaderViewsCount(), null, detailList)
                .findViewById(R.id.tv_paragraph_content);
        assertTrue(paragraph.getText().toString().contains("A day by the lake"));
        TextView like = detail.findViewById(R.id.tv_titlebar_right_2);
        like.performClick();
        waitFor(() -> "1".equals(like.getText().toString()));
        TestAccounts.settle();
        Article held = (Article) ArticleApi.getArticleDetail(context, null, listed.getActivityId()).getData();
        assertEquals(1, held.getPraiseCount());
    }
}

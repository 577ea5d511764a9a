/*
 * Drives the Comments tab of the book detail screen against a local BookServer set as the app's
 * proxy. setUp stores book 1, opens the screen for it, switches the pager to the comments page and
 * waits until the first page of 10 comments is bound and laid out. Tests cover loading the next
 * page on scroll, retrying after a failed page, validation in the add-comment dialog, and the
 * saved mobile number. One test checks that a rejected post is still reported after the screen is
 * destroyed. tearDown stops the server, which one test also does earlier to make requests fail.
 */
package us.dorviro.satsangbooks.screens;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.folioreader.model.sqlite.BookTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bookserver.BookServer;
import us.dorviro.satsangbooks.screens.activity.DetailActivity;

@RunWith(RobolectricTestRunner.class)
public class CommentFragmentTest {
    private BookServer server;
    private ActivityController<DetailActivity> controller;
    private DetailActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = BookServer.start().useAsProxy();
        TestSupport.setUpApp();
        BookTable.saveBookIfNotExists(TestSupport.book("1", "Hindi,", 0));
        controller = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("bookItemId", "1")).setup();
        activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        list = activity.findViewById(R.id.rv_comment);
        // Waiting on both conditions ensures the first page is in the adapter and at least one row
        // view exists for getChildAt(0).
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 10 && list.getChildCount() > 0); // of 12
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstPageThenNextPageOnScroll() throws Exception {
        assertEquals("Reader 1", ((TextView) list.getChildAt(0).findViewById(R.id.user_name)).getText().toString());
        // Scrolling far past the end asks for the next page, which brings the count to all 12.
        list.scrollBy(0, 100_000);
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 12);
    }

    @Test
    public void aFailedNextPageLetsScrollingAskAgain() throws Exception {
        // With the server gone, the next-page request fails.
        server.stop();
        View bottom = activity.findViewById(R.id.bottom_progress);
        list.scrollBy(0, 100_000);
        // The bottom spinner hides after the failure; scrolling away and back must show it again,
        // proving the failure did not leave loading stuck.
        TestSupport.waitUntil(() -> bottom.getVisibility() != View.VISIBLE);
        list.scrollBy(0, -100);
        list.scrollBy(0, 100);
        assertEquals(View.VISIBLE, bottom.getVisibility());
    }

    @Test
    public void addCommentValidatesThenSendsAndKeepsTheMobile() throws Exception {
        activity.findViewById(R.id.add_comment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText mobile = dialog.findViewById(R.id.mobile_number);
        View add = dialog.findViewById(R.id.add_comment);
        // Validation runs in order: empty mobile, then five digits, then a ten-digit number with
        // an empty comment.
        add.performClick();
        assertEquals("Please Enter mobile number", ShadowToast.getTextOfLatestToast());
        mobile.setText("12345");
        add.performClick();
        assertEquals("Please Enter valid mobile number", ShadowToast.getTextOfLatestToast());
        mobile.setText("9876543210");
        add.performClick();
        assertEquals("Please Enter your comment", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.commentEditText)).setText("A new comment");
        add.performClick();

        TestSupport.waitUntil(() -> "Comment added successfully".equals(ShadowToast.getTextOfLatestToast()));
        // On success the mobile number is kept in the "SatsangBook" preferences under "mobile".
        assertEquals("9876543210", activity.getSharedPreferences("SatsangBook", 0).getString("mobile", ""));
        activity.findViewById(R.id.add_comment).performClick();
        // With a number saved, the reopened dialog hides the mobile field.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.mobile_number).getVisibility());
    }

    @Test
    public void aRejectedCommentIsToldEvenAfterLeaving() throws Exception {
        activity.findViewById(R.id.add_comment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.mobile_number)).setText("9876543210");
        ((EditText) dialog.findViewById(R.id.commentEditText)).setText("   "); // blank to the server
        // The screen is destroyed before the send, so the failure toast must be shown without a
        // live activity.
        controller.pause().stop().destroy();
        dialog.findViewById(R.id.add_comment).performClick();
        TestSupport.waitUntil(() -> "Comment not added, please try again...".equals(ShadowToast.getTextOfLatestToast()));
    }
}

/*
 * Exercises the inbox frame, its side drawer and the per-sender history screen for a logged-in
 * student, with every list served by the stub school server. The inbox opens on the tab chosen by
 * the slide_toggle extra. The page helper waits until the fragment of a given mbox_type shows
 * either rows or its empty notice, and the row helper waits until a position is laid out, so
 * assertions read only loaded lists. Read all, delete all and unstarring restart the frame with a
 * toggle, which tests read from the next started intent, and history screens are followed from
 * sender rows and from search.
 */
package kr.ac.velverio.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.ac.velverio.mms.activity.AlrimFrame;
import kr.ac.velverio.mms.activity.AlrimHistory;
import kr.ac.velverio.mms.activity.AlrimPreference;
import kr.ac.velverio.mms.activity.Commons;
import kr.ac.velverio.mms.activity.Splash;

/** Jobs 5, 6, 7, 9, 10 and the end of 17: the inbox, its drawer and a sender's messages. */
public class InboxTest extends AppTestBase {

    @Before
    public void loggedInStudent() throws Exception {
        // A phone is saved, so the launch in the first test passes the phone check and reaches the
        // inbox.
        saveUser("student", "pass5678", "u2", "이학생", "S", "01087654321");
    }

    private AlrimFrame inbox(String toggle) {
        Intent intent = new Intent(app, AlrimFrame.class);
        // A null toggle leaves the extra out, so the frame opens on its default tab.
        if (toggle != null) intent.putExtra("slide_toggle", toggle);
        return start(AlrimFrame.class, intent);
    }

    /** The page of the given type, once its list has come. */
    private View page(AlrimFrame frame, String type) {
        View[] view = new View[1];
        idleUntil(() -> {
            for (Fragment f : frame.getSupportFragmentManager().getFragments()) {
                View v = f.getView();
                // A search page has no list to wait for, so it counts once its view exists. Other
                // pages count when the empty notice shows or the adapter has at least one row.
                if (v != null && type.equals(f.getArguments().getString("mbox_type")) && (type.equals("search")
                        || v.findViewById(R.id.ll_alrim_empty).getVisibility() == View.VISIBLE
                        || ((RecyclerView) v.findViewById(R.id.alrim_list)).getAdapter().getItemCount() > 0)) {
                    view[0] = v;
                }
            }
            return view[0] != null;
        });
        return view[0];
    }

    private RecyclerView list(View page) {
        return page.findViewById(R.id.alrim_list);
    }

    /** The row at the position, laid out. */
    private View row(RecyclerView list, int position) {
        // RecyclerView creates holders only for laid-out rows, so this waits until layout reaches
        // the position.
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the drawer's slide, as drawing the screen does, until the condition holds. */
    private void settle(AlrimFrame frame, java.util.function.BooleanSupplier condition) {
        idleUntil(() -> {
            // Nothing draws under the test looper, so computeScroll is called by hand to step the
            // drawer's slide until it settles.
            frame.mDrawer.computeScroll();
            return condition.getAsBoolean();
        });
    }

    private void confirm() {
        dialogMessage();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button queued on the main thread before the test reads the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchOpensTheInboxWithItsLists() throws Exception {
        Activity splash = start(Splash.class, new Intent(app, Splash.class));
        AlrimFrame frame = (AlrimFrame) follow(nextStarted(splash));
        RecyclerView fresh = list(page(frame, "new"));
        // The stub serves two new messages for the student, and the sender rows count 1 and 2
        // messages.
        assertEquals(2, fresh.getAdapter().getItemCount());
        assertEquals("도서관 휴관", text(row(fresh, 0), R.id.tv_mbox_title));
        RecyclerView senders = list(page(frame, "sender"));
        assertEquals(2, senders.getAdapter().getItemCount());
        assertEquals("1", text(row(senders, 0), R.id.tv_pre_mbox_count));
        assertEquals("2", text(row(senders, 1), R.id.tv_pre_mbox_count));
    }

    @Test
    public void eachTabOpensByItsToggleAndSaysWhenEmpty() throws Exception {
        // The teacher is saved over the student before the frame opens, so these lists are the
        // teacher's: no important messages and one sender.
        saveUser("teacher", "pass1234", "u1", "김선생", "T", "01012345678");
        AlrimFrame frame = inbox("important");
        // The important toggle selects page index 2, and search selects index 3.
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) frame.findViewById(R.id.viewpager)).getCurrentItem());
        View important = page(frame, "important");
        assertEquals(View.VISIBLE, important.findViewById(R.id.ll_alrim_empty).getVisibility());
        assertEquals(app.getString(R.string.empty_important), text(important, R.id.tv_alrim_empty));
        assertEquals(1, list(page(frame, "sender")).getAdapter().getItemCount());
        assertEquals(3, ((androidx.viewpager.widget.ViewPager) inbox("search").findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void drawerShowsTheUserAndTheNewCount() {
        AlrimFrame frame = inbox(null);
        // The drawer count fills in only after the list reply, hence the wait.
        idleUntil(() -> text(frame.getWindow().getDecorView(), R.id.slidemenu_alrim_new_count).equals("2"));
        assertEquals("이학생", text(frame.getWindow().getDecorView(), R.id.user_name));
        assertEquals("2", prefs().getString("badge_count", ""));
        // The last broadcast is the badge update. It names Splash as the class and carries the
        // same count saved in badge_count.
        Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(2, badge.getIntExtra("badge_count", -1));
        assertEquals(Splash.class.getName(), badge.getStringExtra("badge_count_class_name"));
        assertEquals(View.VISIBLE, frame.findViewById(R.id.alrim_send).getVisibility());

        // The menu key toggles the drawer: the first press opens it and the second closes it, each
        // settled before the next.
        frame.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle(frame, () -> frame.mDrawer.isDrawerOpen(Gravity.START));
        frame.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle(frame, () -> !frame.mDrawer.isDrawerVisible(Gravity.START));

        frame.findViewById(R.id.setting_btn).performClick();
        assertEquals(AlrimPreference.class.getName(), nextStarted(frame).getComponent().getClassName());
        frame.findViewById(R.id.slidemenu_alrim_important).performClick();
        assertEquals("important", nextStarted(frame).getStringExtra("slide_toggle"));
    }

    @Test
    public void usersWhoCannotSendSeeNoSendRow() throws Exception {
        saveUser("parent", "pass9999", "u3", "최학부모", "06", "");
        // With user type 06, the send row must be GONE.
        assertEquals(View.GONE, inbox(null).findViewById(R.id.alrim_send).getVisibility());
    }

    @Test
    public void readAllAndDeleteAllChangeTheServerAndReopenTheirTab() {
        AlrimFrame frame = inbox(null);
        frame.findViewById(R.id.slidemenu_alrim_newmsg_read_all).performClick();
        confirm();
        // The spinner is taken right after confirming, and it must be closed once the frame
        // restarts on the new tab.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertEquals("new", nextStarted(frame).getStringExtra("slide_toggle"));
        assertTrue(!spinner.isShowing());
        // Reading all resets the badge to 0 and marks each of the student's messages read on the
        // server.
        assertEquals("0", prefs().getString("badge_count", ""));
        for (stubs.SchoolServer.Message m : server.messages) if (m.to.equals("student")) assertEquals("Y", m.read);

        AlrimFrame again = inbox(null);
        again.findViewById(R.id.slidemenu_alrim_history_delete_all).performClick();
        confirm();
        assertEquals("history", nextStarted(again).getStringExtra("slide_toggle"));
        // Delete all removes every message addressed to the student, read or not.
        for (stubs.SchoolServer.Message m : server.messages) assertTrue(!m.to.equals("student"));
    }

    @Test
    public void noReplyOffersEndAndRetry() {
        server.stop();
        inbox(null);
        // With no server, the inbox shows empty_output rather than the launch's no-reply text, but
        // still offers retry on the negative button.
        assertEquals(app.getString(R.string.empty_output), dialogMessage());
        assertEquals(app.getString(R.string.retry), latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void starMarksAMessageImportantAndUnstarringItUndoesThat() {
        AlrimFrame frame = inbox(null);
        RecyclerView fresh = list(page(frame, "new"));
        // The star on row 1 of the new list changes the server's first message.
        assertEquals("N", server.messages.get(0).important);
        row(fresh, 1).findViewById(R.id.btn_mbox_important).performClick();
        idleUntil(() -> server.messages.get(0).important.equals("Y"));
        idleUntil(() -> app.getString(R.string.alrim_important2_code_00).equals(ShadowToast.getTextOfLatestToast()));
        row(fresh, 1).findViewById(R.id.btn_mbox_important).performClick();
        idleUntil(() -> app.getString(R.string.alrim_unimportant2_code_00).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("N", server.messages.get(0).important);
    }

    @Test
    public void unstarringTheLastImportantOneReopensTheTab() {
        AlrimFrame frame = inbox("important");
        RecyclerView important = list(page(frame, "important"));
        assertEquals(1, important.getAdapter().getItemCount());
        row(important, 0).findViewById(R.id.btn_mbox_important).performClick();
        assertEquals("important", nextStarted(frame).getStringExtra("slide_toggle"));
        assertEquals(0, important.getAdapter().getItemCount());
        assertEquals("N", server.messages.get(1).important);
    }

    @Test
    public void longTitlesAndMessagesAreShortened() {
        // The added title has 16 characters and shows as its first 15 plus "...". The 23-character
        // message shows as 20 plus "...", and the sender row keeps 12 title characters plus "...".
        server.addMessage("student", "teacher", "가나다라마바사아자차카타파하가나", "12345678901234567890123",
                "2026-12-05 08:00:00", "N", "N", "N");
        View first = row(list(page(inbox(null), "new")), 0);
        assertEquals("가나다라마바사아자차카타파하가...", text(first, R.id.tv_mbox_title));
        assertEquals("12345678901234567890...", text(first, R.id.tv_mbox_msg));
        assertEquals("가나다라마바사아자차카타...", text(row(list(page(inbox(null), "sender")), 0), R.id.tv_pre_mbox_title));
    }

    private AlrimHistory openTeacher(AlrimFrame frame) throws Exception {
        // Row 1 of the sender list is the teacher, and its button opens that sender's history.
        row(list(page(frame, "sender")), 1).findViewById(R.id.alrim_pre_item_btn).performClick();
        Intent intent = nextStarted(frame);
        assertEquals("history", intent.getStringExtra("mbox_type"));
        assertEquals("김선생", intent.getStringExtra("name"));
        return (AlrimHistory) follow(intent);
    }

    private RecyclerView historyList(AlrimHistory history, int count) {
        RecyclerView list = history.findViewById(R.id.alrim_list);
        // Waiting for an exact count tells one page load apart from the next.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return list;
    }

    /** Scrolls down a little at a time, as a finger does. */
    private void scrollToBottom(RecyclerView list) {
        idleUntil(() -> {
            // Small steps let the scroll listener see the bottom and ask for the next page before
            // the list stops.
            list.scrollBy(0, 200);
            return !list.canScrollVertically(1);
        });
    }

    @Test
    public void aSendersMessagesPageOnScrollAndStopAfterAnEmptyPage() throws Exception {
        // Twenty-three added messages plus the teacher's two make 25: a first page of 20, then 5,
        // then an empty page.
        for (int i = 0; i < 23; i++) {
            server.addMessage("student", "teacher", "공지 " + i, "내용", "2026-11-06 09:00:00", "N", "N", "Y");
        }
        AlrimHistory history = openTeacher(inbox(null));
        RecyclerView list = historyList(history, 20);
        scrollToBottom(list);
        historyList(history, 25);
        scrollToBottom(list);
        // The empty page must clear scroll_update_flag. Scrolling up a little and back down must
        // then leave the flag cleared and the count at 25.
        idleUntil(() -> !history.scroll_update_flag);
        list.scrollBy(0, -100);
        scrollToBottom(list);
        assertEquals(25, list.getAdapter().getItemCount());
        assertTrue(!history.scroll_update_flag);
    }

    @Test
    public void deleteModeRemovesARow() throws Exception {
        AlrimHistory history = openTeacher(inbox(null));
        historyList(history, 2);
        history.findViewById(R.id.delete).performClick();
        AlrimHistory delete = (AlrimHistory) follow(nextStarted(history));
        RecyclerView list = historyList(delete, 2);
        // In delete mode the star button removes the row, taking the server from four messages to
        // three.
        row(list, 0).findViewById(R.id.btn_mbox_important).performClick();
        historyList(delete, 1);
        assertEquals(3, server.messages.size());
    }

    @Test
    public void deleteAllEmptiesTheSender() throws Exception {
        AlrimHistory history = openTeacher(inbox(null));
        historyList(history, 2);
        history.findViewById(R.id.delete_all).performClick();
        confirm();
        // the spinner is the screen's own: a device gives no window to one of the application
        assertSame(history, ((android.content.ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        // The screen finishes once the reply comes, leaving the two messages not sent by the
        // teacher.
        idleUntil(history::isFinishing);
        assertEquals(2, server.messages.size());
    }

    @Test
    public void deleteAllWithoutReplyStaysAndSaysSo() throws Exception {
        AlrimHistory history = openTeacher(inbox(null));
        historyList(history, 2);
        server.stop();
        history.findViewById(R.id.delete_all).performClick();
        confirm();
        // Without a reply, the no-reply message shows and the screen stays open.
        assertEquals(app.getString(R.string.common_code_01), dialogMessage());
        assertTrue(!history.isFinishing());
    }

    @Test
    public void longPressOnASenderOffersDelete() throws Exception {
        AlrimFrame frame = inbox(null);
        RecyclerView senders = list(page(frame, "sender"));
        row(senders, 1);
        // Laid out, the short list asks for its next page, and that reply rebinds the rows, which
        // ends a press: it is let in first (requests run one after another).
        CountDownLatch asked = new CountDownLatch(1);
        // A task on the serial executor runs only after the requests already queued there, so its
        // countdown marks that the page request has been sent.
        AsyncTask.SERIAL_EXECUTOR.execute(asked::countDown);
        asked.await(10, TimeUnit.SECONDS);
        // The extra 100 ms lets the reply's rebinding reach the main thread before the press
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The row is fetched again because rebinding may have given it a new view.
        View sender = row(senders, 1).findViewById(R.id.alrim_pre_item_btn);
        long down = SystemClock.uptimeMillis();
        sender.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Holding past the long-press timeout and then lifting must open the delete dialog instead
        // of starting the history screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        sender.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(frame).getNextStartedActivity());
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.history_delete);
        dialog.performClick();
        assertEquals("history", nextStarted(frame).getStringExtra("slide_toggle"));
        assertEquals(2, server.messages.size());
    }

    @Test
    public void searchFindsMessagesOrSaysNone() throws Exception {
        AlrimFrame frame = inbox("search");
        View search = page(frame, "search");
        search.findViewById(R.id.iv_alrim_search).performClick();
        // An empty query is refused with a toast and starts nothing.
        assertEquals(app.getString(R.string.alrim_search_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) search.findViewById(R.id.et_alrim_search)).setText("휴관");
        search.findViewById(R.id.iv_alrim_search).performClick();
        AlrimHistory found = (AlrimHistory) follow(nextStarted(frame));
        historyList(found, 1);

        ((EditText) search.findViewById(R.id.et_alrim_search)).setText("없는 말");
        search.findViewById(R.id.iv_alrim_search).performClick();
        AlrimHistory none = (AlrimHistory) follow(nextStarted(frame));
        idleUntil(() -> none.findViewById(R.id.ll_search_empty).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.empty_search), text(none.getWindow().getDecorView(), R.id.tv_search_empty));
    }

    @Test
    public void deleteAllOnSearchResultsLeavesTheirSendersAlone() throws Exception {
        AlrimFrame frame = inbox("search");
        View search = page(frame, "search");
        ((EditText) search.findViewById(R.id.et_alrim_search)).setText("휴관");
        search.findViewById(R.id.iv_alrim_search).performClick();
        AlrimHistory found = (AlrimHistory) follow(nextStarted(frame));
        historyList(found, 1);
        found.findViewById(R.id.delete_all).performClick();
        confirm();
        Dialog spinner = ShadowDialog.getLatestDialog();
        idleUntil(() -> !spinner.isShowing());
        assertTrue(found.isFinishing());
        // Four messages remain on the server, as before the delete.
        assertEquals(4, server.messages.size());
    }

    @Test
    public void aListJumpingFarDownShowsTheRowsThere() {
        for (int i = 0; i < 20; i++) {
            server.addMessage("student", "teacher", "공지 " + i, "내용", "2026-12-06 09:00:00", "N", "N", "N");
        }
        // Twenty added messages plus the two existing ones exceed one page, so the list holds 20
        // rows.
        RecyclerView fresh = list(page(inbox(null), "new"));
        idleUntil(() -> fresh.getAdapter().getItemCount() == 20);
        // Jumping straight to the last row must still lay that row out.
        fresh.scrollToPosition(19);
        row(fresh, 19);
    }

    @Test
    public void backTwiceLeavesButAnOpenDrawerOnlyCloses() {
        AlrimFrame frame = inbox(null);
        assertTrue(Commons.actList.contains(frame));
        frame.mDrawer.openDrawer(Gravity.START);
        settle(frame, () -> frame.mDrawer.isDrawerOpen(Gravity.START));
        // With the drawer open, both presses only close it, so the frame stays. Once it is closed,
        // two presses in a row finish the frame.
        frame.onBackPressed();
        frame.onBackPressed();
        assertTrue(!frame.isFinishing());
        settle(frame, () -> !frame.mDrawer.isDrawerOpen(Gravity.START));
        frame.onBackPressed();
        frame.onBackPressed();
        assertTrue(frame.isFinishing());
    }
}

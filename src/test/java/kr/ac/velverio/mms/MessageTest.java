/*
 * Exercises the message screens against the server fixture. It covers the new-message list in
 * AlrimFrame, the MboxView reader with its attachment, delete and sender links, and the
 * MboxImageView viewer with its tap-toggled bar and DownloadManager download. It also covers
 * Profile, for another user and for oneself, including photo upload and delete. Tests store a
 * signed-in user and start a screen from an intent, then use idleUntil until the server's reply
 * has filled the views. After tapping views they check the next started intent, dialogs, toasts,
 * preferences and the server's own records.
 */
package kr.ac.velverio.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kr.ac.velverio.mms.activity.AlrimFrame;
import kr.ac.velverio.mms.activity.Commons;
import kr.ac.velverio.mms.activity.MboxImageView;
import kr.ac.velverio.mms.activity.MboxView;
import kr.ac.velverio.mms.activity.Profile;

/** Jobs 8, 11 and 12: reading a message, its image and its sender's profile. */
public class MessageTest extends AppTestBase {

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the row of the new list at the position, as the student with the given stored badge count. */
    private Intent openFromNewList(int position, String badge) throws Exception {
        // The student with key u2 is stored as the signed-in user. Rows 0 and 1 of the new list
        // are the two messages that the later tests open.
        saveUser("student", "pass5678", "u2", "이학생", "S", "01087654321");
        AlrimFrame frame = start(AlrimFrame.class, new Intent(app, AlrimFrame.class));
        // A one-slot array lets the lambda below hand the found RecyclerView out, since a lambda
        // may only capture effectively final locals.
        RecyclerView[] list = new RecyclerView[1];
        idleUntil(() -> {
            for (Fragment f : frame.getSupportFragmentManager().getFragments()) {
                // Fragments are told apart by their mbox_type argument. The wait ends only once
                // the new fragment has a view and the row at the position is bound, so the click
                // below has a view holder to use.
                if ("new".equals(f.getArguments().getString("mbox_type")) && f.getView() != null) {
                    list[0] = f.getView().findViewById(R.id.alrim_list);
                }
            }
            return list[0] != null && list[0].findViewHolderForAdapterPosition(position) != null;
        });
        // The drawer's new count must read 2 before going on, so the list and the count both
        // reflect the loaded inbox.
        idleUntil(() -> text(frame, R.id.slidemenu_alrim_new_count).equals("2"));
        // The badge is written, and old broadcasts cleared, only after loading. The asserts then
        // see just what the tap itself does to the count and the broadcasts.
        prefs().edit().putString("badge_count", badge).commit();
        shadowOf(app).clearBroadcastIntents();
        list[0].findViewHolderForAdapterPosition(position).itemView.performClick();
        return nextStarted(frame);
    }

    @Test
    public void aNewMessageOpensReadAndLowersTheBadge() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 8586 is posted first, so the test can show that opening the
        // message from the list cancels it.
        new Commons().notification(app, "2", "common", "도서관 휴관", "내용", "김선생", null);
        assertNotNull(shadowOf(nm).getNotification(8586));

        Intent intent = openFromNewList(0, "2");
        assertNull(shadowOf(nm).getNotification(8586));
        // Worked case: a stored badge of "2" becomes "1", and the broadcast carries the int 1.
        assertEquals("1", prefs().getString("badge_count", ""));
        assertEquals(1, shadowOf(app).getBroadcastIntents().get(0).getIntExtra("badge_count", -1));
        assertEquals("N", intent.getStringExtra("file_flag"));

        MboxView view = (MboxView) follow(intent);
        assertEquals("도서관 휴관", text(view, R.id.tv_mv_title));
        assertEquals("김선생", text(view, R.id.tv_mv_sender));
        assertEquals(View.GONE, view.findViewById(R.id.ll_mv_attach).getVisibility());
        // The server's second message is marked read only after a wait, so the test polls for Y
        // instead of asserting at once.
        idleUntil(() -> server.messages.get(1).read.equals("Y"));

        view.findViewById(R.id.tv_mv_sender).performClick();
        // Tapping the sender starts a screen whose usr_id is the sender's login ciphered like
        // stored logins, here teacher.
        assertEquals(Commons.encrypt("teacher").trim(), nextStarted(view).getStringExtra("usr_id"));
        view.findViewById(R.id.iv_mv_close).performClick();
        assertTrue(view.isFinishing());
    }

    @Test
    public void aBadgeOfZeroIsNotLowered() throws Exception {
        // With a stored badge of "0" the tap neither lowers the count nor sends a broadcast.
        openFromNewList(0, "0");
        assertEquals("0", prefs().getString("badge_count", ""));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void anAttachmentOpensInTheImageViewer() throws Exception {
        // Row 1 holds the attachment notice.png. The viewer gets file_url plus the file name as
        // image_url, and the bare name as image_name.
        MboxView view = (MboxView) follow(openFromNewList(1, ""));
        assertEquals("notice.png", text(view, R.id.tv_mv_attach_title));
        view.findViewById(R.id.ll_mv_attach).performClick();
        Intent image = nextStarted(view);
        assertEquals(app.getString(R.string.file_url) + "notice.png", image.getStringExtra("image_url"));
        assertEquals("notice.png", image.getStringExtra("image_name"));
    }

    @Test
    public void deleteAsksAndRemovesTheMessage() throws Exception {
        MboxView view = (MboxView) follow(openFromNewList(1, ""));
        view.findViewById(R.id.iv_mv_delete).performClick();
        assertEquals(app.getString(R.string.alrim_delete_confirm), dialogMessage());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(view::isFinishing);
        // After the positive button the screen finishes, three messages remain on the server, and
        // the success toast alrim_delete_code_00 is shown.
        assertEquals(3, server.messages.size());
        assertEquals(app.getString(R.string.alrim_delete_code_00), ShadowToast.getTextOfLatestToast());
    }

    private MboxImageView viewer(String url, String profile) {
        Intent intent = new Intent(app, MboxImageView.class).putExtra("image_url", url).putExtra("image_name", "notice.png");
        if (profile != null) intent.putExtra("profile", profile);
        return start(MboxImageView.class, intent);
    }

    @Test
    public void theImageLoadsShowsItsBarAndDownloads() {
        // The bar starts hidden. A photo tap at the centre shows it, and the same tap after the
        // download hides it again.
        MboxImageView viewer = viewer(app.getString(R.string.file_url) + "notice.png", null);
        ImageView image = viewer.findViewById(R.id.iv_miv_image);
        idleUntil(() -> image.getDrawable() != null);
        View bar = viewer.findViewById(R.id.image_actionBar);
        assertEquals(View.GONE, bar.getVisibility());
        ((uk.co.senab.photoview.PhotoView) image).getOnPhotoTapListener().onPhotoTap(image, 0.5f, 0.5f);
        assertEquals(View.VISIBLE, bar.getVisibility());

        viewer.findViewById(R.id.iv_download).performClick();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // The single request is read from slot 0, or from slot 1 when slot 0 holds nothing, while
        // the count must stay 1.
        DownloadManager.Request request = shadowOf(dm).getRequest(0) != null ? shadowOf(dm).getRequest(0) : shadowOf(dm).getRequest(1);
        assertEquals(app.getString(R.string.file_url) + "notice.png", shadowOf(request).getUri().toString());
        // the system's part: the download finishes and says so
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast is sent by hand after the request is marked successful. The
        // test then waits for the imageDownLoad_success toast.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idleUntil(() -> app.getString(R.string.imageDownLoad_success).equals(ShadowToast.getTextOfLatestToast()));

        ((uk.co.senab.photoview.PhotoView) image).getOnPhotoTapListener().onPhotoTap(image, 0.5f, 0.5f);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void aProfilePhotoHasNoBarAndAMissingImageSaysSo() {
        MboxImageView viewer = viewer(app.getString(R.string.file_url) + "notice.png", "Y");
        // With the profile extra set to Y, no photo-tap listener is installed, so the bar can
        // never be toggled.
        assertNull(((uk.co.senab.photoview.PhotoView) viewer.findViewById(R.id.iv_miv_image)).getOnPhotoTapListener());
        // missing.png has no file behind file_url, so the server answers 404 and the viewer shows
        // load_image_failed.
        viewer(app.getString(R.string.file_url) + "missing.png", null);
        assertEquals(app.getString(R.string.load_image_failed), dialogMessage());
    }

    private Profile profile(String viewer, String password, String key, String of) throws Exception {
        // The viewer is saved with type T and a blank name and phone. The profile opened is that
        // of the login passed as of, ciphered for the usr_id extra. The wait ends once the name
        // text is filled.
        saveUser(viewer, password, key, "", "T", "");
        Profile profile = start(Profile.class, new Intent(app, Profile.class).putExtra("usr_id", Commons.encrypt(of).trim()));
        idleUntil(() -> !text(profile, R.id.tv_prof_name).isEmpty());
        return profile;
    }

    @Test
    public void anotherUsersProfileOffersContact() throws Exception {
        Profile profile = profile("student", "pass5678", "u2", "teacher");
        assertEquals("김선생", text(profile, R.id.tv_prof_name));
        assertEquals("교무처", text(profile, R.id.tv_prof_partname));
        assertEquals("02-1234-5678", text(profile, R.id.tv_prof_phone));
        // An empty comment text, a visible save row and a hidden comment editor are what another
        // user's profile shows here.
        assertEquals("", text(profile, R.id.tv_prof_comment));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.ll_prof_save).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.et_prof_comment).getVisibility());

        profile.findViewById(R.id.ll_prof_call).performClick();
        // The dialog shows the dashed tel number followed by call_confirm. The positive button
        // starts ACTION_CALL with the dashes removed from the tel: URI.
        assertEquals("02-1234-5678" + app.getString(R.string.call_confirm), dialogMessage());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent call = nextStarted(profile);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0212345678", call.getDataString());
        // SMS uses the mobile number with smsto:, mail uses mailto:, and save starts ACTION_INSERT
        // for a new contact.
        profile.findViewById(R.id.ll_prof_sms).performClick();
        assertEquals("smsto:01012345678", nextStarted(profile).getDataString());
        profile.findViewById(R.id.ll_prof_mail).performClick();
        assertEquals("mailto:teacher@velverio.ac.kr", nextStarted(profile).getDataString());
        profile.findViewById(R.id.ll_prof_save).performClick();
        assertEquals(Intent.ACTION_INSERT, nextStarted(profile).getAction());
    }

    @Test
    public void aPrivateProfileHidesPhoneSmsAndSave() throws Exception {
        // The teacher views the student's profile, which shows the student's comment and hides the
        // phone, SMS and save rows. The call row still responds, with tell_num_empty.
        Profile profile = profile("teacher", "pass1234", "u1", "student");
        assertEquals("열심히 공부 중", text(profile, R.id.tv_prof_comment));
        assertEquals(View.GONE, profile.findViewById(R.id.ll_prof_phone).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.ll_prof_sms).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.ll_prof_save).getVisibility());
        profile.findViewById(R.id.ll_prof_call).performClick();
        assertEquals(app.getString(R.string.tell_num_empty), dialogMessage());
    }

    @Test
    public void yourOwnProfileSavesOnClose() throws Exception {
        Profile profile = profile("teacher", "pass1234", "u1", "teacher");
        // On one's own profile the comment editor is shown and the selector starts checked.
        // Unchecking it and closing makes the server store infoFlag N together with the new
        // comment.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.et_prof_comment).getVisibility());
        assertTrue(((CheckBox) profile.findViewById(R.id.cb_prof_selector)).isChecked());
        ((EditText) profile.findViewById(R.id.et_prof_comment)).setText("상담은 화요일");
        ((CheckBox) profile.findViewById(R.id.cb_prof_selector)).setChecked(false);
        profile.findViewById(R.id.iv_prof_close).performClick();
        idleUntil(profile::isFinishing);
        assertEquals("상담은 화요일", server.users.get("teacher").comment);
        assertEquals("N", server.users.get("teacher").infoFlag);

        // A second open, with the comment cleared and left by back, stores no-comment on the
        // server, so an empty comment reaches the server as that word.
        Profile again = profile("teacher", "pass1234", "u1", "teacher");
        ((EditText) again.findViewById(R.id.et_prof_comment)).setText("");
        again.onBackPressed();
        idleUntil(again::isFinishing);
        assertEquals("no-comment", server.users.get("teacher").comment);
    }

    /**
     * Opens the photo menu dialog from the image row and taps the entry with the given id inside
     * it.
     */
    private void photoMenu(Profile profile, int choice) {
        profile.findViewById(R.id.rl_prof_image_modify).performClick();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
    }

    @Test
    public void aCameraPhotoIsScaledUploadedAndShownThenDeleted() throws Exception {
        Profile profile = profile("teacher", "pass1234", "u1", "teacher");
        photoMenu(profile, R.id.ll_prof_camera);
        Intent camera = nextStarted(profile);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Worked case: a 640x480 camera bitmap is uploaded and stored by the server as
        // teacher.jpg. The copy left in the cache dir, named by the ciphered login plus .jpg, is
        // 200x150, which keeps the 4:3 ratio.
        Intent data = new Intent().putExtra("data", Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, data);
        assertEquals("teacher.jpg", server.users.get("teacher").photo);
        idleUntil(() -> ((ImageView) profile.findViewById(R.id.iv_prof_image)).getDrawable() != null);
        Bitmap sent = android.graphics.BitmapFactory.decodeFile(new java.io.File(app.getCacheDir(), Commons.encrypt("teacher").trim() + ".jpg").getPath());
        assertEquals(200, sent.getWidth());
        assertEquals(150, sent.getHeight());

        // Delete restarts Profile and sets the server's photo back to no-image.
        photoMenu(profile, R.id.ll_prof_delete);
        Intent reopened = nextStarted(profile);
        assertEquals(Profile.class.getName(), reopened.getComponent().getClassName());
        assertEquals("no-image", server.users.get("teacher").photo);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureThatCannotBeReadSaysSo() throws Exception {
        Profile profile = profile("teacher", "pass1234", "u1", "teacher");
        photoMenu(profile, R.id.ll_prof_camera);
        // A camera result with no data extra must show load_image_failed rather than upload
        // anything.
        shadowOf(profile).receiveResult(nextStarted(profile), Activity.RESULT_OK, new Intent());
        assertEquals(app.getString(R.string.load_image_failed), dialogMessage());

        Uri picked = Uri.parse("content://kr.ac.velverio.photos/picked/7");
        // The fake cursor gives index 0 for any column and null for any string, so whatever the
        // screen reads from the picked URI is null. That pick also ends in load_image_failed, with
        // the server's photo still no-image.
        shadowOf(app.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return null; }
            @Override public void close() { }
        });
        photoMenu(profile, R.id.ll_prof_album);
        shadowOf(profile).receiveResult(nextStarted(profile), Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(app.getString(R.string.load_image_failed), dialogMessage());
        assertEquals("no-image", server.users.get("teacher").photo);
    }
}

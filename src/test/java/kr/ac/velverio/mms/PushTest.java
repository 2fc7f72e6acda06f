/*
 * Hands push data and device events straight to the app's handlers. The Firebase messaging service
 * named in the manifest gets RemoteMessages and a new token. DeviceUpdateEventReceiver gets boot,
 * power, package-replaced and other broadcasts. Tests check notification 8586, the badge broadcast
 * and the stored count, the saved device id and what the server records about the device.
 */
package kr.ac.velverio.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import kr.ac.velverio.mms.activity.Commons;

/** Jobs 15 and 16: push messages and device updates, handed over as the host would. */
public class PushTest extends AppTestBase {

    /** The messaging service that the manifest names, made as the host makes it. */
    @SuppressWarnings("unchecked")
    private FirebaseMessagingService service() throws Exception {
        // The service class is found by resolving the FCM MESSAGING_EVENT action against this
        // package's manifest. It is built through Robolectric with create(), so onCreate has run
        // before any message arrives.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        return Robolectric.buildService((Class<FirebaseMessagingService>) Class.forName(name)).create().get();
    }

    private RemoteMessage message(String filename, String flag) {
        return message(filename, flag, "기말고사 일정 안내");
    }

    private RemoteMessage message(String filename, String flag, String title) {
        // Every message carries the same body, sender and message_id 1; only title, filename and
        // message_flag vary between tests.
        return new RemoteMessage.Builder("school@fcm").addData("title", title).addData("body", "시간표를 확인하세요.")
                .addData("from_name", "김선생").addData("filename", filename).addData("message_flag", flag)
                .addData("message_id", "1").build();
    }

    private Notification posted() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until notification 8586 is present and returns it. A later post under the same id
        // replaces it, so each call sees the newest one.
        idleUntil(() -> shadowOf(nm).getNotification(8586) != null);
        return shadowOf(nm).getNotification(8586);
    }

    private void pushTo(boolean alrim) {
        // The badge is reset to "3" on each call, so one counted message reads 4.
        prefs().edit().putBoolean("alrim", alrim).putString("badge_count", "3").commit();
    }

    @Test
    public void aMessageWithoutImageIsNotifiedAndRaisesTheBadge() throws Exception {
        pushTo(true);
        service().onMessageReceived(message("no-image", "common"));
        Notification n = posted();
        assertEquals("default", n.getChannelId());
        assertEquals("기말고사 일정 안내", n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.extras.get(Notification.EXTRA_PICTURE));
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        // Worked case: the stored "3" plus this message gives 4, sent as an int extra on the first
        // broadcast and stored as the string "4".
        assertEquals(4, badge.getIntExtra("badge_count", -1));
        assertEquals("4", prefs().getString("badge_count", ""));
    }

    @Test
    public void anImageIsLoadedFromTheServerOrLeftOut() throws Exception {
        pushTo(true);
        service().onMessageReceived(message("notice.png", "common"));
        assertNotNull(posted().extras.get(Notification.EXTRA_PICTURE));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        service().onMessageReceived(message("missing.png", "common"));
        assertNull(posted().extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void aMessageWaitingForItsImageKeepsItsOwnText() throws Exception {
        pushTo(true);
        FirebaseMessagingService service = service();
        service.onMessageReceived(message("notice.png", "common"));
        // Two messages arrive back to back, the first with an image. Once a picture appears, the
        // notification must still carry the first message's title, not the second's.
        service.onMessageReceived(message("no-image", "common", "도서관 휴관"));
        idleUntil(() -> posted().extras.get(Notification.EXTRA_PICTURE) != null);
        assertEquals("기말고사 일정 안내", posted().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void alrimOffPostsNothingButTheDuplicationWarning() throws Exception {
        pushTo(false);
        service().onMessageReceived(message("no-image", "common"));
        // With alrim false nothing at all is posted after half a second. A duplication_device flag
        // is posted anyway, titled with the duplication_device string.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());

        service().onMessageReceived(message("no-image", "duplication_device"));
        assertEquals(app.getString(R.string.duplication_device), posted().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aNewTokenIsSavedAsTheDeviceId() throws Exception {
        service().onNewToken("token-1");
        assertEquals("token-1", prefs().getString("device_id", ""));
    }

    private void receive(Intent intent) {
        new DeviceUpdateEventReceiver().onReceive(app, intent);
    }

    private void savedStudent(String phone) throws Exception {
        saveUser("student", "pass5678", "u2", "이학생", "S", phone);
    }

    @Test
    public void bootPostsTheDeviceToTheServer() throws Exception {
        // The phone is saved in +82 form, and the server receives it with that prefix replaced by
        // 0. The wait ends when the server has stored a version.
        savedStudent("+821087654321");
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idleUntil(() -> !server.users.get("student").version.isEmpty());
        assertEquals("01087654321", server.users.get("student").phone);
        assertTrue(server.users.get("student").deviceId.startsWith("stub-token-"));
        // The version posted is the app's version code written as decimal text.
        assertEquals(String.valueOf(Commons.getVersionCode(app)), server.users.get("student").version);
    }

    @Test
    public void powerAndOwnReplacementPostButOthersDoNot() throws Exception {
        savedStudent("01087654321");
        // Neither another package's replacement nor a c2dm RECEIVE intent may post. The test idles
        // the looper, sleeps 300 ms of real time and idles again before checking that version is
        // still empty.
        receive(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
        receive(new Intent("com.google.android.c2dm.intent.RECEIVE"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", server.users.get("student").version);

        receive(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:kr.ac.velverio.mms")));
        idleUntil(() -> !server.users.get("student").version.isEmpty());
        // The version is cleared between the two positive cases, so the power event must post
        // again on its own.
        server.users.get("student").version = "";
        receive(new Intent(Intent.ACTION_POWER_CONNECTED));
        idleUntil(() -> !server.users.get("student").version.isEmpty());
    }

    @Test
    public void noSavedPhoneSendsNothing() throws Exception {
        // An empty saved phone posts nothing, checked with the same mix of looper and real time as
        // the negative cases above.
        savedStudent("");
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", server.users.get("student").version);
    }
}

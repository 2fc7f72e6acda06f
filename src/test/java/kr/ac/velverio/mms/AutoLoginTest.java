/*
 * Tests what Splash does at launch for a saved student. It logs in against the stub server, stores
 * the device's phone and token, and moves to the inbox, the phone check or Login depending on the
 * reply. Helpers set the number the shadow TelephonyManager reports and press buttons on the
 * latest alert. Each test shapes the server's user record or version before launching, then reads
 * the started intent, the dialog text, and both preferences and server state. The last two tests
 * answer runtime permission requests by hand through an ActivityController.
 */
package kr.ac.velverio.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import kr.ac.velverio.mms.activity.AlrimFrame;
import kr.ac.velverio.mms.activity.AuthPhone;
import kr.ac.velverio.mms.activity.Login;
import kr.ac.velverio.mms.activity.Splash;

/** Job 3: a saved user logs in again at launch and updates the device. */
public class AutoLoginTest extends AppTestBase {

    @Before
    public void savedStudent() throws Exception {
        // The saved phone is empty, so unless a test sets a device number, the launch goes to the
        // phone check.
        saveUser("student", "pass5678", "u2", "이학생", "S", "");
    }

    private void devicePhone(String number) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
    }

    private Activity launch() {
        return start(Splash.class, new Intent(app, Splash.class));
    }

    private void click(int which) {
        latestAlert().getButton(which).performClick();
    }

    @Test
    public void savedUserGoesStraightToTheInbox() {
        // The international form must end up stored in the domestic 010 form, both in preferences
        // and on the server.
        devicePhone("+821087654321");
        Activity splash = launch();
        assertEquals(AlrimFrame.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals("01087654321", prefs().getString("phone", ""));
        assertEquals("01087654321", server.users.get("student").phone);
        // The server must now hold a token with the stub-token- prefix, and device_id must hold
        // the same value.
        assertTrue(server.users.get("student").deviceId.startsWith("stub-token-"));
        assertEquals(server.users.get("student").deviceId, prefs().getString("device_id", ""));
    }

    @Test
    public void anotherRegisteredDeviceIsReplacedOnConfirm() {
        devicePhone("01087654321");
        // A different registered MAC makes login answer with the device-change prompt. Confirming
        // must overwrite the MAC, and cancelling must keep it.
        server.users.get("student").mac = "AA:BB:CC:DD:EE:FF";
        Activity splash = launch();
        assertEquals(app.getString(R.string.splash_code_04), dialogMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AlrimFrame.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(!server.users.get("student").mac.equals("AA:BB:CC:DD:EE:FF"));
    }

    @Test
    public void cancellingTheDeviceChangeLogsOut() {
        devicePhone("01087654321");
        server.users.get("student").mac = "AA:BB:CC:DD:EE:FF";
        Activity splash = launch();
        dialogMessage();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Login.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertEquals("", prefs().getString("usr_id", "x"));
        assertEquals("AA:BB:CC:DD:EE:FF", server.users.get("student").mac);
    }

    @Test
    public void anOlderVersionOpensTheStorePage() {
        devicePhone("01087654321");
        // Raising the server's version to 2 puts the installed app behind it, so the positive
        // button opens the store listing for this package.
        server.version = 2;
        Activity splash = launch();
        assertEquals(app.getString(R.string.splash_code_03), dialogMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        Intent store = nextStarted(splash);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=kr.ac.velverio.mms"));
    }

    @Test
    public void otherCodesShowTheirMessages() {
        // An all-zero number draws the no-mobile message, and its positive button returns to
        // Login.
        devicePhone("01000000000");
        Activity splash = launch();
        assertEquals(app.getString(R.string.splash_no_mobile), dialogMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Login.class.getName(), nextStarted(splash).getComponent().getClassName());

        // The same saved user is launched a second time; an inactive account shows its own code.
        server.users.get("student").active = false;
        launch();
        assertEquals(app.getString(R.string.splash_code_05), dialogMessage());
    }

    @Test
    public void noReplyOffersEndAndRetry() throws Exception {
        devicePhone("01087654321");
        // With the server stopped, the reply is empty, and the alert carries retry on its negative
        // button.
        server.stop();
        Activity splash = launch();
        assertEquals(app.getString(R.string.common_code_01), dialogMessage());
        assertEquals(app.getString(R.string.retry), latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The server restarts on the same fixed port, so the address the app posts to still
        // reaches it when retry is pressed.
        server = stubs.SchoolServer.start(stubs.SchoolServer.PORT);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(AlrimFrame.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void noPhoneNumberOpensThePhoneCheck() {
        // No device number is set here, so Splash passes the user id on to AuthPhone.
        Activity splash = launch();
        Intent next = nextStarted(splash);
        assertEquals(AuthPhone.class.getName(), next.getComponent().getClassName());
        assertEquals("u2", next.getStringExtra("usr_id"));
    }

    /** The system's permission dialog: the screen pauses, the answer comes back, the screen resumes. */
    private ShadowActivity.PermissionsRequest answer(ActivityController<Splash> controller, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // The permission dialog is itself a started activity, so its intent is kept and the result
        // is returned to it.
        Intent asked = shadowOf(controller.get()).getNextStartedActivity();
        // Pausing before the result and resuming after it follows the order a device uses when a
        // dialog covers the screen.
        controller.pause();
        // The grant has to reach the application before the result arrives, so any check made on
        // resume already sees it.
        if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
        // The extras carry the requested names and one result per request, under the keys the
        // framework reads to turn an activity result into a permission result.
        shadowOf(controller.get()).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        controller.resume();
        return request;
    }

    @Test
    public void grantingThePermissionsLogsInOnce() {
        devicePhone("01087654321");
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS", "android.permission.READ_PHONE_NUMBERS");
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class, new Intent(app, Splash.class)).setup();
        // Permissions are asked one per request, notifications first and then phone numbers. Each
        // is answered before the next request is read.
        assertEquals("android.permission.POST_NOTIFICATIONS", answer(controller, true).requestedPermissions[0]);
        assertEquals("android.permission.READ_PHONE_NUMBERS", answer(controller, true).requestedPermissions[0]);
        assertEquals(AlrimFrame.class.getName(), nextStarted(controller.get()).getComponent().getClassName());
        // Runs the looper for about a second after the inbox starts, so a second login set off by
        // the later resume would show up as another started activity.
        long end = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void refusingThePhonePermissionEndsWithoutAskingAgain() {
        shadowOf(app).denyPermissions("android.permission.READ_PHONE_NUMBERS");
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class, new Intent(app, Splash.class)).setup();
        ShadowActivity.PermissionsRequest request = answer(controller, false);
        assertTrue(controller.get().isFinishing());
        // The last request is still the one just answered, which shows that nothing was asked
        // again after the refusal.
        assertSame(request, shadowOf(controller.get()).getLastRequestedPermission());
    }
}

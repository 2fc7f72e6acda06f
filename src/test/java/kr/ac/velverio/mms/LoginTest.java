/*
 * Types credentials into a new Login screen and presses its button, then checks the server fixture
 * and the shared preferences. A success stores the server's reply and the ciphered credentials and
 * moves on to Splash. A blank id, a wrong password, an unknown user, no reply and no network each
 * show their own dialog text.
 */
package kr.ac.velverio.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;

import kr.ac.velverio.mms.activity.Commons;
import kr.ac.velverio.mms.activity.Login;
import kr.ac.velverio.mms.activity.Splash;

/** Job 2: logging in. */
public class LoginTest extends AppTestBase {

    /**
     * Each call starts a fresh Login. Text is set directly on the EditTexts, so no key events take
     * part.
     */
    private Login typeAndLogIn(String id, String password) {
        Login login = start(Login.class, new Intent(app, Login.class));
        ((EditText) login.findViewById(R.id.et_login_id)).setText(id);
        ((EditText) login.findViewById(R.id.et_login_pw)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    @Test
    public void loginSavesTheUserAndOpensSplash() throws Exception {
        Login login = typeAndLogIn("student", "pass5678");
        assertEquals(Splash.class.getName(), nextStarted(login).getComponent().getClassName());
        // u2 is the key the server returns for this user, and it is stored as usr_id. The login id
        // and password are kept as the trimmed Commons.encrypt output, never as the typed text.
        assertEquals("u2", prefs().getString("usr_id", ""));
        assertEquals(Commons.encrypt("student").trim(), prefs().getString("login_id", ""));
        assertEquals(Commons.encrypt("pass5678").trim(), prefs().getString("login_pw", ""));
        assertEquals("이학생", prefs().getString("usr_name", ""));
        assertEquals("S", prefs().getString("usr_type", ""));
        assertTrue(prefs().getBoolean("is_only_student", false));
        assertTrue(prefs().getBoolean("alrim", false) && prefs().getBoolean("vibrate", false));
        assertTrue(login.isFinishing());
    }

    @Test
    public void aTeacherIsNotOnlyAStudent() {
        // The fixture user's type is changed to T,S before logging in. That combined type is
        // stored as given and turns is_only_student false.
        server.users.get("teacher").type = "T,S";
        nextStarted(typeAndLogIn("teacher", "pass1234"));
        assertEquals("T,S", prefs().getString("usr_type", ""));
        assertTrue(!prefs().getBoolean("is_only_student", true));
    }

    @Test
    public void refusalsShowTheirMessages() {
        // The three refusals run on separate Login screens in one test. The last assert shows that
        // none of them wrote usr_id.
        typeAndLogIn("  ", "pass5678");
        assertEquals(app.getString(R.string.empty_login_info), dialogMessage());
        typeAndLogIn("student", "wrong");
        assertEquals(app.getString(R.string.login_code_03), dialogMessage());
        typeAndLogIn("nobody", "pass5678");
        assertEquals(app.getString(R.string.common_code_01), dialogMessage());
        assertEquals("", prefs().getString("usr_id", ""));
    }

    @Test
    public void noReplyAndNoConnectionShowTheirMessages() {
        // A stopped server gives empty_output. Once the active network info is also removed, the
        // message becomes is_conn instead, with the server still down.
        server.stop();
        typeAndLogIn("student", "pass5678");
        assertEquals(app.getString(R.string.empty_output), dialogMessage());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        typeAndLogIn("student", "pass5678");
        assertEquals(app.getString(R.string.is_conn), dialogMessage());
    }
}

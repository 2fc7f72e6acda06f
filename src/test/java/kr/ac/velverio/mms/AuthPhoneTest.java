/*
 * Drives the phone check screen for a student whose saved phone and server phone are both empty.
 * The setup launches Splash and follows the first activity it starts, and the cast proves that
 * this activity is AuthPhone. Each test fills the number field, presses the request button and
 * types codes read back from the stub server's authCodes entry for the user id. The checks cover
 * how the confirm button's enabled state follows the typed code, the refusal messages, and where a
 * confirmed code or the back key leads.
 */
package kr.ac.velverio.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;

import kr.ac.velverio.mms.activity.AlrimFrame;
import kr.ac.velverio.mms.activity.AuthPhone;
import kr.ac.velverio.mms.activity.Login;
import kr.ac.velverio.mms.activity.Splash;

/** Job 4: the phone check of a user whose device gives no number. */
public class AuthPhoneTest extends AppTestBase {
    private AuthPhone auth;

    @Before
    public void openFromSplash() throws Exception {
        saveUser("student", "pass5678", "u2", "이학생", "S", "");
        // Clearing the server's copy as well leaves no number anywhere, so the launch has to land
        // on the phone check that the cast below expects.
        server.users.get("student").phone = "";
        Activity splash = start(Splash.class, new Intent(app, Splash.class));
        auth = (AuthPhone) follow(nextStarted(splash));
    }

    private void request(String number) {
        ((EditText) auth.findViewById(R.id.phoneNum)).setText(number);
        auth.findViewById(R.id.requestNum).performClick();
    }

    /** Types the code one key at a time, as a user does. */
    private void typeCode(String code) {
        EditText field = auth.findViewById(R.id.certificationNum);
        // Clearing first makes each call start from an empty field. Appending one character at a
        // time lets whatever reacts to edits see every length on the way, not just the final text.
        field.setText("");
        for (char c : code.toCharArray()) field.append(String.valueOf(c));
    }

    @Test
    public void confirmedPhoneIsSavedAndOpensTheInbox() {
        request("01087654321");
        assertEquals("01087654321\n" + app.getString(R.string.requestAlert), dialogMessage());
        // The array stored under the user id holds the issued code at index 1. Its first three
        // characters must leave confirm disabled.
        typeCode(server.authCodes.get("u2")[1].substring(0, 3));
        assertTrue(!auth.findViewById(R.id.confirmBtn).isEnabled());
        typeCode(server.authCodes.get("u2")[1]);
        assertTrue(auth.findViewById(R.id.confirmBtn).isEnabled());
        EditText field = auth.findViewById(R.id.certificationNum);
        // Removing the character at index 3 shortens a complete code again, so the button must
        // also disable on deletion.
        field.getText().delete(3, 4);
        assertTrue(!auth.findViewById(R.id.confirmBtn).isEnabled());
        field.setText(server.authCodes.get("u2")[1]);
        assertTrue(auth.findViewById(R.id.confirmBtn).isEnabled());
        auth.findViewById(R.id.confirmBtn).performClick();
        assertEquals(AlrimFrame.class.getName(), nextStarted(auth).getComponent().getClassName());
        assertEquals("01087654321", prefs().getString("phone", ""));
        assertEquals("01087654321", server.users.get("student").phone);
    }

    @Test
    public void badNumbersAndCodesAreRefused() {
        request("");
        assertEquals(app.getString(R.string.emptyPhoneNum), dialogMessage());
        // Nine digits draw the length message instead of a request, while the eleven-digit number
        // below is accepted.
        request("010123456");
        assertEquals(app.getString(R.string.limitLengthNum), dialogMessage());
        // No code has been requested yet, so confirming gives authError04. After a real request, a
        // wrong code gives authError05 instead.
        typeCode("1234");
        auth.findViewById(R.id.confirmBtn).performClick();
        assertEquals(app.getString(R.string.authError04), dialogMessage());
        request("01087654321");
        dialogMessage();
        String code = server.authCodes.get("u2")[1];
        // Picks whichever of the two fixed codes differs from the issued one, so the entry is
        // wrong whatever code the server made.
        typeCode(code.equals("0000") ? "1111" : "0000");
        auth.findViewById(R.id.confirmBtn).performClick();
        assertEquals(app.getString(R.string.authError05), dialogMessage());
        assertEquals("", prefs().getString("phone", ""));
    }

    @Test
    public void backLogsOut() {
        auth.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Login.class.getName(), nextStarted(auth).getComponent().getClassName());
        // The "x" default would come back if the key were gone, so "" shows that usr_id is still
        // stored but has been emptied.
        assertEquals("", prefs().getString("usr_id", "x"));
    }
}

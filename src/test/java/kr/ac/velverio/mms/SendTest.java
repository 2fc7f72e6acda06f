/*
 * Covers AlrimSend, which shows the server's send page in a WebView. The drawer's send entry
 * starts it with the page URL and the stored ciphered login, and the test then posts the page's
 * form itself over HTTP. A finished page load closes the screen with result code 10, which
 * AlrimFrame turns into the sendMessage dialog. Back closes it with result 0.
 */
package kr.ac.velverio.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kr.ac.velverio.mms.activity.AlrimFrame;
import kr.ac.velverio.mms.activity.AlrimSend;
import kr.ac.velverio.mms.activity.Commons;

/** Job 14: sending an alert through the server's send page. */
public class SendTest extends AppTestBase {

    /** Posts the form as the page's browser would; gives the page it ends on. */
    private String post(String url, String form) throws Exception {
        // The reply body must be read for the request to run. Because HttpURLConnection follows
        // redirects by default, the server's 303 leads on to send_ok, and getURL gives that final
        // page.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        conn.getInputStream().readAllBytes();
        return conn.getURL().toString();
    }

    @Test
    public void theSendPageStoresTheAlertAndTheDrawerSaysSent() throws Exception {
        saveUser("teacher", "pass1234", "u1", "김선생", "T", "01012345678");
        AlrimFrame frame = start(AlrimFrame.class, new Intent(app, AlrimFrame.class));
        frame.findViewById(R.id.alrim_send).performClick();
        Intent intent = nextStarted(frame);
        assertEquals(app.getString(R.string.sendPage), intent.getStringExtra("url"));
        AlrimSend send = (AlrimSend) follow(intent);
        WebView web = send.findViewById(R.id.webview);
        // The screen is handed the login id and password exactly as stored, already ciphered.
        assertEquals(prefs().getString("login_id", ""), intent.getStringExtra("login_id"));
        assertEquals(prefs().getString("login_pw", ""), intent.getStringExtra("login_pw"));

        // the page itself, over HTTP on the stand-in, with the login the screen posts
        String login = "login_id=" + URLEncoder.encode(Commons.encrypt("teacher").trim(), "UTF-8")
                + "&login_pw=" + URLEncoder.encode(Commons.encrypt("pass1234").trim(), "UTF-8");
        // The fields match the page's own form: the ciphered login_id and login_pw, title, text,
        // and to naming one user's login rather than all.
        String sent = post(intent.getStringExtra("url"), login + "&title=" + URLEncoder.encode("방학 안내", "UTF-8")
                + "&text=" + URLEncoder.encode("방학은 12월 22일부터입니다.", "UTF-8") + "&to=student");
        assertTrue(server.messages.stream().anyMatch(m -> m.to.equals("student") && m.title.equals("방학 안내")));

        // onPageFinished is called by hand with the URL the post ended on. The screen must then
        // finish with result code 10, and handing that code back to AlrimFrame shows sendMessage.
        shadowOf(web).getWebViewClient().onPageFinished(web, sent);
        assertTrue(send.isFinishing());
        assertEquals(10, shadowOf(send).getResultCode());
        shadowOf(frame).receiveResult(intent, 10, null);
        assertEquals(app.getString(R.string.sendMessage), dialogMessage());
    }

    @Test
    public void backLeavesWithoutSending() throws Exception {
        saveUser("teacher", "pass1234", "u1", "김선생", "T", "01012345678");
        AlrimSend send = start(AlrimSend.class, new Intent(app, AlrimSend.class).putExtra("url", app.getString(R.string.sendPage))
                .putExtra("login_id", "x").putExtra("login_pw", "y").putExtra("title", app.getString(R.string.alrimSender)));
        WebView web = send.findViewById(R.id.webview);
        // A finished load of the send page itself must leave the screen open. Only back closes it,
        // with result code 0, which is RESULT_CANCELED.
        shadowOf(web).getWebViewClient().onPageFinished(web, app.getString(R.string.sendPage));
        assertTrue(!send.isFinishing());
        send.onBackPressed();
        assertTrue(send.isFinishing());
        assertEquals(0, shadowOf(send).getResultCode());
    }
}

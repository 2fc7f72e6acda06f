/*
 * Checks three Commons helpers against the stub server and fixed strings: the form POST task,
 * reading a tag's first value from a parsed reply, and adding dashes to phone numbers. The post
 * helper takes the reply through the delegate callback and waits on the looper for it. The neo
 * helper parses text and takes its first neo element, the root that the login reply and the inline
 * samples share.
 */
package kr.ac.velverio.mms;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import kr.ac.velverio.mms.activity.Commons;

/** The Commons rules the jobs rest on. */
public class CommonsTest extends AppTestBase {
    private final Commons cm = new Commons();

    private String post(String url, HashMap<String, String> form) {
        // A one-element array lets the lambda store the reply, since it cannot assign a local
        // variable.
        String[] reply = new String[1];
        Commons.AsyncPost post = cm.new AsyncPost(form, app);
        post.delegate = output -> reply[0] = output;
        post.execute(url);
        // Waiting for non-null still ends on failure, because a failed post delivers an empty
        // string rather than null.
        idleUntil(() -> reply[0] != null);
        return reply[0];
    }

    private Element neo(String xml) {
        Document doc = cm.getDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return (Element) doc.getElementsByTagName("neo").item(0);
    }

    @Test
    public void asyncPostSendsTheFormAndGivesEmptyOnFailure() throws Exception {
        HashMap<String, String> form = new HashMap<>();
        // The login form carries encrypted, trimmed credentials, and with them the stub answers
        // code 00.
        form.put("usr_id", Commons.encrypt("teacher").trim());
        form.put("usr_pw", Commons.encrypt("pass1234").trim());
        Element reply = neo(post(app.getString(R.string.base_url) + "login", form));
        assertEquals("00", cm.getValue(reply, "code"));
        assertEquals("김선생", cm.getValue(reply, "usr_name"));

        server.stop();
        assertEquals("", post(app.getString(R.string.base_url) + "login", form));
    }

    @Test
    public void getValueReadsTheFirstChildOrNothing() {
        Element neo = neo("<neo><code>00</code><item><code>01</code></item><empty/></neo>");
        assertEquals("00", cm.getValue(neo, "code"));
        assertEquals("", cm.getValue(neo, "empty"));
        assertEquals("", cm.getValue(neo, "missing"));
        // Text that is not XML still ends in an empty value and throws nothing.
        assertEquals("", cm.getValue(neo("not xml"), "code"));
    }

    @Test
    public void phoneNumbersGetTheirDashes() {
        assertEquals("010-1234-5678", cm.FormatStringAsPhoneNumber("01012345678"));
        // Numbers starting 02 keep a two-digit area code, so ten digits split 2-4-4, while 031
        // numbers split 3-3-4.
        assertEquals("02-1234-5678", cm.FormatStringAsPhoneNumber("0212345678"));
        assertEquals("031-123-4567", cm.FormatAlertStringAsPhoneNumber("0311234567"));
        assertEquals("-", cm.FormatStringAsPhoneNumber("-"));
    }
}

package kr.ac.velverio.mms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kr.ac.velverio.mms.R;

/**
 * The server's page for sending an alert, opened with the user's login. When the page reports the
 * alert sent, the screen closes with result 10.
 */
public class AlrimSend extends AppCompatActivity {

    /** The page the server shows once an alert is sent. */
    private static final String SENT_PAGE = "send_ok";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alrim_send);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.tv_title_name)).setText(intent.getStringExtra("title"));

        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (url.contains(SENT_PAGE)) {
                    setResult(10);
                    finish();
                }
            }
        });
        try {
            String login = "login_id=" + URLEncoder.encode(intent.getStringExtra("login_id"), "UTF-8")
                    + "&login_pw=" + URLEncoder.encode(intent.getStringExtra("login_pw"), "UTF-8");
            webView.postUrl(intent.getStringExtra("url"), login.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            finish();
        }
    }
}

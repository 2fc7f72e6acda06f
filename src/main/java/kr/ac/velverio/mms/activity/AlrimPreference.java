/*
 * Shows the alert settings screen. It inflates the preferences from an XML resource, puts a
 * toolbar with a title and a close button above the preference list, and reads the stored usr_id.
 * It also takes async replies, which dismiss the progress dialog and close the screen. Back and
 * the close button simply finish it.
 */
package kr.ac.velverio.mms.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import java.util.HashMap;

import kr.ac.velverio.mms.R;

public class AlrimPreference extends PreferenceActivity implements Commons.AsyncResponse {
    private static String TAG = "Preference";
    Activity activity = this;
    PreferenceActivity context = this;
    Context mContext = this;
    Commons cm = new Commons();
    Commons.AsyncPost asyncPost = null;
    Commons.TransparentProgressDialog dialog = null;
    Commons.AsyncResponse asyncResponse = this;

    private HashMap<String, String> mData = null;

    String usr_id = "";
    String async_flag = "";

    Boolean is_alrim = false;
    Boolean popup = false;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d(TAG, "OnCreate");

        // 헤더를 포함한 XML 레이아웃 파일을 직접 불러와서
        // 인플레이트 시킨다.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        // The list's third ancestor is cast to LinearLayout, so this relies on that nesting of the
        // preference layout; index 0 places the toolbar above the list.
        Toolbar bar;
        bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);

        root.addView(bar, 0); // insert at top

        addPreferencesFromResource(R.xml.alrim_preferences);

        ((TextView) findViewById(R.id.preference_title)).setText(R.string.pref_alrim);
        findViewById(R.id.iv_talkbar_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Stored user id, empty when none is saved.
        usr_id = PreferenceManager.getDefaultSharedPreferences(this).getString("usr_id", "");
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Any reply closes the screen; dialog is dereferenced without a null check, so it must already
     * hold a progress dialog.
     */
    @Override
    public void processFinish(String output) {
        dialog.dismiss();
        finish();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "Preferences :: on Destroy");

        super.onDestroy();

    }
}

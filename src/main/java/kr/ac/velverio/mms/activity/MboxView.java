/*
 * Shows one alert built from the extras that the list passed in, and lets the user act on it.
 * Tapping the sender opens Profile, the attachment row opens MboxImageView, and delete posts to
 * the server after a confirm dialog. When the "new" extra equals "new", opening the screen itself
 * posts a read notice. Both posts send the saved usr_id with this alert's message_id and datetime.
 * Only the delete reply comes back to processFinish, which closes the screen when the code is 00.
 */
package kr.ac.velverio.mms.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import kr.ac.velverio.mms.R;

import org.w3c.dom.Element;

/**
 * One alert opened from a list: its text, its attachment (MboxImageView) and its sender (Profile).
 * Opened from the new list it is marked read; delete removes it and returns to the list.
 */
public class MboxView extends AppCompatActivity implements Commons.AsyncResponse {

    private static final String TAG = "MboxView";

    /**
     * AsyncPost is an inner class of Commons, so every request is created through this instance.
     */
    Commons cm = new Commons();
    /**
     * This holds only the latest request, and a read and a delete may both be in flight at once.
     */
    Commons.AsyncPost asyncPost = null;
    /**
     * These are set in onCreate and sent with every post. An extra missing from the intent leaves
     * a field null, and AsyncPost then sends that field empty.
     */
    private String usr_id = "", message_id = "", datetime = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mbox_view);

        final Intent intent = getIntent();
        message_id = intent.getStringExtra("message_id");
        datetime = intent.getStringExtra("datetime");
        final String file_flag = intent.getStringExtra("file_flag");
        // The viewer's id comes from preferences, not from the intent.
        usr_id = PreferenceManager.getDefaultSharedPreferences(this).getString("usr_id", "");

        ((TextView) findViewById(R.id.tv_mv_title)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.tv_mv_sender)).setText(intent.getStringExtra("name"));
        ((TextView) findViewById(R.id.tv_mv_date)).setText(datetime);
        ((TextView) findViewById(R.id.tv_mv_msg)).setText(intent.getStringExtra("message"));

        findViewById(R.id.iv_mv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.tv_mv_sender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent profile = new Intent(MboxView.this, Profile.class);
                // The profile shown is the sender's, taken from sender_id, not the viewer's
                // usr_id.
                profile.putExtra("usr_id", intent.getStringExtra("sender_id"));
                startActivity(profile);
            }
        });

        // "N" marks an alert without attachment; otherwise file_flag is the file's name.
        if (file_flag == null || file_flag.equals("N")) {
            findViewById(R.id.ll_mv_attach).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tv_mv_attach_title)).setText(file_flag);
            findViewById(R.id.ll_mv_attach).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent image = new Intent(MboxView.this, MboxImageView.class);
                    // The image URL is the file_url string resource followed directly by the file
                    // name.
                    image.putExtra("image_url", getString(R.string.file_url) + file_flag);
                    image.putExtra("image_name", file_flag);
                    startActivity(image);
                }
            });
        }

        findViewById(R.id.iv_mv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Because the dialog is not cancelable, only its buttons close it, and only
                // confirm posts the delete.
                new AlertDialog.Builder(new ContextThemeWrapper(MboxView.this, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light))
                        .setMessage(getString(R.string.alrim_delete_confirm)).setCancelable(false)
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int id) {
                                onAsyncTaskProcess("delete");
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .create().show();
            }
        });

        // Comparing from the literal side means a missing extra simply counts as not new.
        if ("new".equals(intent.getStringExtra("new"))) {
            onAsyncTaskProcess("read");
        }
    }

    /** Posts alrim_mview/ + type ("read" or "delete") for this alert. */
    private void onAsyncTaskProcess(String type) {
        HashMap<String, String> mData = new HashMap<>();
        mData.put("usr_id", usr_id);
        mData.put("message_id", message_id);
        mData.put("message_date", datetime);
        asyncPost = cm.new AsyncPost(mData, getApplicationContext());
        // Only the delete's reply is awaited: a read needs nothing back.
        if (type.equals("delete")) asyncPost.delegate = this;
        // For example, type "delete" posts to base_url followed by alrim_mview/delete.
        asyncPost.execute(getString(R.string.base_url) + "alrim_mview/" + type);
    }

    @Override
    public void processFinish(String output) {
        Log.d(TAG, "delete output : " + output);
        String code = "";
        try {
            // The reply is expected to hold a neo element containing code. A failed request gives
            // "", which parses to an empty document, so code stays "" and the error toast shows.
            code = cm.getValue((Element) cm.getDocument(new ByteArrayInputStream(output.getBytes("utf-8")))
                    .getElementsByTagName("neo").item(0), "code");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.toString());
        }
        if (code.equals("00")) {
            Toast.makeText(getApplicationContext(), getString(R.string.alrim_delete_code_00), Toast.LENGTH_SHORT).show();
            // The screen closes only after the server confirms the delete. On any other code the
            // user stays here.
            finish();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.get_data_error), Toast.LENGTH_SHORT).show();
        }
    }
}

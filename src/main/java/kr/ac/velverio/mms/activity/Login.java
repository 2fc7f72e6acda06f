/*
 * Sign-in screen that reads an ID and a password, encrypts both with Commons.encrypt, and POSTs
 * them to the base URL's "login" endpoint through Commons.AsyncPost. The activity sets itself as
 * that task's delegate, so the server reply arrives in processFinish. An XML reply with code "00"
 * stores the user's fields and default settings in the default SharedPreferences and hands over to
 * Splash. Other codes, parse errors and empty replies show dialogs instead. The click handler must
 * fill usr_id and usr_pw before the reply comes back, because processFinish saves those same
 * fields.
 */
package kr.ac.velverio.mms.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import kr.ac.velverio.mms.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Login extends AppCompatActivity implements Commons.AsyncResponse {

    private static final String TAG = "LOGIN";

    /**
     * Aliases for this, so the anonymous listeners below can reach the activity, since this inside
     * them means the listener.
     */
    Activity activity = this;
    AppCompatActivity mContext = this;
    EditText et_id, et_pw;
    TextView tv_content;
    Commons cm = new Commons();
    /**
     * Created per login attempt; asyncResponse holds this activity so the click listener can pass
     * it as the task's delegate.
     */
    Commons.AsyncPost asyncPost = null;
    Commons.AsyncResponse asyncResponse = null;
    /**
     * Kept as a field so processFinish can dismiss the spinner that the click handler showed.
     */
    Commons.TransparentProgressDialog dialog = null;
    /**
     * usr_id and usr_pw first hold the trimmed input, then its encrypted form; processFinish later
     * stores them as login_id and login_pw.
     */
    private String usr_id = "";
    private String usr_pw = "";
    private String usr_name = "";
    private String usr_type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "On Create");
        // Set before any click can happen, because the anonymous listener cannot refer to the
        // activity as this.
        asyncResponse = this;
        // Registered in Commons.actList so that every exit path here, which finishes each activity
        // in that list, also closes this one. It leaves the list in onDestroy.
        Commons.actList.add(activity);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        ((TextView) findViewById(R.id.login_title)).setText(getString(R.string.login_title));
        et_id = findViewById(R.id.et_login_id);
        et_pw = findViewById(R.id.et_login_pw);
        tv_content = findViewById(R.id.tv_login_content);

        et_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        Spanned style = Html.fromHtml(getString(R.string.login_content));

        tv_content.setText(style);

        // From API 33 the notification permission has to be requested at runtime; the request uses
        // code 100.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        100
                );
            }
        }

        cm.checkPermission(activity);

        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed first, so input of only spaces becomes "" and gets the
                // empty_login_info dialog instead of a request.
                usr_id = et_id.getText().toString().trim();
                usr_pw = et_pw.getText().toString().trim();
                if (!usr_id.equals("") && !usr_pw.equals("")) {
                    // Without a connection, the dialog's button finishes every activity in
                    // Commons.actList rather than letting the user retry.
                    if (cm.GetConnectStatus(mContext)) {
                        dialog = cm.new TransparentProgressDialog(mContext, R.drawable.progress);
                        dialog.show();

                        String url = getString(R.string.base_url) + "login";
                        // If encryption throws, the stack trace is printed and the request still
                        // goes out with whatever usr_id and usr_pw hold at that point.
                        try {
                            usr_id = Commons.encrypt(usr_id).trim();
                            usr_pw = Commons.encrypt(usr_pw).trim();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        HashMap<String, String> mData = new HashMap<String, String>();
                        mData.put("usr_id", usr_id);
                        mData.put("usr_pw", usr_pw);
                        // Only the key names are logged, not the values.
                        Log.e(TAG, "mData -- > " + mData.keySet());
                        asyncPost = cm.new AsyncPost(mData, getApplicationContext());
                        // The delegate is set before execute, so the finished task can call
                        // processFinish on this activity.
                        asyncPost.delegate = asyncResponse;
                        asyncPost.execute(url);

                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                        builder.setMessage(getString(R.string.is_conn)).setCancelable(false).setPositiveButton(getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        for (int i = 0; i < Commons.actList.size(); i++) {
                                            Commons.actList.get(i).finish();
                                        }
                                        dialog.cancel();
                                    }
                                });
                        builder.create().show();
                    }

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                    builder.setMessage(getString(R.string.empty_login_info)).setCancelable(false).setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 gets a reaction: a grant does nothing, while a denial or an empty
        // result shows the permission2 dialog, whose button finishes every tracked activity.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                    builder.setMessage(getString(R.string.permission2)).setCancelable(false).setPositiveButton(getString(R.string.end),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    for (int i = 0; i < Commons.actList.size(); i++) {
                                        Commons.actList.get(i).finish();
                                    }
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                }
        }
    }

    @Override
    public void processFinish(String output) {
        Log.e(TAG, "Login OUTPUT   --------------------------------------> " + output);

        // The spinner is dismissed first, whatever the outcome, so none of the dialogs below open
        // on top of it.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        // An empty reply skips parsing and shows empty_output; confirming that dialog closes every
        // tracked activity.
        if (!output.equals("")) {
            Commons cm = new Commons();
            Document document;
            try {
                // The reply string is turned back into UTF-8 bytes so cm.getDocument can parse it
                // as an XML stream.
                InputStream is = new ByteArrayInputStream(output.getBytes("utf-8"));
                document = cm.getDocument(is);

                // The status comes from the "code" child of the first "neo" element; "00" is the
                // only success code.
                Element root = (Element) document.getElementsByTagName("neo").item(0);
                String code = cm.getValue(root, "code");
                if (code.equals("00")) {

                    // usr_name, usr_type and return_key are each the text of the first child of
                    // the first element with that tag.
                    usr_name = document.getElementsByTagName("usr_name").item(0).getFirstChild().getNodeValue();

                    usr_type = document.getElementsByTagName("usr_type").item(0).getFirstChild().getNodeValue();
                    Boolean is_only_student = true;
                    // usr_type is a comma-separated list of codes, e.g. "S,G" splits into "S" and
                    // "G". Any code other than S or G means the user is not only a student.
                    String[] usr_types = usr_type.split(",");

                    // A single foreign code clears the flag; for example "S,P" gives false, while
                    // "G" alone keeps it true.
                    for (int i = 0; i < usr_types.length; i++) {
                        if (!usr_types[i].equals("S") && !usr_types[i].equals("G")) {
                            is_only_student = false;
                        }
                    }
                    Log.d(TAG, "is_only_student  -->" + is_only_student);
                    // The server's return_key is saved as "usr_id", while the encrypted login ID
                    // in this.usr_id is saved as "login_id".
                    String return_key = document.getElementsByTagName("return_key").item(0).getFirstChild().getNodeValue();

                    // commit writes synchronously, so Splash can read these keys as soon as it
                    // starts.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor prefEditor = prefs.edit();
                    prefEditor.putString("usr_id", return_key);
                    prefEditor.putString("login_id", this.usr_id);
                    prefEditor.putString("login_pw", this.usr_pw);
                    prefEditor.putString("usr_name", this.usr_name);
                    prefEditor.putString("usr_type", this.usr_type);
                    prefEditor.putBoolean("is_only_student", is_only_student);
                    // Every successful login turns auto_login and every notification and menu
                    // setting back on.
                    prefEditor.putBoolean("auto_login", true);
                    prefEditor.putBoolean("popup", true);
                    prefEditor.putBoolean("alrim", true);
                    prefEditor.putBoolean("sound", true);
                    prefEditor.putBoolean("vibrate", true);
                    prefEditor.putBoolean("slidemenu_show", true);
                    prefEditor.commit();

                    Intent intent = new Intent(mContext, Splash.class);
                    // Splash is started and then this screen finishes, so Back from Splash does
                    // not return to the login form.
                    startActivityForResult(intent, 0);
                    finish();
                } else {
                    String msg;
                    // Codes 01, 02 and 03 have their own messages; any other code that is not "00"
                    // falls back to common_code_01.
                    if (code.equals("01")) {
                        msg = getString(R.string.common_code_01);
                    } else if (code.equals("02")) {
                        msg = getString(R.string.common_code_02);
                    } else if (code.equals("03")) {
                        msg = getString(R.string.login_code_03);
                    } else {
                        msg = getString(R.string.common_code_01);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                    builder.setMessage(msg).setCancelable(false).setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();

                    dialog.dismiss();
                }
            } catch (IOException e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                builder.setMessage(getString(R.string.async_xml_error)).setCancelable(false).setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                for (int i = 0; i < Commons.actList.size(); i++) {
                                    Commons.actList.get(i).finish();
                                }
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
            builder.setMessage(getString(R.string.empty_output)).setCancelable(false).setPositiveButton(getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            for (int i = 0; i < Commons.actList.size(); i++) {
                                Commons.actList.get(i).finish();
                            }
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * 뒤로가기 두번 눌러 어플 종료
     */
    Boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        // A second press while the flag is still set finishes every activity in Commons.actList
        // and consumes the press.
        if (doubleBackToExitPressedOnce) {
            for (int i = 0; i < Commons.actList.size(); i++) {
                Commons.actList.get(i).finish();
            }
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(getApplicationContext(), getString(R.string.back_pressed), Toast.LENGTH_SHORT).show();

        // The first press sets the flag and shows the hint toast; this runnable clears the flag
        // 2500 ms later, so the second press must come within 2.5 seconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2500);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the shared list keeps later finish loops from reaching this destroyed activity.
        Commons.actList.remove(activity);
    }

}

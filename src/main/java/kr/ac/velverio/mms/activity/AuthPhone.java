/*
 * Runs a phone verification screen. The user enters a number and requests a code, which posts
 * "auth"; they then type a four-character code and confirm, which posts "confirm". A successful
 * confirm saves the number in the default shared preferences and posts the device details. After
 * that the screen moves on to AlrimFrame or Login. Every request is built in asyncTask and posted
 * through Commons.AsyncPost, and every reply comes back to processFinish. The field asyncType
 * records which request the current reply belongs to.
 */
package kr.ac.velverio.mms.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import kr.ac.velverio.mms.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Acts as its own AsyncResponse, so each reply from AsyncPost comes back through processFinish.
 */
public class AuthPhone extends AppCompatActivity implements Commons.AsyncResponse {
    private TextView title;
    private EditText phoneNum, certificationNum;
    private Button requestNum, confirmBtn;
    private AppCompatActivity mActivity = null;
    private Context mContext = null;
    private Commons cm = null;
    private Commons.AsyncPost asyncPost = null;
    private Commons.AsyncResponse asyncResponse = null;
    private Commons.TransparentProgressDialog dialog = null;
    /**
     * Form fields of the latest request, replaced with a new map on every asyncTask call.
     */
    HashMap<String, String> mData = null;
    private String mUrl = "";
    private String usr_id = "";
    private String device_type = "";
    private String device_id = "";
    private String version_code = "";
    private String mac_address = "";
    private Toolbar toolbar = null;
    /**
     * Read from the phone field only when the request button passes validation. Confirm and
     * device_update reuse it, so they send the last requested number, not whatever the field holds
     * now.
     */
    private String strPhoneNum = "";
    private String flag = "";
    private String confirm_auth_token = "";
    /**
     * Set by asyncTask just before posting and read by processFinish to pick the success branch.
     * It is cleared after a successful confirm or device_update.
     */
    private String asyncType = "";

    private static final String TAG = "AuthPhone";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_phone);

        // Kept so that asyncTask can hand this activity to AsyncPost as its delegate.
        asyncResponse = this;
        mActivity = this;
        mContext = this;
        cm = new Commons();

        // setLayout must run before setEvent, because the listeners attach to the views it looks
        // up.
        setDefaultData();
        setLayout();
        setEvent();
    }

    /**
     * default 데이타 셋팅
     **/
    private void setDefaultData() {
        // Extras from the launching Intent. The version code arrives under the key "version", and
        // getStringExtra yields null for any key the caller did not set.
        Intent intent = getIntent();
        usr_id = intent.getStringExtra("usr_id");
        device_type = intent.getStringExtra("device_type");
        device_id = intent.getStringExtra("device_id");
        version_code = intent.getStringExtra("version");
        mac_address = intent.getStringExtra("mac_address");
    }

    /**
     * 레이아웃 셋팅
     **/
    private void setLayout() {
        toolbar = findViewById(R.id.toolbar);
        title = findViewById(R.id.auth_title);
        phoneNum = findViewById(R.id.phoneNum);
        requestNum = findViewById(R.id.requestNum);
        certificationNum = findViewById(R.id.certificationNum);
        confirmBtn = findViewById(R.id.confirmBtn);

        title.setText(getString(R.string.auth_phone_title));
        // Stays disabled until the text watcher sees a code of the right length.
        confirmBtn.setEnabled(false);
    }

    /**
     * 이벤트 셋팅
     **/
    private void setEvent() {
        requestNum.setOnClickListener(onClickListener);
        confirmBtn.setOnClickListener(onClickListener);
        certificationNum.addTextChangedListener(textWatcher);
    }

    private Button.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Request branch. An empty field shows emptyPhoneNum, and fewer than 10 characters
            // shows limitLengthNum. Only input of 10 or more characters posts "auth", so
            // "123456789" (9 characters) is rejected and "1234567890" is sent.
            if (view == requestNum) {
                strPhoneNum = phoneNum.getText().toString();
                String msg = "";
                if (!strPhoneNum.equals("")) {
                    if (strPhoneNum.length() < 10) {
                        //정상적인 전화번호를 입력해주세요.
                        msg = getString(R.string.limitLengthNum);
                    } else {
                        asyncTask("auth");
                    }
                } else if (strPhoneNum.equals("")) {
                    //전화번호를 입력해주세요.
                    msg = getString(R.string.emptyPhoneNum);
                }

                // msg stays empty when the request was posted, so a dialog appears only for a
                // validation failure.
                if (!msg.equals("")) {
                    alert(msg);
                }
            } else if (view == confirmBtn) {
                // Sends whatever the code field holds. The watcher only enables this button while
                // that text is exactly four characters long.
                confirm_auth_token = certificationNum.getText().toString();
                asyncTask("confirm");
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Logs the new length and the edited range at error level on every keystroke.
            Log.e(TAG, "before s -- > " + s.length());
            Log.e(TAG, "before start -- > " + start);
            Log.e(TAG, "before before -- > " + before);
            Log.e(TAG, "before count -- > " + count);
            // The confirm button is enabled only while the code field holds all four digits,
            // typed or pasted. Any shorter code disables it again.
            if (s.length() == 4) {
                confirmBtn.setEnabled(true);
            } else {
                confirmBtn.setEnabled(false);
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * 다이얼로그 alert 설정
     *
     * @param _msg String
     **/
    private void alert(final String _msg) {
        // The dialog is built and shown inside runOnUiThread, so alert can be called from a
        // network callback as well as from a click. It is not cancelable, so only the confirm
        // button closes it.
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alt_bld.setMessage(_msg).setCancelable(false)
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }

                        });

                AlertDialog alert = alt_bld.create();

                alert.show();
            }
        });
    }

    /**
     * asyncTask 셋팅
     **/
    private void asyncTask(String type) {
        mData = new HashMap<String, String>();
        // The default endpoint is mobile_auth; only the device update branch replaces it.
        mUrl = getString(R.string.base_url) + "mobile_auth";

        // "auth" and "confirm" both post to mobile_auth and differ in the flag and the token. Any
        // other type falls through to the update_device_info request.
        if (type.equals("auth")) {
            asyncType = "auth";
            mData.put("flag", "auth");
        } else if (type.equals("confirm")) {
            asyncType = "confirm";
            mData.put("flag", "confirm");
            mData.put("confirm_auth_token", confirm_auth_token);
        } else {
            mUrl = getString(R.string.base_url) + "update_device_info";
            asyncType = "device_update";
            mData.put("usr_id", usr_id);
            // Always sends the literal "android", not the device_type extra read in
            // setDefaultData.
            mData.put("device_type", "android");
            // device_id is left out entirely when it is null or empty, rather than sent as a blank
            // value.
            if (device_id != null && !device_id.equals("")) {
                mData.put("device_id", device_id);
            }
            mData.put("phone", strPhoneNum);
            mData.put("version", version_code);
            mData.put("mac_address", mac_address);
        }

        // The auth and confirm requests carry the number as usr_phone, while the device update
        // sends it as phone.
        if (!type.equals("device_update")) {
            mData.put("usr_id", usr_id);
            mData.put("usr_phone", strPhoneNum);
        }

        // Logs only the key names, not the values.
        Log.e(TAG, "mData -- > " + mData.keySet());
        //네트워크 연결 확인
        if (cm.GetConnectStatus(mContext)) {
            asyncPost = cm.new AsyncPost(mData, mContext);
            // The delegate is set before execute, so the finished post reaches processFinish.
            asyncPost.delegate = asyncResponse;
            asyncPost.execute(mUrl);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
            builder.setMessage(getString(R.string.is_conn))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            for (int i = 0; i < cm.actList.size(); i++) {
                                cm.actList.get(i).finish();
                            }
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void processFinish(String output) {
        Log.e(TAG, "output --> " + output);
        // An empty reply is treated as a failure. It shows common_code_01 with the end button,
        // which finishes the listed activities.
        if (!output.equals("")) {
            Commons cm = new Commons();
            try {
                Document doc = cm.getDocument(new ByteArrayInputStream(output.getBytes("utf-8")));
                // The reply is parsed as XML. The first "neo" element supplies a "code" child, and
                // "00" means success.
                Element item = (Element) doc.getElementsByTagName("neo").item(0);
                String code = cm.getValue(item, "code");
                String msg = "";
                if (code.equals("00")) {
                    // A successful device update goes to AlrimFrame when usr_id is non-empty and
                    // to Login otherwise, finishing this screen either way.
                    if (asyncType.equals("device_update")) {
                        asyncType = "";
                        //메인으로 이동
                        if (!usr_id.equals("")) {
                            startActivityForResult(new Intent(mContext, AlrimFrame.class), 0);
                            finish();
                            // Called right after finish, so the given animations apply to this
                            // exit.
                            overridePendingTransition(R.anim.actionbar_visible, R.anim.a);
                        } else {
                            if (dialog != null && dialog.isShowing()) dialog.dismiss();
                            startActivityForResult(new Intent(mContext, Login.class), 0);
                            finish();
                        }
                    }
                    else if (asyncType.equals("confirm")) {
                        // A confirmed code stores the phone number before posting the device
                        // update. The update then arrives in processFinish as its own reply.
                        asyncType = "";
                        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                        SharedPreferences.Editor editor = mPref.edit();
                        editor.putString("phone", strPhoneNum);
                        // commit writes synchronously, so the number is saved before
                        // asyncTask("device_update") runs.
                        editor.commit();

                        asyncTask("device_update");
                    }
                    else {
                        // Reached for a successful "auth" reply: shows the number followed by the
                        // requestAlert text.
                        alert(strPhoneNum + "\n" + getString(R.string.requestAlert));
                    }
                } else {

                    // Maps error codes 01, 02, 04 and 05 to messages. For any other code msg stays
                    // empty, and the alert below is still shown with no text.
                    if (code.equals("01")) {
                        msg = getString(R.string.common_code_01);
                    } else if (code.equals("02")) {
                        msg = getString(R.string.common_code_02);
                    } else if (code.equals("04")) {
                        msg = getString(R.string.authError04);
                    } else if (code.equals("05")) {
                        msg = getString(R.string.authError05);
                    }

                    alert(msg);

                }

            } catch (UnsupportedEncodingException e) {
                // Reached only if the "utf-8" charset lookup in getBytes fails. The dialog
                // finishes the listed activities.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                builder.setMessage(getString(R.string.async_xml_error))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                for (int i = 0; i < cm.actList.size(); i++) {
                                    cm.actList.get(i).finish();
                                }
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
            builder.setMessage(getString(R.string.common_code_01))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.end), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            for (int i = 0; i < cm.actList.size(); i++) {
                                cm.actList.get(i).finish();
                            }
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    //Back키 눌렀을때
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        //Back버튼 눌렀을때
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            //SharedPreference 설정값들 다 지우고 로그인 화면으로 이동
            SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Clears the stored login state: the alrim, popup and auto_login flags become false,
            // and usr_id, device_id and phone become empty strings.
            SharedPreferences.Editor editor = mPref.edit();

            editor.putBoolean("alrim", false);
            editor.putBoolean("popup", false);
            editor.putBoolean("auto_login", false);
            editor.putString("usr_id", "");
            editor.putString("device_id", "");
            editor.putString("phone", "");
            editor.commit();

            // Returns to Login with the cleared preferences and closes this screen.
            startActivity(new Intent(this, Login.class));
            finish();
        }
        // Returns false for every key, the back key included, after it has already finished the
        // activity.
        return false;
    }

    @Override
    protected void onDestroy() {
        // Only delegates to the superclass; the pending AsyncPost is not cancelled here.
        super.onDestroy();
    }
}

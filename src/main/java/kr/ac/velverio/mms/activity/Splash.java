/*
 * Runs the launch screen, which checks the device for root, asks for the notification and phone
 * permissions, and then either sends the user to the login screen or signs in automatically with
 * stored credentials. A sign-in sets async_type to "login" and posts the stored id and password. A
 * success stores the returned key as usr_id, switches async_type to "splash" and posts device
 * details (token, phone number, version, MAC address). processFinish parses each XML reply and,
 * from the "code" value, moves on to the main, login, phone-auth or store screens, or shows an
 * error dialog. async_type, mUrl and mData are fields shared by onAsync, processFinish and the
 * dialog handlers, so a retry resends whatever request was built last.
 */
package kr.ac.velverio.mms.activity;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import kr.ac.velverio.mms.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Splash extends AppCompatActivity implements Commons.AsyncResponse {
    /**
     * The same object as this, kept for calls that want an AppCompatActivity, such as permission
     * requests and the shared activity list.
     */
    private AppCompatActivity activity = Splash.this;
    private static final String TAG = "SPLASH";
    private Context mContext = null;        // context 값 설정을 위해서
    private Commons.AsyncResponse asyncResponse = null;         // Asynctask를 호출한 Activity를 기억 할 리스너
    /**
     * Needed as the enclosing instance for the inner classes TransparentProgressDialog and
     * AsyncPost, which are created with cm.new.
     */
    private Commons cm = new Commons();
    /**
     * Stays null until the "04" retry handler in processFinish creates it, which is why most
     * dismiss calls check for null first.
     */
    private Commons.TransparentProgressDialog dialog;

    private Commons.AsyncPost asyncPost = null;            // 데이터 가져오는 어뎁터

    /**
     * After the first-run step in onCreate these hold the encrypted form when both were present,
     * and they are posted in that form as usr_id and usr_pw.
     */
    private String login_id = "";
    private String login_pw = "";
    /**
     * Firebase Messaging token. While it is empty it is left out of every request payload, and it
     * is passed on to AuthPhone only when set.
     */
    public  String device_id = "";
    private String usr_id = "";             // 사용자 아이디
    public String version_name = "";        // 현재 버전
    public String package_name = "";        // 현재 패키지명
    private String message_flag = "";     // 알림 구분값
    private String async_type ="";        // 데이터 전송에 필요한 값
    private String mUrl = "";               // AsyncPost를 위한 변수
    private String version_code = "";      // 현재 버전코드
    private String mac_address = "";       // MAC 주소
    private String notice_flag = "";        // 공지사항 여부
    private String phone = "";              // 전화번호
    private Boolean check_update = false;   // 업데이트 여부 체크
    private HashMap<String, String > mData = null;  // HTTP를 통한 데이터 전송을 위해 값을 저장해두는 해시맵

    // 화면 요소
    private LinearLayout start;

    private Animation ani;
    /**
     * Only bl_enc affects control here: it gates the one-time credential encryption in onCreate.
     */
    boolean bl_alrim, bl_popup, bl_login, bl_enc;
    // Set by the first resume: a permission dialog pauses and resumes this screen, and its answer
    // goes on from onRequestPermissionsResult instead.
    boolean bl_checked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "OnCreate");

        mContext = this;
        // Registering here lets the close-everything loops in the connection and error dialogs
        // finish this screen along with the others in Commons.actList.
        Commons.actList.add(activity);

        setContentView(R.layout.splash);
        asyncResponse = Splash.this;
        checkGeneralNotiChannel();         // 알림 채널 생성

        start = findViewById(R.id.start);
        ani = AnimationUtils.loadAnimation(this, R.anim.a);

        // Intent 에서 알림 여부 확인
        Intent intent = getIntent();
        // Null when the screen is opened normally rather than from a launch that supplies the
        // extra, so it falls back to "common".
        message_flag = intent.getStringExtra("message_flag");

        Log.e(TAG, "message_flag -- > " + message_flag);
        if(message_flag == null)
            message_flag = "common";

        // 패키지명과 버전이름을 가져옴
        package_name = Commons.getPackageName(mContext);
        version_name = Commons.getVersionName(mContext);
        // The version code is kept as text, e.g. 27 becomes "27", because it travels in the string
        // map as "version".
        version_code = Integer.toString(Commons.getVersionCode(mContext));
        
        //SharedPreferences 변수 가져오기
        SharedPreferences saved_values = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The defaults (false and "") mean a fresh install has no user and no credentials, so
        // checkLogin later sends it straight to the Login screen.
        bl_alrim = saved_values.getBoolean("alrim", false);
        bl_popup = saved_values.getBoolean("popup", false);
        bl_login = saved_values.getBoolean("auto_login", false);
        bl_enc   = saved_values.getBoolean("encrypted", false);
        usr_id   = saved_values.getString("usr_id", "");
        device_id = saved_values.getString("device_id", "");
        login_id = saved_values.getString("login_id","");
        login_pw = saved_values.getString("login_pw","");
        phone    = saved_values.getString("phone", "");

        Log.e(TAG, "splash login_id -- > " + login_id);
        Log.e(TAG, "splash device_id -- > " + device_id);

        // 최초 암호화 설정
        if(bl_enc == false){
            try{
                // Both values must be non-empty to be encrypted. If either is empty, neither is
                // changed, but both are still written back trimmed and the flag is still set.
                if(!login_id.equals("") && !login_pw.equals("")){
                    login_id = Commons.encrypt(login_id).trim();
                    login_pw = Commons.encrypt(login_pw).trim();
                }
                SharedPreferences.Editor editor = saved_values.edit();
                editor.putBoolean("encrypted", true);
                editor.putString("login_id", login_id.trim());
                editor.putString("login_pw", login_pw.trim());
                // commit writes synchronously, so the encrypted flag is saved before anything else
                // reads the preferences.
                editor.commit();
            }
            catch (Exception e){
                // The flag is set on failure too, so encryption is tried only once; in this branch
                // the stored id and password are left as they were.
                SharedPreferences.Editor editor = saved_values.edit();
                editor.putBoolean("encrypted", true);
                editor.commit();
                e.printStackTrace();
            }

        }
        
        // Session 체크 및 device id 가져오기
        // 로그인을 하고 device id를 가져오는 경우 때문에 체크함
        if (device_id.equals("")) {
            // The token arrives asynchronously through this listener, possibly after onResume has
            // already run. onResume re-reads the saved value, but a token that comes later still
            // is only stored, not sent.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // A failed fetch leaves device_id empty, and nothing here retries it.
                    if (!task.isSuccessful()) {
                        return;
                    } else {

                        // Get new Instance ID token
                        String token = task.getResult();

                        device_id = token;

                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("device_id", token);
                        // apply saves in the background, unlike the commit calls used elsewhere in
                        // this class.
                        editor.apply();
                        Log.e("On Complete", " FirebaseID Token : " + token);
                    }
                }
            });
        }

        if (dialog != null){
            runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    dialog.dismiss();
                    dialog = cm.new TransparentProgressDialog( mContext, R.drawable.progress);
                    dialog.show();
                }
            });
        }

    }
    
    @Override
    public void onResume(){
        super.onResume();

        // The root check runs on every resume, before the permission and login steps. A positive
        // result shows a dialog that cannot be cancelled and whose only button finishes the
        // screen, so nothing else happens.
        if ( checkRooting() ) {
            AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper( mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
            builder.setMessage(getString(R.string.is_root) )
                    .setCancelable( false )
                    .setPositiveButton(getString(R.string.confirm ),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();

            Log.e("checkRooting", "result : " + checkRooting() );
        }else if (!bl_checked) {
            bl_checked = true;
            SharedPreferences saved_values = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The token listener in onCreate may have saved the token after device_id was read, so
            // the saved value is checked again.
            if ( device_id.equals("") ) {
                device_id = saved_values.getString("device_id", "");
            }

            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below that,
            // or when it is already granted, the flow goes straight to checkLogin; otherwise the
            // answer arrives as request code 1.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                if ( ContextCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
                else
                    checkLogin();
            }
            else
                checkLogin();
        }
    }

    /**
     * With no stored usr_id the user is sent to Login. Otherwise a login request is built, once
     * the phone permission from Commons is held, or after the user grants it under request code 0.
     */
    private void checkLogin (){
        if ( usr_id.equals("") ) {
            // The one-second delay keeps the splash screen visible before Login opens, and finish
            // removes the splash screen from the back stack.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(mContext, Login.class);
                    startActivity(intent);
                    finish();
                }
            }, 1000);
        }else {
            // Set before onAsync so that it builds the login request and processFinish parses the
            // reply as a login.
            async_type = "login";

            String phonePermission = Commons.phonePermission();

            if (Commons.checkPermissionCall(mContext)) {
                onAsync();
            } else {    //권한이 없으므로 권한 요청 알림 보내기
                // Request code 0 is handled in onRequestPermissionsResult, where only a grant
                // continues to onAsync.
                ActivityCompat.requestPermissions(activity, new String[]{ phonePermission}, 0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 0 goes on with the login request, or ends on a refusal; code 1 goes on with
        // checkLogin.
        switch (requestCode){
            case 0: {
                // An interrupted request can deliver an empty grantResults, which is treated the
                // same as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onAsync();
                } else {
                    finishAffinity();
                    Toast.makeText(mContext, "권한을 동의하여야 앱을 사용할 수 있습니다", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // The notification answer is not checked: checkLogin runs whether it was granted or
            // denied.
            case 1:
                checkLogin();
                break;
        }
    }

    // Root 권한 체크를 위한 함수
    private boolean checkRooting(){
        Log.e("checkRooting","start");
        // Three checks run in order and the first hit returns true: a build tag containing
        // "test-keys", any of these paths existing, then a successful start of su.
        String[] paths = {
                "/sbin/su",
                 "/system/su",
                 "/system/bin/su",
                 "/system/sbin/su",
                 "/system/xbin/su",
                 "/system/xbin/mu",
                 "/system/bin/.ext/.su",
                 "/system/usr/su-backup",
                 "/data/data/com.noshufou.android.su",
                 "/system/app/Superuser.apk",
                 "/system/app/su.apk",
                 "/system/bin/.ext",
                 "/system/xbin/.ext",
                 "/data/local/xbin/su",
                 "/data/local/bin/su",
                 "/system/sd/xbin/su",
                 "/system/bin/failsafe/su",
                 "/data/local/su",
                 "/su/bin/su"
        };

        // Build.TAGS contains "test-keys" on builds signed with test keys rather than release
        // keys.
        String buildTags = android.os.Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys"))
            return true;

        //check paths
        for (String path : paths)
            if (new File(path).exists())
                return true;

        // try executing su
        try {
            // Only whether the launch succeeds matters, so the process is destroyed at once. When
            // no su binary can be found, exec throws and the check returns false.
            Runtime.getRuntime().exec("su").destroy();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates the "default" channel with high importance and grey lights, used for general message
     * notifications. It runs on every onCreate, and creating a channel again with the same id is
     * allowed by NotificationManager.
     */
    private void checkGeneralNotiChannel( ){

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel generalNoti = new NotificationChannel("default", "일반메세지 알림 수신", NotificationManager.IMPORTANCE_HIGH);

        generalNoti.setLightColor(Color.GRAY);
        generalNoti.enableLights(true);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        if( notificationManager != null )
            notificationManager.createNotificationChannel(generalNoti);

    }

    /**
     * Builds mUrl and mData according to async_type, then posts them through AsyncPost, whose
     * reply comes back to processFinish. A "splash" request can instead stop early or hand off to
     * AuthPhone when no phone number is available. Without a connection, a dialog closes every
     * registered activity.
     */
    public void onAsync() {

        if(async_type.equals("splash")){

            // The device-info request, sent after a successful login or on a retry.
            mUrl = getString(R.string.base_url) + "update_device_info";
            version_code = Integer.toString(Commons.getVersionCode(mContext));

            // 맥주소 구하기
            WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            mac_address = info.getMacAddress();

            try{
                // 전화번호 구하기
                TelephonyManager telePhoneManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

                // The telephony service is asked only when no number was saved. processFinish
                // saves the number after each device-info reply, so later launches skip this step.
                if(phone.equals("")){
                    // If none of the three permissions is held, onAsync returns here without
                    // posting anything, so processFinish is not called for this attempt.
                    if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED)
                            && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
                        return;
                    }
                    // getLine1Number may return null or an empty string; both cases are handled
                    // below.
                    phone = telePhoneManager.getLine1Number();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            
            Log.e("Phone", " : " + phone);
            // With no number and a non-empty login_id, the user goes to AuthPhone with the same
            // fields the request would have carried. With login_id empty, the request goes ahead
            // with phone as "".
            if(phone == null || phone.equals("")){
                phone = "";
                if(!login_id.equals("")){
                    Intent intent = new Intent(mContext, AuthPhone.class);
                    intent.putExtra("usr_id", usr_id);
                    intent.putExtra("device_type","android");
                    if(!device_id.equals(""))
                        intent.putExtra("device_id", device_id);
                    intent.putExtra("version", version_code);
                    intent.putExtra("mac_address", mac_address);

                    startActivity(intent);
                    finish();

                    return;
                }
            }

            // 국가번호(+82)로 시작하는 번호를 국내 번호 형식으로 변경
            if (!phone.equals("")){
                // A number in +82 form is turned into domestic form: "+821012345678" gives
                // check_phone "+82" and phone_chg "1012345678", so phone becomes "01012345678".
                // Any other prefix is left unchanged.
                String check_phone = phone.substring(0, 3);
                String phone_chg = phone.substring(3);
                if(check_phone.equals("+82"))
                    phone = "0" + phone_chg;
            }

            mData = new HashMap<String, String>();
            mData.put("usr_id", usr_id);
            mData.put("device_type", "android");
            if(!device_id.equals(""))
                mData.put("device_id", device_id);
            mData.put("phone", phone);
            mData.put("version", version_code);
            mData.put("mac_address", mac_address);

            Log.e("SPLASH", "mData -- > " + mData);
        }
        else {
            // A password equal to this fixed marker value selects the sso_login/decode endpoint;
            // any other value uses the normal login endpoint.
            if (login_pw.equals("neod@ys_sso"))
                mUrl = getString(R.string.base_url) + "sso_login/decode";
            else
                mUrl = getString(R.string.base_url) + "login";

            mData = new HashMap<String, String>();
            mData.put("usr_id", login_id);
            mData.put("usr_pw", login_pw);
            // mac_address holds whatever an earlier device-info request set, and is "" before one
            // has run.
            mData.put("mac_address", mac_address);
        }

        // The connection test comes from cm.GetConnectStatus. Only when it passes is a new
        // AsyncPost created, because each request uses a fresh one.
        if( cm.GetConnectStatus(mContext) ){
            asyncPost = cm.new AsyncPost( mData, mContext );
            // The delegate must be set before execute so that the reply reaches processFinish on
            // this screen.
            asyncPost.delegate = asyncResponse;
            asyncPost.execute(mUrl);
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
            builder.setMessage( getString(R.string.is_conn) )
                    .setCancelable( false ) //종료기능의 다이얼로그 설정시 뒤로가기 버튼 방지용
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Finishes every activity in the shared list, which closes the app's
                            // screens.
                            for( int i=0; i < Commons.actList.size(); i++ )
                                Commons.actList.get(i).finish();

                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onBackPressed(){
        // Back is ignored, so the user cannot leave the splash screen while a request or
        // permission step is running.
        return;
    }

    @Override
    public void processFinish(String asyncResult) {

        Log.e(TAG, "asyncType -- > " + async_type + "output ----->" + asyncResult);

        Log.e( TAG, "asyncType --- > " + async_type);
        String error_msg = "";

        if( !asyncResult.equals("") ){

            Commons commons = new Commons();

            try {
                // 서버 응답이 정상인지 체크
                ByteArrayInputStream bis = new ByteArrayInputStream(asyncResult.getBytes("utf-8"));
                Document doc = commons.getDocument(bis);
                // Reads "code" from the first "neo" element through Commons.getValue. The variable
                // is final so the dialog listeners below can read it.
                final String error_msg_final = commons.getValue((Element)doc.getElementsByTagName("neo").item(0), "code") ;

                if(async_type.equals("splash")){
                    try{
                        // NOTICE_FG is optional. When it is absent, notice_flag keeps its previous
                        // value; when reading it throws, for example on an element with no child,
                        // the value becomes "N".
                        NodeList nl_NOTICE_FG = doc.getElementsByTagName("NOTICE_FG");
                        if( nl_NOTICE_FG.item(0) != null )
                            notice_flag = nl_NOTICE_FG.item(0).getFirstChild().getNodeValue();
                    }catch(Exception e){
                        notice_flag = "N";
                    }

                    // sharedPreference 값 설정
                    SharedPreferences saved_values = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor editor = saved_values.edit();
                    // The notice flag and the converted phone number are saved whatever the code,
                    // so the next launch reuses this phone value.
                    editor.putString("notice_flag", notice_flag);
                    editor.putString("phone", phone);
                    editor.commit();

                    // 응답 값이 정상 일때
                    if(error_msg_final.equals("00")){
                        // 자동 로그인 되었을 경우 main으로 넘어감
                        if( !usr_id.equals("") ){
                            if(dialog !=null){
                                dialog.dismiss();
                            }

                            Intent intent = new Intent(mContext, AlrimFrame.class);
                            startActivity(intent);
                            finish();

                            // Called right after startActivity and finish so the transition uses
                            // these custom animations.
                            overridePendingTransition(R.anim.actionbar_visible, R.anim.a);
                        }
                        else {
                            // 자동 로그인 설정되지 않을 시 Login으로 넘어감
                            if(dialog.isShowing()){
                                dialog.dismiss();
                            }
                            Intent intent = new Intent(mContext, Login.class);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // Maps codes to messages: "01" and "02" are common errors, while "03",
                        // "05" and "06" have splash-specific texts. Any other code except "04"
                        // leaves error_msg empty, so the dialog shows no text.
                        if ( error_msg_final.equals("01") ) {
                            error_msg = getString(R.string.common_code_01);
                        } else if ( error_msg_final.equals("02") ) {
                            error_msg = getString(R.string.common_code_02);
                        } else if ( error_msg_final.equals("03") ) {
                            error_msg = getString(R.string.splash_code_03);
                        } else if ( error_msg_final.equals("05") ) {
                            error_msg = getString(R.string.splash_code_05);
                        } else if ( error_msg_final.equals("06") ) {
                            error_msg = getString(R.string.splash_no_mobile);
                        }

                        if(!error_msg_final.equals("04")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                            builder.setMessage(error_msg)
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Code "03" waits 1.5 seconds and then opens the app's
                                            // store page built from package_name, finishing this
                                            // screen; every other code goes to Login.
                                            if (error_msg_final.equals("03")) {
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Intent marketLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name));
                                                        startActivity(marketLaunch);
                                                        finish();
                                                    }
                                                }, 1500);
                                            } else {
                                                Intent intent = new Intent(mContext, Login.class);
                                                startActivityForResult(intent, 0);
                                                finish();
                                            }
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                        else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                            builder.setMessage(getString(R.string.splash_code_04))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The field has to be named through Splash.this
                                            // because the listener parameter named dialog hides
                                            // it. The progress dialog covers the resend.
                                            Splash.this.dialog = cm.new TransparentProgressDialog( mContext, R.drawable.progress);
                                            Splash.this.dialog.show();

                                            mData = new HashMap<String, String>();
                                            mData.put("usr_id", usr_id);
                                            mData.put("device_type", "android");
                                            if(!device_id.equals(""))
                                                mData.put("device_id", device_id);
                                            mData.put("phone", phone);
                                            mData.put("version", version_code);
                                            mData.put("mac_address", mac_address);
                                            // Resends the same device-info payload with
                                            // mac_address_flag set to "Y". mUrl still points at
                                            // update_device_info from the first request, and the
                                            // reply comes back through this method again.
                                            mData.put("mac_address_flag","Y");

                                            asyncPost = cm.new AsyncPost( mData, mContext );
                                            asyncPost.delegate = asyncResponse;
                                            asyncPost.execute(mUrl);
                                            // This cancels the confirmation dialog passed in, not
                                            // the progress dialog created above.
                                            dialog.cancel();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        // Declining clears usr_id and the three option flags, so
                                        // on the next launch checkLogin sends the user straight to
                                        // Login.
                                        public void onClick(DialogInterface dialog, int id) {
                                            // sharedPreference 값 삭제
                                            SharedPreferences save_values = PreferenceManager.getDefaultSharedPreferences(mContext);
                                            SharedPreferences.Editor editor = save_values.edit();
                                            editor.putString("usr_id", "");
                                            editor.putBoolean("auto_login", false);
                                            editor.putBoolean("popup", false);
                                            editor.putBoolean("alrim", false);
                                            editor.commit();

                                            Intent intent = new Intent(mContext, Login.class);
                                            startActivityForResult(intent, 0);
                                            finish();
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
                else{
                    if(error_msg_final.equals("00")){
                        // A successful login reply must contain usr_name, return_key and usr_type,
                        // each with a text child; return_key becomes the stored usr_id.
                        String usr_name_final = doc.getElementsByTagName("usr_name").item(0).getFirstChild().getNodeValue();
                        String return_key_final = doc.getElementsByTagName("return_key").item(0).getFirstChild().getNodeValue();
                        String usr_type = doc.getElementsByTagName("usr_type").item(0).getFirstChild().getNodeValue();

                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("usr_id", return_key_final);
                        editor.putString("usr_name", usr_name_final);
                        editor.putString("usr_type", usr_type);
                        editor.commit();

                        usr_id = return_key_final;
                        // The device-info request is chained here: with async_type now "splash",
                        // onAsync builds and sends it, and its reply comes back through the splash
                        // branch above.
                        async_type = "splash";
                        onAsync();
                    }
                    else {
                        // Codes "01", "02" and "03" get their own messages; any other failure code
                        // falls back to the common_code_01 text.
                        if(error_msg_final.equals("01")){
                            error_msg = getString(R.string.common_code_01);
                        }
                        else if ( error_msg_final.equals("02") ) {
                            error_msg = getString(R.string.common_code_02);
                        } else if(error_msg_final.equals("03")){
                            error_msg = getString(R.string.login_code_03);
                        }
                        else {
                            error_msg = getString(R.string.common_code_01);
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                        builder.setMessage(error_msg)
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(mContext, Login.class);
                                        startActivityForResult(intent, 0);
                                        finish();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                        // Dismisses the progress dialog from an earlier "04" retry, if one was
                        // shown.
                        if(dialog != null){
                            dialog.dismiss();
                        }
                    }
                }
            } catch (IOException e) {
                // An IOException while reading or parsing the reply shows a dialog that closes
                // every registered activity.
                AlertDialog.Builder builder = new AlertDialog.Builder( new androidx.appcompat.view.ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                builder.setMessage( getString(R.string.async_xml_error) )
                        .setCancelable( false )
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                for(int i=0; i < Commons.actList.size(); i++)
                                    Commons.actList.get(i).finish();

                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }

        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper( mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
            builder.setMessage(getString(R.string.common_code_01))
                    .setCancelable( false )
                    .setPositiveButton(getString(R.string.end), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            for(int i=0; i < Commons.actList.size(); i++)
                                Commons.actList.get(i).finish();

                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Retry calls onAsync again with the current async_type, which
                            // rebuilds mData and mUrl before posting.
                            onAsync();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}

/*
 * Reports the device to the server when a system broadcast arrives, as long as a phone number is
 * stored in the default preferences. onReceive loads the user id and phone, then asks Firebase
 * Messaging for the current token. In the completion listener it keeps the token as deviceId for
 * boot completion, for power connection, or when this app's own package is replaced.
 * sendDeviceInfo then posts the user id, phone, app version code, Wi-Fi MAC address and token to
 * the update_device_info endpoint through Commons.AsyncPost. processFinish only logs the reply.
 */
package kr.ac.velverio.mms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;

import kr.ac.velverio.mms.activity.Commons;

/**
 * Acts as its own AsyncResponse, so the result of the POST comes back to processFinish.
 */
public class DeviceUpdateEventReceiver extends BroadcastReceiver implements Commons.AsyncResponse {

    private static final String TAG = "DeviceUpdateReceiver";
    private Commons cm = new Commons();
    private Commons.AsyncPost asyncPost = null;
    private Commons.AsyncResponse asyncResponse = null;

    /**
     * Filled from preferences in onReceive and read later by sendDeviceInfo, which runs on the
     * token callback.
     */
    private String userId = "";
    private String phone = "";
    /**
     * Starts empty and receives the Firebase token only for the three actions handled in the
     * listener; sendDeviceInfo skips the request while it is empty.
     */
    private String deviceId = "";
    private Context mContext;


    public DeviceUpdateEventReceiver(){
    }


    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.e(TAG,"intent Action -- > "+intent.getAction());

        // The context is kept in a field because sendDeviceInfo runs later, from the token
        // callback, and needs it for resources and system services.
        this.mContext = context;
        asyncResponse = this;
        SharedPreferences pref_ = PreferenceManager.getDefaultSharedPreferences(context);
        userId = pref_.getString("usr_id","");
        phone = pref_.getString("phone","");

        Log.e(TAG,"phone -- > "+phone);

        if(phone == null) {
            phone = "";
        }

        if(deviceId == null){
            deviceId = "";
        }

        // A missing action or an empty stored phone ends the broadcast here, before any token is
        // requested.
        if(intent.getAction() != null && !phone.equals("")) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // Without a token (e.g. no network after boot) nothing is sent.
                            if (!task.isSuccessful()) {
                                return;
                            }
                            // Get the FCM token
                            String token = task.getResult();
                            if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
                                deviceId = token;
                            }
                            else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED)){
                                deviceId = token;
                            }
                            else if(intent.getAction().equals("android.intent.action.PACKAGE_REPLACED")){
                                // Matches only this app's own package URI; when another package is
                                // replaced, deviceId is left unchanged, and the request is skipped
                                // if it is still empty.
                                if(intent.getDataString().equals("package:kr.ac.velverio.mms")){

                                    deviceId = token;
                                }
                            }
                            // Called for every successful token, whatever the action;
                            // sendDeviceInfo itself decides whether to post.
                            sendDeviceInfo(intent);
                        }
                    });
        }
    }

    /**
     * Runs once the token has arrived. No request is sent for the FCM receive action, or while
     * deviceId is still empty, as it is for another package's replacement.
     */
    private void sendDeviceInfo(Intent intent) {
        if(intent.getAction() != null && !intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE") && !deviceId.equals("")) {
            String requestUrl = mContext.getString(R.string.base_url) + "update_device_info";
            String version_code = Integer.toString(Commons.getVersionCode(mContext));
            WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            String mac_address = wifiInfo.getMacAddress();
            // A number stored in international form swaps the +82 prefix for a leading zero, e.g.
            // "+821012345678" splits into "+82" and "1012345678" and becomes "01012345678"; other
            // numbers are sent as stored, and the phone field itself is overwritten.
            if(!phone.equals("")) {
                String phone_no = phone.substring(0,3);
                String phone_num = phone.substring(3);
                if(phone_no.equals("+82")){
                    phone = "0"+phone_num;
                }
            }

            HashMap<String, String> mData = new HashMap<>();
            mData.put("usr_id", userId);
            mData.put("device_type","android");
            mData.put("phone",phone);
            mData.put("version",version_code);
            mData.put("mac_address",mac_address);
            mData.put("device_id",deviceId);
            Log.e(TAG,"mData -- > "+mData);

            // The POST starts only when Commons reports a connection; otherwise the update is
            // dropped and nothing here queues it.
            if (cm.GetConnectStatus(mContext)) {
                asyncPost = cm.new AsyncPost(mData, mContext);
                asyncPost.delegate = asyncResponse;
                asyncPost.execute(requestUrl);
            }
        }
    }

    /**
     * Callback from AsyncPost with the server reply, which is only logged.
     */
    @Override
    public void processFinish(String output) {
        Log.e(TAG,"output -- > "+output);
    }
}

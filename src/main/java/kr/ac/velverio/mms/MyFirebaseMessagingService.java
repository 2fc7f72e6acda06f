/*
 * Handles Firebase Cloud Messaging for the app: each data message becomes a local notification and
 * raises the launcher badge count, and each new token is stored in preferences. onMessageReceived
 * reads the switches and the stored badge count from the default preferences and copies the
 * payload keys into fields. It then hands title, text, sender and an optional image to
 * Commons.notification. When the payload names an image, Universal Image Loader downloads it and
 * the notification is posted from the loading callbacks, after the download ends or fails.
 */
package kr.ac.velverio.mms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import kr.ac.velverio.mms.activity.Commons;

public class MyFirebaseMessagingService extends FirebaseMessagingService{

    private static final String TAG = "MyFirebaseMsgService";

    private Context mContext;
    private Commons cm = new Commons();
    private ImageView image = null;

    /**
     * Read from the "alrim" and "popup" preferences on every message; "alrim" decides whether the
     * ordinary notification and the badge update happen.
     */
    private Boolean bl_alrim;
    private Boolean bl_popup;

    private String from_name = "";
    private String title = "";
    private String message = "";
    private String message_id = "";
    private String message_flag = "";
    private String filename = "";
    private String mUrl = "";
    private String phone = "";
    private String usr_id = "";
    private String version_code = "" ;
    private String mac_address = "";
    private String device_id = "";
    private String login_id = "";
    private String login_pw = "";

    /**
     * Badge count, stored as a string under "badge_count"; it is parsed and increased after each
     * notified message.
     */
    private String alrim_count = "";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {

        mContext = this;

        // 설정 값 들 불러오기
        SharedPreferences pref_ = PreferenceManager.getDefaultSharedPreferences(this);
        bl_alrim = pref_.getBoolean("alrim",false);
        bl_popup = pref_.getBoolean("popup",false);

        usr_id = pref_.getString("usr_id","");
        device_id = pref_.getString("device_id","");
        login_id = pref_.getString("login_id","");
        login_pw = pref_.getString("login_pw","");
        alrim_count = pref_.getString("badge_count","");

        Log.e(TAG,"alrim_count -- > "+alrim_count);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());

            // Each key is read straight from the payload. filename and message_flag must be
            // present, because they are compared with equals further down.
            from_name = remoteMessage.getData().get("from_name");
            filename = remoteMessage.getData().get("filename");
            message = remoteMessage.getData().get("body");
            title = remoteMessage.getData().get("title");
            message_flag = remoteMessage.getData().get("message_flag");
            message_id = remoteMessage.getData().get("message_id");


            // A duplicate-device message gets its own notification, built from string resources
            // instead of the payload text. It is posted whether or not the alrim setting is on;
            // when that setting is on, the normal notification below follows as well.
            if(message_flag.equals("duplication_device")){

                String app_name = mContext.getString(R.string.app_name);
                String title = mContext.getString(R.string.duplication_device);
                String msg = mContext.getString(R.string.duplication_device);

                cm.notification(mContext,message_id,message_flag,title,msg,app_name,null);
            }

            if (bl_alrim) {
                // The ImageView serves only as a target for the image loader and is not added to
                // any layout; the bitmap reaches the notification through the listener.
                image = new ImageView(mContext);
                // The image arrives later, when the fields may hold a newer message's values.
                final String id = message_id, flag = message_flag, title = this.title, text = message, name = from_name;

                // Universal Image Loader
                ImageLoadingListener listener = new ImageLoadingListener() {

                    // Cancelled and failed loads still post the notification, only without a
                    // picture.
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        cm.notification(mContext,id,flag,title,text,name,null);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        cm.notification(mContext,id,flag,title,text,name,loadedImage);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        cm.notification(mContext,id,flag,title,text,name,null);
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                };

                // The literal "no-image" marks a message without an attachment; any other value is
                // appended to the file_url resource to form the download address.
                if (!filename.equals("no-image")) {

                    mUrl = mContext.getString(R.string.file_url) + filename;
                    ImageLoader imageLoader = ImageLoader.getInstance();

                    // AIUConfig 설정
                    DisplayImageOptions options = cm.AIUConfig(mContext);

                    // ImageAware 설정
                    ImageViewAware imageViewAware = new ImageViewAware(image, false);

                    // Both caches are cleared for this URL first, so displayImage fetches the file
                    // again instead of serving an earlier copy stored under the same name.
                    MemoryCacheUtils.removeFromCache(mUrl, ImageLoader.getInstance().getMemoryCache());
                    DiskCacheUtils.removeFromCache(mUrl, ImageLoader.getInstance().getDiscCache());

                    imageLoader.displayImage(mUrl, imageViewAware, options, listener);

                } else {
                    Log.e(TAG, "no image");
                    // 이미지 없을 경우.
                    cm.notification(mContext,message_id,message_flag, title,message, from_name,null);
                }


                try{

                    // An empty or non-numeric stored count makes parseInt throw; the empty catch
                    // then skips both the badge broadcast and the store, so the count stays as it
                    // was.
                    int count = Integer.parseInt(alrim_count);

                    // The badge is set by a broadcast that carries the new count together with
                    // this app's package and launcher activity names.
                    Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                    // The launcher badge shows one more than the stored count, e.g. a stored "4"
                    // is sent as 5 and 5 is stored.
                    badgeIntent.putExtra("badge_count", count + 1);
                    badgeIntent.putExtra("badge_count_package_name", Commons.getPackageName(mContext));
                    badgeIntent.putExtra("badge_count_class_name", Commons.getLauncherClassName(mContext));
                    sendBroadcast(badgeIntent);

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putString("badge_count", String.valueOf(count + 1));
                    // commit writes synchronously, so the next message handled reads the increased
                    // count.
                    edit.commit();
                }
                catch (Exception e){
                }
            }

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // A notification payload is only logged; nothing is shown from it here.
            Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }


    /**
     * Saves each refreshed token under "device_id", the key that onMessageReceived reads back into
     * device_id.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.e("onNewToken"," :: "+token);

        SharedPreferences pref_ = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref_.edit();
        editor.putString("device_id", token);

        editor.apply();
    }

}

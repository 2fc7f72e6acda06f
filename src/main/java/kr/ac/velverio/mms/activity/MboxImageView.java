/*
 * Full-screen image viewer that takes image_url, image_name and profile extras from the launching
 * Intent. It loads the image into a zoomable PhotoView through Universal Image Loader with options
 * from Commons.AIUConfig, and shows an overlay bar with close and download buttons. Tapping the
 * photo slides that bar in and out, except when profile is "Y". The download button queues a
 * DownloadManager request and keeps its id in latestId. A receiver that is registered only between
 * onResume and onPause answers each ACTION_DOWNLOAD_COMPLETE broadcast by querying that id and
 * toasting its status.
 */
package kr.ac.velverio.mms.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

import kr.ac.velverio.mms.R;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class MboxImageView extends AppCompatActivity {
    private static final String TAG = "MboxImageView";
    public DownloadManager downloadManager;
    private String image_url = "";
    private String image_name = "";
    /**
     * "Y" turns off the tap that toggles the overlay bar; a missing extra is normalised to "" in
     * onCreate.
     */
    private String profile = "";
    private ImageView iv_close, iv_downLoad;
    private PhotoView iv_image;
    private Animation actionBar_visible, actionBar_gone;
    private LinearLayout ll_layout;
    private RelativeLayout re_ActionBar;
    Commons cm = new Commons();

    Activity mContext = this;
    private Uri uri;
    private DownloadManager.Request request;
    /**
     * Id of the most recently queued download, or -1 before the first one; CheckDownloadStatus
     * reports on this id only.
     */
    private long latestId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mbox_image_view);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Intent intent = getIntent();
        this.image_url = intent.getStringExtra("image_url");
        this.image_name = intent.getStringExtra("image_name");
        this.profile = intent.getStringExtra("profile");
        Log.e(TAG, "image_url - > " + image_url);
        Log.e(TAG, "image_name - > " + image_name);
        Log.e(TAG, "profile - > " + profile);

        // Normalised to "" so that the profile.equals("Y") check below cannot throw on a missing
        // extra.
        if(profile == null){
            profile = "";
        }

        actionBar_visible = AnimationUtils.loadAnimation(this, R.anim.actionbar_visible);
        actionBar_gone = AnimationUtils.loadAnimation(this, R.anim.actionbar_gone);

        ll_layout = findViewById(R.id.layout);
        re_ActionBar = findViewById(R.id.image_actionBar);
        iv_image = findViewById(R.id.iv_miv_image);
        iv_downLoad = findViewById(R.id.iv_download);
        iv_close = findViewById(R.id.iv_close);

        // The bar starts hidden; the tap handler keeps the field gone false while the bar is
        // hidden and true while it is shown.
        re_ActionBar.setVisibility(View.GONE);

        if(!profile.equals("Y")) {
            iv_image.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    if (!gone) {
                        re_ActionBar.startAnimation(actionBar_visible);
                        re_ActionBar.setVisibility(View.VISIBLE);
                        gone = true;
                    } else {
                        re_ActionBar.startAnimation(actionBar_gone);
                        re_ActionBar.setVisibility(View.GONE);
                        gone = false;
                    }
                }
            });
        }

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        iv_downLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new request and overwrites latestId, so only the most recent
                // download is reported when a completion arrives.
                uri = Uri.parse(image_url);
                request = new DownloadManager.Request(uri);
                request.setTitle(image_name);
                request.setDescription("");
                // The public Downloads/neotmt and Downloads folders are created, but the request
                // itself writes to the app-specific external files directory, under
                // Downloads/neotmt/ with image_name as the file name.
                File destinationFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/neotmt");
                destinationFile.mkdirs();
                request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS + "/neotmt/", image_name);
                // The system notification stays visible while the download runs and after it
                // completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                dir.mkdirs();
                latestId = downloadManager.enqueue(request);
            }
        });

        ImageLoadingListener listener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // On a load failure, confirming the dialog closes the viewer, because there is no
                // image left to show.
                AlertDialog.Builder builder = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                builder.setMessage(getString(R.string.load_image_failed)).setCancelable(false).setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                // The value scales the bitmap's height to the screen width; for example, a
                // 1000x500 bitmap on a 1080-pixel-wide screen gives 1080*500/1000 = 540.
                int bitWidth = bitmap.getWidth();
                int bitHeight = bitmap.getHeight();
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int height = dm.widthPixels * bitHeight / bitWidth;
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        };

        ImageLoader imageLoader = ImageLoader.getInstance();
        // Display options come from Commons.AIUConfig, which applies the shared loader
        // configuration for this screen.
        DisplayImageOptions options = cm.AIUConfig(this);
        ImageViewAware imageViewAware = new ImageViewAware(iv_image, false);
        imageLoader.displayImage(image_url, imageViewAware, options, listener);
        iv_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Flag for the overlay bar, read and flipped only by the photo tap listener.
     */
    boolean gone = false;

    /**
     * Runs for each download-complete broadcast that arrives while the activity is resumed.
     */
    private BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            CheckDownloadStatus();
        }
    };

    @Override
    public void onResume(){
        super.onResume();
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver is registered in onResume and removed in onPause, so a download that
        // completes while the viewer is in the background produces no toast. RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts the system allows for unexported receivers.
        registerReceiver(completeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause(){
        super.onPause();
        unregisterReceiver(completeReceiver);
    }

    /**
     * Looks up latestId in DownloadManager. When no download was queued (-1) or the row is gone,
     * moveToFirst fails and no toast appears.
     */
    private void CheckDownloadStatus(){
        String toastMsg;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(latestId);
        Cursor cursor = downloadManager.query(query);
        if(cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            int reason = cursor.getInt(columnReason);
            switch (status) {
                // A failure reason becomes its constant's name for the toast; a reason not listed
                // leaves the text empty, so the toast reads "FAILED: ".
                case DownloadManager.STATUS_FAILED:
                    toastMsg = "";
                    switch (reason) {
                        case DownloadManager.ERROR_CANNOT_RESUME: toastMsg = "ERROR_CANNOT_RESUME"; break;
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND: toastMsg = "ERROR_DEVICE_NOT_FOUND"; break;
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS: toastMsg = "ERROR_FILE_ALREADY_EXISTS"; break;
                        case DownloadManager.ERROR_FILE_ERROR: toastMsg = "ERROR_FILE_ERROR"; break;
                        case DownloadManager.ERROR_HTTP_DATA_ERROR: toastMsg = "ERROR_HTTP_DATA_ERROR"; break;
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:toastMsg = "ERROR_INSUFFICIENT_SPACE"; break;
                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS: toastMsg = "ERROR_TOO_MANY_REDIRECTS"; break;
                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: toastMsg = "ERROR_UNHANDLED_HTTP_CODE"; break;
                        case DownloadManager.ERROR_UNKNOWN: toastMsg = "ERROR_UNKNOWN"; break;
                    }
                    Toast.makeText(mContext, "FAILED: "+toastMsg, Toast.LENGTH_LONG).show();
                    break;
                // Pause reasons are mapped the same way; an unlisted reason gives "PAUSED: ".
                case DownloadManager.STATUS_PAUSED:
                    toastMsg = "";
                    switch (reason) {
                        case DownloadManager.PAUSED_QUEUED_FOR_WIFI: toastMsg = "PAUSED_QUEUED_FOR_WIFI"; break;
                        case DownloadManager.PAUSED_UNKNOWN: toastMsg = "PAUSED_UNKNOWN"; break;
                        case DownloadManager.PAUSED_WAITING_FOR_NETWORK: toastMsg = "PAUSED_WAITING_FOR_NETWORK"; break;
                        case DownloadManager.PAUSED_WAITING_TO_RETRY: toastMsg = "PAUSED_WAITING_TO_RETRY"; break;
                    }
                    Toast.makeText(mContext, "PAUSED: "+toastMsg, Toast.LENGTH_LONG).show();
                    break;
                case DownloadManager.STATUS_PENDING: Toast.makeText(mContext, "PENDING", Toast.LENGTH_LONG).show(); break;
                case DownloadManager.STATUS_RUNNING: Toast.makeText(mContext, "RUNNING", Toast.LENGTH_LONG).show(); break;
                // Only success uses a localised message; every other status shows a raw constant
                // name.
                case DownloadManager.STATUS_SUCCESSFUL: Toast.makeText(mContext, getString(R.string.imageDownLoad_success), Toast.LENGTH_LONG).show(); break;
            }
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
    }
}

/*
 * Gathers the helpers that the app's screens share. AsyncPost sends a form-encoded POST off the
 * main thread and hands the body to its delegate on the main thread, and getDocument and getValue
 * then read codes and fields from that body. Each step falls back to "" rather than null, so
 * callers can compare strings directly. encrypt produces the login text the server expects,
 * notification and the image helpers build what the device shows, and the permission helpers pick
 * the phone permission by SDK level. AsyncPost and TransparentProgressDialog are inner classes, so
 * callers create them through a Commons instance, as in cm.new AsyncPost(...).
 */
package kr.ac.velverio.mms.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import kr.ac.velverio.mms.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

/**
 * What every screen shares: the server requests (AsyncPost), the XML reply helpers, the login
 * cipher, notifications, images and permissions.
 */
public class Commons {
    private static final String TAG = "Commons";

    /** The cipher of login_id and login_pw; the school server holds the same key to read them. */
    private static final byte[] KEY = "velverio-mms-key".getBytes();

    /** Screens that register here are all finished by the exit paths. */
    public static ArrayList<Activity> actList = new ArrayList<>();
    public static ArrayList<Object> newBadgeLayout = new ArrayList<>();

    /**
     * AsyncPost calls this once with the reply body. An empty string stands for any failure, as
     * well as for a reply that really was empty.
     */
    public interface AsyncResponse {
        void processFinish(String output);
    }

    /** Posts the map as form fields to the URL; the reply body, or "" on failure, goes to delegate. */
    public class AsyncPost extends AsyncTask<String, Void, String> {
        /**
         * When this is left null, the reply is read and then dropped, which suits requests whose
         * answer nobody needs.
         */
        public AsyncResponse delegate = null;
        /**
         * The form fields are sent in the order the map iterates them, and a null value is sent as
         * an empty field.
         */
        private final HashMap<String, String> data;

        /**
         * The map itself is kept rather than a copy, so entries added to it before the task runs
         * are also sent.
         */
        public AsyncPost(HashMap<String, String> data, Context context) {
            this.data = data;
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                // This builds key=value pairs joined by '&', with both sides URL-encoded in UTF-8.
                // For example, {usr_id=a b} becomes usr_id=a+b.
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> e : data.entrySet()) {
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
                // Only the first URL passed to execute is used.
                HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
                // The connect timeout is 10 s and each read may wait up to 15 s. Exceeding either
                // lands in the catch and yields "".
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                // Enabling output makes HttpURLConnection send a request body, which turns the
                // default GET into a POST.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Closing the stream finishes the request body before read() asks for the
                // response.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(form.toString().getBytes("UTF-8"));
                }
                // A 4xx or 5xx status makes getInputStream throw, so error pages also come back to
                // the delegate as "".
                return read(conn);
            } catch (Exception e) {
                Log.e(TAG, "AsyncPost " + urls[0] + " : " + e);
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, so a delegate may update views directly.
            if (delegate != null) delegate.processFinish(result);
        }
    }

    /**
     * Reads the whole response as UTF-8 text and disconnects in finally, even when reading fails.
     * Both AsyncPost and postPicture use it.
     */
    private static String read(HttpURLConnection conn) throws IOException {
        try (InputStream is = conn.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) > 0; ) bos.write(buf, 0, n);
            // Decoding once, after every chunk is collected, keeps multi-byte UTF-8 characters
            // whole even when they are split across 4096-byte reads.
            return bos.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /** A dialog that only shows the given image while a request runs. */
    public class TransparentProgressDialog extends Dialog {
        public TransparentProgressDialog(Context context, int resourceIdOfImage) {
            super(context, R.style.TransparentProgressDialog);
            // Because the dialog is not cancelable, back cannot close it, and whoever shows it
            // must dismiss it when the request ends.
            setCancelable(false);
            ImageView iv = new ImageView(context);
            iv.setImageResource(resourceIdOfImage);
            setContentView(iv);
        }
    }

    public boolean GetConnectStatus(Context context) {
        // This is true only when an active network exists and reports connected. A missing
        // ConnectivityManager counts as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Parses a reply; one that is not XML gives an empty document, so its code reads "". */
    public Document getDocument(InputStream is) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            try {
                // An empty document has no elements, so getElementsByTagName(...).item(0) gives
                // null and getValue turns that into "".
                return builder.parse(is);
            } catch (Exception e) {
                Log.e(TAG, "getDocument : " + e);
                return builder.newDocument();
            }
        } catch (Exception e) {
            // Only a failure to create the parser escapes, as an unchecked exception. Bad input
            // never reaches here.
            throw new IllegalStateException(e);
        }
    }

    /** The text of the first tag element under item, or "". */
    public String getValue(Element item, String tag) {
        // A null item, for example when the reply had no neo element, gives "" instead of
        // throwing.
        if (item == null) return "";
        // This searches all descendants, not only direct children, and uses the first match in
        // document order.
        NodeList nodes = item.getElementsByTagName(tag);
        Node node = nodes.getLength() > 0 ? nodes.item(0).getFirstChild() : null;
        // An empty element such as <code/> has no child and gives "". If the first child is itself
        // an element, its node value is null and that null is returned.
        return node == null ? "" : node.getNodeValue();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getLauncherClassName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        // Takes the first launcher activity that the package manager lists for this package, or ""
        // when there is none.
        return list.isEmpty() ? "" : list.get(0).activityInfo.name;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 is the value to expect when the package cannot be looked up.
            return 0;
        }
    }

    /** AES of the text, in Base64; the school server reverses it. */
    public static String encrypt(String text) throws Exception {
        // PKCS5 padding fills the UTF-8 bytes up to whole 16-byte blocks. A 5-byte text therefore
        // becomes 16 bytes, which is 24 Base64 characters.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        // Base64.DEFAULT ends the text with a newline, which is why callers such as saveUser trim
        // the result before storing it.
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.DEFAULT);
    }

    /** Initialises the image loader once and gives the display options the screens share. */
    public DisplayImageOptions AIUConfig(Context context) {
        // ImageLoader is a process-wide singleton. Only the first call initialises it, and later
        // calls reuse that configuration.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        // Each call builds a new options object that asks for memory and disk caching of every
        // image it loads.
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }

    /** Posts notification 8586 on channel "default"; tapping it opens Splash with message_flag. */
    public void notification(Context context, String message_id, String message_flag, String title, String msg,
                             String name, Bitmap bitmap) {
        // Both preferences default to false, so a user who never set them gets no default sound
        // and no vibration.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Intent intent = new Intent(context, Splash.class);
        intent.putExtra("message_flag", message_flag);
        intent.putExtra("message_id", message_id);
        // NEW_TASK is required when context is not an activity. CLEAR_TOP removes any activities
        // above an existing Splash in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are replaced by the latest message. FLAG_IMMUTABLE is
        // required on Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // On Android 8 and later, the notification shows only if a channel with the id "default"
        // exists.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(msg)
                .setSubText(name)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setDefaults((pref.getBoolean("sound", false) ? NotificationCompat.DEFAULT_SOUND : 0)
                        | (pref.getBoolean("vibrate", false) ? NotificationCompat.DEFAULT_VIBRATE : 0));
        // Without a bitmap, the notification stays a plain text one with no large icon.
        if (bitmap != null) {
            builder.setLargeIcon(bitmap).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes each new notification replace the previous one instead of stacking
        // beside it.
        nm.notify(8586, builder.build());
    }

    public File saveImage(Bitmap bitmap, Context context, String name) {
        // A file of the same name in the cache directory is overwritten. On an IOException the
        // error is logged and the File is still returned, possibly missing or partial.
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (IOException e) {
            Log.e(TAG, "saveImage : " + e);
        }
        return file;
    }

    /** Uploads the picture of the saved user as multipart form data; gives the reply, "succ" on success. */
    public String postPicture(String url, File file, Context context) throws IOException, XmlPullParserException {
        // Putting the time in the boundary makes it unlikely to appear inside the image bytes.
        String boundary = "----mms" + System.currentTimeMillis();
        // When no user is saved, this is "" and the usr_id field is still sent.
        String usr_id = PreferenceManager.getDefaultSharedPreferences(context).getString("usr_id", "");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (DataOutputStream out = new DataOutputStream(conn.getOutputStream());
             FileInputStream in = new FileInputStream(file)) {
            // writeBytes keeps only the low byte of each char, so usr_id and the file name arrive
            // intact only when they are ASCII.
            out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"usr_id\"\r\n\r\n" + usr_id + "\r\n");
            out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploaded_file\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n");
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            // The closing boundary ends with two dashes, which marks the end of the multipart
            // body.
            out.writeBytes("\r\n--" + boundary + "--\r\n");
        }
        // Unlike AsyncPost, an error status or network failure here is thrown to the caller
        // instead of becoming "".
        return read(conn);
    }

    /** Digits as a dashed Korean number, e.g. 01012345678 -> 010-1234-5678; others stay as they are. */
    public String FormatStringAsPhoneNumber(String number) {
        // Every non-digit is stripped first, so "010.1234.5678" formats the same way as
        // "01012345678".
        String digits = number.replaceAll("\\D", "");
        // The input must be 02 or a three-digit 0xx prefix followed by 7 or 8 digits. Anything
        // else is returned unchanged, including its dashes or dots.
        if (!digits.matches("(02|0\\d{2})\\d{7,8}")) return number;
        // The middle group takes four digits when it can. For example, 0212345678 becomes
        // 02-1234-5678, while 021234567 backtracks to 02-123-4567.
        return digits.replaceFirst("^(02|0\\d{2})(\\d{3,4})(\\d{4})$", "$1-$2-$3");
    }

    public String FormatAlertStringAsPhoneNumber(String number) {
        return FormatStringAsPhoneNumber(number);
    }

    public Bitmap setRoundCorner(Bitmap bitmap, int round) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The opaque rounded rectangle is drawn first as a mask, with round as the corner radius
        // in pixels on both axes.
        canvas.drawRoundRect(rect, round, round, paint);
        // With SRC_IN, the bitmap keeps only the pixels that fall inside the mask, so the corners
        // stay transparent. Drawing in the other order would leave the image uncut.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    static String phonePermission() {
        // Q is API 29: READ_PHONE_NUMBERS is used above it, and READ_PHONE_STATE up to and
        // including it.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE;
    }

    /** Asks, with request code 1, for the runtime permissions the app uses that are not granted. */
    public void checkPermission(Activity activity) {
        ArrayList<String> missing = new ArrayList<>();
        for (String p : new String[]{phonePermission(), Manifest.permission.CALL_PHONE}) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        // Only permissions that are not yet granted are requested, and no dialog shows when all of
        // them are. The answer reaches the activity's onRequestPermissionsResult with request code
        // 1.
        if (!missing.isEmpty()) ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1);
    }

    public static boolean checkPermissionCall(Context context) {
        // This checks only the phone-number permission, not CALL_PHONE.
        return ContextCompat.checkSelfPermission(context, phonePermission()) == PackageManager.PERMISSION_GRANTED;
    }
}

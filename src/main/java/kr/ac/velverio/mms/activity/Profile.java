/*
 * Shows one user's profile, fetched from a server. When the profile belongs to the logged-in user,
 * it also lets them edit their comment, their info-sharing flag and their photo. Every server
 * request goes through onAsyncTaskProcess, which posts usr_id and profile_usr_id (plus the
 * checkbox and comment for "update") to base_url + "talk_profile/" + prof_type, and the reply
 * comes back in processFinish. prof_type is the shared state that tells processFinish which
 * request a reply answers, so it must be set before each call. Picked or captured photos are
 * scaled, uploaded with postPicture, and then reloaded with a fresh "select".
 */
package kr.ac.velverio.mms.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import kr.ac.velverio.mms.R;

import org.apache.http.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements Commons.AsyncResponse so that each AsyncPost started here can hand its reply to
 * processFinish on this same instance, through the delegate field set in onAsyncTaskProcess.
 */
public class Profile extends AppCompatActivity implements Commons.AsyncResponse {
    private static final String TAG = "Profile";
    /**
     * Request codes passed to startActivityForResult in setProfile; onActivityResult switches on
     * them to tell a camera result from an album result.
     */
    private static final int PICK_FROM_CAMERA = 0;
    private static final int PICK_FROM_ALBUM = 1;
    /**
     * Commons helper shared by every method here for progress dialogs, phone-number formatting,
     * rounding bitmaps, image options, saving files and posting pictures.
     */
    Commons cm = new Commons();
    /**
     * Replaced with a new AsyncPost on every onAsyncTaskProcess call; only the latest one is kept.
     */
    Commons.AsyncPost asyncPost = null;
    /**
     * Set to this in onCreate and copied into each AsyncPost's delegate.
     */
    Commons.AsyncResponse asyncResponse = null;
    /**
     * Shown by onAsyncTaskProcess and dismissed by processFinish; the previous instance is
     * dismissed before a new one is created, so at most one progress dialog is up.
     */
    Commons.TransparentProgressDialog dialog = null;
    /**
     * Both set to this in onCreate; mContext themes the alert dialogs and is passed to saveImage
     * and postPicture.
     */
    Activity activity, mContext;

    LinearLayout ll_button, ll_button2, ll_call, ll_phone, ll_mail, ll_sms, ll_save, ll_chat;
    EditText et_comment;
    RelativeLayout rl_image_modify,rl_person_info;
    CheckBox cb_selector;
    /**
     * Request parameters, rebuilt from scratch on every onAsyncTaskProcess call so values from an
     * earlier "update" never leak into a later "select".
     */
    HashMap<String, String> mData;
    ImageView iv_image = null;
    TextView tv_name, tv_comment, tv_partname, tv_phone,tv_chat;
    ImageView iv_chat;

    /**
     * Read from preferences in onCreate; when true, the chat and office-call buttons stay hidden,
     * including in the "N" info_flag branch of processFinish.
     */
    Boolean is_only_student=false;

    /**
     * Filled from the "select" reply in processFinish; missing tags fall back to "",
     * "no-filename", "no-comment", "N" or "no". The click listeners read these fields when tapped,
     * not when they are set up.
     */
    private String usr_id="", login_id = "", info_flag = "", name = "", prof_type = "",
            mUrl = "", profile_usr_id = "", phone = "", mail = "", tel = "", part_name = "",
            filename = "", comment = "", image_url = "", install_fg = "",invite ="";

    /**
     * Not assigned in this class, so it is null when passed as EXTRA_OUTPUT. onActivityResult
     * therefore reads the captured picture from the result's "data" extra.
     */
    private Uri mImageCaptureUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "On Create");
        // The anonymous listeners and onAsyncTaskProcess use this stored reference when wiring an
        // AsyncPost back to this activity.
        asyncResponse = this;
        activity = this;
        mContext = this;

        // Registers this activity in the shared list; the IOException handler in processFinish
        // finishes every activity in that list.
        Commons.actList.add(activity);

        setContentView(R.layout.profile);

        // Permitting everything on the main thread lets onActivityResult call cm.postPicture
        // synchronously without a StrictMode violation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Keeps the keyboard hidden on entry, even though processFinish later gives et_comment
        // focus on the user's own profile.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // login_id is later compared with profile_usr_id to decide whether this is the user's own,
        // editable profile; usr_id is sent with every request.
        usr_id = sp.getString("usr_id", "");
        login_id = sp.getString("login_id", "");
        is_only_student = sp.getBoolean("is_only_student", false);

        Intent intent = getIntent();
        // The profile to show comes from the caller's "usr_id" extra. The "type" extra is
        // overwritten with "select" at the end of onCreate, before any request is made.
        profile_usr_id = intent.getStringExtra("usr_id");
        prof_type = intent.getStringExtra("type");

        rl_image_modify = findViewById(R.id.rl_prof_image_modify);
        ll_button = findViewById(R.id.ll_prof_button);
        ll_button2 = findViewById(R.id.ll_prof_button2);
        et_comment = findViewById(R.id.et_prof_comment);
        rl_person_info = findViewById(R.id.rl_prof_person_info);
        cb_selector = findViewById(R.id.cb_prof_selector);
        iv_image = findViewById(R.id.iv_prof_image);
        tv_name = findViewById(R.id.tv_prof_name);
        tv_comment = findViewById(R.id.tv_prof_comment);
        tv_partname = findViewById(R.id.tv_prof_partname);
        tv_phone = findViewById(R.id.tv_prof_phone);
        ll_call = findViewById(R.id.ll_prof_call);
        ll_phone = findViewById(R.id.ll_prof_phone);
        ll_mail = findViewById(R.id.ll_prof_mail);
        ll_sms = findViewById(R.id.ll_prof_sms);
        ll_save = findViewById(R.id.ll_prof_save);
        ll_chat = findViewById(R.id.ll_prof_chat);

        if(is_only_student){
            ll_chat.setVisibility(View.GONE);
            ll_call.setVisibility(View.GONE);
        }

        iv_chat = findViewById(R.id.iv_prof_chat);
        tv_chat = findViewById(R.id.tv_prof_chat);
        // Hides the editing and contact sections until the "select" reply decides which set fits
        // this profile.
        rl_image_modify.setVisibility(View.GONE);
        ll_button.setVisibility(View.GONE);
        ll_button2.setVisibility(View.GONE);
        et_comment.setVisibility(View.GONE);
        rl_person_info.setVisibility(View.GONE);

        findViewById(R.id.iv_prof_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the user's own profile, closing first saves the comment and flag as an
                // "update"; the activity finishes in processFinish only after the server answers
                // "00". Other profiles simply close with a fade-out.
                if (profile_usr_id.equals(login_id)) {
                    prof_type = "update";
                    mUrl = getString(R.string.base_url) + "talk_profile/" + prof_type;
                    onAsyncTaskProcess();
                    //저장시 이전 통신결과 처리.
                } else {
                    finish();
                    overridePendingTransition(0, android.R.anim.fade_out);
                }
            }
        });
        // Initial load. processFinish fills the fields and shows the sections that match this
        // profile.
        prof_type = "select";
        mUrl = getString(R.string.base_url) + "talk_profile/" + prof_type;
        onAsyncTaskProcess();
        //프로필 조회시 통신.
    }

    /**
     * Shows a new progress dialog and posts mData to mUrl, which the caller must set together with
     * prof_type. The reply is handled in processFinish.
     */
    public void onAsyncTaskProcess() {
        // Dismisses an earlier dialog that may still be showing, such as after a quick second tap
        // on close, so dialogs do not pile up.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = cm.new TransparentProgressDialog(this, R.drawable.progress);
        dialog.show();
        mData = new HashMap<>();
        mData.put("usr_id", usr_id);
        mData.put("profile_usr_id", profile_usr_id);
        Log.e(TAG, "profile mData -- > " + mData);
        // Only "update" carries the editable values: the checkbox becomes "Y" or "N", and the
        // comment box becomes usr_comment.
        if (prof_type.equals("update")) {
            String uinfo = "", ucom = "", usr_comment = "";
            if (cb_selector.isChecked()) {
                uinfo = "Y";
            } else {
                uinfo = "N";
            }
            mData.put("usr_info_flag", uinfo);
            usr_comment = et_comment.getText().toString();
            // If the box holds exactly the placeholder string prof_no_comment, that text counts as
            // no comment at all.
            if (usr_comment.equals(getString(R.string.prof_no_comment))) {
                usr_comment = "";
            }

            // An empty comment is sent as "no-comment", the same marker that processFinish turns
            // back into an empty string after a "select". For example, clearing the box sends
            // "no-comment".
            if (usr_comment.equals("")) {
                ucom = "no-comment";
            } else {
                ucom = usr_comment;
            }
            mData.put("usr_comment", ucom);
        }
        // A new AsyncPost is built for each request with the current mData, and mUrl is passed to
        // execute.
        asyncPost = cm.new AsyncPost(mData, getApplicationContext());
        asyncPost.delegate = asyncResponse;
        asyncPost.execute(mUrl);
    }

    @Override
    public void processFinish(String output) {
        Log.e(TAG, "Async Task output : " + output);

        // The dialog here is the one onAsyncTaskProcess showed for this request.
        dialog.dismiss();

        Document document = null;

        // An empty reply skips parsing and goes to the prof_error dialog at the bottom.
        if (!output.equals("")) {
            Commons commons = new Commons();

            try {
                // The reply string is turned back into UTF-8 bytes so Commons.getDocument can
                // parse it as a stream.
                ByteArrayInputStream baistream = new ByteArrayInputStream(output.getBytes("utf-8"));
                document = commons.getDocument(baistream);
                // The result code is read from a "code" child of the first "neo" element; only
                // "00" takes the success branches.
                String code = commons.getValue((Element) document.getElementsByTagName("neo").item(0), "code");

                if (code.equals("00")) {
                    // Each field below is read in its own try block: a missing tag makes item(0)
                    // null, and an empty element has no first child. Either way the read throws,
                    // and that field alone falls back to its default.
                    if (prof_type.equals("select")) {
                        NodeList name_nodes = document.getElementsByTagName("NAME");
                        NodeList tel_nodes = document.getElementsByTagName("TEL");
                        NodeList email_nodes = document.getElementsByTagName("EMAIL");
                        NodeList phone_nodes = document.getElementsByTagName("PHONE");
                        NodeList part_name_nodes = document.getElementsByTagName("PART_NAME");
                        NodeList filename_nodes = document.getElementsByTagName("FILENAME");
                        NodeList comment_nodes = document.getElementsByTagName("COMMENT");
                        NodeList info_flag_nodes = document.getElementsByTagName("INFO_FLAG");
                        NodeList install_nodes = document.getElementsByTagName("INSTALL_FG");

                        try {
                            mail = email_nodes.item(0).getFirstChild().getNodeValue();
                        } catch (Exception e) {
                            mail = "";
                        }

                        try {
                            phone = phone_nodes.item(0).getFirstChild().getNodeValue();
                        } catch (Exception e) {
                            phone = "";
                        }

                        try {
                            tel = tel_nodes.item(0).getFirstChild().getNodeValue();
                        } catch (Exception e) {
                            tel = "";
                        }

                        try {
                            name = name_nodes.item(0).getFirstChild().getNodeValue();
                        } catch (Exception e) {
                            name = "";
                        }

                        try {
                            part_name = part_name_nodes.item(0).getFirstChild().getNodeValue();
                        } catch (Exception e) {
                            part_name = "";
                        }

                        // The fallback is "no-filename", not the "no-image" value tested below. A
                        // missing FILENAME therefore still goes to the image loader, and a failed
                        // load shows person_icon through onLoadingFailed.
                        try {
                            filename = filename_nodes.item(0).getFirstChild().getNodeValue();
                        } catch (Exception e) {
                            filename = "no-filename";
                        }

                        try {
                            comment = comment_nodes.item(0).getFirstChild().getNodeValue();
                        } catch (Exception e) {
                            comment = "no-comment";
                        }

                        try {
                            info_flag = info_flag_nodes.item(0).getFirstChild().getNodeValue();
                        } catch (Exception e) {
                            info_flag = "N";
                        }

                        try {
                            install_fg = install_nodes.item(0).getFirstChild().getNodeValue();
                        } catch (Exception e) {
                            install_fg = "no";
                        }

                        // Undoes the "no-comment" marker, both from the server and from the
                        // fallback above, so the screen shows an empty comment.
                        if (comment.equals("no-comment")) {
                            comment = "";
                        }

                        // The visible number is the office number tel, formatted by Commons; the
                        // mobile number phone is only used by the buttons.
                        tv_phone.setText(commons.FormatStringAsPhoneNumber(tel));
                        tv_name.setText(name);
                        tv_partname.setText(part_name);
                        // The photo URL is profile_url with the server's file name appended; the
                        // image viewer opened on tap uses it too.
                        image_url = getString(R.string.profile_url) + filename;

                        // Own profile: shows the comment editor, the info checkbox and the
                        // photo-edit area, and hides the contact buttons.
                        if (profile_usr_id.equals(login_id)) { //프로필의 아이디값이 내 아이디값과 동일할경우.
                            ll_button.setVisibility(View.GONE);
                            ll_button2.setVisibility(View.GONE);
                            rl_image_modify.setVisibility(View.VISIBLE);
                            et_comment.setVisibility(View.VISIBLE);
                            rl_person_info.setVisibility(View.VISIBLE);
                            et_comment.setText(comment);
                            // Puts the cursor at the end of the loaded comment so typing continues
                            // after the existing text.
                            et_comment.requestFocus();
                            et_comment.setSelection(et_comment.length());
                            et_comment.setCursorVisible(true);

                            // Only the exact value "Y" checks the box. The checkbox state is what
                            // the next "update" sends as usr_info_flag.
                            if (info_flag.equals("Y")) {
                                cb_selector.setChecked(true);
                            } else {
                                cb_selector.setChecked(false);
                            }

                            // Tapping the photo-edit area opens the camera, album and delete menu.
                            rl_image_modify.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    setProfile(view);
                                }
                            });
                        } else {
                            // Someone else's profile: shows the contact buttons and a read-only
                            // comment, and hides every editing control.
                            ll_button.setVisibility(View.VISIBLE);
                            ll_button2.setVisibility(View.VISIBLE);
                            rl_person_info.setVisibility(View.GONE);
                            rl_image_modify.setVisibility(View.GONE);
                            et_comment.setVisibility(View.GONE);
                            tv_comment.setText(comment);

                            // Only the exact value "N" hides the mobile, SMS and save buttons; any
                            // other value wires them up instead. Mail stays available, and the
                            // office call stays available unless the viewer is only a student.
                            if (info_flag.equals("N")) { //정보공개여부 '비공개'일때 저장, 핸드폰, SMS 비활성화.
                                ll_phone.setVisibility(View.GONE);
                                ll_mail.setVisibility(View.VISIBLE);
                                ll_call.setVisibility(is_only_student ? View.GONE : View.VISIBLE);
                                ll_sms.setVisibility(View.GONE);
                                ll_save.setVisibility(View.GONE);
                            } else {
                                // Checks phone when tapped: "" or "-" shows cell_phone_empty
                                // instead of offering to call.
                                ll_phone.setOnClickListener(new View.OnClickListener() {
                                    //정보조회시 핸드폰 번호가 입력 되어 있을경우에만.
                                    @Override
                                    public void onClick(View view) {
                                        if (!phone.equals("") && !phone.equals("-")) {
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                                            builder.setMessage(cm.FormatAlertStringAsPhoneNumber(phone) + getString(R.string.call_confirm))
                                                    .setCancelable(false)
                                                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, int id) {
                                                            // ACTION_CALL places the call directly, without the
                                                            // dialer's confirmation, so the dialog above is the
                                                            // only confirmation step.
                                                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                                                            startActivity(intent);
                                                        }
                                                    })

                                                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });

                                            builder.create().show();
                                        } else {
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                                            builder.setMessage(getString(R.string.cell_phone_empty))
                                                    .setCancelable(false)
                                                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            builder.create().show();
                                        }

                                    }
                                });

                                // Opens the messaging app addressed to the mobile number with an
                                // empty body; no check is made for an empty phone here.
                                ll_sms.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
                                                Uri.parse("smsto:" + phone));
                                        smsIntent.putExtra("sms_body", "");
                                        startActivity(smsIntent);
                                    }
                                });

                                // Opens the contacts insert screen prefilled with name, mobile,
                                // office number as the secondary work phone, work email, and the
                                // department name as the note.
                                ll_save.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);
                                        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
                                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
                                        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                                        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, tel);
                                        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                                        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, mail);
                                        intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                                        intent.putExtra(ContactsContract.Intents.Insert.NOTES, part_name);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                        startActivity(intent);
                                    }
                                });
                            }

                            // Wired for every other user's profile, whatever info_flag says.
                            // Tapping it checks tel for "" or "-" in the same way as the mobile
                            // button.
                            ll_call.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (!tel.equals("") && !tel.equals("-")) {
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                                        builder.setMessage(cm.FormatAlertStringAsPhoneNumber(tel) + getString(R.string.call_confirm))
                                                .setCancelable(false)
                                                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, int id) {
                                                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                                                        startActivity(intent);
                                                    }
                                                })
                                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });

                                        builder.create().show();
                                    } else {
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                                        builder.setMessage(getString(R.string.tell_num_empty))
                                                .setCancelable(false)
                                                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                        builder.create().show();
                                    }
                                }
                            });

                            // Opens a mail app addressed to mail through a mailto: Uri.
                            ll_mail.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
                                            Uri.parse("mailto:" + mail));
                                    smsIntent.putExtra("sms_body", "");
                                    startActivity(smsIntent);
                                    //이메일보내기 인텐트.
                                }
                            });
                        }

                        // The value "no-image" skips the network and shows the built-in
                        // person_icon.
                        if (filename.equals("no-image")) {
                            iv_image.setImageDrawable(getResources().getDrawable(R.drawable.person_icon));
                        } else {
                            ImageLoadingListener mImageListener = new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    iv_image.setImageDrawable(getResources().getDrawable(R.drawable.person_icon));
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    // The full bitmap width is passed to setRoundCorner as the
                                    // rounding value before the image is shown.
                                    int round = loadedImage.getWidth();
                                    Bitmap mBitmap = cm.setRoundCorner(loadedImage, round);

                                    iv_image.setImageBitmap(mBitmap);
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                }
                            };

                            // The loader is initialised before use. Evicting image_url from the
                            // memory and disk caches makes displayImage fetch it again, so a photo
                            // replaced on the server under the same URL is not served stale from
                            // cache.
                            ImageLoader imageLoader = ImageLoader.getInstance();
                            imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
                            MemoryCacheUtils.removeFromCache(image_url, ImageLoader.getInstance().getMemoryCache());
                            DiskCacheUtils.removeFromCache(image_url, ImageLoader.getInstance().getDiscCache());
                            DisplayImageOptions options = cm.AIUConfig(this);
                            ImageViewAware imageViewAware = new ImageViewAware(iv_image, false);

                            imageLoader.displayImage(image_url, imageViewAware, options, mImageListener);

                            // Tapping the photo opens MboxImageView with the same URL and a
                            // "profile" flag of "Y".
                            iv_image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(getApplicationContext(), MboxImageView.class);
                                    intent.putExtra("image_url", image_url);
                                    intent.putExtra("profile", "Y");
                                    startActivity(intent);
                                }
                            });
                        }
                    } else if (prof_type.equals("update")) {
                        // A successful save closes the profile with a fade-out, which completes
                        // the close and back handlers on the user's own profile.
                        finish();
                        overridePendingTransition(0, android.R.anim.fade_out);
                    } else {
                        // Reached after "delete" from setProfile. Reopening Profile for login_id
                        // without animation reloads the user's own profile with the photo removed.
                        Intent intent = new Intent(getApplicationContext(), Profile.class);
                        intent.putExtra("usr_id", login_id);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(0, 0);
                    }

                } else {
                    // Any code other than "00" shows prof_error; confirming finishes this
                    // activity.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                    builder.setMessage(getString(R.string.prof_error))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    finish();
                                    overridePendingTransition(0, android.R.anim.fade_out);
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                }
            } catch (IOException e) {
                // Only an IOException while parsing lands here. Confirming finishes every activity
                // registered in Commons.actList, this one included.
                final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                builder.setMessage(getString(R.string.async_xml_error))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                for (int i=0; i<Commons.actList.size(); i++) {
                                    Commons.actList.get(i).finish();
                                }

                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        } else {
            // An empty reply gets the same prof_error dialog as a non-"00" code.
            final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
            builder.setMessage(getString(R.string.prof_error))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            finish();
                            overridePendingTransition(0, android.R.anim.fade_out);
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Shows the camera_dialog layout with three choices. Camera and album start picker activities
     * handled in onActivityResult, and delete sends a "delete" request. Each choice dismisses the
     * menu after starting its action.
     */
    public void setProfile(View view) {

        LayoutInflater factory = getLayoutInflater();       //외부파일로 되어있는 xml을 객체로 사용하기 위해서 선언
        final View textEntryView = factory.inflate(R.layout.camera_dialog, null); //만들어진 dialog를 객체로 사용하기 위해선언
        AlertDialog alertDialog = null;
        try {
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setView(textEntryView);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        LinearLayout ll_camera = textEntryView.findViewById(R.id.ll_prof_camera);
        LinearLayout ll_album = textEntryView.findViewById(R.id.ll_prof_album);
        LinearLayout ll_delete = textEntryView.findViewById(R.id.ll_prof_delete);
        // A final copy of the dialog so the listeners below can dismiss it.
        final AlertDialog menuDialog = alertDialog;

        ll_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the camera app and expects its result under PICK_FROM_CAMERA.
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                startActivityForResult(intent, PICK_FROM_CAMERA);
                menuDialog.dismiss();
            }
        });
        //카메라 캡쳐하고 저장.

        ll_album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lets the user pick any image from the media store; the result arrives under
                // PICK_FROM_ALBUM.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType(android.provider.MediaStore.Images.Media.CONTENT_TYPE);
                startActivityForResult(intent, PICK_FROM_ALBUM);
                menuDialog.dismiss();
            }
        });
        //갤러리 파일 가져와서 결과값.
        ll_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets prof_type to "delete" before posting, so processFinish takes its last
                // branch and reopens the user's own profile.
                prof_type = "delete";
                mUrl = getString(R.string.base_url) + "talk_profile/" + prof_type;
                onAsyncTaskProcess();
                menuDialog.dismiss();
                //삭제버튼.
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "Data : " + requestCode);

        String url_image = getString(R.string.base_url) + "talk_profile/image";

        // A cancelled camera or album screen does nothing.
        if (resultCode != RESULT_OK) {
            return;
        }

        Bitmap mBitmap = null;

        switch (requestCode) {
            case PICK_FROM_CAMERA:
                Log.e(TAG, "PICK_FROM_CAMERA");
                try {
                    // Reads the bitmap the camera returns in the "data" extra. Any failure here,
                    // such as a missing extra, drops to the load_image_failed dialog below.
                    mBitmap = (Bitmap) data.getExtras().get("data");
                    int mWidth = mBitmap.getWidth();
                    // Keeps the aspect ratio using integer arithmetic. For example, 160x120
                    // becomes 200 by 120*200/160 = 150.
                    mBitmap = Bitmap.createScaledBitmap(mBitmap, 200, (mBitmap.getHeight() * 200) / mWidth, false);
                    File mSaveImage = cm.saveImage(mBitmap, mContext, login_id + ".jpg");
                    try {
                        // The upload runs on the main thread. Only a reply that trims to "succ"
                        // refreshes the screen; any other reply, or a parse or I/O exception, is
                        // just logged and the old photo stays.
                        String picturePath = cm.postPicture(url_image, mSaveImage, mContext);
                        Log.e(TAG, "result --->" + picturePath);
                        if (picturePath.trim().equals("succ")) {
                            prof_type = "select";
                            mUrl = getString(R.string.base_url) + "talk_profile/" + prof_type;
                            onAsyncTaskProcess();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {

                    // Tells the user the picture could not be read; confirming only closes the
                    // dialog, and the activity stays open.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                    builder.setMessage(getString(R.string.load_image_failed))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    overridePendingTransition(0, android.R.anim.fade_out);
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();

                    // A camera result usually carries no Uri, and may carry no intent at all.
                    if (data != null && data.getData() != null) {
                        String localImagePath = "content://media/" + data.getData().getPath() + ".jpg";           //로컬파일일때 이미지 경로.
                        Log.e(TAG, "URL : " + localImagePath);
                        Bitmap srcBitmap = BitmapFactory.decodeFile(localImagePath);
                    }
                }
                break;
            case PICK_FROM_ALBUM:
                Log.e(TAG, "PICK_FROM_ALBUM");
                // Resolves the picked Uri to a file path by reading the MediaStore DATA column
                // from the first row of the query.
                Uri imgUri = data.getData();                                           //data패키지의 getData메소드를 이용해서 Uri라는 내부저장소의 주소를 가져옴.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(imgUri, filePathColumn, null, null, null);
                cursor.moveToFirst();
                String imagePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                cursor.close();
                // decodeFile returns null when the path is null or cannot be decoded, which the
                // check below handles.
                Bitmap albumBitmap = BitmapFactory.decodeFile(imagePath);
                // A picture with no readable file (no DATA path, e.g. a cloud item) gets the same
                // message as a failed camera picture.
                if (albumBitmap == null) {
                    new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light))
                            .setMessage(getString(R.string.load_image_failed)).setCancelable(false)
                            .setPositiveButton(getString(R.string.confirm), null).create().show();
                    break;
                }
                int mWidth = albumBitmap.getWidth();
                // Same width-200 scaling as the camera case. For example, a 1000x750 photo becomes
                // 200x150.
                albumBitmap = Bitmap.createScaledBitmap(albumBitmap, 200, (albumBitmap.getHeight() * 200) / mWidth, false);      //이미지 사이즈 줄임.
                File mSaveImage = cm.saveImage(albumBitmap, mContext, login_id + ".jpg");
                Log.d(TAG, "mContext --->" + mContext);
                try {
                    // Same synchronous upload as the camera case: "succ" triggers a fresh
                    // "select", and exceptions are only logged.
                    String picturePath = cm.postPicture(url_image, mSaveImage, mContext);
                    Log.d(TAG, "result --->" + picturePath);
                    if (picturePath.trim().equals("succ")) {
                        prof_type = "select";
                        mUrl = getString(R.string.base_url) + "talk_profile/" + prof_type;
                        onAsyncTaskProcess();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (profile_usr_id.equals(login_id)) { //프로필의 아이디값이 내 아이디값과 동일할경우.
            prof_type = "update";
            mUrl = getString(R.string.base_url) + "talk_profile/" + prof_type;
            onAsyncTaskProcess();
        } else {
            finish();
            overridePendingTransition(0, android.R.anim.fade_out);
            super.onBackPressed();
        }
    }


    public void test(String aa, String bb) {

    }
}

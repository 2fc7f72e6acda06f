package kr.ac.velverio.mms.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;

import kr.ac.velverio.mms.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BaseActivity extends AppCompatActivity implements Commons.AsyncResponse {

	private View view;
	private static final String TAG = "BaseActivity";

	private Context mContext;
	private Commons cm = new Commons();
	private Commons.TransparentProgressDialog dialog = null;
	private ImageView iv_image;
	private TextView tv_name;
	public DrawerLayout mDrawer;
	public LinearLayout ll_alrim_read_all, ll_alrim_delete_inbox;
	private LinearLayout alrim_send;
	private String async_type = "", async_type_count = "";
	private Commons.AsyncResponse asyncResponse;
	private Commons.AsyncPost asyncPost = null;
	private String filename = "", image_url = "", login_id, mUrl = "", usr_id, usr_name, usr_type = "", login_pw = "";
	private AppCompatActivity mActivity;
	public static HashMap<String, String> drawerData = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.slide_menu);
		asyncResponse = this;
		mActivity = this;
		mContext = this;
		mDrawer = findViewById(R.id.drawer_layout);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
		login_id = pref.getString("login_id", "");
		login_pw = pref.getString("login_pw", "");

		usr_id = pref.getString("usr_id", "");

		usr_name = pref.getString("usr_name", "");

		usr_type=pref.getString("usr_type","");
		Button setting_btn = findViewById(R.id.setting_btn);
		LinearLayout ll_new = findViewById(R.id.slidemenu_alrim);
		LinearLayout ll_inbox = findViewById(R.id.slidemenu_alrim_newmsg);
		LinearLayout ll_his = findViewById(R.id.slidemenu_alrim_history);
		LinearLayout ll_star = findViewById(R.id.slidemenu_alrim_important);
		LinearLayout ll_search = findViewById(R.id.slidemenu_alrim_search);

		TextView tv_user_name = findViewById(R.id.user_name);
		tv_user_name.setText(usr_name);
		ll_alrim_read_all = findViewById(R.id.slidemenu_alrim_newmsg_read_all);
		ll_alrim_delete_inbox = findViewById(R.id.slidemenu_alrim_history_delete_all);
		alrim_send = findViewById(R.id.alrim_send);

		if(usr_type==null){
			usr_type="06";
		}
		if(usr_type.equals("06") || usr_type.equals("A") ){
			alrim_send.setVisibility(View.GONE);
		}else{
			alrim_send.setVisibility(View.VISIBLE);
		}

		alrim_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent mIntent = new Intent(mContext,AlrimSend.class);
				mIntent.putExtra("url", getString(R.string.sendPage));
				mIntent.putExtra("login_id", login_id);
				mIntent.putExtra("login_pw", login_pw);
				mIntent.putExtra("title", getString(R.string.alrimSender));
				startActivityForResult(mIntent, 1);
				overridePendingTransition(0, 0);

			}
		});
		setting_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(mContext, AlrimPreference.class);
				startActivityForResult(mIntent, 0);
				overridePendingTransition(0, 0);
				drawerData.put("open", "");
				mDrawer.closeDrawer(Gravity.START);

			}
		});

		ll_alrim_read_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				ContextThemeWrapper ctw = new ContextThemeWrapper(mActivity, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light);
				AlertDialog.Builder alert_confirm = new AlertDialog.Builder(ctw);
				alert_confirm.setMessage(getString(R.string.alrim_read_confirm)).setCancelable(false)
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								if (cm.GetConnectStatus(mActivity)) {
									dialog = cm.new TransparentProgressDialog(mActivity, R.drawable.progress);
									dialog.show();

									HashMap<String, String> datas = new HashMap<String, String>();
									String[] urls = { getString(R.string.base_url) + "alrim_mview/" + "newmsg_read_all" };
									datas.put("usr_id", usr_id);
									async_type = "read_all";
									asyncPost = cm.new AsyncPost(datas, mActivity);
									asyncPost.delegate = asyncResponse;
									asyncPost.execute(urls);
								}
								dialogInterface.cancel();
							}

						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}

				});
				AlertDialog alert = alert_confirm.create();
				alert.show();
				drawerData.put("open", "");
			}
		});

		ll_alrim_delete_inbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				ContextThemeWrapper ctw = new ContextThemeWrapper(mActivity, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light);
				AlertDialog.Builder alert_confirm = new AlertDialog.Builder(ctw);
				alert_confirm.setMessage(getString(R.string.alrim_delete_all_confirm)).setCancelable(false)
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								if (cm.GetConnectStatus(mActivity)) {
									dialog = cm.new TransparentProgressDialog(mActivity, R.drawable.progress);
									dialog.show();

									HashMap<String, String> datas = new HashMap<String, String>();
									String[] urls = { getString(R.string.base_url) + "alrim_mview/" + "inbox_delete_all" };
									datas.put("usr_id", usr_id);
									async_type = "delete_all";
									asyncPost = cm.new AsyncPost(datas, mActivity);
									asyncPost.delegate = asyncResponse;
									asyncPost.execute(urls);
								}
								dialogInterface.cancel();
							}

						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}

				});
				AlertDialog alert = alert_confirm.create();
				alert.show();
				drawerData.put("open", "");
			}
		});

		ll_new.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent mIntent = new Intent(mContext, AlrimFrame.class);
				mIntent.putExtra("slide_toggle", "new");
				startActivityForResult(mIntent, 0);
				finish();

				overridePendingTransition(0, 0);
				drawerData.put("open", "");
			}
		});
		ll_inbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent mIntent = new Intent(mContext, AlrimFrame.class);
				mIntent.putExtra("slide_toggle", "new");
				startActivityForResult(mIntent, 0);
				finish();

				overridePendingTransition(0, 0);
				drawerData.put("open", "");
			}
		});
		ll_his.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent mIntent = new Intent(mContext, AlrimFrame.class);
				mIntent.putExtra("slide_toggle", "history");
				startActivityForResult(mIntent, 0);
				finish();

				overridePendingTransition(0, 0);
				drawerData.put("open", "");
			}
		});
		ll_star.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent mIntent = new Intent(mContext, AlrimFrame.class);
				mIntent.putExtra("slide_toggle", "important");
				startActivityForResult(mIntent, 0);
				finish();

				overridePendingTransition(0, 0);
				drawerData.put("open", "");
			}
		});
		ll_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent mIntent = new Intent(mContext, AlrimFrame.class);
				mIntent.putExtra("slide_toggle", "search");
				startActivityForResult(mIntent, 0);
				finish();

				overridePendingTransition(0, 0);
			}
		});

		// 최초 실행시 slide menu 정보 접속

		slideMenuInfo();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG,"@@@@@ requestCode -- > " + requestCode);
		Log.e(TAG,"@@@@@ resultCode -- > " + resultCode);

		//메세지 전송
		if(resultCode==10){

			ContextThemeWrapper ctw = new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light);
			AlertDialog.Builder alert_confirm = new AlertDialog.Builder(ctw);
			alert_confirm.setMessage(getString(R.string.sendMessage)).setCancelable(false)
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});
			AlertDialog alert = alert_confirm.create();
			alert.show();
		}

	}

	public void slideMenuInfo() {
		if (cm.GetConnectStatus(mActivity)) {

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			HashMap<String, String> datas = new HashMap<String, String>();
			mUrl = getString(R.string.base_url) + "slidemenu_info";
			datas.put("usr_id", usr_id);
			async_type_count = "count";
			asyncPost = cm.new AsyncPost(datas, mActivity);
			asyncPost.delegate = asyncResponse;
			asyncPost.execute(mUrl);
		}
	}

	@Override
	public void processFinish(String output) {
		Log.e(TAG, "BaseActivity :: output - > " + output);
		String res_code = "";
		// The read-all or delete-all progress dialog ends with any reply, empty or not.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		if (!output.equals("")) {

			ContextThemeWrapper ctw = null;
			AlertDialog.Builder alert_confirm = null;
			Commons cm = new Commons();

			try {
				Document doc = cm.getDocument(new ByteArrayInputStream((output).getBytes("utf-8")));
				NodeList res = doc.getElementsByTagName("neo");
				NodeList count = doc.getElementsByTagName("ALRIM_COUNT");
				NodeList talkcount = doc.getElementsByTagName("TALK_COUNT");
				Element resElement = (Element) res.item(0);
				res_code = cm.getValue(resElement, "code");

				// 성공인경우
				if (res_code.equals("00")) {

					// 숫자 카운트
					if (async_type_count.equals("count")) {
						async_type_count = "";

						 String badge_count_value = count.item(0).getFirstChild().getNodeValue();
						 talkcount.item(0).getFirstChild().getNodeValue();
						try{
							//현재 읽지 않은 공지 사항 정보 -- > 배지 카운팅에 정보 전송
							Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
							badgeIntent.putExtra("badge_count", Integer.parseInt(badge_count_value));
							badgeIntent.putExtra("badge_count_package_name", Commons.getPackageName(mActivity));
							badgeIntent.putExtra("badge_count_class_name", Commons.getLauncherClassName(mActivity));
							sendBroadcast(badgeIntent);

							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
							//배지 카운팅 정보 저장
							SharedPreferences.Editor pref_edit_editor = pref.edit();
							pref_edit_editor.putString("badge_count", badge_count_value);
							pref_edit_editor.commit();
						}catch(Exception e){

						}

						if (badge_count_value.equals("0")) {
								ll_alrim_read_all.setVisibility(View.GONE);
							} else {
								ll_alrim_read_all.setVisibility(View.VISIBLE);
							}

							((TextView) findViewById(R.id.slidemenu_alrim_count)).setText("");
							((TextView) findViewById(R.id.slidemenu_alrim_new_count)).setText(badge_count_value);
							((TextView) findViewById(R.id.slidemenu_alrim_history_count)).setText("");
							((TextView) findViewById(R.id.slidemenu_alrim_important_count)).setText("");

					}

					// 모두 삭제
					else if (async_type.equals("delete_all")) {

						Intent mIntent = new Intent(mActivity, AlrimFrame.class);
						mIntent.putExtra("slide_toggle", "history");
						startActivityForResult(mIntent, 0);
						finish();

						overridePendingTransition(0, 0);

					} else if (async_type.equals("read_all")) {

						//모두 읽음
						Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
						badgeIntent.putExtra("badge_count", 0);
						badgeIntent.putExtra("badge_count_package_name", Commons.getPackageName(mActivity));
						badgeIntent.putExtra("badge_count_class_name", Commons.getLauncherClassName(mActivity));
						sendBroadcast(badgeIntent);

						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
						//배지 카운팅 정보 저장
						SharedPreferences.Editor pref_edit_editor = pref.edit();
						pref_edit_editor.putString("badge_count", "0");
						pref_edit_editor.commit();

						Intent mIntent = new Intent(mActivity, AlrimFrame.class);
						mIntent.putExtra("slide_toggle", "new");
						startActivityForResult(mIntent, 0);
						finish();

						overridePendingTransition(0, 0);

					}

				}

			} catch (IOException e) {
				ctw = new ContextThemeWrapper(mActivity, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light);
				alert_confirm = new AlertDialog.Builder(ctw);
				alert_confirm.setMessage(getString(R.string.get_data_error)).setCancelable(false)
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}

						});
				AlertDialog alert = alert_confirm.create();
				alert.show();
			}

		} else {

			timeOut();
		}

	}



	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:

			if (mDrawer.isDrawerOpen(Gravity.START)) {
				mDrawer.closeDrawer(Gravity.START);

			} else {
				mDrawer.openDrawer(Gravity.START);
			}
			return true;

		}

		return super.onKeyUp(keyCode, event);

	}

	@Override
	protected void onPause() {

		super.onPause();

	}

	private void timeOut() {

		ContextThemeWrapper ctw = new ContextThemeWrapper(mActivity, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light);
		AlertDialog.Builder alert_confirm = new AlertDialog.Builder(ctw);
		alert_confirm.setMessage(mActivity.getString(R.string.empty_output)).setCancelable(false)
				.setPositiveButton(mActivity.getString(R.string.end), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						for (int i = 0; i < Commons.actList.size(); i++) {
							Commons.actList.get(i).finish();
						}
						dialog.cancel();
					}

				}).setNegativeButton(mActivity.getString(R.string.retry), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (cm.GetConnectStatus(mActivity)) {

							HashMap<String, String> datas = new HashMap<String, String>();
							String[] urls = { getString(R.string.base_url) + "slidemenu_info" };
							datas.put("usr_id", usr_id);
							async_type = "count";

							asyncPost = cm.new AsyncPost(datas, mActivity);
							asyncPost.delegate = asyncResponse;
							asyncPost.execute(urls);
						}
					}

				});
		AlertDialog alert = alert_confirm.create();
		alert.show();
	}


}

/*
 * Shows AlrimDataModel lists in a RecyclerView, with one of three row layouts chosen by mbox_type:
 * per-sender summaries ("sender"), rejected senders ("reject"), or single messages (any other
 * value). Row actions post form data through Commons.AsyncPost with this adapter as delegate, so
 * each server reply comes back to processFinish. processFinish parses the reply's XML code and
 * then edits the list or reopens AlrimFrame. The fields important_view and is_delete carry the
 * clicked row and the kind of request from a click handler to processFinish, and each new click
 * overwrites them. checked keeps a per-position "Y"/"N" star flag across rebinds until swapItems
 * clears it.
 */
package kr.ac.velverio.mms.extend;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import kr.ac.velverio.mms.R;
import kr.ac.velverio.mms.activity.AlrimFrame;
import kr.ac.velverio.mms.activity.AlrimHistory;
import kr.ac.velverio.mms.activity.Commons;
import kr.ac.velverio.mms.activity.MboxView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AlrimListAdapter extends RecyclerView.Adapter<AlrimListAdapter.ViewHolder>
                      implements Commons.AsyncResponse{

    /**
     * Log tag shared by the adapter's Log.d and Log.e calls.
     */
    private static final String TAG = "AlrimListAdapter" ;
    /**
     * Replaced as a whole by swapItems; processFinish removes single rows from it after a "00"
     * reply.
     */
    public ArrayList<AlrimDataModel> listArray;
    /**
     * The button clicked last in reject or message mode; processFinish reads its tag (the
     * ViewHolder) to find which row the reply belongs to.
     */
    View important_view = null;
    Display display;
    /**
     * Picks the layout and behaviour; the code compares it against "sender", "reject", "delete",
     * "new", "important", "history" and "search".
     */
    String mbox_type = "";
    Activity mActivity;
    /**
     * Set true only by the sender long-press delete action; processFinish checks it, resets it,
     * and then reopens AlrimFrame instead of updating a row.
     */
    Boolean is_delete = false;

    /**
     * Rebuilt on every click as the POST parameters for the next request.
     */
    private HashMap<String, String> mData = null;
    /**
     * Star flags indexed by adapter position: null means not yet seeded from the model, otherwise
     * "Y" or "N"; padded with nulls whenever a position is past its end.
     */
    ArrayList<String> checked = new ArrayList<>();
    Commons cm = new Commons();
    Commons.AsyncPost asyncPost = null;
    Commons.TransparentProgressDialog dialog = null;
    /**
     * Set to this in the constructor, because inside the anonymous listeners "this" is the
     * listener, not the adapter.
     */
    Commons.AsyncResponse asyncResponse = null;

    /**
     * One holder type for all three layouts; only the fields looked up in the matching
     * onCreateViewHolder branch are set, and the rest stay null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout ll_frame;
        RecyclerView recyclerView;
        LinearLayout ll_item_btn, ll_pre_item;
        TextView tv_sender, tv_date, tv_title, tv_message,tv_count;
        ImageView iv_file;
        Button btn_important, btn_reject;

        /**
         * Rewritten on every bind; button clicks and processFinish read it through the view tag,
         * so they act on the row the holder shows at that moment.
         */
        int position = 0;

        public ViewHolder(View view){
            super(view);
            ll_frame = view.findViewById(R.id.ll_frame);
            recyclerView = view.findViewById(R.id.alrim_list);
            ll_pre_item = view.findViewById(R.id.alrim_pre_item_btn);
            this.position = 0;
        }
    }

    public AlrimListAdapter(Activity mActivity, ArrayList<AlrimDataModel>listArray, String mbox_type){
        Log.d(TAG, "Construct AlrimListAdapter");
        this.listArray = listArray;
        this.mActivity = mActivity;
        // Gives the listeners created in onBindViewHolder a reference to the adapter to use as the
        // AsyncPost delegate.
        asyncResponse = this;
        this.mbox_type = mbox_type;// 수신함 유형 (new:새 알림, important:중요 알림, history :지난 알림)
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

        // The layout follows mbox_type, not viewType, so every row of one adapter uses the same
        // layout.
        if(mbox_type.equals("sender")) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.alrim_pre_item,parent,false);
            ViewHolder vh = new ViewHolder(view);

            vh.tv_sender = view.findViewById(R.id.tv_pre_mbox_sender);
            vh.tv_date = view.findViewById(R.id.tv_pre_mbox_date);
            vh.tv_count = view.findViewById(R.id.tv_pre_mbox_count);
            vh.tv_title = view.findViewById(R.id.tv_pre_mbox_title);
            vh.ll_pre_item = view.findViewById(R.id.alrim_pre_item_btn);

            return vh;

        }else if(mbox_type.equals("reject")){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.alrim_reject,parent,false);
            ViewHolder vh = new ViewHolder(view);

            vh.tv_sender = view.findViewById(R.id.tv_rej_name);
            vh.tv_date = view.findViewById(R.id.tv_rej_date);
            vh.btn_reject = view.findViewById(R.id.btn_rej_clear);
            // The tag lets the click listener recover the holder, and its position, from the
            // clicked view alone.
            vh.btn_reject.setTag(vh);

            return vh;

        }else{
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.alrim_item,parent,false);
            ViewHolder vh = new ViewHolder(view);

            vh.ll_item_btn = view.findViewById(R.id.alrim_item_btn);
            vh.tv_sender = view.findViewById(R.id.tv_mbox_sender);
            vh.tv_date = view.findViewById(R.id.tv_mbox_date);
            vh.tv_title = view.findViewById(R.id.tv_mbox_title);
            vh.tv_message = view.findViewById(R.id.tv_mbox_msg);
            vh.iv_file = view.findViewById(R.id.iv_mbox_file);
            vh.btn_important = view.findViewById(R.id.btn_mbox_important);
            // Same tag trick as the reject button; processFinish later reads this tag back through
            // important_view.
            vh.btn_important.setTag(vh);

            return vh;

        }

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position){

        // The position captured here is fixed for the listeners below, while holder.position
        // changes on each rebind.
        final AlrimDataModel model = listArray.get(position);
        holder.position = position ;

        if(mbox_type.equals("sender")){
            holder.tv_sender.setText(model.getName());
            holder.tv_date.setText(model.getDate());
            holder.tv_count.setText(model.getCount());

            // 하위 리스트의 제목을 12자까지만 출력한다.
            String str_title = model.getTitle();
            // Example: a 14-character title becomes its first 12 characters plus "...", 15
            // characters in all.
            if(str_title.length() > 12){
                str_title = str_title.substring(0, 12) + "...";
            }

            holder.tv_title.setText(str_title);

            // Debug output of each bound sender row.
            Log.e("model name : "," "+model.getName());
            Log.e("model date : "," "+model.getDate());
            Log.e("model cont : "," "+model.getCount());
            Log.e("model position : "," "+position);

            // A long press opens a custom dialog with "open history" and "delete all from this
            // sender" actions for this row.
            holder.ll_pre_item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Uses the bind-time position captured by the closure, not holder.position.
                    final AlrimDataModel model2 = listArray.get(position);


                    View dialog_view  = LayoutInflater.from(mActivity).inflate(R.layout.custom_dialog, null);

                    final AlertDialog alert = new AlertDialog.Builder(mActivity).create();

                    alert.setView(dialog_view);

                    alert.show();

                    LinearLayout history_open = dialog_view.findViewById(R.id.history_open);
                    LinearLayout history_delete = dialog_view.findViewById(R.id.history_delete);
                    TextView tv_title = dialog_view.findViewById(R.id.alertTitle);


                          tv_title.setText(model2.getName());

                    history_open.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mActivity, AlrimHistory.class);
                            intent.putExtra("name", model2.getName());
                            intent.putExtra("mbox_type", "history");
                            // Request code 2, the same code the history mailbox uses when it opens
                            // a message.
                            mActivity.startActivityForResult(intent, 2);
                            mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
                            alert.dismiss();
                        }
                    });

                    history_delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Must be set before the post so that processFinish takes the reopen
                            // path rather than reading important_view.
                            is_delete = true;

                            // An empty string is sent if no usr_id has been stored.
                            String usr_id = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext())
                                    .getString("usr_id", "");
                            mData = new HashMap<String, String>();

                            String urls = mActivity.getString(R.string.base_url) + "alrim_mview/sender_delete_all";

                            String[] url_arr = {urls};

                            mData.put("usr_id", usr_id);
                            mData.put("sender_name", model2.getName());
                            Log.e(TAG, "mData -- > " + String.valueOf(mData));
                            alert.dismiss();
                            // AsyncPost is an inner class of Commons, so it is created through the
                            // cm instance; the delegate must be set before execute so the reply
                            // reaches processFinish.
                            asyncPost = cm.new AsyncPost(mData, mActivity.getApplicationContext());
                            asyncPost.delegate = asyncResponse;
                            asyncPost.execute(url_arr);
                        }
                    });

                    return true;
                }
            });

            // A short click opens the sender's history; SINGLE_TOP with CLEAR_TOP brings back an
            // AlrimHistory already on the stack instead of stacking a second one.
            holder.ll_pre_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlrimDataModel model2 = listArray.get(position);

                    Intent intent = new Intent(mActivity, AlrimHistory.class);

                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("name", model2.getName());
                    intent.putExtra("mbox_type", "history");

                    mActivity.startActivityForResult(intent, 2);
                    mActivity.overridePendingTransition(0, 0);

                }
            });
        }else if(mbox_type.equals("reject")){
            holder.tv_sender.setText(model.getName());
            holder.tv_date.setText(model.getDate());

            /** Onclick Listener */
            holder.btn_reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes any earlier progress dialog before the field is replaced, so none is
                    // left on screen without a reference.
                    if(dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                    dialog = cm.new TransparentProgressDialog(mActivity, R.drawable.progress);
                    dialog.show();

                    // Recorded so processFinish can find this row again when the reply arrives.
                    important_view = v;

                    final ViewHolder vh = (ViewHolder) v.getTag();
                    // Read from the holder at click time, so it matches the row currently shown.
                    int position2 = vh.position;
                    AlrimDataModel model = listArray.get(position2);
                    String mem_id = model.getId();
                    String usr_id = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext())
                            .getString("usr_id", "");
                    mData = new HashMap<String, String>();
                    String urls = mActivity.getString(R.string.base_url) + "alrim_mview/reject_clear";

                    String[] url_arr = {urls};

                    Log.d(TAG, "usr_id -->" + usr_id);
                    Log.d(TAG, "mem_id -->" + mem_id);

                    mData.put("usr_id", usr_id);
                    // The rejected member's id from the model identifies which block to clear.
                    mData.put("mem_id", mem_id );
                    asyncPost = cm.new AsyncPost(mData, mActivity.getApplicationContext());
                    asyncPost.delegate = asyncResponse;
                    asyncPost.execute(url_arr);
                }
            });
        }else{
            holder.tv_sender.setText(model.getName());
            holder.tv_date.setText(model.getDate());

            // 작성자, 날짜, 다운로드 유뮤, 중요도는
            // 임의의 길이로 제한을 두지 않는다.
            // 알림 제목의 길이가 15자를 넘으면 뒷부분 ...처리
            String str_title = model.getTitle();
            // Example: a 20-character title is cut to 15 characters plus "...".
            if(str_title.length() > 15){
                str_title = str_title.substring(0, 15) + "..." ;
            }
            holder.tv_title.setText(str_title);
            // 알림 내용의 길이가 20자를 넘으면 뒷부분 ...처리
            String str_msg = model.getMessage();
            // Example: a 25-character message shows its first 20 characters plus "...".
            if(str_msg.length() > 20){
                str_msg = str_msg.substring(0, 20) + "..." ;
            }
            holder.tv_message.setText(str_msg);

            // 즐겨찾기 on, off 처리(checked 이용해서 지연상황 처리 경우)
            // checked에 저장된 값이 위치(position)별로 다름에 따라
            // 각각의 위치마다 초기의 설정이 다를 수 있으므로 일단 해당 value를 추가한다.
            if(model.getImportant().equals("Y")){
                // Gives checked empty slots up to this position when it has no entry yet, so the
                // get and set calls below have an index to work on, whatever order rows bind in.
                try{
                    checked.get(position);
                }catch (IndexOutOfBoundsException exception){
                    while (checked.size() <= position) checked.add(null);
                }

                // In delete mode every row shows the delete icon, whatever its flag; the flag is
                // still padded so processFinish can index it.
                if(!mbox_type.equals("delete")) {
                    // Null means first bind since the last clear, so the model's "Y" seeds it; on
                    // later binds the stored flag wins, so a star toggled by a server reply
                    // survives scrolling.
                    if (checked.get(position) == null) {
                        checked.set(position, "Y");
                        holder.btn_important.setBackgroundDrawable(
                                mActivity.getResources().getDrawable(R.drawable.favourite_on));
                    } else {
                        if (checked.get(position).equals("Y")) {
                            holder.btn_important.setBackgroundDrawable(
                                    mActivity.getResources().getDrawable(R.drawable.favourite_on));
                        } else {
                            holder.btn_important.setBackgroundDrawable(
                                    mActivity.getResources().getDrawable(R.drawable.favourite_off));
                        }
                    }
                }else{
                    holder.btn_important.setBackgroundDrawable(
                            mActivity.getResources().getDrawable(R.drawable.icon_delete_36px));
                }
            }else{
                // Same padding as the "Y" branch, so checked.get below has an index on any bind
                // order.
                try{
                    checked.get(position);
                }catch (IndexOutOfBoundsException exception){
                    while (checked.size() <= position) checked.add(null);
                }

                if(!mbox_type.equals("delete")) {
                    // Seeds "N" from the model; a flag already set to "Y" by a reply still shows
                    // as starred.
                    if (checked.get(position) == null) {
                        checked.set(position, "N");
                        holder.btn_important.setBackgroundDrawable(
                                mActivity.getResources().getDrawable(R.drawable.favourite_off));
                    } else {
                        if (checked.get(position).equals("Y")) {
                            holder.btn_important.setBackgroundDrawable(
                                    mActivity.getResources().getDrawable(R.drawable.favourite_on));
                        } else {
                            holder.btn_important.setBackgroundDrawable(
                                    mActivity.getResources().getDrawable(R.drawable.favourite_off));
                        }
                    }
                }else{
                    holder.btn_important.setBackgroundDrawable(
                            mActivity.getResources().getDrawable(R.drawable.icon_delete_36px));
                }
            }

            // "N" means no attachment and hides the clip icon; any other value shows it.
            if(model.getFilename().equals("N")){
                holder.iv_file.setVisibility(View.GONE);
            }else{
                holder.iv_file.setVisibility(View.VISIBLE);
            }

        /** Onclick Listener */

        // 중요 알림으로 설정하는 버튼 클릭 후
            holder.btn_important.setOnClickListener(new View.OnClickListener() {
            // Tapping the star, or the delete icon in delete mode, sends one request for this row
            // and waits for processFinish.
            @Override
            public void onClick(View v) {
                 if(dialog != null && dialog.isShowing()){
                     dialog.dismiss();
                 }

                 // The progress dialog stays up until processFinish dismisses it.
                 dialog = cm.new TransparentProgressDialog(mActivity, R.drawable.progress);
                dialog.show();

                important_view = v;

                final ViewHolder vh = (ViewHolder) v.getTag();
                // Position comes from the holder tag, set in onCreateViewHolder and updated on
                // each bind.
                int position2 = vh.position;

                Log.d(TAG, "important on click position ----->" + position2);
                AlrimDataModel model = listArray.get(position2);

                String message_id = model.getId();
                String message_date = model.getDatetime();
                // The current flag, not the wanted one, is sent; on a "00" reply processFinish
                // flips it locally ("N" to "Y" or "Y" to "N").
                String important_type = checked.get(position2);
                String usr_id = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext())
                        .getString("usr_id", "");

                mData = new HashMap<String, String>();

                String urls;
                // Delete mode posts to the delete endpoint without important_type. Otherwise the
                // row's current state from checked (the star it shows) goes to the important endpoint.
                if (!mbox_type.equals("delete")) {
                    urls = mActivity.getString(R.string.base_url) + "alrim_mview/important";
                    mData.put("important_type", important_type);
                }else{
                    urls = mActivity.getString(R.string.base_url) + "alrim_mview/delete";
                }
                mData.put("usr_id", usr_id);
                mData.put("message_id", message_id);
                mData.put("message_date", message_date);
                asyncPost = cm.new AsyncPost(mData, mActivity.getApplicationContext());
                asyncPost.delegate = asyncResponse;
                // Only one URL is passed; the reply arrives through processFinish.
                asyncPost.execute(urls);
            }  // end of onclick override

        });

        // A tap on the row opens the message view, after updating the launcher badge and the
        // status-bar notification.
        holder.ll_item_btn.setOnClickListener(new View.OnClickListener() {

            /** 항목을 누르면 알림 상세 화면을 연다. */
            @Override
            public void onClick(View v) {
                // Only the new and important mailboxes lower the badge count for a message being
                // opened.
                if(mbox_type.equals("new") || mbox_type.equals("important")){
                    String badge_count = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext())
                            .getString("badge_count", "");
                    if(!badge_count.equals("")){
                        int badge_count_int = Integer.parseInt(badge_count);
                        badge_count_int -= 1;
                        // Example: a stored "3" becomes 2, which is broadcast and stored as "2"; a
                        // stored "0" gives -1, so nothing is sent and "0" stays.
                        if(badge_count_int >= 0){
                            // The broadcast carries the new count plus the package and launcher
                            // class names from Commons.
                            Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                            badge.putExtra("badge_count", badge_count_int);
                            badge.putExtra("badge_count_package_name", Commons.getPackageName(mActivity));
                            badge.putExtra("badge_count_class_name", Commons.getLauncherClassName(mActivity));

                            mActivity.sendBroadcast(badge);

                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("badge_count", String.valueOf(badge_count_int));
                            // commit writes synchronously, so the next tap reads the lowered
                            // count.
                            editor.commit();
                        }
                    }
                }
                // 가장 최근의 알림을 클릭하였을 때는 상단 스테이터스 바의 알림을 지운다.
                if (position == 0) {
                    // Cancels the status-bar notification posted under id 8586.
                    NotificationManager notificationManager
                            = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(8586);
                }

                Log.d(TAG, "item click position ==== > " + position);

                // Uses the bind-time position captured by the closure.
                AlrimDataModel model = listArray.get(position);
                Intent intent = new Intent(mActivity, MboxView.class);

                intent.putExtra("message_id", model.getId());
                intent.putExtra("title", model.getTitle());
                intent.putExtra("message", model.getMessage());
                intent.putExtra("name", model.getName());
                intent.putExtra("datetime", model.getDatetime());
                intent.putExtra("sender_id", model.getSenderId());
                // The flag from checked reflects any star toggled since the list loaded, which the
                // model may not.
                intent.putExtra("important", checked.get(position));
                intent.putExtra("seq_id", model.getSeq());
                intent.putExtra("question", model.getQue());
                intent.putExtra("phone", model.getPhone());
                intent.putExtra("file_flag", model.getFilename());

                // The request code tells the calling activity which mailbox opened the view (new
                // 1, history 2, important 3, search 4); for other mbox_type values no activity is
                // started.
                if(mbox_type.equals("new")) {
                    intent.putExtra("new", "new");
                    mActivity.startActivityForResult(intent, 1);
                }else if(mbox_type.equals("history")){
                    mActivity.startActivityForResult(intent, 2);
                }else if(mbox_type.equals("important")){
                    mActivity.startActivityForResult(intent, 3);
                }else if(mbox_type.equals("search")){
                    mActivity.startActivityForResult(intent, 4);
                }

                mActivity.overridePendingTransition(0, 0);
            }
        });
        }

    }

    /** 데이터의 총 갯수를 구하는 getItemCount */
    @Override
    public int getItemCount(){
        // Row count is the current list size, which changes as processFinish removes rows.
        return listArray.size();
    }

    /** 새로운 값을 받아서 스왑하기 위해 만든 함수 */
    public void swapItems(final ArrayList<AlrimDataModel> newList){
        // Replaces the list reference and refreshes everything. checked is cleared, so each row
        // takes its flag from the new list's model.
        listArray = newList;
        // Clearing the flags makes each row seed its star again from the new list's models on the
        // next bind.
        checked.clear();
        setDataChanged();
    }

    /** 받는 데이터를 받아서 리스트 전체에 반영하기 위해 notifyDataSetChanged를 콜하는 함수 */
    public void setDataChanged(){
        // Redraws every row, so each is rebound and reseeded from checked.
        notifyDataSetChanged();
    }

    // Asynctask 결과
    @Override
    public void processFinish(String output){
        // 로그 확인
        Log.d(TAG, "AlrimAdapter :: Output ----->" + output);

        // ProgressDialog 제거
        if (dialog != null && dialog.isShowing()) {
            // Any reply, including an empty one, ends the progress dialog shown by the click
            // handler.
            dialog.dismiss();
        }

        // 결과 처리
        if (!output.equals("")) {
            Commons cm = new Commons();

            try {
                // The reply is parsed as UTF-8 XML, and the "code" value is taken from the first
                // "neo" element.
                Document doc = cm.getDocument(new ByteArrayInputStream(output.getBytes("utf-8")));

                Element el = (Element) doc.getElementsByTagName("neo").item(0); // neo 노드 추출
                // "00" is the only code handled as success below.
                String code = cm.getValue(el, "code");

                // The sender delete path reopens AlrimFrame on its history slide for any code and
                // finishes the current activity.
                if(is_delete){
                    is_delete = false;

                    Intent intent = new Intent(mActivity, AlrimFrame.class);
                    intent.putExtra("slide_toggle","history");
                    mActivity.startActivity(intent);
                    mActivity.finish();
                    mActivity.overridePendingTransition(0, 0);

                }else{

                    // The holder is taken from the last clicked button's tag, so the reply is
                    // matched to the row clicked most recently.
                    ViewHolder vh = (ViewHolder) important_view.getTag();

                    int position = vh.position;

                    if (code.equals("00")) {
                        if(mbox_type.equals("reject")){
                            // The cleared sender is dropped from the list only after the server
                            // confirms.
                            listArray.remove(position);
                            notifyDataSetChanged();

                            // When the last rejected sender is gone, the empty-state views of the
                            // hosting activity are shown with the reject message and image.
                            if(listArray.size() < 1){
                                mActivity.findViewById(R.id.ll_search_empty).setVisibility(View.VISIBLE);
                                mActivity.findViewById(R.id.iv_search_empty).setVisibility(View.VISIBLE);
                                ((TextView) mActivity
                                        .findViewById(R.id.tv_search_empty)).setText(mActivity.getString(R.string.empty_reject));
                                ((TextView) mActivity
                                        .findViewById(R.id.tv_search_empty)).setTextColor(mActivity.getResources().getColor(R.color.DarkGray));
                                ((ImageView) mActivity
                                        .findViewById(R.id.iv_search_empty)).setImageDrawable(mActivity.getResources().getDrawable(R.drawable.empty_img2_b));
                            }
                        }else{
                            // Pads checked so the get and set calls below have an index at this
                            // position.
                            try{
                                checked.get(position);
                            }catch (IndexOutOfBoundsException exception){
                                while (checked.size() <= position) checked.add(null);
                            }

                            String toast = "";
                            /** 삭제가 아닌경우 */
                            if (!mbox_type.equals("delete")) {
                                /** checked 값이 N(일반)이면 중요 로 바꿈 */
                                if (checked.get(position).equals("N")) {
                                    // An unstarred row becomes starred: the flag, the icon and a
                                    // toast are updated together.
                                    checked.set(position, "Y");
                                    toast = mActivity.getApplicationContext().getString(R.string.alrim_important2_code_00);
                                    vh.btn_important.setBackgroundDrawable(
                                            mActivity.getApplicationContext().getResources().getDrawable(R.drawable.favourite_on));
                                    Toast.makeText(mActivity.getApplicationContext(), toast,
                                            Toast.LENGTH_SHORT).show();
                                }
                                /** checked 값이 그렇지 않은 경우 (중요 -> 일반)*/
                                else{
                                    /** 중요 목록인 경우 */
                                    if (mbox_type.equals("important")) {
                                        // In the important mailbox an unstarred row no longer
                                        // belongs, so it is removed; if none remain, AlrimFrame is
                                        // reopened on its important slide.
                                        listArray.remove(position);
                                        notifyDataSetChanged();

                                        if (listArray.size() < 1) {
                                            Intent intent = new Intent(mActivity, AlrimFrame.class);
                                            intent.putExtra("slide_toggle", "important");
                                            mActivity.startActivity(intent);
                                            mActivity.finish();
                                            mActivity.overridePendingTransition(0, 0);
                                        }
                                    }
                                    /** 일반 목록인 경우 */
                                    else {
                                        // In other mailboxes the row stays, and only its flag and
                                        // icon turn off.
                                        checked.set(position, "N");
                                        toast = mActivity.getApplicationContext().getString(R.string.alrim_unimportant2_code_00);
                                        vh.btn_important.setBackgroundDrawable(
                                                mActivity.getApplicationContext().getResources().getDrawable(R.drawable.favourite_off));
                                    }
                                    // This toast is shown on both the important-mailbox and
                                    // other-mailbox paths of unstarring.
                                    Toast.makeText(mActivity.getApplicationContext(), R.string.alrim_unimportant2_code_00,
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Delete mode removes the row once the server confirms.
                                listArray.remove(position);
                                notifyDataSetChanged();
                            }
                    }
                        // Runs for every reply on this path, whatever the code, so rows rebind
                        // from the current checked flags.
                        notifyDataSetChanged();
                    }
                }
            } catch (IOException e) {
                // Reached when the reply cannot be read or parsed; the dialog cannot be cancelled,
                // and its confirm button finishes every activity in Commons.actList.
                AlertDialog.Builder build = new AlertDialog.Builder
                                                            (new ContextThemeWrapper
                                                                    (mActivity, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                build.setMessage(mActivity.getString(R.string.async_xml_error))
                        .setCancelable(false)
                        .setPositiveButton(mActivity.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        for (int i = 0; i < Commons.actList.size(); i++) {
                                            Commons.actList.get(i).finish();
                                        }
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alertDialog = build.create();
                alertDialog.show();
            }
        } else {
            // An empty reply gets the same non-cancellable dialog, which closes all activities in
            // Commons.actList.
            AlertDialog.Builder build = new AlertDialog.Builder
                                                                         (new ContextThemeWrapper
                                                                                 (mActivity, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
            build.setMessage(mActivity.getString(R.string.empty_output))
                    .setCancelable(false)
                    .setPositiveButton(mActivity.getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    for (int i = 0; i < Commons.actList.size(); i++) {
                                        Commons.actList.get(i).finish();
                                    }
                                    dialog.cancel();
                                }
                            });
            AlertDialog alertDialog = build.create();
            alertDialog.show();
        }
    }
}

/*
 * Shows one sender's alert messages, or the results of a search, as a paged list, and offers a
 * delete view and a delete-all action for that sender. onCreate reads the name, mbox_type and
 * search extras, builds the endpoint URL and starts the first load. onAsyncTaskProcess sends the
 * user id, the page offset and the sender or search text, and every reply comes back to
 * processFinish. processFinish either closes the screen after a delete-all or parses the XML into
 * AlrimDataModel rows, which listArrays holds behind one adapter. Scrolling to the last row asks
 * for the next page once scroll_update_flag allows it.
 */
package kr.ac.velverio.mms.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import kr.ac.velverio.mms.R;
import kr.ac.velverio.mms.extend.AlrimDataModel;
import kr.ac.velverio.mms.extend.AlrimListAdapter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Acts as the delegate of its own AsyncPost requests; async_type tells processFinish whether a
 * reply belongs to a delete-all or to a page load.
 */
public class AlrimHistory extends AppCompatActivity implements Commons.AsyncResponse {

    private static final String TAG = "AlrimHistory";

    ListView listView;
    AlrimListAdapter listAdapter;
    ArrayList<AlrimDataModel> listArrays;
    /**
     * The scroll values are refreshed on each onScrolled call; item_count is the number of item
     * elements in the latest reply, and a zero stops further paging.
     */
    int pastVisiblesItems, visibleItemCount, totalItemCount, item_count;
    LinearLayoutManager mLayoutManager;
    RecyclerView recyclerView;
    FloatingActionsMenu fab_Menu;
    FloatingActionButton fab_delete, fab_delete_all;
    View blur;

    /**
     * Pixels of scrolling in one direction, as reported by RecyclerView's dy, needed before the
     * floating menu is hidden or shown again.
     */
    private static final int HIDE_THRESHOLD = 20;
    /**
     * Grows by dy only while scrolling toward a toggle: downward while the menu is visible, upward
     * while it is hidden. It resets to 0 at each toggle.
     */
    private int mScrolledDistance = 0;
    private boolean mControlsVisible = true;

    private HashMap<String, String> mData = null;

    /**
     * Page endpoint, set once in onCreate from mbox_type and reused for every page and every
     * retry.
     */
    private String mUrl = "";
    Commons cm = new Commons();
    Commons.AsyncPost asyncPost = null;
    Commons.TransparentProgressDialog dialog = null;

    /**
     * offset starts at 0, and the scroll listener sets it to the loaded row count before each
     * next-page request; processFinish treats 0 as a first page. Most other strings are scratch
     * values overwritten for each parsed item.
     */
    private String offset = "0",
            id = "",
            seq_id = "",
            title = "",
            count = "",
            message = "",
            date = "",
            datetime = "",
            sender_name = "",
            file_flag = "",
            question = "",
            phone_num = "",
            code = "",
            usr_id = "",
            sender_id = "",
            important = "",
            async_type = "",
            mbox_type = "",
    search = "";
    Boolean doubleBackToExitPressedOnce = false;

    Activity mContext = this;

    /**
     * True only between a successful non-empty page and the next page request, so reaching the
     * list end sends at most one request per page.
     */
    public Boolean scroll_update_flag = false;

    /**
     * Back first closes an open floating menu. In delete mode it reopens this screen in history
     * mode for the same sender, without animation, so leaving delete mode returns to the plain
     * list and not to the previous screen.
     */
    @Override
    public void onBackPressed() {
        if (fab_Menu.isExpanded()) {
            fab_Menu.collapse();
        } else if(mbox_type.equals("delete")) {
            Intent intent = new Intent(mContext, AlrimHistory.class);
            Log.d(TAG, "delete click sender name ---------------------->" + sender_name);
            intent.putExtra("name", sender_name);
            intent.putExtra("mbox_type", "history");
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        } else {
            finish();
            overridePendingTransition(0, android.R.anim.fade_out);
        }
    }

    Commons.AsyncResponse asyncResponse = null;

    @SuppressWarnings("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "On Create");
        super.onCreate(savedInstanceState);

        // Kept so that listeners and dialog callbacks can hand this activity to AsyncPost as its
        // delegate.
        asyncResponse = this;

        setContentView(R.layout.alrim_history);

        Intent intent = getIntent();
        // mbox_type is compared with equals below, so the launching intent must supply it; search
        // is used only in search mode.
        sender_name = intent.getStringExtra("name");
        mbox_type = intent.getStringExtra("mbox_type");
        search = intent.getStringExtra("search");

        Log.d(TAG, "mbox_type -- > " + mbox_type);

        findViewById(R.id.iv_mv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Search mode titles the screen with the query, and every other mode with the sender's
        // name.
        if(mbox_type.equals("search")) {
            ((TextView) findViewById(R.id.alrim_tv_title)).setText(search);
        } else {
            ((TextView) findViewById(R.id.alrim_tv_title)).setText(sender_name);
        }

        listArrays = new ArrayList<AlrimDataModel>();

        // Example: mbox_type history gives base_url + alrim_mbox/history. Delete mode fetches the
        // same history list, and only the adapter, which receives mbox_type, sees the difference.
        mUrl = getString(R.string.base_url) + "alrim_mbox/" + mbox_type;
        if(mbox_type.equals("delete")) mUrl = getString(R.string.base_url) + "alrim_mbox/history";

        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        // Stored user id sent with every page request; it is empty when none is saved.
        usr_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("usr_id", "");

        recyclerView = findViewById(R.id.alrim_list);
        blur = findViewById(R.id.blur);
        fab_Menu = findViewById(R.id.fab_menu);

        fab_delete = findViewById(R.id.delete);
        fab_delete_all = findViewById(R.id.delete_all);

        // The blur overlay is visible exactly while the menu is expanded, and tapping it collapses
        // the menu.
        fab_Menu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                blur.setVisibility(View.VISIBLE);
            }

            @Override
            public void onMenuCollapsed() {
                blur.setVisibility(View.GONE);
            }
        });

        blur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fab_Menu.isExpanded()) {
                    fab_Menu.collapse();
                }
            }
        });

        // Switches to delete mode by starting a fresh instance of this activity with mbox_type
        // delete and finishing this one, so the two modes never stack.
        fab_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AlrimHistory.class);
                intent.putExtra("name", sender_name);
                intent.putExtra("mbox_type", "delete");
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            }
        });

        fab_delete_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes any progress dialog still showing before the confirmation appears.
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                builder.setMessage(getString(R.string.alrim_delete_all_confirm))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
                                // Without a connection the confirm button only closes the dialog,
                                // and nothing is sent.
                                if(cm.GetConnectStatus(getApplicationContext())) {
                                    dialog = cm.new TransparentProgressDialog(mContext, R.drawable.progress);
                                    dialog.show();
                                    String usr_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("usr_id", "");
                                    mData = new HashMap<>();

                                    // Deletes every message from this sender for this user. The
                                    // response is delivered to this activity's processFinish, which
                                    // finishes the screen.
                                    String[] urls = { getString(R.string.base_url) + "alrim_mview/sender_delete_all" };

                                    // Delete-all sends only the user id and the sender name, with
                                    // no offset.
                                    mData.put("usr_id", usr_id);
                                    mData.put("sender_name", sender_name);

                                    Log.d(TAG, "delete all mData -- > " + String.valueOf(mData));
                                    // Set before the request so that processFinish knows this
                                    // reply is for delete-all and not for a page.
                                    async_type = "delete_all";
                                    asyncPost = cm.new AsyncPost(mData, getApplicationContext());
                                    asyncPost.delegate = asyncResponse;
                                    asyncPost.execute(urls);
                                }
                                dialogInterface.cancel();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {}

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The end test uses adapter positions. With the first visible row at 12, 8 rows on
                // screen and 20 rows loaded, 12 + 8 equals 20, so the next request asks for offset
                // 20.
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                if ((pastVisiblesItems + visibleItemCount) == totalItemCount) {
                    // Cleared before the request so that more scroll events at the end send no
                    // duplicates; processFinish sets it again only after a page that has items and
                    // code 00.
                    if (scroll_update_flag) {
                        offset = Integer.toString(totalItemCount);
                        scroll_update_flag = false;

                        if(cm.GetConnectStatus(getApplicationContext())) {
                            onAsyncTaskProcess("normal", offset);
                        } else {
                            // When offline, the dialog's only button finishes every activity held
                            // in cm.actList.
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                            builder.setMessage(getString(R.string.is_conn))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            for (int i=0; i < cm.actList.size(); i++) {
                                                cm.actList.get(i).finish();
                                            }
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }

                // At the top row the menu always comes back; anywhere else the accumulated
                // distance decides.
                if (pastVisiblesItems == 0) {
                    if(!mControlsVisible) {
                        // on Top
                        showViews();
                        mControlsVisible = true;
                    }
                } else if(mScrolledDistance > HIDE_THRESHOLD && mControlsVisible) {
                    hideViews();
                    mControlsVisible = false;
                    mScrolledDistance = 0;
                } else if (mScrolledDistance < -HIDE_THRESHOLD && !mControlsVisible) {
                    showViews();
                    mControlsVisible = true;
                    mScrolledDistance = 0;
                }

                // Trace: with the menu visible, three callbacks of dy 8 give 8, 16 and 24. The
                // test above runs before this addition, so the hide happens on the fourth
                // callback, when 24 exceeds 20, and the distance resets to 0.
                if((mControlsVisible && dy>0) || (!mControlsVisible && dy<0)) {
                    mScrolledDistance += dy;
                }

            }
        });

        // First page load at offset 0; when offline, the same dialog as in the scroll listener
        // finishes the tracked activities.
        if(cm.GetConnectStatus(getApplicationContext())) {
            onAsyncTaskProcess("normal", offset);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
            builder.setMessage(getString(R.string.is_conn))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            for (int i=0; i < cm.actList.size(); i++) {
                                cm.actList.get(i).finish();
                            }
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void hideViews() {
        // Moves the menu down by its height plus its bottom margin so that it ends fully below the
        // screen edge; the cast needs the menu's layout params to be CoordinatorLayout ones.
        int fabBottomMargin = ((CoordinatorLayout.LayoutParams)fab_Menu.getLayoutParams()).bottomMargin;
        fab_Menu.animate().translationY(fab_Menu.getHeight() + fabBottomMargin).setInterpolator(new AccelerateInterpolator(2)).start();
    }

    private void showViews() {
        // Returns the menu to its laid-out position, with a decelerating curve that mirrors the
        // accelerating hide.
        fab_Menu.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
    }

    /**
     * type is only logged. The offset argument is what gets sent, and the offset field is left
     * unchanged.
     */
    public void onAsyncTaskProcess(String type, String offset) {
        // A new dialog is created on every call, so it is never already showing and the else
        // branch shows it; processFinish dismisses it.
        dialog = cm.new TransparentProgressDialog(this, R.drawable.progress);

        if (dialog.isShowing()) {
            dialog.dismiss();
        } else {
            dialog.show();
        }

        Log.d(TAG, "async type : " + type);

        mData = new HashMap<String, String>();
        mData.put("usr_id", usr_id);
        mData.put("offset", offset);
        // Search mode sends the query in place of the sender name.
        if(mbox_type.equals("search")) {
            mData.put("search", search);
            // put returns the previous value, which is the same query, so this logs the search
            // text.
            Log.d(TAG, "!!!!!! mData == > " + mData.put("search", search));
        } else {
            mData.put("name", sender_name);
        }

        asyncPost = cm.new AsyncPost(mData, getApplicationContext());
        asyncPost.delegate = asyncResponse;
        asyncPost.execute(mUrl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "Alrimhistory requestCode -- > " + requestCode);
        // Request code 2 drops the adapter and the list, so the next reply rebuilds both, starting
        // from offset 0.
        if(requestCode == 2) {
            listAdapter = null;
            listArrays = null;
            onAsyncTaskProcess("refresh", "0");
        }
    }

    @Override
    public void processFinish(String output) {
        Log.d(TAG, "AlrimHistory output ==== > " + output);
        // Dismisses whichever progress dialog the last request showed.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        // A delete-all reply closes the screen. An empty one is shown like any failed request.
        if (async_type.equals("delete_all")) {
            async_type = "";
            if (!output.equals("")) {
                finish();
                return;
            }
        }

        if (!output.equals("")) {
            Log.d(TAG, "output : " + output);
            Document doc;
            Commons cm = new Commons();
            try {
                // getBytes with a charset name declares UnsupportedEncodingException, a subclass
                // of IOException, and the catch below turns it into an error dialog.
                InputStream is = new ByteArrayInputStream(output.getBytes("utf-8"));

                doc = cm.getDocument(is);

                // Offset 0 marks a first page, so earlier rows are dropped. Any other offset
                // appends to the existing list, which the adapter already holds.
                if(offset.equals("0")) { listArrays = null; }
                if(listArrays == null) {
                    listArrays = new ArrayList<AlrimDataModel>();
                }

                // Each tag list spans the whole document, and fields are matched to items by
                // position: the i-th ID, TITLE and so on are taken to belong to the i-th item.
                NodeList node = doc.getElementsByTagName("neo");
                NodeList itemNodeList = doc.getElementsByTagName("item");
                NodeList idNode = doc.getElementsByTagName("ID");
                NodeList seqidNode = doc.getElementsByTagName("SEQ_ID");
                NodeList titleNode = doc.getElementsByTagName("TITLE");
                NodeList messageNode = doc.getElementsByTagName("MESSAGE");
                NodeList dateNode = doc.getElementsByTagName("DATE");
                NodeList datetimeNode = doc.getElementsByTagName("DATETIME");
                NodeList senderNameNode = doc.getElementsByTagName("SENDER_NAME");
                NodeList fileFlagNode = doc.getElementsByTagName("FILE_FLAG");
                NodeList questionNode = doc.getElementsByTagName("QUESTION");
                NodeList phone_numNode = doc.getElementsByTagName("PHONE");
                NodeList importantNode = doc.getElementsByTagName("IMPORTANT");
                NodeList senderIdNode = doc.getElementsByTagName("SENDER_ID");

                item_count = itemNodeList.getLength();
                // The reply's result code comes from the first neo element; 00 together with at
                // least one item lets the list update below.
                Element element = (Element) node.item(0);
                code = cm.getValue(element, "code");

                Log.e(TAG, "item count --- > "+item_count);
                for (int i = 0; i < item_count; i++) {
                    // Each field falls back to an empty string when its list has fewer entries
                    // than there are items, or when the element has no text child, since either
                    // case throws here.
                    try {
                        id = idNode.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e) {
                        id = "";
                    }

                    try {
                        seq_id = seqidNode.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e) {
                        seq_id = "";
                    }

                    try {
                        title = titleNode.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e) {
                        title = "";
                    }
                    try {
                        message = messageNode.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e) {
                        message = "";
                    }
                    try {
                        date = dateNode.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e) {
                        date = "";
                    }
                    try {
                        datetime = datetimeNode.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e) {
                        datetime = "";
                    }
                    // Each item's sender is its own: sender_name stays the name sent in later
                    // requests and in the delete relaunch.
                    String item_sender_name;
                    try {
                        item_sender_name = senderNameNode.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e) {
                        item_sender_name = "";
                    }
                    try {
                        file_flag = fileFlagNode.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e) {
                        file_flag = "";
                    }
                    try {
                        question = questionNode.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e) {
                        question = "";
                    }
                    try {
                        phone_num = phone_numNode.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e) {
                        phone_num = "";
                    }
                    try {
                        important = importantNode.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e) {
                        important = "";
                    }
                    try {
                        sender_id = senderIdNode.item(i).getFirstChild().getNodeValue();
                    } catch (Exception e) {
                        sender_id = "";
                    }

                    listArrays.add(
                            new AlrimDataModel(
                                    id,
                                    seq_id,
                                    question,
                                    item_sender_name,
                                    sender_id,
                                    count,
                                    date,
                                    datetime,
                                    title,
                                    message,
                                    file_flag,
                                    phone_num,
                                    important,
                                    ""
                            )
                    );
                }

                // An empty list in search mode swaps the menu for the empty-search message, and in
                // other modes nothing changes; any rows bring the menu back.
                if(listArrays.size() == 0) {
                    if(mbox_type.equals("search")) {
                        fab_Menu.setVisibility(View.GONE);
                        findViewById(R.id.ll_search_empty).setVisibility(View.VISIBLE);
                        findViewById(R.id.iv_search_empty).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tv_search_empty)).setText(getString(R.string.empty_search));
                        ((TextView) findViewById(R.id.tv_search_empty)).setTextColor(getResources().getColor(R.color.White));
                    }
                } else {
                    fab_Menu.setVisibility(View.VISIBLE);
                }

            } catch (IOException e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
                builder.setMessage(getString(R.string.get_data_error))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }

            // The layout manager and adapter are created on the first good page only. Later pages
            // grow the same list object, so a change notification is enough.
            if(code.equals("00") && item_count != 0) {
                if (listAdapter == null) {
                    mLayoutManager = new LinearLayoutManager(getApplicationContext());
                    recyclerView.setLayoutManager(mLayoutManager);
                    listAdapter = new AlrimListAdapter(this, listArrays, mbox_type);
                    recyclerView.setAdapter(listAdapter);
                } else {
                    listAdapter.notifyDataSetChanged();

                }
                // A page with zero items leaves the flag false, which ends paging for this screen.
                scroll_update_flag = true;
            }
        } else {
            // An empty reply, including an empty delete-all reply, offers End, which finishes
            // every activity in cm.actList, or Retry.
            Log.d(TAG, "alrim_history");
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, androidx.appcompat.R.style.Base_AlertDialog_AppCompat_Light));
            builder.setMessage(getString(R.string.common_code_01))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.end), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            for (int i=0; i < cm.actList.size(); i++) {
                                cm.actList.get(i).finish();
                            }
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Retry resends the offset field: the last page the scroll listener
                            // asked for, or 0 before any scrolling.
                            onAsyncTaskProcess("normal", offset);
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}

/*
 * Shows one page of the alert inbox, chosen by the mbox_type argument. The search page only checks
 * the typed term and has the host activity start AlrimHistory with request code 4. The list pages
 * post usr_id and an offset to alrim_mbox/ plus the type, then parse each item element into an
 * AlrimDataModel. Offset 0 replaces the list, and later offsets append to it. Paging runs through
 * the scroll listener and scroll_update_flag: a non-empty page with code 00 arms the flag, and
 * reaching the bottom disarms it and asks for the next page.
 */
package kr.ac.velverio.mms.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import kr.ac.velverio.mms.R;
import kr.ac.velverio.mms.activity.AlrimHistory;
import kr.ac.velverio.mms.activity.Commons;
import kr.ac.velverio.mms.extend.AlrimDataModel;
import kr.ac.velverio.mms.extend.AlrimListAdapter;
import kr.ac.velverio.mms.neoInterface.Interface;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One page of AlrimFrame: the "new", "sender" or "important" list from alrim_mbox/ + type, or the
 * "search" box that opens AlrimHistory with the term.
 */
public class AlrimFragment extends Fragment implements Commons.AsyncResponse {

    private static final String TAG = "AlrimFragment";

    private Commons cm = new Commons();
    private Commons.AsyncPost asyncPost = null;
    /**
     * offset records which page the pending reply belongs to, so that processFinish knows whether
     * to clear the list first.
     */
    private String mbox_type = "", offset = "0";
    /**
     * This is the same list object the adapter shows. It is changed in place and the adapter
     * notified, never replaced.
     */
    private ArrayList<AlrimDataModel> listArrays;
    private AlrimListAdapter listAdapter;
    private View view;
    /** Set after a non-empty page, so reaching the bottom asks for the next one once. */
    private Boolean scroll_update_flag = false;

    /**
     * Stores the type on this fragment and returns it. It must run before the fragment is
     * attached, because onCreateView reads the argument.
     */
    public AlrimFragment newInstance(String type) {
        Bundle args = new Bundle();
        args.putString("mbox_type", type);
        setArguments(args);
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment made without newInstance has no arguments and fails here.
        mbox_type = getArguments().getString("mbox_type");

        if (mbox_type.equals("search")) {
            view = inflater.inflate(R.layout.alrim_search, container, false);
            final EditText et_search = view.findViewById(R.id.et_alrim_search);
            view.findViewById(R.id.iv_alrim_search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String search = et_search.getText().toString().trim();
                    // The term is trimmed before this check, so input made only of spaces counts
                    // as empty.
                    if (search.equals("")) {
                        Toast.makeText(getActivity(), getString(R.string.alrim_search_empty), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(getActivity(), AlrimHistory.class);
                    intent.putExtra("mbox_type", "search");
                    intent.putExtra("search", search);
                    // Started from the activity, so the result with code 4 reaches the activity's
                    // onActivityResult rather than this fragment's.
                    getActivity().startActivityForResult(intent, 4);
                }
            });
            return view;
        }

        view = inflater.inflate(R.layout.alrim_frame, container, false);
        // Any type other than "new" or "sender" gets the text for an empty important list.
        int empty = mbox_type.equals("new") ? R.string.empty_message
                : mbox_type.equals("sender") ? R.string.empty_sender : R.string.empty_important;
        ((TextView) view.findViewById(R.id.tv_alrim_empty)).setText(empty);

        listArrays = new ArrayList<>();
        listAdapter = new AlrimListAdapter(getActivity(), listArrays, mbox_type);
        RecyclerView recyclerView = view.findViewById(R.id.alrim_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(listAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false once the last row is fully in view. Clearing the
                // flag before posting stops later scroll events from asking for the same page
                // again while it loads.
                if (scroll_update_flag && !recyclerView.canScrollVertically(1)) {
                    scroll_update_flag = false;
                    // The next offset is the number of rows already held. For example, after a
                    // first page of 20 rows, the request sends offset 20.
                    onAsyncTaskProcess(Integer.toString(listArrays.size()));
                }
            }
        });

        onAsyncTaskProcess("0");
        return view;
    }

    private void onAsyncTaskProcess(String offset) {
        // The offset is set before posting, so processFinish reads the offset of this request.
        this.offset = offset;
        HashMap<String, String> mData = new HashMap<>();
        mData.put("usr_id", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("usr_id", ""));
        mData.put("offset", offset);
        asyncPost = cm.new AsyncPost(mData, getActivity());
        asyncPost.delegate = this;
        asyncPost.execute(getString(R.string.base_url) + "alrim_mbox/" + mbox_type);
    }

    @Override
    public void processFinish(String output) {
        Log.d(TAG, mbox_type + " output : " + output);
        // A reply that arrives after the fragment is detached is dropped, because getString and
        // getActivity need it attached.
        if (!isAdded()) return;
        // A failed request keeps the old rows and leaves the flag off, so paging stops until the
        // page is created again.
        if (output.equals("")) {
            Toast.makeText(getActivity(), getString(R.string.get_data_error), Toast.LENGTH_SHORT).show();
            return;
        }
        Document doc;
        try {
            doc = cm.getDocument(new ByteArrayInputStream(output.getBytes("utf-8")));
        } catch (UnsupportedEncodingException e) {
            return;
        }
        // code is "" when the reply has no neo element, and that alone is enough to stop paging.
        String code = cm.getValue((Element) doc.getElementsByTagName("neo").item(0), "code");
        NodeList items = doc.getElementsByTagName("item");
        // Only the first page clears the list. Pages at later offsets are appended after the
        // existing rows.
        if (offset.equals("0")) listArrays.clear();
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            // Each absent tag becomes "" through getValue. FILE_FLAG fills filename, which
            // MboxView treats as "N" or a file name.
            listArrays.add(new AlrimDataModel(cm.getValue(item, "ID"), cm.getValue(item, "SEQ_ID"),
                    cm.getValue(item, "QUESTION"), cm.getValue(item, "SENDER_NAME"), cm.getValue(item, "SENDER_ID"),
                    cm.getValue(item, "COUNT"), cm.getValue(item, "DATE"), cm.getValue(item, "DATETIME"),
                    cm.getValue(item, "TITLE"), cm.getValue(item, "MESSAGE"), cm.getValue(item, "FILE_FLAG"),
                    cm.getValue(item, "PHONE"), cm.getValue(item, "IMPORTANT"), ""));
        }
        // An empty page or a code other than 00 ends paging. For example, if a third request
        // returns no items, the flag stays false and further scrolling sends nothing.
        scroll_update_flag = code.equals("00") && items.getLength() > 0;
        listAdapter.notifyDataSetChanged();

        // The empty notice depends on all rows loaded so far, not only on the last page.
        int visibility = listArrays.isEmpty() ? View.VISIBLE : View.GONE;
        view.findViewById(R.id.ll_alrim_empty).setVisibility(visibility);
        // The drawer's delete-all row is offered only while there is a history to delete.
        if (mbox_type.equals("sender") && getActivity() instanceof Interface) {
            ((Interface) getActivity()).getHistoryDeleteAll()
                    .setVisibility(listArrays.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}

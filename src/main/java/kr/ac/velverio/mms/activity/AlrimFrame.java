/*
 * Hosts the message inbox screen inside the navigation drawer that BaseActivity sets up. onCreate
 * inflates content_frame into mDrawer and wires the title button and the menu key to open the
 * drawer. It links four tabs to a ViewPager whose adapter creates one AlrimFragment per page, and
 * the slide_toggle extra picks the starting page. Returning from a started activity forces the
 * pages to be rebuilt through update_flag. Pressing back twice within 2.5 seconds finishes every
 * activity registered in Commons.actList.
 */
package kr.ac.velverio.mms.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import kr.ac.velverio.mms.R;
import kr.ac.velverio.mms.fragment.AlrimFragment;
import kr.ac.velverio.mms.neoInterface.Interface;

/**
 * home alrim frame 화면
 * 각 하위 화면을 가지고 있는 것으로 alrim frag 내역 화면을 가지고 있다.
 */
public class AlrimFrame extends BaseActivity implements Interface {

    private static final String TAG = "AlrimFrame";
    /**
     * Both activity and mContext point to this instance; the adapter uses activity for page
     * titles, and the tab listener uses mContext to reach the input method service.
     */
    AppCompatActivity activity = AlrimFrame.this;

    Context mContext = AlrimFrame.this;

    private TextView tv_alrim_count;
    private TextView tv_talk_count;
    private ImageView newBadge;

    private RelativeLayout tab_hide;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ArrayList<Fragment> mFragments;
    private AlrimFramePagerAdapter adapter;

    /**
     * Set by onActivityResult and cleared by getItem; while it is true, getItemPosition tells the
     * pager that every page has changed.
     */
    private Boolean update_flag = false;

    private String mbox_type = "new";

    private String alrim_badge_count = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering in the shared list lets the double back press in onBackPressed finish this
        // activity together with the others.
        Commons.actList.add(activity);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.content_frame, null, false);

        // Index 0 places the inflated content ahead of the drawer panel among mDrawer's children.
        mDrawer.addView(v, 0);


        TextView tv_title_Name = findViewById(R.id.tv_title_name);
        tv_title_Name.setText(getString(R.string.alrim_msg));

        View btn_title_toggle = findViewById(R.id.btn_title_toggle);

        btn_title_toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mDrawer.openDrawer(Gravity.START);
            }
        });

        // setupTablayout also looks up tabLayout, which the calls below need; setupWithViewPager
        // rebuilds the tabs from the adapter's page titles, which use the same four strings.
        setupTablayout();

        adapter = new AlrimFramePagerAdapter(getSupportFragmentManager(), mFragments );

        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);


        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Selecting a tab moves the pager and hides any open soft keyboard.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());

                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mDrawer.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        String toggle = getIntent().getStringExtra("slide_toggle");
        if (toggle == null){
            toggle = "new";
        }
        Log.d(TAG, "slide toggle : " + toggle);

        // The starting page comes from the slide_toggle extra: "history" opens page 1, "important"
        // page 2 and "search" page 3, while a missing or any other value opens page 0.
        if (toggle.equals("history")){
            viewPager.setCurrentItem(1);
        } else if (toggle.equals("important")){
            viewPager.setCurrentItem(2);
        } else if (toggle.equals("search")){
            viewPager.setCurrentItem(3);
        } else {
            viewPager.setCurrentItem(0);
        }

        mFragments = new ArrayList<>();
        mFragments.add(new AlrimFragment().newInstance("new"));
        mFragments.add(new AlrimFragment().newInstance("sender"));
        mFragments.add(new AlrimFragment().newInstance("important"));
        mFragments.add(new AlrimFragment().newInstance("search"));

        mDrawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            // Opening the drawer hides the keyboard and refreshes the drawer contents through
            // slideMenuInfo.
            @Override
            public void onDrawerOpened(View drawerView) {
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(drawerView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                slideMenuInfo();
            }

            @Override
            public void onDrawerClosed(View drawerView) {

                // Closing the drawer resets the "open" entry of drawerData to an empty string.
                drawerData.put("open","");
                Log.e(TAG,"alrim drawerData -- > "+drawerData);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    /**
     * Supplies the Interface with the delete-all layout held by BaseActivity.
     */
    @Override
    public LinearLayout getHistoryDeleteAll(){
        return ll_alrim_delete_inbox;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The hardware menu key toggles the drawer and is consumed; all other keys go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {

            if (!mDrawer.isDrawerOpen(Gravity.START)) {
                mDrawer.openDrawer(Gravity.START);
            } else {
                mDrawer.closeDrawer(Gravity.START);
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void setupTablayout() {

        tab_hide = findViewById(R.id.tab_hide);
        tabLayout = findViewById(R.id.tabLayout);

        tabLayout.addTab(tabLayout.newTab().setText(R.string.alrim_newmsg));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.alrim_history));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.alrim_important));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.alrim_search));
    }

    /**
     * Serves the four inbox pages; FragmentStatePagerAdapter saves and destroys pages that leave
     * the pager's range and asks getItem for them again later.
     */
    public class AlrimFramePagerAdapter extends FragmentStatePagerAdapter {


        private int PAGES = 4;

        private ArrayList<Fragment> fragments;

        public AlrimFramePagerAdapter(FragmentManager fm, ArrayList<Fragment> mFragments) {
            super(fm);

            fragments = mFragments;

        }

        @Override
        public int getItemPosition(Object object) {
            Log.d(TAG, "update flag ------ >" + String.valueOf(update_flag));

            // POSITION_NONE makes the pager remove and rebuild every page on notifyDataSetChanged;
            // getItem clears the flag once rebuilding starts, so later changes keep the existing
            // pages.
            if (update_flag){ return POSITION_NONE; }

            return super.getItemPosition(object);
        }

        @Override
        public Fragment getItem(int position) {
            // Page types by position are 0 "new", 1 "sender" (the history tab), 2 "important" and
            // 3 "search"; any other position yields null, which getCount's value of 4 rules out.
            update_flag = false;
            switch (position) {

                case 0:
                    return new AlrimFragment().newInstance("new");
                case 1:
                    return new AlrimFragment().newInstance("sender");
                case 2:
                    return new AlrimFragment().newInstance("important");
                case 3:
                    return new AlrimFragment().newInstance("search");

            }

            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) { case 0: return activity.getString(R.string.alrim_newmsg); case 1: return activity.getString(R.string.alrim_history);
                case 2: return activity.getString(R.string.alrim_important); case 3: return activity.getString(R.string.alrim_search); } return null; }

        @Override
        public int getCount() {
            return PAGES;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Setting the flag before notifyDataSetChanged makes the adapter replace all pages with
        // fresh fragments once the started activity returns.
        update_flag = true;
        adapter.notifyDataSetChanged();
        Log.d(TAG, "start Activity result request code : " + requestCode);
        Log.d(TAG, "start Activity result result code : " + resultCode);


        Log.d(TAG, "viewPager~~~~~~~~~~~~~ --- > " + tabLayout.getSelectedTabPosition());

        switch (requestCode) {
            case 1:
                tabLayout.getSelectedTabPosition();
                break;

            case 2:
                tabLayout.getSelectedTabPosition();
                break;

            case 3:
                tabLayout.getSelectedTabPosition();
                break;

            case 4:
                Log.d(TAG, "for result search");
                break;

        }



    }

    Boolean doubleBackToExitPressedOnce = false;
    @Override
    public void onBackPressed() {

        // With the drawer open, back only closes it and does not count toward exiting.
        if (mDrawer.isDrawerOpen(Gravity.START)) {

            mDrawer.closeDrawer(Gravity.START);
        }
        else{

            // On a second press while the flag is still set, every activity in Commons.actList is
            // finished and the shared badge layouts are cleared.
            if (doubleBackToExitPressedOnce) {

                for (int i = 0; i < Commons.actList.size(); i++) {

                    if (Commons.actList != null) {

                        Commons.actList.get(i).finish();
                    }

                }

                Commons.newBadgeLayout.clear();
                return;

            }

            // The first press only arms the flag and shows a hint, and the delayed runnable
            // disarms it after 2500 ms. Presses at 0 s and 1 s exit, while presses at 0 s and 3 s
            // show the hint twice.
            this.doubleBackToExitPressedOnce = true;

            Toast.makeText(mContext, getString(R.string.back_pressed), Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override

                public void run() {

                    doubleBackToExitPressedOnce = false;

                }

            }, 2500);
        }
    }
}

package kr.ac.velverio.mms.neoInterface;

import android.widget.LinearLayout;

/**
 * What the inbox pages reach in the screen that holds them.
 */
public interface Interface {
    LinearLayout getHistoryDeleteAll();
}

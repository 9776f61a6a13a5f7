/* Stand-in for RollViewPager (com.jude.rollviewpager, partly obfuscated), which is not served: a real paging widget, a ViewPager with a row of hint dots, timed auto-play and item clicks. */
package com.jude.rollviewpager;

public interface OnItemClickListener {
    /** The pager's current item was tapped. */
    void onItemClick(int position);
}

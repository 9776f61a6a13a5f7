/* Stand-in for RollViewPager (com.jude.rollviewpager, partly obfuscated), which is not served: a real paging widget, a ViewPager with a row of hint dots, timed auto-play and item clicks. */
package com.jude.rollviewpager;

/** The hint view: shows how many pages there are and which one is current. */
public interface HintView {
    /** Sets up the hint for this many pages, placed with this gravity. */
    void a(int length, int gravity);

    void setCurrent(int current);
}

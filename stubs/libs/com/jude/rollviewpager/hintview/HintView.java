// Stand-in for RollViewPager (com.jude.rollviewpager), not served here: a looping, auto-playing pager with dots, the members this app calls.
package com.jude.rollviewpager.hintview;

/** A view showing which of length pages is current; RollPagerView adds it along its bottom. */
public interface HintView {
    void initView(int length);

    void setCurrent(int current);
}

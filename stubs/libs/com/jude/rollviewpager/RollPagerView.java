// Stand-in for RollViewPager (com.jude.rollviewpager), not served here: a looping, auto-playing pager with dots, the members this app calls.
package com.jude.rollviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.jude.rollviewpager.adapter.LoopPagerAdapter;
import com.jude.rollviewpager.hintview.HintView;

/** Holds a ViewPager; while attached and the delay is above 0, moves to the next page every delay ms. */
public class RollPagerView extends RelativeLayout {
    private final ViewPager pager;
    private HintView hintView;
    private int delay;
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = pager.getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
            schedule();
        }
    };

    /**
     * This stub passes attrs only to RelativeLayout and reads none of its own, so the play delay
     * and hint view come only from setPlayDelay and setHintView; the library's RollPagerView also
     * reads play-delay and hint settings from its XML attributes.
     */
    public RollPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (hintView != null && realCount() > 0) {
                    hintView.setCurrent(position % realCount());
                }
            }
        });
    }

    public void setAdapter(PagerAdapter adapter) {
        pager.setAdapter(adapter);
        onDataChanged();
    }

    public void setPlayDelay(int delay) {
        this.delay = delay;
        schedule();
    }

    public void setHintView(HintView hintView) {
        if (this.hintView != null) {
            removeView((View) this.hintView);
        }
        this.hintView = hintView;
        if (hintView != null) {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (20 * getResources().getDisplayMetrics().density));
            params.addRule(ALIGN_PARENT_BOTTOM);
            addView((View) hintView, params);
            onDataChanged();
        }
    }

    /** Called by LoopPagerAdapter when its data changes: back to the first real page, one dot per real page. */
    public void onDataChanged() {
        PagerAdapter adapter = pager.getAdapter();
        int real = realCount();
        if (adapter != null && real > 1) {
            pager.setCurrentItem(adapter.getCount() / 2 - adapter.getCount() / 2 % real, false);
        }
        if (hintView != null) {
            hintView.initView(real);
            hintView.setCurrent(real > 0 ? pager.getCurrentItem() % real : 0);
        }
    }

    private int realCount() {
        PagerAdapter adapter = pager.getAdapter();
        if (adapter instanceof LoopPagerAdapter) {
            return ((LoopPagerAdapter) adapter).getRealCount();
        }
        return adapter == null ? 0 : adapter.getCount();
    }

    private void schedule() {
        removeCallbacks(next);
        if (delay > 0 && isAttachedToWindow()) {
            postDelayed(next, delay);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}

// Stand-in for RollViewPager (com.jude.rollviewpager), not served here: a looping, auto-playing pager with dots, the members this app calls.
package com.jude.rollviewpager.hintview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** One dot per page, centred; the current page's dot in the focus colour. */
public class ColorPointHintView extends View implements HintView {
    private final Paint focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int length;
    private int current;

    public ColorPointHintView(Context context, int focusColor, int normalColor) {
        super(context);
        focusPaint.setColor(focusColor);
        normalPaint.setColor(normalColor);
    }

    @Override
    public void initView(int length) {
        this.length = length;
        invalidate();
    }

    @Override
    public void setCurrent(int current) {
        this.current = current;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float radius = 3 * density;
        float step = 14 * density;
        float x = (getWidth() - (length - 1) * step) / 2;
        for (int i = 0; i < length; i++) {
            canvas.drawCircle(x + i * step, getHeight() / 2f, radius, i == current ? focusPaint : normalPaint);
        }
    }
}

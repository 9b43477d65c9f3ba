// Stand-in for com.yanzhenjie:loading's LoadingView as recyclerview-swipe 1.1.4 calls it (its POM names 1.0.2, not served; the served 1.0.0 lacks setCircleColors): the spinner of SwipeMenuRecyclerView's default load-more footer.
package com.yanzhenjie.loading;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LoadingView extends ImageView {
    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCircleColors(int color1, int color2, int color3) {
    }
}

/*
 * A LinearLayout that, once a bitmap has been given through setScrollBg, paints the bottom part of
 * that bitmap stretched across its width before drawing its own content. The painted height
 * shrinks as the view's top moves down.
 */
package com.tellabex.easytrack.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BackgroundContainer extends LinearLayout {

    private Paint paint = new Paint();

    /**
     * When null, onDraw paints no background bitmap.
     */
    private Bitmap scrollBg;

    private Rect srcRect = new Rect();

    private RectF dstRect = new RectF();

    public BackgroundContainer(Context context) {
        super(context);
        initPaint();
    }

    public BackgroundContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public BackgroundContainer(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    void initPaint() {
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(0, 162, 232));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (scrollBg != null) {
            // Worked example: a bitmap 300 px tall and a top of 200 give 300 * 4 / 3 - 200 = 200.
            // The bottom 200 rows (y 100 to 300) are then drawn into y 0 to 202 of this view.
            int dstHeight = scrollBg.getHeight() * 4 / 3 - this.getTop();
            srcRect.set(0, scrollBg.getHeight() - dstHeight, scrollBg.getWidth(),
                    scrollBg.getHeight());
            dstRect.set(0, 0, this.getWidth(), dstHeight + 2);
            canvas.drawBitmap(scrollBg, srcRect, dstRect, paint);
        }

        // Called after the bitmap, so the normal drawing lands on top of it.
        super.onDraw(canvas);
    }

    public void setScrollBg(Bitmap bg) {
        this.scrollBg = bg;
    }
}

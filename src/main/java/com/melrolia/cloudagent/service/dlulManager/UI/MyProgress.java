package com.melrolia.cloudagent.service.dlulManager.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar that draws a line of text, such as the transferred and total sizes,
 * centred over the bar.
 */
public class MyProgress extends ProgressBar {
    private String mText = "";
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mBounds = new Rect();

    public MyProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
    }

    /**
     * Shares the lock with onDraw, so a draw always reads one whole text; invalidate then asks for
     * a redraw with the new text.
     */
    public synchronized void setText(String text) {
        mText = text;
        invalidate();
    }

    /**
     * Shows the bytes done and the total, each as a readable size, e.g. "1.5 MB/3.0 MB".
     */
    public void setText(long done, long total) {
        setText(Formatter.formatFileSize(getContext(), done) + "/"
                + Formatter.formatFileSize(getContext(), total));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The bar is drawn first so that the text is painted over it.
        super.onDraw(canvas);
        // The bounds are measured on every draw because the text can change between draws. The x
        // value centres the text's width. The y value puts the baseline so the text's height is
        // centred: for a height of 40 and a text height of 10, the baseline is at 25.
        mPaint.getTextBounds(mText, 0, mText.length(), mBounds);
        canvas.drawText(mText, (getWidth() - mBounds.width()) / 2f,
                (getHeight() + mBounds.height()) / 2f, mPaint);
    }
}

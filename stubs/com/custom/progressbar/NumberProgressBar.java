// Stand-in for NumberProgressBar of a progress bar widget library (com.custom.progressbar), which is not served here.
// A horizontal bar with its percent written after it; f(int) sets the percent shown.
package com.custom.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class NumberProgressBar extends View {
    private int progress;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint restPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        barPaint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
        barPaint.setStrokeWidth(4 * density);
        restPaint.setColor(Color.LTGRAY);
        restPaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
        textPaint.setTextSize(12 * density);
    }

    public void f(int percent) {
        progress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (textPaint.getTextSize() * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = progress + "%";
        float textWidth = textPaint.measureText(text);
        float gap = textPaint.getTextSize() / 2;
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getHeight() / 2f;
        float barEnd = left + (right - left - textWidth - 2 * gap) * progress / 100f;
        if (progress > 0) {
            canvas.drawLine(left, centerY, barEnd, centerY, barPaint);
        }
        float textStart = progress > 0 ? barEnd + gap : left;
        canvas.drawText(text, textStart, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        if (textStart + textWidth + gap < right) {
            canvas.drawLine(textStart + textWidth + gap, centerY, right, centerY, restPaint);
        }
    }
}

// Stand-in for the PaperButton of a material widget library (com.material.widget), which is not served here.
// A plain Button: a() redraws it; a(listener) calls the listener over and over while the button is held down.
package com.material.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.cyneto.hide_photo_videos_lock.CalculatorActivity;

public class PaperButton extends Button {
    private static final int REPEAT_DELAY = 400;
    private static final int REPEAT_INTERVAL = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CalculatorActivity.KeyRepeatListener repeatListener;
    private boolean repeated;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            repeated = true;
            repeatListener.onRepeat();
            handler.postDelayed(this, REPEAT_INTERVAL);
        }
    };

    public PaperButton(Context context) {
        super(context);
    }

    public PaperButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a() {
        invalidate();
    }

    public void a(CalculatorActivity.KeyRepeatListener listener) {
        repeatListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (repeatListener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    repeated = false;
                    handler.postDelayed(repeater, REPEAT_DELAY);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(repeater);
                    if (repeated) {
                        // the held key has already acted: no click on release
                        event.setAction(MotionEvent.ACTION_CANCEL);
                    }
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}

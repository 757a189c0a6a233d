/*
 * A touch listener that sets the touched view's alpha to half on press and back to full on release
 * or cancel.
 */
package calculator.applock;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * The pressed look of a lock screen key: the key dims while the finger is on it. It never consumes
 * the touch, so the key's click (with its sound and vibration) still follows.
 */
public class TouchFeedbackListener implements View.OnTouchListener {

    /**
     * The context argument is neither stored nor read.
     */
    public TouchFeedbackListener(Context context) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            // A cancel, such as a parent taking over the gesture, must also restore full alpha, or
            // the key would stay dimmed.
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1f);
                break;
        }
        return false;
    }
}

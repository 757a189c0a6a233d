/*
 * Keeps one drawing in the pattern list: ACTION_DOWN clears it, every touch event adds the cell
 * under the finger through addCellAt, and ACTION_UP hands a copy to the listener. onDraw redraws
 * the nine dots and the path after each event, using the same cell centres that addCellAt tests
 * against. The list is kept after the finger lifts, so the owner calls clearPattern to start over;
 * a new touch also clears it.
 */
package secret.applock.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3x3 grid a pattern is drawn on. Cells are numbered 0 to 8 row by row; a cell joins the
 * pattern once the finger comes near its centre. Lifting the finger hands the cells over.
 */
public class LockPatternView extends View {

    public interface OnPatternListener {
        void onPatternDetected(List<Integer> pattern);
    }

    /**
     * Cell numbers in the order the finger reached them, each at most once.
     */
    private final ArrayList<Integer> pattern = new ArrayList<Integer>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private boolean inStealthMode;
    /**
     * Last touch position, used for the line from the last cell to the finger while drawing.
     */
    private float fingerX, fingerY;
    private boolean drawing;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.WHITE);
        // Eight pixels, whatever the screen density.
        linePaint.setStrokeWidth(8);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    /** In stealth mode neither the path nor the chosen dots are shown. */
    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
    }

    public void clearPattern() {
        pattern.clear();
        invalidate();
    }

    private float centerX(int cell) {
        // Centre of the cell's column: cell 5 is in column 2, so on a view 300 px wide its x is (2
        // + 0.5) * 100 = 250.
        return (cell % 3 + 0.5f) * getWidth() / 3f;
    }

    private float centerY(int cell) {
        // Integer division gives the row: cell 5 is in row 1, so on a view 300 px tall its y is
        // 150.
        return (cell / 3 + 0.5f) * getHeight() / 3f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Dots scale with the view: a 240 px square view gets a 10 px radius.
        float radius = Math.min(getWidth(), getHeight()) / 24f;
        boolean showPath = !inStealthMode;
        for (int cell = 0; cell < 9; cell++) {
            // In stealth mode every dot stays grey, so the chosen cells are not shown.
            dotPaint.setColor(showPath && pattern.contains(cell) ? Color.CYAN : Color.LTGRAY);
            canvas.drawCircle(centerX(cell), centerY(cell), radius, dotPaint);
        }
        if (!showPath || pattern.isEmpty())
            return;
        for (int i = 1; i < pattern.size(); i++) {
            canvas.drawLine(centerX(pattern.get(i - 1)), centerY(pattern.get(i - 1)),
                    centerX(pattern.get(i)), centerY(pattern.get(i)), linePaint);
        }
        // The trailing line to the finger is drawn only while the finger is down.
        if (drawing) {
            int last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                drawing = true;
                addCellAt(fingerX, fingerY);
                break;
            case MotionEvent.ACTION_MOVE:
                addCellAt(fingerX, fingerY);
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                addCellAt(fingerX, fingerY);
                if (!pattern.isEmpty() && listener != null)
                    listener.onPatternDetected(new ArrayList<Integer>(pattern));
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is dropped without calling the listener.
                drawing = false;
                pattern.clear();
                break;
        }
        invalidate();
        return true;
    }

    private void addCellAt(float x, float y) {
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        int col = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        // The cast truncates toward zero, so an x just left of the view still gives column 0; the
        // x < 0 test rejects such points, and col > 2 rejects points past the right edge.
        if (x < 0 || y < 0 || col > 2 || row > 2)
            return;
        int cell = row * 3 + col;
        // Only the inner part of a cell counts, so a diagonal stroke does not catch its neighbours.
        float hitRadius = Math.min(cellWidth, cellHeight) * 0.35f;
        // With 100 px cells the finger must come within 35 px of the centre. A cell already chosen
        // is not added again, so a pattern never repeats a cell.
        if (Math.hypot(x - centerX(cell), y - centerY(cell)) <= hitRadius && !pattern.contains(cell))
            pattern.add(cell);
    }
}

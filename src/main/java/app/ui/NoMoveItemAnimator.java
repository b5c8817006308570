/*
 * Item animator that suppresses move animations, unless they are re-enabled, while keeping the
 * other default item animations.
 */
package app.ui;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

public class NoMoveItemAnimator extends DefaultItemAnimator {
    private boolean moveAnimationsEnabled = false;

    public void setMoveAnimationsEnabled(boolean enabled) {
        moveAnimationsEnabled = enabled;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        if (!moveAnimationsEnabled) {
            // Reporting the move as finished at once keeps RecyclerView's animation bookkeeping
            // from waiting on a move that will never run.
            dispatchMoveFinished(holder);
            return false; // Skip the move animation
        }
        return super.animateMove(holder, fromX, fromY, toX, toY);
    }
}

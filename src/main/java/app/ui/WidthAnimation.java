/*
 * Animates a view's LinearLayout weight linearly from one value to another, so the view's width
 * changes within its parent.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class WidthAnimation extends Animation {
    private final float fromWeight;
    private final float weightDelta;
    private View view;

    public WidthAnimation(final View view, final float fromWeight, final float toWeight) {
        this.fromWeight = fromWeight;
        this.weightDelta = toWeight - fromWeight;
        this.view = view;
    }

    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        // The cast requires the view to sit in a LinearLayout. For 0.2 to 0.8, the halfway point
        // sets weight 0.5, and reassigning the params triggers a new layout.
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.weight = fromWeight + (weightDelta * interpolatedTime);
        view.setLayoutParams(params);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

}

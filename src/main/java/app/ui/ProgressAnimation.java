/*
 * Animates a ProgressBar between two values with an ease-in curve, working at a hundredfold
 * resolution so the bar moves smoothly instead of in whole steps.
 */
package app.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

import app.dialog.Interpolators;

public class ProgressAnimation extends Animation {
    private ProgressBar progressBar;
    private float from;
    private float to;
    private float scale = 100;
    private boolean initialized = false;

    public ProgressAnimation(final ProgressBar progressBar, float from, float to) {
        super();
        this.progressBar = progressBar;
        this.from = from * 100;
        this.to = to * 100;
        setInterpolator(Interpolators.getEaseIn());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (!initialized) {
            // The max is scaled once, on the first frame, to match the hundredfold from and to.
            // For example, max 10 with from 3 and to 7 becomes max 1000 animating 300 to 700, the
            // same 30% to 70%.
            progressBar.setMax(progressBar.getMax() * (int) scale);
            initialized = true;
        }
        super.applyTransformation(interpolatedTime, t);
        float value = from + (to - from) * interpolatedTime;
        progressBar.setProgress((int) value);
    }

}

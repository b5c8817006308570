/*
 * Lazily creates and caches shared animation interpolators, so each getter returns the same
 * instance on every call after the first.
 */
package app.dialog;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

public class Interpolators {
	private static Interpolator easeIn;
	private static Interpolator easeInOut;
	private static Interpolator linear;

	public static Interpolator getEaseIn() {
		if (easeIn == null) {
			// Cubic Bezier control points (x1, y1, x2, y2) that give a curve starting slowly and
			// speeding up toward the end.
			easeIn = PathInterpolatorCompat.create(0.95f, 0.05f, 0.795f, 0.035f);
		}
		return easeIn;
	}

	public static Interpolator getEaseInOut() {
		if (easeInOut == null) {
			// These control points make the motion slow at both ends and fast in the middle.
			easeInOut = PathInterpolatorCompat.create(1.0f, 0.0f, 0.0f, 1.0f);
		}
		return easeInOut;
	}

	public static Interpolator getLinear() {
		if (linear == null) {
			linear = new LinearInterpolator();
		}
		return linear;
	}
}

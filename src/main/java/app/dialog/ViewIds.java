package app.dialog;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewIds {
	@SuppressLint("NewApi")
	public static int generateId() {
		// Before API 17 ids come from a local counter; later versions use the platform generator.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			for (; ; ) {
				final int result = nextId.get();
				// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
				int newValue = result + 1;
				if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
				// Retries if another thread changed the counter between read and update.
				if (nextId.compareAndSet(result, newValue)) {
					return result;
				}
			}
		} else {
			return View.generateViewId();
		}
	}

	private static final AtomicInteger nextId = new AtomicInteger(1);
}

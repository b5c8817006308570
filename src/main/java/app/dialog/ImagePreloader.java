/*
 * Prefetches a set of distinct image URLs into Picasso's cache on a background thread, then calls
 * onAllLoaded once every URL has finished, whether it succeeded or failed. Callers add URLs, may
 * set a priority, and then call start; a start call made while loading is ignored.
 */
package app.dialog;

import android.os.Process;
import android.text.TextUtils;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public abstract class ImagePreloader {
	private final ArrayList<String> urls = new ArrayList<>();
	private boolean loading;
	private int loadedCount;
	private Picasso.Priority priority = Picasso.Priority.NORMAL;

	public abstract void onAllLoaded();

	private void loadImages() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		for (String url : urls) {
			if (TextUtils.isEmpty(url)) {
				// An empty URL counts as finished so that the total can still reach urls.size().
				loadedCount++;
				continue;
			}
			Picasso.get().load(url).priority(priority).fetch(new Callback() {
				private void checkDone() {
					loadedCount++;
					// Success and error both count: with three URLs, onAllLoaded runs on the third
					// callback.
					if (loadedCount == urls.size()) {
						onAllLoaded();
						loading = false;
					}
				}

				@Override
				public void onSuccess() {
					checkDone();
				}

				@Override
				public void onError(Exception e) {
					checkDone();
				}
			});
		}
	}

	public void addUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// Duplicates are skipped so each URL is counted once.
		if (!urls.contains(url)) {
			urls.add(url);
		}
	}

	public void start() {
		if (loading) {
			return;
		}
		if (urls.isEmpty()) {
			// With nothing to load, onAllLoaded runs at once on the caller's thread.
			onAllLoaded();
			return;
		}
		loading = true;
		new Thread(
				() -> {
					loadImages();
				}).start();
	}

	public void setPriority(Picasso.Priority priority) {
		if (priority != null) {
			this.priority = priority;
		}
	}
}

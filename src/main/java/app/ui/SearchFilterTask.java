/*
 * Runnable that hands a list of search items to the adapter and then toggles the search screen's
 * result, empty-state and progress views. A query of "Challenge" keeps only items with a
 * challenge, and "Communities" keeps only items with a community. Any other query passes the list
 * through unchanged.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.ChallengeSearchItem;

import java.util.ArrayList;

import app.adapter.ChallengeSearchAdapter;

public class SearchFilterTask implements Runnable {
    private final Activity activity;
    private final ChallengeSearchAdapter callback;
    private final ArrayList<ChallengeSearchItem> items;
    private final int count;
    private final String query;

    public SearchFilterTask(final ChallengeSearchAdapter callback, final Activity activity,
                            final ArrayList<ChallengeSearchItem> items, final String... params) {
        this.callback = callback;
        // Captured from the unfiltered list at construction, so the empty-state decision in run
        // does not depend on which filter applied; a null list counts as zero.
        this.count = items != null ? items.size() : 0;
        this.activity = activity;
        this.items = items;
        // Only the first extra argument is used as the query; with none the query is empty and no
        // filtering happens.
        query = params.length > 0 ? params[0] : "";
    }

    @Override
    public void run() {
        if (callback != null) {
            if (query != null && (query.equals("Challenge") || query.equals("Communities"))) {
                final ArrayList<ChallengeSearchItem> filteredItems = new ArrayList<>();
                if (query.equals("Challenge")) {
                    for (final ChallengeSearchItem i : items) {
                        if (i.challenge == null) continue;
                        filteredItems.add(i);
                    }
                } else if (query.equals("Communities")) {
                    for (final ChallengeSearchItem i : items) {
                        if (i.community == null) continue;
                        filteredItems.add(i);
                    }
                }
                callback.setItems(filteredItems);
            } else {
                callback.setItems(items);
            }
        }

        if (activity == null) return;

        if (count == 0) {
            // This text view is null-checked because it may be absent from the layout, whereas the
            // other three views are assumed present.
            View findViewById = activity.findViewById(R.id.no_search_results_text);
            if (findViewById != null) findViewById.setVisibility(View.VISIBLE);
            activity.findViewById(R.id.no_search_results).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.list_view).setVisibility(View.GONE);
            activity.findViewById(R.id.progress_layout).setVisibility(View.GONE);
        } else {
            activity.findViewById(R.id.no_search_results).setVisibility(View.GONE);
            activity.findViewById(R.id.list_view).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.progress_layout).setVisibility(View.GONE);
        }
    }
}

/*
 * Runs on the UI thread to put a list of search results into a FollowListAdapter. It switches the
 * screen between the results list and the no-results view, hiding the progress view either way. It
 * also adds or removes a subtitle header on the list view depending on the showSubtitle flag. The
 * result count is taken when the object is built, with a null list counted as zero.
 */
package app.adapter;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Profile;

import java.util.ArrayList;

public class SearchResultsUpdater implements Runnable {

    private FollowListAdapter listener;
    private ArrayList<Profile> results;
    private int resultCount;
    private BaseActivity activity;
    private boolean showSubtitle;

    public SearchResultsUpdater(FollowListAdapter listener, BaseActivity activity, ArrayList<Profile> results, boolean showEmpty, boolean showSubtitle) {
        this.listener = listener;
        this.resultCount = results != null ? results.size() : 0;
        this.activity = activity;
        this.results = results;
        this.showSubtitle = showSubtitle;
    }

    @Override
    public void run(){
        if (this.listener != null) {
            this.listener.setProfiles(results);
        }
        if (null == activity) {
            return;
        }

        // With zero results the no-results view and its optional text are shown and the list is
        // hidden; otherwise the list is shown. The progress view is hidden in both cases.
        if (resultCount == 0) {
            View v = activity.findViewById(R.id.no_search_results_text);
            if (v != null)
                v.setVisibility(View.VISIBLE);
            activity.findViewById(R.id.no_search_results).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.list_view).setVisibility(View.GONE);
            activity.findViewById(R.id.progress_layout).setVisibility(View.GONE);

        } else {
            activity.findViewById(R.id.no_search_results).setVisibility(View.GONE);
            activity.findViewById(R.id.list_view).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.progress_layout).setVisibility(View.GONE);
        }

        if (showSubtitle) {
            // The header is added only when none is on screen yet, so repeated runs do not stack
            // headers; it is added as not selectable.
            if(activity.findViewById(R.id.list_header_subtitle) == null) {
                ListView listView = activity.findViewById(R.id.list_view);
                if (listView != null) {
                    View headerView = View.inflate(activity, R.layout.list_header_subtitle, null);
                    TextView subtitleTextView = headerView.findViewById(R.id.subtitle_text);
                    subtitleTextView.setText(R.string.choose_community_onboarding_header_text);
                    listView.addHeaderView(headerView, null, false);
                }
            }
        } else {
            // Without the flag any existing header is taken off the list.
            View headerView = activity.findViewById(R.id.list_header_subtitle);
            if (headerView != null) {
                ListView listView = activity.findViewById(R.id.list_view);
                if (null != listView) {
                    listView.removeHeaderView(headerView);
                }
            }
        }
    }
}

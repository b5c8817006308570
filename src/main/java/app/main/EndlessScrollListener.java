/*
 * Watches a list's scroll position and calls the subclass's loadMore when the visible rows come
 * within a threshold of the end. It shows a progress footer while loading and blocks further calls
 * until the item count changes or setActive runs. When scrolling stops, swipe-to-refresh is
 * enabled only if the list is at its top, and setRefreshEnabled(false) turns it off whatever the
 * position. The ListView is captured on the first scroll event, so resetFooter has no effect
 * before then.
 */
package app.main;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    private final int threshold;
    private final SwipeRefreshLayout swipeRefresh;
    private int lastHeight;
    private boolean loading;
    private boolean footerAdded;
    private final View footerView;
    private boolean refreshEnabled = true;
    private ListView listView;
    private boolean active;

    protected EndlessScrollListener(Activity activity, SwipeRefreshLayout swipeRefresh, int t){
        this.swipeRefresh = swipeRefresh;
        active = true;
        // A threshold of 0 or less falls back to 15 rows.
        if(t > 0){
            threshold = t;
        }else{
            threshold = 15;
        }

        footerView = View.inflate(activity, R.layout.progress_layout, null);
    }

    /**
     * Replays an idle scroll state so the swipe-refresh enablement is checked again after the
     * footer changes.
     */
    private void triggerScrollState(){
        onScrollStateChanged(listView, SCROLL_STATE_IDLE);
    }

    /**
     * Removes the footer and, after the list's next layout pass, rechecks whether refresh should
     * be enabled.
     */
    public void resetFooter(){
        if(listView != null){
            try{
                listView.removeFooterView(footerView);
                footerAdded = false;
                listView.post(this::triggerScrollState);
            } catch (ClassCastException ex) {
                AppState.recordException(ex);
            }
        }
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
    }

    /**
     * Clearing loading lets the next scroll into range call loadMore again.
     */
    public void setActive(boolean active) {
        this.active = active;
        loading = false;
    }

    public abstract void loadMore();

    @SuppressWarnings("UnnecessaryReturnStatement")
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(!active){
            return;
        }
        // Only a ListView can hold a footer, so the list is kept only when the event comes from
        // one.
        if(listView == null && view instanceof ListView){
            listView = (ListView)view;
        }
        // Once loading has ended, the progress footer is taken off again.
        if(!loading && footerAdded && view instanceof ListView){
            try {
                listView.removeFooterView(footerView);
                footerAdded = false;
            } catch (ClassCastException ex) {
                AppState.recordException(ex);
            }
        }
        // A list with fewer items than the threshold never triggers loadMore.
        if (totalItemCount < threshold)return;

        // A changed item count means new rows arrived, so another load is allowed.
        if(lastHeight != totalItemCount){
            loading = false;
            lastHeight = totalItemCount;
        }
        // With threshold 15 and 40 items, first row 20 and 6 rows visible gives 20+6+15=41 ≥ 40,
        // so loading starts; with first row 10 it gives 31 and nothing happens.
        if(totalItemCount > 0 && (firstVisibleItem + visibleItemCount + threshold) >= totalItemCount) {
            if (!loading){
                loadMore();
                loading = true;
                if(!footerAdded && view instanceof ListView){
                    listView.addFooterView(footerView, null, false);
                    footerAdded = true;
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // canScrollVertically(-1) is true when the list can still move up, meaning it is not at
        // its top, and refresh stays off.
        if(scrollState == SCROLL_STATE_IDLE) {
            // Should procedure be enabled now?
            boolean enable = true;
            if (view.canScrollVertically(-1)) {
                // It is not the top of the list
                enable = false;
            }

            swipeRefresh.setEnabled(enable);
        }

        // This runs for every scroll state, so a disabled refresh stays off even at the top.
        if(!refreshEnabled){
            swipeRefresh.setEnabled(false);
        }
    }
}

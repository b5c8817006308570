/*
 * Fetches YouTube details for each video of a pin passed in the intent, then lists them with
 * title, duration, preview and local marker, and opens VideoActivity on tap. onCreate shows the
 * progress layout, sets pendingCount to the number of videos and sends one request per video, all
 * sharing one callback. The callback stores each answer in videoDataMap under its first item's id,
 * or lowers pendingCount when the answer is empty, unparsable or repeated. Once the map size
 * equals pendingCount it runs init on the UI thread, which builds the adapter from youTubePins and
 * looks up each row's data in the map by video id.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.PinYouTube;
import com.lanretro.joulebug.data.VideoData;
import com.lanretro.joulebug.ui.DensityImageView;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import api.RequestCallback;

import app.adapter.SuggestionListAdapter;
import app.dialog.EventParams;
import app.main.AppState;
import app.main.AppUtils;

import java.util.ArrayList;

import util.StringUtils;

public class AllVideosActivity extends BaseActivity {

    /**
     * One row per video of the pin, in the pin's order.
     */
    private final ArrayList<PinYouTube>                     youTubePins  = new ArrayList<>();
    /**
     * Keyed by the id of the first item in each answer. Rows and clicks look entries up by the
     * pin's videoID, so a row finds data only when those two ids match.
     */
    private final androidx.collection.ArrayMap<String, VideoData> videoDataMap = new androidx.collection.ArrayMap<>();
    private Pin pin;

    /**
     * The number of answers still awaited that can fill the map. Each failed, empty or repeated
     * answer lowers it, so the list shows once the map size reaches it.
     */
    private int pendingCount;

    /**
     * Maps the tapped row to the first VideoItem stored for its video id. It does nothing when the
     * id is empty or no data or items exist.
     */
    private void onVideoItemClick(ListView listView, AdapterView parent, View view, int position, long id) {
        VideoData.VideoItem item = null;
        if (listView.getAdapter() != null) {
            // The row comes from the list view's adapter, so it matches what is shown at that
            // position.
            String videoID = ((PinYouTube)listView.getAdapter().getItem(position)).videoID;
            if (TextUtils.isEmpty(videoID))
                return;

            if ((videoDataMap.get(videoID) != null)) {
                VideoData videoData = videoDataMap.get(videoID);
                if ((videoData != null) && (videoData.items != null) && !videoData.items.isEmpty())
                    item = videoData.items.get(0);
            }
        }

        if (item != null) {
            final Intent intent = new Intent(AllVideosActivity.this, VideoActivity.class);
            // "videoid" and "name" are added only when present, so VideoActivity may get neither.
            if (StringUtils.isNotEmpty(item.id))
                intent.putExtra("videoid", item.id);
            if (item.snippet != null && StringUtils.isNotEmpty(item.snippet.title))
                intent.putExtra("name",    item.snippet.title);

            startActivity(intent);
            EventParams params = new EventParams(pin);
            // content_url here holds the video item id rather than a URL.
            params.addString("content_url", item.id);
            AppState.logAnalytics("videoView", params);
        }
    }

        /**
         * Reached only through the request callback, after every answer has been counted.
         */
        void init() {
            SwipeRefreshLayout mSwipeRefresh = findViewById(R.id.swipe_refresh);
            if (mSwipeRefresh != null) {
                mSwipeRefresh.setEnabled(false);
                mSwipeRefresh.setVisibility(View.VISIBLE);
            }

            // The spinner shown in onCreate is hidden now that the answers are in.
            if (findViewById(R.id.progress_layout) != null)
                findViewById(R.id.progress_layout).setVisibility(View.GONE);

            ListView mListView = findViewById(R.id.list_view);

            mListView.setPadding(mListView.getPaddingLeft(), (int)AppUtils.dpToPx(2.5f), mListView.getPaddingRight(), mListView.getPaddingBottom());
            // The body runs once per map entry, so when every request failed (an empty map) no
            // adapter or click listener is set and the list stays empty.
            for (int i = 0; i < videoDataMap.size(); i++) {

                mListView.setAdapter(new SuggestionListAdapter<PinYouTube, VideoViewHolder>(
                        this, youTubePins, R.layout.list_item_video) {

                    @Override
                    public VideoViewHolder createHolder(View cellView) {
                        VideoViewHolder holder = new VideoViewHolder();

                        holder.titleView = cellView.findViewById(R.id.video_title);
                        holder.lengthView = cellView.findViewById(R.id.video_length);
                        holder.previewImage = cellView.findViewById(R.id.youtube_preview);
                        holder.localIconImage = cellView.findViewById(R.id.youtube_local_icon);
                        holder.previewLoadingLayout = cellView.findViewById(R.id.preview_loading_layout);

                        return holder;
                    }

                    @Override
                    public void bindHolder(PinYouTube pinYouTube, VideoViewHolder holder, int position) {
                        // Rows whose video has no stored data, or no items, are left as inflated.
                        VideoData videoData = videoDataMap.get(pinYouTube.videoID);
                        if ((videoData != null) && (videoData.items != null) && (videoData.items.size() > 0)) {

                            if (holder.previewLoadingLayout != null)
                                holder.previewLoadingLayout.setVisibility(View.GONE);

                            VideoData.VideoItem videoItem = videoData.items.get(0);

                            if (videoItem != null) {
                                if ((videoItem.snippet != null) && StringUtils.hasText(videoItem.snippet.title))
                                    holder.titleView.setText(videoItem.snippet.title);
                            }
                            // Duration, local icon and preview are set only when contentDetails is
                            // present.
                            if (videoItem != null && videoItem.contentDetails != null) {
                                holder.lengthView.setText(AppUtils.formatVideoDuration(AllVideosActivity.this, videoItem));

                                // The icon shows only for a non-empty community id, and is
                                // explicitly hidden otherwise to reset recycled rows.
                                if (StringUtils.isNotEmpty(pinYouTube.community.id))
                                    holder.localIconImage.setVisibility(View.VISIBLE);
                                else
                                    holder.localIconImage.setVisibility(View.GONE);

                                // The high thumbnail loads only when the player has embed HTML.
                                // Otherwise the placeholder drawable is used.
                                if ((videoItem.player != null) && StringUtils.isNotEmpty(videoItem.player.embedHtml))
                                    holder.previewImage.loadUrl(videoItem.snippet.thumbnails.high.url, R.drawable.base_link);
                                else
                                    holder.previewImage.setImageResource(R.drawable.base_link);
                            }
                        }
                    }
                });

                //noinspection unchecked
                mListView.setOnItemClickListener((view, parent, position, id) ->
                        AllVideosActivity.this.onVideoItemClick(mListView, view, parent, position, id));
            }

            // The bar title is set only after the answers arrive, and only if the activity has an
            // action bar.
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(AppState.getLocalizedString(R.string.all_videos, getResources()));
        }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling the default back handling.
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_list_view, 0);

        // Stays visible until init hides it.
        findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);

        // One instance serves every video request. Both of its methods synchronize on it, so the
        // map and the count change one answer at a time.
        RequestCallback youTubeCallback = new RequestCallback() {

            private void initList() {
                AllVideosActivity.this.init();
            }

            @Override
            public synchronized void onComplete(int requestID, String cacheFID) {
                // Answers with other request ids are ignored and do not change the count.
                if (requestID == 583) {
                    VideoData videoData = (VideoData) AppUtils.parseJson(VideoData.class, cacheFID, true);
                    // A repeated first-item id counts as a failure, so the map holds distinct ids
                    // only. For example, with 3 videos, one error (count 3 becomes 2) and two good
                    // answers (map 1, then 2) make 2 == 2, and the list is built.
                    if ((videoData != null) && (videoData.items != null) && !videoData.items.isEmpty()
                            && !videoDataMap.containsKey(videoData.items.get(0).id))
                        videoDataMap.put(videoData.items.get(0).id, videoData);
                    else
                        pendingCount--;

                    // every pending request has answered
                    if (videoDataMap.size() == pendingCount) {
                        // runOnUiThread runs init at once when already on the UI thread, or posts
                        // it otherwise.
                        runOnUiThread(this::initList);
                    }
                }
            }

            @Override
            public synchronized void onError(int requestID, String urlPath, String cacheFID) {
                // A failed request lowers the expected total so the remaining answers can still
                // reach it.
                pendingCount--;
                if (videoDataMap.size() == pendingCount) {
                    runOnUiThread(this::initList);
                }
            }
        };

        if ((getIntent().getExtras() != null) && getIntent().hasExtra("mYouTube")) {
            // The pin arrives under the "mYouTube" extra, and nothing happens when it is absent.
            pin = (Pin)getIntent().getExtras().get("mYouTube");
            if (pin != null) {
                ArrayList<PinYouTube> youTubePins = pin.pinYouTubes;
                if (youTubePins != null)
                    this.youTubePins.addAll(youTubePins);

                // Set before any request is sent, so every answer is measured against the full
                // total.
                pendingCount = this.youTubePins.size();

                for (PinYouTube videoYouTube : this.youTubePins) {
                    MultipartRequestBuilder mRB = null;
                    // A null entry produces no request builder and goes to the toast branch below.
                    if (videoYouTube != null)
                        mRB = ApiRequests.getYoutubeVideo(videoYouTube.videoID,
                                AppState.getLocalizedString(R.string.google_api_key, getResources()));

                    if (mRB != null)
                        AppState.getRequestManager().getWithCallback(mRB, this, youTubeCallback);
                    else {
                        // When no request can be built the user sees a toast and the activity is
                        // finished.
                        Toast.makeText(this, AppState.getLocalizedString(R.string.could_not_load_youtube_video, getResources()), Toast.LENGTH_SHORT).show();
                        this.finish();
                    }
                }
            }
        }
    }

    /**
     * Errors routed to the activity itself are ignored, because the video requests report to their
     * own callback.
     */
    @Override
    public void onError(int requestID, String urlPath, String cacheFID) {

    }

    /**
     * Holds the views of a video row
     */
    class VideoViewHolder {
        /**
         * Filled from the snippet title when it has text.
         */
        public TextView titleView;
        /**
         * Filled by AppUtils.formatVideoDuration from the video item.
         */
        public TextView lengthView;
        public DensityImageView previewImage;
        public DensityImageView localIconImage;
        /**
         * Looked up per row and null-checked before it is hidden.
         */
        public View previewLoadingLayout;
    }
}

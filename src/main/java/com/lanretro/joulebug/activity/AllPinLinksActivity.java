/*
 * Shows the links attached to a pin passed in the launching intent as a fixed list, where tapping
 * a row opens its URL and logs an analytics event. onCreate copies the pin's links into pinUrls
 * before it calls setupListView, and that order matters because the adapter is created only when
 * pinUrls has entries at that moment. Each row's views are looked up once in createHolder and
 * filled for each position in bindHolder.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.PinURL;
import com.lanretro.joulebug.ui.DensityImageView;

import app.adapter.SuggestionListAdapter;
import app.dialog.EventParams;
import app.dialog.SponsorBanner;
import app.main.AppState;
import app.main.AppUtils;

import java.util.ArrayList;

public class AllPinLinksActivity extends BaseActivity {

    /**
     * Filled once in onCreate from the pin's pinURLs. It stays empty when the extras, the pin or
     * its list are missing.
     */
    private final ArrayList<PinURL> pinUrls = new ArrayList<>();
    /**
     * Replaced in onCreate by whatever the "mPinDetailData" extra holds, which can be null. Each
     * row passes it to EventParams and SponsorBanner.
     */
    private Pin pin = new Pin();

    void setupListView() {
        SwipeRefreshLayout mSwipeRefresh = findViewById(R.id.swipe_refresh);
        if (mSwipeRefresh != null) {
            // Pull-to-refresh is switched off because the list comes only from intent data and
            // nothing reloads it.
            mSwipeRefresh.setEnabled(false);
            mSwipeRefresh.setVisibility(View.VISIBLE);

        }
        // The shared list layout's spinner is hidden because no request is awaited here.
        if (findViewById(R.id.progress_layout) != null)
            findViewById(R.id.progress_layout).setVisibility(View.GONE);
        ListView mListView = findViewById(R.id.list_view);
        // Top padding becomes 2.5dp converted to pixels, and the other sides keep their current
        // values.
        mListView.setPadding(mListView.getPaddingLeft(), (int)AppUtils.dpToPx(2.5f), mListView.getPaddingRight(), mListView.getPaddingBottom());
        // With no links no adapter is set, so the list stays blank.
        if (!pinUrls.isEmpty()) {

            mListView.setAdapter(new SuggestionListAdapter<PinURL, PinLinkHolder>(
                    this, pinUrls, R.layout.list_item_pin_link) {

                @Override
                @SuppressWarnings("unchecked")
                public PinLinkHolder createHolder(View cellView) {
                    PinLinkHolder holder = new PinLinkHolder();


                    holder.itemView = cellView;
                    holder.loadingLayout = cellView.findViewById(R.id.links_loading_layout);
                    holder.titleView =  cellView.findViewById(R.id.pin_url_title);
                    holder.descriptionView = cellView.findViewById(R.id.pin_url_description);
                    holder.localIconView = cellView.findViewById(R.id.links_view_local_icon);
                    holder.imageView = cellView.findViewById(R.id.pin_url_image);
                    holder.sponsorImageView = cellView.findViewById(R.id.pin_url_sponsor_image);

                    return holder;
                }

                private void openLink(PinURL url, View cellView) {
                    // The generic VIEW action lets any app that handles the link's scheme open it.
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url.url)));
                    // The event carries the pin plus the link's sponsor id and URL.
                    EventParams params = new EventParams(pin);
                    params.addString("sponsor_id", url.sponsorId);
                    params.addString("content_url", url.url);
                    AppState.logAnalytics("linkView", params);
                }

                @Override
                public void bindHolder(PinURL url, PinLinkHolder holder, int position) {

                    holder.loadingLayout.setVisibility(View.GONE);
                    holder.titleView.setText(url.linkPageTitle);
                    holder.descriptionView.setText(url.linkPageDescription);

                    // The listener is set on every bind because rows are recycled and the captured
                    // url must match the current position.
                    holder.itemView.setOnClickListener(view -> openLink(url, view));

                    // The local icon shows only for a non-null, non-empty community id. Both other
                    // cases hide it, which also resets a recycled row.
                    if (url.community.id != null) {
                        if (!url.community.id.isEmpty())
                            holder.localIconView.setVisibility(View.VISIBLE);
                        else
                            holder.localIconView.setVisibility(View.GONE);
                    } else {
                        holder.localIconView.setVisibility(View.GONE);
                    }

                    // base_link is passed as the fallback image for loadUrl.
                    holder.imageView.loadUrl(url.linkPageImage, R.drawable.base_link);

                    SponsorBanner.bindSponsorImage(pin, url, holder.sponsorImageView);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_list_view, 0) ;
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // getSerializable gives null when the key is absent, so pin can end up null here.
            pin = (Pin)b.getSerializable("mPinDetailData");

            if(pin != null) {
                final ArrayList<PinURL> urls = pin.pinURLs;
                if (urls != null)
                    pinUrls.addAll(urls);
            }
        }

        // Runs after the copy so the adapter sees the links.
        setupListView();
    }

    /**
     * Does nothing, so errors reported to this activity are ignored.
     */
    @Override
    public void onError(int requestID, String urlPath, String cacheFID) {

    }

    /**
     * Holds the views of a pin link row
     */
    class PinLinkHolder {
        public TextView titleView;
        public TextView descriptionView;
        public DensityImageView imageView;
        public DensityImageView localIconView;
        public DensityImageView sponsorImageView;
        /**
         * The whole row, used as the click target.
         */
        public View itemView;
        /**
         * Hidden on every bind.
         */
        public View loadingLayout;
    }
}

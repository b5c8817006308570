/*
 * Turns a profile into one flat, ordered list of rows, each pairing a view type with the value
 * that row shows, and feeds that list to a RecyclerView. The constructor builds the whole list
 * once: a spacer, then a pins header with the completed pins newest first, a badges header with
 * the completed badges newest first, and a medals header with the completed medals in category and
 * prestige order. A section with nothing to show gets an empty-message row instead.
 * getItemViewType reads a row's type, onCreateViewHolder inflates the matching layout and holder,
 * and onBindViewHolder hands the row's value to that holder's bind. Tapping a pin, badge or medal
 * opens its detail screen.
 */
package com.lanretro.joulebug.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.IndexedValue;
import app.main.AppState;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.PinDetailActivity;
import com.lanretro.joulebug.activity.TrophyCaseFullViewActivity;
import com.lanretro.joulebug.data.Badge;
import com.lanretro.joulebug.data.BadgeRecord;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.Medal;
import com.lanretro.joulebug.data.MedalRecord;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.PinRecord;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.ui.DensityImageView;
import com.lanretro.joulebug.ui.PinView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * Lists a profile's completed pins, badges and medals, each under its own header
 */
public class TrophyCaseAdapter extends RecyclerView.Adapter<BindableViewHolder> {
    /**
     * Row order here is display order, and it is not changed after the constructor. Each entry's
     * first constructor argument is its view type (0 header, 1 pin, 2 badge, 3 medal, 4 empty
     * message, 5 spacer), which getItemViewType reads back through index. For example, 2 completed
     * pins, no badges and 1 medal give [5, 0, 1, 1, 0, 4, 0, 3], which is 8 rows.
     */
    private ArrayList<IndexedValue> items;
    private Context context;
    /**
     * Kept so the badge and medal click handlers can tell whether this profile is the signed-in
     * one.
     */
    private Profile profile;

    public TrophyCaseAdapter(Profile profile, Context context) {
        this.context = context;
        this.profile = profile;
        items = new ArrayList<>();

        // Padding under the tab bar
        items.add(new IndexedValue(5, ""));

        // The header row is added before its section is known to be empty, so all three headers
        // always appear.
        items.add(new IndexedValue(0, context.getText(R.string.pins)));
        ArrayList<PinRecord> pins = new ArrayList<>();
        // Only records flagged completed are kept; a null map and an empty map both leave pins
        // empty.
        if (profile.pins != null && !profile.pins.isEmpty()) {
            for (Map.Entry<String, PinRecord> entry : profile.pins.entrySet()) {
                if (entry.getValue().completed) pins.add(entry.getValue());
            }
            // Newest first
            Collections.sort(pins, new Comparator<PinRecord>() {
                @Override
                public int compare(PinRecord lhs, PinRecord rhs) {
                    try {
                        org.joda.time.DateTime lhsDate = new org.joda.time.DateTime(lhs.completed_on);
                        org.joda.time.DateTime rhsDate = new org.joda.time.DateTime(rhs.completed_on);
                        // Arguments are swapped (rhs against lhs), so a later completion time
                        // sorts ahead of an earlier one.
                        return rhsDate.compareTo(lhsDate);
                    }
                    catch(IllegalArgumentException e) {
                        // Joda throws IllegalArgumentException when completed_on cannot be parsed;
                        // the pair is then logged and reported as equal, so the sort still
                        // finishes.
                        AppState.logDebugMessage(getClass().getCanonicalName(), "Incorrect pin completed_on date for parsing " + lhs.completed_on);
                        return 0;
                    }
                }
            });
        }
        // The choice is made on the filtered list, so the no-actions message also shows when pins
        // exist but none is completed.
        if (!pins.isEmpty()) {
            for (PinRecord p : pins) {
                items.add(new IndexedValue(1, p));
            }
        }
        else {
            items.add(new IndexedValue(4, context.getText(R.string.trophy_case_no_actions)));
        }

        items.add(new IndexedValue(0, context.getText(R.string.badges)));
        // Same filter and newest-first order as pins, but here the empty message depends on the
        // raw map being null or empty.
        if (profile.badges != null && !profile.badges.isEmpty()) {
            ArrayList<BadgeRecord> badges = new ArrayList<>();
            for (Map.Entry<String, BadgeRecord> entry : profile.badges.entrySet()) {
                if (entry.getValue().completed) badges.add(entry.getValue());
            }
            // Newest first
            Collections.sort(badges, new Comparator<BadgeRecord>() {
                @Override
                public int compare(BadgeRecord lhs, BadgeRecord rhs) {
                    try {
                        org.joda.time.DateTime lhsDate = new org.joda.time.DateTime(lhs.completed_on);
                        org.joda.time.DateTime rhsDate = new org.joda.time.DateTime(rhs.completed_on);
                        return rhsDate.compareTo(lhsDate);
                    }
                    catch(IllegalArgumentException e) {
                        AppState.logDebugMessage(getClass().getCanonicalName(), "Incorrect Badge completed_on date for parsing " + lhs.completed_on);
                        return 0;
                    }
                }
            });
            for (BadgeRecord b : badges) {
                items.add(new IndexedValue(2, b));
            }
        }
        else {
            items.add(new IndexedValue(4, context.getText(R.string.trophy_case_no_badges)));
        }

        items.add(new IndexedValue(0, context.getText(R.string.medals)));
        if (profile.medals != null && profile.medals.size() > 0) {
            ArrayList<MedalRecord> medals = new ArrayList<>();
            for (Map.Entry<String, MedalRecord> entry : profile.medals.entrySet()) {
                if (entry.getValue().completed) medals.add(entry.getValue());
            }
            // Uses compareMedals: category ascending, then prestige ascending.
            Collections.sort(medals, (o1, o2) -> compareMedals(o1, o2));
            for (MedalRecord m : medals) {
                items.add(new IndexedValue(3, m));
            }
        }
        else {
            items.add(new IndexedValue(4, context.getText(R.string.trophy_case_no_medals)));
        }
    }

    @Override
    public void onBindViewHolder(BindableViewHolder holder, int position) {
        // The value's type must match the holder made for this row's view type, which the shared
        // list guarantees because type and value are stored together.
        holder.bind(items.get(position).value);
    }

    @Override
    public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Each case must agree with the type numbers the constructor stores and with the value
        // type each holder's bind expects.
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(context).inflate(R.layout.list_item_divider, parent, false);
                return new HeaderViewHolder(v);
            case 1:
                v = LayoutInflater.from(context).inflate(R.layout.trophy_case_pin_item, parent, false);
                return new PinViewHolder(v);
            case 2:
                v = LayoutInflater.from(context).inflate(R.layout.trophy_case_badge_item, parent, false);
                return new BadgeViewHolder(v);
            case 3:
                v = LayoutInflater.from(context).inflate(R.layout.trophy_case_medal_item, parent, false);
                return new MedalViewHolder(v);
            case 4:
                v = LayoutInflater.from(context).inflate(R.layout.overlay_empty_activity, parent, false);
                return new EmptyTextViewHolder(v);
            case 5:
                v = LayoutInflater.from(context).inflate(R.layout.toolbar_tabs_padding, parent, false);
                return new SpacerViewHolder(v);
        }
        // Any type outside 0–5 is only logged, and null is returned.
        AppState.logDebugMessage(TrophyCaseAdapter.class.getCanonicalName(), "A view holder for viewType " + viewType + " was not defined");
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // RecyclerView calls this before onCreateViewHolder, so this value picks the layout and
        // holder class.
        return items.get(position).index;
    }

    private class HeaderViewHolder extends BindableViewHolder<String> {
        private TextView label;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.account_name);
        }

        @Override
        public void bind(String headingText) {
            // Headings are shown upper-cased whatever case the string resource uses.
            label.setText(headingText.toUpperCase());
        }
    }

    private class SpacerViewHolder extends BindableViewHolder<String> {
        public SpacerViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(String ignored) {
            // Nothing to bind
        }
    }

    private class EmptyTextViewHolder extends BindableViewHolder<String> {
        private TextView label;

        public EmptyTextViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.no_activity_text);
        }

        @Override
        public void bind(String labelText) {
            label.setText(labelText);
        }
    }

    /**
     * Keeps the bound pin's id in a field so the click handler can build the deep link without
     * reading the view again.
     */
    private class PinViewHolder extends BindableViewHolder<PinRecord> implements View.OnClickListener {
        private PinView pinView;
        private String pinId;

        public PinViewHolder(View itemView) {
            super(itemView);
            pinView = itemView.findViewById(R.id.tc_pin_image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void bind(PinRecord record) {
            Pin pin = record.getPin();
            // When the record has no pin, the holder's views, tag and pinId stay as they were.
            if (pin != null) {
                itemView.setTag(R.id.TAG_DBID, pin.id);
                pinView.pinIcon.setPin(pin.imageSizes);
                pinView.setRecordProgress(pin, record, true);
                this.pinId = pin.id;
            }
        }

        @Override
        public void onClick(View v) {
            Intent i = new Intent(context, PinDetailActivity.class);
            // Hands the pin id, the "actions" segment and the deeplink prefix resource to
            // DeepLink, and sets the resulting Uri as the intent data that PinDetailActivity
            // receives.
            i.setData(new DeepLink(pinId, "actions", AppState.getString(R.string.deeplink_uri_prefix, context)).getUri());
            context.startActivity(i);
        }
    }

    private class BadgeViewHolder extends BindableViewHolder<BadgeRecord> implements View.OnClickListener {
        private DensityImageView image;
        private Badge badge;

        public BadgeViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.tc_badge_image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void bind(BadgeRecord record) {
            // Stores the badge id on the row view under the TAG_DBID key; the image is requested
            // at the view's layout width, with the unearned-badge drawable as fallback.
            itemView.setTag(R.id.TAG_DBID, record.getBadge().id);
            image.setImageFromSizesWithOptions(record.getBadge().imageSizes, R.drawable.content_badge_unearned, image.getLayoutParams().width);
            this.badge = record.getBadge();
        }

        @Override
        public void onClick(View view) {
            Intent i = new Intent(context, TrophyCaseFullViewActivity.class);
            i.putExtra("badge", badge);
            // True only when this adapter has a profile and its id equals the signed-in
            // AppState.profile id.
            i.putExtra("is_own_content", profile != null && profile.id.equals(AppState.profile.id));
            context.startActivity(i);
        }
    }

    private class MedalViewHolder extends BindableViewHolder<MedalRecord> implements View.OnClickListener {
        private TextView multiplierText;
        private DensityImageView image;
        private Medal medal;

        public MedalViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.tc_medal_image);
            multiplierText = itemView.findViewById(R.id.multiplier_text);
            itemView.setOnClickListener(this);
        }

        @Override
        public void bind(MedalRecord record) {
            itemView.setTag(R.id.TAG_DBID, record.content.id);
            image.setImageFromSizesWithOptions(record.content.imageSizes, R.drawable.content_medal, image.getLayoutParams().width);
            // The count is shown only when there is more than one check-in, e.g. num_checkins 3
            // formats the medal_multiplier string with 3; with 1 it is hidden.
            if (record.num_checkins > 1) {
                multiplierText.setVisibility(View.VISIBLE);
                multiplierText.setText(String.format(AppState.getString(R.string.medal_multiplier, context), record.num_checkins));
            }
            else {
                // The else branch is needed because holders are recycled: without it, a row that
                // once showed a multiplier would keep it. INVISIBLE rather than GONE keeps the
                // label's space, so the medal image stays in place.
                multiplierText.setVisibility(View.INVISIBLE);
            }
            this.medal = record.content;
        }

        @Override
        public void onClick(View view) {
            Intent i = new Intent(context, TrophyCaseFullViewActivity.class);
            i.putExtra("is_own_content", profile != null && profile.id.equals(AppState.profile.id));
            i.putExtra("medal", medal);
            context.startActivity(i);
        }
    }

    // Orders by medal category, then by prestige within a category
    private static int compareMedals(MedalRecord lhs, MedalRecord rhs) {
        Integer lhPrestige = lhs.content.prestige;
        Integer rhPrestige = rhs.content.prestige;
        Integer lhCategory = lhs.content.medalCategoryValue;
        Integer rhCategory = rhs.content.medalCategoryValue;
        // Category decides first, and prestige only breaks ties within a category. For example,
        // (category 0, prestige 5) sorts before (category 1, prestige 1), and (1, 2) sorts before
        // (1, 3). equals compares the boxed Integer values, not their references.
        if (lhCategory.equals(rhCategory)) return lhPrestige.compareTo(rhPrestige);
        else return lhCategory.compareTo(rhCategory);
    }
}

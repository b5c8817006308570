/*
 * Shows a row of profile pictures, one for each user passed in, plus a text footer such as "+ 7
 * more" when the given total exceeds the number of users passed in. The constructor builds the
 * list of type-and-value rows once; getItemViewType, onCreateViewHolder and onBindViewHolder then
 * map each row to its layout, holder and bound value. The single click listener passed in is
 * attached to every picture and to the footer. For example, 3 users with a total of 10 give 4
 * rows: three pictures and a footer reading "+ 7 " followed by the more_items string.
 */
package com.lanretro.joulebug.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.IndexedValue;
import app.main.AppState;
import app.main.AppUtils;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.UserMicro;
import com.lanretro.joulebug.ui.SquareDensityImageView;

import java.util.ArrayList;

/**
 * Displays the profile pic for each UserMicro, followed by a "+ N more" footer when the total
 * user count is larger than the number of users passed in.
 */
public class UserMicroAdapter extends RecyclerView.Adapter<BindableViewHolder> {
    private ArrayList<IndexedValue> items;
    private Context context;
    /**
     * One listener instance is shared by all rows, so it cannot tell which row was tapped from
     * this adapter's wiring alone.
     */
    private View.OnClickListener clickListener;

    public UserMicroAdapter(ArrayList<UserMicro> users, int totalUserCount, Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        items = new ArrayList<>();

        // A null list gives an adapter with no rows at all, even when totalUserCount is positive.
        if (users != null) {
            for (UserMicro user : users) {
                items.add(new IndexedValue(0, user));
            }
            // The footer is added only when some users are missing, e.g. a total of 5 with 5 users
            // passed adds no footer.
            if (totalUserCount > users.size()) {
                items.add(new IndexedValue(1, buildOverflowText(users, totalUserCount)));
            }
        }
    }

    private String buildOverflowText(ArrayList<UserMicro> users, int userCt) {
        int overflowCount = userCt - users.size();
        // The guard returns an empty string for a zero or negative overflow; the constructor only
        // calls this when the overflow is positive.
        if (overflowCount <= 0) {
            return "";
        }
        // For example, with 2 users and userCt 12 the overflow is 10, giving "+ 10 " followed by
        // the localized more_items text.
        return "+ " + String.valueOf(overflowCount) + " " + AppState.getString(R.string.more_items, context);
    }

    @Override
    public void onBindViewHolder(BindableViewHolder holder, int position) {
        holder.bind(items.get(position).value);
    }

    @Override
    public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(context).inflate(R.layout.profile_pic, parent, false);
                return new ProfilePicViewHolder(v);
            case 1:
                v = LayoutInflater.from(context).inflate(R.layout.other_items_footer, parent, false);
                return new FooterViewHolder(v);
        }
        AppState.logDebugMessage(UserMicroAdapter.class.getCanonicalName(), "A view holder for viewType " + viewType + " was not defined");
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 0 selects a profile picture and 1 the footer, matching the cases in onCreateViewHolder.
        return items.get(position).index;
    }

    private class ProfilePicViewHolder extends BindableViewHolder<UserMicro> {
        private SquareDensityImageView image;

        private ProfilePicViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.profile_pic);
            // The listener is set once, when the holder is created, so it stays the same when the
            // holder is rebound to another user.
            itemView.setOnClickListener(clickListener);
        }

        @Override
        public void bind(UserMicro entity) {
            if (entity != null) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                // The image is requested at the pixel size for 40dp on this screen, falling back
                // to the default profile drawable; a null user leaves the holder's previous image
                // in place.
                int dimension = AppUtils.dpToPx(40.0F, metrics);
                image.setImageFromSizes(entity.imageSizes, R.drawable.content_pic_profile, dimension);
            }
        }
    }

    private class FooterViewHolder extends BindableViewHolder<String> {
        private TextView label;

        private FooterViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.other_items_text_view);
            itemView.setOnClickListener(clickListener);
        }

        @Override
        public void bind(String footerText) { label.setText(footerText); }
    }
}

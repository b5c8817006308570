/*
 * Shows up to seven of a challenge's pins and, when there are more, an eighth row that counts the
 * rest as "+ N". Both row kinds use the adapter itself as click listener, and every tap opens the
 * pin detail screen for the challenge held by the hosting activity. The context used for the
 * footer strings is captured in onCreateViewHolder, which runs before any bind.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.main.AppState;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.ChallengeDetailActivity;
import com.lanretro.joulebug.activity.ChallengePinDetailActivity;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.ui.PinView;

import java.util.ArrayList;

/**
 * Shows a preview of a challenge's pins, followed by a footer counting the remaining ones
 */
public class PinPreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Taken from the parent in onCreateViewHolder; footerText reads it for the localized strings.
     */
    private Context context;
    /**
     * Counts and positions are read from this list on every call, so after replacing or changing
     * it the adapter must be notified.
     */
    public ArrayList<Pin> pins = new ArrayList<>();

    public PinPreviewAdapter(ArrayList<Pin> challengePins) {
        // Keeps the given list itself as pins, in place of the default empty one.
        pins = challengePins;
    }

    private String footerText()
    {
        // Example: 10 pins give 7 visible and a difference of 3, producing "+ 3 " plus the plural
        // string; 8 pins give a difference of 1 and the singular string.
        int numPins = pins.size();
        int visibleNumPins = numPins > 7 ? 7 : numPins;
        int difference = numPins - visibleNumPins;

        // With 7 or fewer pins, difference is 0 and no text is produced.
        if (difference <= 0) {
            return "";
        } else if (difference == 1) {
            return "+ " + difference + " " + AppState.getString(R.string.other_items_singular, context);
        } else {
            return "+ " + String.valueOf(difference) + " " + AppState.getString(R.string.other_items_plural, context);
        }
    }

    private int visibleCount() {
        // There is always one additional cell after the first 7 visible pins -> footer
        return pins.size() > 7 ? 8 : pins.size();
    }

    @Override
    public int getItemCount() {
        return visibleCount();
    }

    /**
     * With 10 pins visibleCount is 8, so positions 0 to 6 are pins and position 7 is the footer.
     * With 7 or fewer pins every row is a pin.
     */
    @Override
    public int getItemViewType(int position) {
        // Return footer after the last displayed pin if more pins are available
        if (position == visibleCount() - 1 && pins.size() > 7) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PinViewHolder) {
            // Pin rows only occur at positions below pins.size(), so this lookup stays in range.
            Pin pin = pins.get(position);

            PinViewHolder pinHolder = (PinViewHolder) holder;
            pinHolder.bindPin(pin);
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            footerHolder.footerTextView.setText(footerText());
        }
    }

    @Override
    public void onClick(View v) {
        // The clicked view's context must be a ChallengeDetailActivity, because its challenge is
        // what gets passed on. Pin and footer taps both open this same screen.
        ChallengeDetailActivity context = (ChallengeDetailActivity)v.getContext();
        Intent intent = new Intent(context, ChallengePinDetailActivity.class);
        Bundle data = new Bundle();
        data.putSerializable("challenge", context.challenge);
        intent.putExtras(data);
        context.startActivity(intent);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        context = parent.getContext();
        if (viewType == 0) {
            // Pin
            LayoutInflater inflater = LayoutInflater.from(context);
            View pinItem = inflater.inflate(R.layout.pin_collection_item, parent, false);
            PinViewHolder viewHolder = new PinViewHolder(pinItem);
            viewHolder.itemView.setOnClickListener(this);

            return viewHolder;
        } else if (viewType == 1) {
            // Show number of other Pins available
            LayoutInflater inflater = LayoutInflater.from(context);
            View footer = inflater.inflate(R.layout.other_items_footer, parent, false);
            FooterViewHolder viewHolder = new FooterViewHolder(footer);
            viewHolder.itemView.setOnClickListener(this);
            return viewHolder;
        } else {
            // getItemViewType only ever returns 0 or 1.
            throw new RuntimeException("There is no type that matches the type " + viewType);
        }
    }

    /**
     * Shows a pin's icon and ring progress in the row's PinView.
     */
    public static class PinViewHolder extends RecyclerView.ViewHolder {
        private PinView pinView;

        public PinViewHolder(View itemView) {
            super(itemView);
            pinView = itemView.findViewById(R.id.pin_item);
        }

        public void bindPin(Pin pin) {

            // A null pin leaves the view as it is; pins without an id or image sizes hide it.
            if (pin == null) return;

            if ((pin.id != null) && (pin.imageSizes != null) && pin.imageSizes.size() > 0){
                pinView.pinIcon.setPin(pin.imageSizes);
                pinView.setRingProgress(pin);
                pinView.setVisibility(View.VISIBLE);
            } else {
                pinView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        private TextView footerTextView;

        public FooterViewHolder(View itemView) {
            super(itemView);
            footerTextView = itemView.findViewById(R.id.other_items_text_view);
        }
    }
}

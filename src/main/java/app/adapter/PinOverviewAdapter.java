/*
 * Binds Pin objects from the base adapter's items into card views, and opens the pin detail screen
 * with shared-element transitions when a card is tapped. createHolder looks up a card's views once
 * and tints the cover photo. bindHolder binds a pin and, on the first row, may show an onboarding
 * overlay. The transition names set in bindPin and the ones passed in openPinDetail are built from
 * the same prefix, pin id and variant, so the two must stay in step.
 */
package app.adapter;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;

import androidx.core.util.Pair;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.OverlayActivity;
import com.lanretro.joulebug.activity.PinDetailActivity;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.ImageSize;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.stores.ChallengeDataManager;
import com.lanretro.joulebug.ui.DensityImageView;
import com.lanretro.joulebug.ui.PinView;

import app.dialog.SponsorBanner;
import app.main.AppState;
import app.ui.ShapeStyle;

import java.util.ArrayList;

public class PinOverviewAdapter extends SuggestionListAdapter {
    private final BaseActivity activity;
    /**
     * Appended to transition names so that lists with different variants give the same pin
     * different names; the two-argument constructor uses 0. Example: pin id "7" with variant 2
     * gives "pin_view72".
     */
    private final int variant;

    public PinOverviewAdapter(BaseActivity activity, ArrayList<Pin> value) {
        super(activity, value, R.layout.pin_overview_item);
        this.activity = activity;
        variant = 0;
    }

    public PinOverviewAdapter(BaseActivity activity, ArrayList<Pin> value, int variant) {
        super(activity, value, R.layout.pin_overview_item);

        this.activity = activity;
        this.variant = variant;
    }

    /**
     * Views of one card, filled once in createHolder and reused on every bind.
     */
    class PinViewHolder {
        public View itemView;
        public PinView pinView;
        public TextView title;
        public TextView description;
        public CardView cardBackground;
        public TextView secondaryTitle;
        public DensityImageView coverPhoto;
        public ImageView challengesIcon;
        public TextView challengeCount;

    }

    /**
     * Only Pin entries of items are sent as the pins extra. The position and pin id are also
     * stored in static fields of PinDetailActivity, and the result comes back to the activity
     * under request code 901.
     */
    private void openPinDetail(Pin pin, int position, PinViewHolder holder, View view) {
        ArrayList<Pin> pins = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof Pin) {
                pins.add((Pin) item);
            }
        }
        final Intent intent = new Intent(activity, PinDetailActivity.class);
        intent.putExtra("pinData", pin);
        intent.putExtra("pins", pins);
        PinDetailActivity.currentPosition = position;
        PinDetailActivity.currentPinId = pin.id;
        // Each pair's name must equal the transition name its view carries; bindPin sets the same
        // strings on secondaryTitle, pinView and coverPhoto.
        Pair<View, String> pairSecondaryTitle = new Pair<> (holder.secondaryTitle, "pin_title" + pin.id + variant);
        Pair<View, String> pairTitle = new Pair<> (holder.title, "pin_title" + pin.id + variant);
        Pair<View, String> pairDescription = new Pair<> (holder.description, "pin_shared" + pin.id);
        Pair<View, String> pairPinView = new Pair<> (holder.pinView, "pin_view" + pin.id + variant);
        Pair<View, String> pairCoverPhoto = new Pair<> (holder.coverPhoto, "pin_cover_photo" + pin.id + variant);
        // The shared-element animation is used on API 22 and above and skipped in test runs;
        // otherwise the detail screen starts without it.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1 && !AppState.isTestRun()) {
            final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pairCoverPhoto, pairPinView, pairTitle, pairSecondaryTitle, pairDescription);
            androidx.core.app.ActivityCompat.startActivityForResult(activity, intent, 901, options.toBundle());
        } else {
            activity.startActivityForResult(intent, 901);
        }
    }

    /**
     * Resolved once when the class loads, so AppState.appContext must already be set by then.
     */
    public final static int pinOverviewOverlayColor = AppState.appContext.getResources().getColor(R.color.pinOverviewOverlay);

    /**
     * The pin badge is shown only when the pin has an id and at least one image size. Otherwise it
     * is made INVISIBLE, so the card keeps its space.
     */
    private void bindPin(PinViewHolder holder, final Pin pin, final int position) {
        if(pin==null){
            return;
        }
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        //Initialise pin
        if(pin.id!=null && pin.imageSizes!=null && pin.imageSizes.size()>0){
            holder.pinView.pinIcon.setPin(pin.imageSizes);
            holder.pinView.setRingProgress(pin);
            holder.pinView.setVisibility(View.VISIBLE);
            SponsorBanner.bindSponsor(pin,holder.pinView.sponsorImage, activity);
        } else {
            holder.pinView.setVisibility(View.INVISIBLE);
        }

        //Initialise optional other views
        ViewCompat.setTransitionName(holder.secondaryTitle, "pin_title" + pin.id + variant);
        ViewCompat.setTransitionName(holder.pinView,"pin_view"+pin.id + variant);
        ViewCompat.setTransitionName(holder.coverPhoto, "pin_cover_photo"+pin.id + variant);
        holder.secondaryTitle.setTag("pin_title" + pin.id + variant);
        holder.pinView.setTag("pin_view"+pin.id + variant);
        holder.coverPhoto.setTag("pin_cover_photo"+pin.id + variant);
        holder.itemView.setTag(R.id.TAG_DBID, pin.id);

        holder.cardBackground.setOnClickListener(view -> openPinDetail(pin, position, holder,view));
        if (pin.name != null && !pin.name.isEmpty()){
            holder.title.setText(pin.name);
            holder.secondaryTitle.setText(pin.name);
        }
        // A description with full visibility is shown as HTML. Any other visibility level,
        // including none, shows the not-available text instead.
        if (pin.description != null && !pin.description.isEmpty() && pin.maxVisibilityLevel != null && pin.maxVisibilityLevel.equals("full")) {
            holder.description.setText(Html.fromHtml(pin.description));
        } else {
            if(pin.maxVisibilityLevel == null || !pin.maxVisibilityLevel.equals("full")) {
                holder.description.setText(AppState.getString(R.string.pin_not_available, activity));
            }
        }

        // The badge shows the number of active challenges for this pin; for example, three active
        // challenges display "3". With none, both the icon and the count are hidden.
        ArrayList<Challenge> challenges = ChallengeDataManager.activeChallengesForPinId(pin.id);
        if(challenges != null && challenges.size() > 0) {
            final String challengeCount = String.valueOf(challenges.size());
            holder.challengesIcon.setVisibility(View.VISIBLE);
            holder.challengeCount.setVisibility(View.VISIBLE);
            holder.challengeCount.setText(challengeCount);
        } else {
            holder.challengesIcon.setVisibility(View.INVISIBLE);
            holder.challengeCount.setVisibility(View.INVISIBLE);
        }
        // The cover photo is requested at the full screen width in pixels.
        final int dimen = metrics.widthPixels;
        if (pin.headlinePhoto != null){
            holder.coverPhoto.setImageFromSizeWithOptions(pin.headlinePhoto, R.drawable.base_icon_mosaic, dimen);
        } else {
            holder.coverPhoto.setImageResource(R.drawable.base_icon_mosaic);
        }
        // Only secondaryTitle stays visible; title and description are filled but hidden, and
        // openPinDetail still passes them to the transition.
        holder.secondaryTitle.setVisibility(View.VISIBLE);
        holder.title.setVisibility(View.GONE);
        holder.description.setVisibility(View.GONE);
    }

    @Override
    public Object createHolder(View view){
        final PinViewHolder holder = new PinViewHolder();
        holder.itemView = view;
        holder.pinView = view.findViewById(R.id.pin_item);
        holder.title = view.findViewById(R.id.pin_title);
        holder.description = view.findViewById(R.id.pin_description);
        holder.cardBackground = view.findViewById(R.id.pin_background);
        holder.secondaryTitle = view.findViewById(R.id.pin_title2);
        holder.coverPhoto = view.findViewById(R.id.pin_cover_photo);
        // The overlay colour is multiplied over the cover photo once per holder.
        holder.coverPhoto.setColorFilter(pinOverviewOverlayColor, PorterDuff.Mode.MULTIPLY);
        holder.challengesIcon = view.findViewById(R.id.pin_included_challenges_icon);
        holder.challengeCount = view.findViewById(R.id.pin_included_challenges);
        return holder;
    }

    @Override
    public void bindHolder(final Object items, final Object holderObj, final int position){
        final PinViewHolder holder = (PinViewHolder)holderObj;
        final Pin pin = (Pin) getItem(position);
        bindPin(holder, pin, position);
        // The onboarding overlay targets only the first card, and only while the onboarding_pin
        // preference is false and AppState.newGameData is present.
        if(!AppState.getPrefs().getBoolean("onboarding_pin", false) && position==0 && AppState.newGameData!=null){
            final ShapeStyle shapeStyle = new ShapeStyle("onboarding_pin","rect",0, AppState.getString(R.string.onboarding_pin, activity));
            OverlayActivity.show(activity, holder.itemView, shapeStyle);
        }
    }

    /**
     * Returns the base list itself, cast to ArrayList<Pin> without checking its elements.
     */
    public ArrayList<Pin> getPins(){
        return (ArrayList<Pin>)(ArrayList<?>) items;
    }
}

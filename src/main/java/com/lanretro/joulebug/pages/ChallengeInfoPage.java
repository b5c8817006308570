/*
 * Builds and fills the Info tab of a challenge detail screen. setupLayout inflates the
 * challenge_info_page layout (wrapped in a scroll view with a header when data is already loaded)
 * and caches the two header views; setContent then binds a Challenge to each section and hides
 * sections whose data is empty. setContent needs setupLayout to have run first, because it
 * dereferences statusHeader and overviewHeader. Member avatars arrive asynchronously: setContent
 * may send a request, and onComplete parses the reply and hands it to updateMembers on the UI
 * thread. Sponsor logos are queued in sponsorImages during binding and loaded on each layout pass.
 */
package com.lanretro.joulebug.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.ChallengeDetailActivity;
import com.lanretro.joulebug.activity.HeaderlessChallengeDetailActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.CategoryData;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.ChallengeMembers;
import com.lanretro.joulebug.data.ImageSize;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.Prize;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.UserMicro;
import com.lanretro.joulebug.fragment.PinCollectionFragment;
import com.lanretro.joulebug.fragment.UserSwipeFragment;
import com.lanretro.joulebug.ui.ChallengeOverviewHeader;
import com.lanretro.joulebug.ui.ChallengeStatusHeader;
import com.lanretro.joulebug.ui.DensityImageView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import api.ApiRequests;
import api.MultipartRequestBuilder;

import app.main.AppState;
import app.main.AppUtils;

import util.StringUtils;

import org.joda.time.DateTime;

public class ChallengeInfoPage extends Page implements View.OnClickListener {

    /**
     * Section key given by the caller; only "section_rules" has an effect, triggering a one-time
     * scroll to the rules block.
     */
    private String section;
    /**
     * Set at the end of setContent so the rules scroll waits until the rules text is bound and its
     * position reflects real content.
     */
    private boolean contentLoaded;
    /**
     * Keeps the rules scroll to at most one jump; later layout changes leave the user's scroll
     * position alone.
     */
    private boolean rulesScrolled;
    private ChallengeStatusHeader statusHeader;
    private ChallengeOverviewHeader overviewHeader;
    /**
     * Sponsor image views whose image URL is stored in their tag; filled by showSponsors and read
     * by onLayout.
     */
    private ArrayList<ImageView> sponsorImages = new ArrayList<>();

    public ChallengeInfoPage(BaseActivity context, String section) {
        super(context);
        this.section = section;
    }

    /**
     * Non-empty text is written into the text view; empty or null text hides the container
     * instead. When the text view lookup returns null the container stays visible and unchanged.
     */
    private void setTextOrHide(int textViewId, int containerViewId, String text) {
        if (StringUtils.isNotEmpty(text)) {
            TextView textView = findTextViewById(textViewId);
            if (textView != null) {
                textView.setText(text);
            }
        } else {
            findViewById(containerViewId).setVisibility(View.GONE);
        }
    }

    /**
     * Callers pass only parsed members whose response is non-null, so the unwrap needs no checks
     * here.
     */
    private void showMembersFromResponse(ChallengeMembers members) {
        ChallengeMembers.ChallengeMemberResponse response = members.response;
        updateMembers(response.users, response.totalCount);
    }

    /**
     * Runs on every layout change of the scroll view but acts once, and only after content is
     * loaded. It scrolls by the rules container's getY, which is measured within that container's
     * parent. Only v is used; the bounds arguments are ignored.
     */
    private void scrollToRulesSection(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (TextUtils.equals(section, "section_rules") && contentLoaded && !rulesScrolled) {
            v.scrollTo(0, (int) v.findViewById(R.id.challenge_rules_container).getY());
            rulesScrolled = true;
        }
    }

    /**
     * startActivityForResult belongs to Activity, hence the cast of the page context; request code
     * 4728 identifies the result. The clicked view v is not used.
     */
    private void openProfile(Profile profile, View v) {
        Intent intent = new Intent(getContext(), ProfileActivity.class);
        intent.putExtra("profile_key", profile);
        ((Activity)getContext()).startActivityForResult(intent, 4728);
    }

    /**
     * The URL string is parsed as given, and an ACTION_VIEW intent lets the system choose an app
     * that handles it.
     */
    private void openUrl(String url, View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        getContext().startActivity(intent);
    }

    /**
     * The section appears only for a non-null profile whose contentType equals "Community"
     * ignoring case; otherwise it is hidden and nothing else is bound. The avatar size is 40dp
     * converted to pixels for the current screen density.
     */
    private void setupCommunity(final Profile profile) {
        if (profile == null || TextUtils.isEmpty(profile.contentType) || !profile.contentType.equalsIgnoreCase("Community")) {
            findViewById(R.id.challenge_community_container).setVisibility(View.GONE);
            return;
        }

        TextView communityName = findTextViewById(R.id.community_header_name);
        if (communityName != null) {
            communityName.setText(profile.name);
        }
        DensityImageView profileImage = findViewById(R.id.profile_pic);
        profileImage.setImageFromSizes(profile.imageSizes, R.drawable.content_pic_community, AppUtils.dpToPx(40f, getResources().getDisplayMetrics()));
        findViewById(R.id.challenge_community).setOnClickListener(v -> openProfile(profile, v));
    }

    /**
     * Called on the UI thread from onComplete. The spinner is hidden first. The whole container
     * routes clicks to this page's onClick. An empty or null list shows a clickable "no members"
     * overlay. Otherwise the fragment gets the users plus the total count, which can exceed the
     * list size because the request asks for at most 25.
     */
    private void updateMembers(ArrayList<UserMicro> members, int count) {
        findViewById(R.id.members_loading).setVisibility(View.GONE);

        findViewById(R.id.challenge_members_container).setOnClickListener(this);

        if (members == null || members.size() == 0) {
            // Show No Members message
            TextView listEmpty = findViewById(R.id.no_members_overlay);
            listEmpty.setVisibility(View.VISIBLE);
            listEmpty.setOnClickListener(this);
            findViewById(R.id.members_collection).setVisibility(View.GONE);
        } else {
            findViewById(R.id.no_members_overlay).setVisibility(View.GONE);

            // If the fragment lookup returns null, the collection's visibility is left as it was.
            UserSwipeFragment membersCollectionFragment = (UserSwipeFragment) ((BaseActivity)getContext()).getSupportFragmentManager().findFragmentById(R.id.members_collection);
            if (membersCollectionFragment != null) {
                membersCollectionFragment.setUsers(members, count, this);
                findViewById(R.id.members_collection).setVisibility(View.VISIBLE);
            }
        }
    }

    private void bindOverview(Challenge challenge) {
        // The same id is passed as text and container, so an empty description hides the text view
        // itself.
        setTextOrHide(R.id.challenge_overview_text, R.id.challenge_overview_text, challenge.basicsInfo.description);

        ImageView typeIcon = findImageViewById(R.id.challenge_rule_type_icon);
        TextView typeText = findTextViewById(R.id.challenge_rule_type_text);
        // Matching ignores case: "Goals" and "Photo" get their own icon and label, and every other
        // value falls through to the competitive trophy.
        if (challenge.rulesType.equalsIgnoreCase("Goals")) {
            typeIcon.setImageResource(R.drawable.ic_jb_goals_grayinactive_24dp);
            typeText.setText(R.string.challenge_goals_type);
        }
        else if (challenge.rulesType.equalsIgnoreCase("Photo")) {
            typeIcon.setImageResource(R.drawable.ic_jb_camera_grayinactive_24dp);
            typeText.setText(R.string.challenge_photo_type);
        } else {
            typeIcon.setImageResource(R.drawable.ic_jb_trophy_grayinactive_24dp);
            typeText.setText(R.string.challenge_competitive_type);
        }
        // Tinting runs after setImageResource because it works on the drawable currently set; the
        // same order repeats for each icon below.
        Drawable typeIconDrawable = AppUtils.tintDrawable(typeIcon.getDrawable(), getContext(), R.color.ic_dark_inactive);
        typeIcon.setImageDrawable(typeIconDrawable);

        ImageView unitIcon = findImageViewById(R.id.challenge_unit_type_icon);
        TextView unitText = findTextViewById(R.id.challenge_unit_type_text);
        // Team challenges win first. Otherwise a goal summary whose challenge has levels shows
        // "everyone". Every remaining case, including a null goalSummary, shows "individuals".
        if (challenge.isChallengeUnitTeam()) {
            unitIcon.setImageResource(R.drawable.ic_jb_community_grayinactive_24dp);
            unitText.setText(R.string.challenge_unit_teams);
        } else if (challenge.goalSummary != null) {
            if (challenge.goalSummary.challenge != null && challenge.goalSummary.challenge.levelsExist()) {
                unitIcon.setImageResource(R.drawable.ic_jb_social_grayinactive_24dp);
                unitText.setText(R.string.challenge_unit_everyone);
            } else {
                unitIcon.setImageResource(R.drawable.ic_jb_profile_grayinactive_24dp);
                unitText.setText(R.string.challenge_unit_individuals);
            }
        } else {
            unitIcon.setImageResource(R.drawable.ic_jb_profile_grayinactive_24dp);
            unitText.setText(R.string.challenge_unit_individuals);
        }
        Drawable unitIconDrawable = AppUtils.tintDrawable(unitIcon.getDrawable(), getContext(), R.color.ic_dark_inactive);
        unitIcon.setImageDrawable(unitIconDrawable);

        TextView timeText = findTextViewById(R.id.challenge_time_text);
        ImageView calendarIcon = findImageViewById(R.id.challenge_calendar_icon);
        // Both timestamps go through Joda DateTime so AppUtils.formatDateRange can turn the pair
        // into one display string.
        DateTime startDate = new DateTime(challenge.startDate);
        DateTime endDate = new DateTime(challenge.endDate);
        String dateString = AppUtils.formatDateRange(startDate, endDate);
        timeText.setText(dateString);
        Drawable calendarIconDrawable = AppUtils.tintDrawable(calendarIcon.getDrawable(), getContext(), R.color.ic_dark_inactive);
        calendarIcon.setImageDrawable(calendarIconDrawable);

        DensityImageView contentIcon = findViewById(R.id.challenge_content_icon);
        TextView contentText = findTextViewById(R.id.challenge_content_text);
        // The icon's layout width is passed along so the image lookup can pick a size that suits
        // it.
        int iconWidth = contentIcon.getLayoutParams().width;
        // Priority order: an explicit filter icon with non-empty text; then the all-pins case;
        // then a lookup based on contentFilterType.
        if (challenge.contentFilterIcon != null && challenge.contentFilterIcon.size() > 0
                && challenge.contentFilterText != null && !challenge.contentFilterText.isEmpty()) {
            contentIcon.setImageFromSizesWithOptions(challenge.contentFilterIcon, R.drawable.ic_jb_impact_grayinactive_24dp, iconWidth);
            contentText.setText(challenge.contentFilterText);
        } else if (challenge.allPinsAvailable()) {
            contentIcon.setImageResource(R.drawable.ic_jb_impact_grayinactive_24dp);
            Drawable contentIconDrawable = AppUtils.tintDrawable(contentIcon.getDrawable(), getContext(), R.color.ic_dark_inactive);
            contentIcon.setImageDrawable(contentIconDrawable);
            contentText.setText(R.string.challenge_content_description_all);
        } else {
            boolean multipleContents = false;
            ArrayList<Pin> pins;

            // For "pins", multipleContents counts the raw filter pins, while the displayed item
            // comes from cachedPinsForTheme. An empty cache leaves the icon and text as they were.
            if (challenge.contentFilterType != null && challenge.contentFilterType.equalsIgnoreCase("pins")) {
                multipleContents = challenge.contentFilterPins != null && challenge.contentFilterPins.size() > 1;
                pins = challenge.cachedPinsForTheme();
                if (pins.size() > 0 ) {
                    Pin content = pins.get(0);
                    contentIcon.setImageFromSizesWithOptions(content.imageSizes, R.drawable.content_pin, iconWidth);
                    contentText.setText(content.name);
                }
            } else if (challenge.contentFilterType != null && challenge.contentFilterType.equalsIgnoreCase("categories")) {
                // Same pattern for "categories", counted from contentFilterCategories and shown
                // from cachedCategoriesForTheme. A type matching neither branch sets nothing here.
                multipleContents = challenge.contentFilterCategories != null && challenge.contentFilterCategories.size() > 1;
                ArrayList<CategoryData> categories = challenge.cachedCategoriesForTheme();
                if (categories.size() > 0) {
                    CategoryData category = categories.get(0);
                    contentIcon.setImageFromSizesWithOptions(category.imageSizes, R.drawable.content_pin, iconWidth);
                    contentText.setText(category.name);
                }
            }

            // With more than one filter entry, the generic impact icon and the "custom" label
            // overwrite whatever the first pin or category set. For example, three filter pins
            // show the custom text, not the first pin's name.
            if (multipleContents) {
                contentIcon.setImageResource(R.drawable.ic_jb_impact_grayinactive_24dp);
                Drawable contentIconDrawable = AppUtils.tintDrawable(contentIcon.getDrawable(), getContext(), R.color.ic_dark_inactive);
                contentIcon.setImageDrawable(contentIconDrawable);
                contentText.setText(R.string.challenge_content_description_custom);
            }
        }

        TextView startDateText = findTextViewById(R.id.start_date_text);
        TextView endDateText = findTextViewById(R.id.end_date_text);
        TextView startTimeText = findTextViewById(R.id.start_time_text);
        TextView endTimeText = findTextViewById(R.id.end_time_text);

        // Both formats follow the device's locale and settings; getTimeFormat honours the
        // 12/24-hour preference.
        DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(getContext());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());

        // java.text.DateFormat formats java.util.Date, so the Joda values are converted first.
        Date appStartDate = new DateTime(challenge.startDate).toDate();
        Date appEndDate = new DateTime(challenge.endDate).toDate();
        startDateText.setText(dateFormat.format(appStartDate));
        endDateText.setText(dateFormat.format(appEndDate));
        startTimeText.setText(timeFormat.format(appStartDate));
        endTimeText.setText(timeFormat.format(appEndDate));
    }

    private void showPins(ArrayList<Pin> pins, boolean allPinsAvailable) {
        // The pin strip shows only when at least one cached pin exists and the challenge is not
        // open to all pins. In every other case, including an empty list, the container is hidden.
        if (pins.size() > 0 && !allPinsAvailable) {
            PinCollectionFragment pinCollectionFragment = (PinCollectionFragment) ((BaseActivity)getContext()).getSupportFragmentManager().findFragmentById(R.id.pin_collection);
            pinCollectionFragment.setPins(pins);
            findViewById(R.id.challenge_pins_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.challenge_pins_container).setVisibility(View.GONE);
        }
    }

    /**
     * Existing rows are removed before rebinding so repeated setContent calls do not stack
     * duplicate prizes. Each prize inflates its own row with an 80dp image. A null or empty list
     * hides the whole prizes section.
     */
    private void showPrizes(ArrayList<Prize> prizes) {
        if (prizes != null && !prizes.isEmpty()) {
            ViewGroup prizeContainer = findViewById(R.id.challenge_prizes);
            if (prizeContainer.getChildCount() != 0) {
                prizeContainer.removeAllViews();
            }
            for (Prize prize : prizes) {
                View prizeLayout = View.inflate(getContext(), R.layout.challenge_prize, null);
                TextView prizeName = prizeLayout.findViewById(R.id.prize_name);
                prizeName.setText(prize.name);
                TextView prizeDescription = prizeLayout.findViewById(R.id.prize_description);
                prizeDescription.setText(prize.description);
                DensityImageView prizeImage = prizeLayout.findViewById(R.id.prize_image);
                prizeImage.setImageFromSizes(prize.imageSizes, R.drawable.base_icon_mosaic, AppUtils.dpToPx(80f, getResources().getDisplayMetrics()));
                prizeContainer.addView(prizeLayout);
            }
        } else {
            findViewById(R.id.challenge_prizes_container).setVisibility(View.GONE);
        }
    }

    /**
     * Sponsor rows are rebuilt the same way as prizes, but logos are not loaded here. A URL is
     * chosen for the image view's layout width and stored as the view's tag. Loading is left to
     * onLayout. A row is clickable only when the sponsor URL has text.
     */
    private void showSponsors(ArrayList<Challenge.Info> sponsorInfo) {
        if (sponsorInfo != null && !sponsorInfo.isEmpty()) {
            ViewGroup sponsorsContainer = findViewById(R.id.challenge_sponsors);
            if (sponsorsContainer.getChildCount() != 0) {
                sponsorsContainer.removeAllViews();
            }
            // Cleared together with the views so onLayout never loads into image views from an
            // earlier binding that have been removed.
            sponsorImages.clear();
            for (final Challenge.Info info : sponsorInfo) {
                View sponsorLayout = View.inflate(getContext(), R.layout.challenge_sponsor, null);
                TextView sponsorName = sponsorLayout.findViewById(R.id.sponsor_name);
                sponsorName.setText(info.name);
                TextView sponsorDescription = sponsorLayout.findViewById(R.id.sponsor_description);
                sponsorDescription.setText(info.description);
                AppUtils.applyTextStyle(sponsorName);
                AppUtils.applyTextStyle(sponsorDescription);
                ImageView sponsorImage = sponsorLayout.findViewById(R.id.sponsor_image);

                if (StringUtils.hasText(info.url)) {
                    sponsorLayout.setOnClickListener(v -> openUrl(info.url, v));
                }

                int spImageWidth = sponsorImage.getLayoutParams().width;
                // When no URL is found for this width, the image is not queued and keeps its
                // layout default.
                String url = ImageSize.getDensityUrl(info.imageSizes, spImageWidth);
                if (StringUtils.isNotEmpty(url)) {
                    sponsorImages.add(sponsorImage);
                    sponsorImage.setTag(url);
                }

                sponsorsContainer.addView(sponsorLayout);
            }
        } else {
            findViewById(R.id.challenge_sponsors_container).setVisibility(View.GONE);
        }
    }

    /**
     * Shared click handler for the members container, the empty overlay and the member fragment.
     * It opens HeaderlessChallengeDetailActivity with the challenge ID and the hosting activity's
     * serialized challenge. The cast requires the page to live inside ChallengeDetailActivity.
     */
    @Override
    public void onClick(View v) {
        ChallengeDetailActivity activity = (ChallengeDetailActivity)v.getContext();
        Intent chadActivity = new Intent(activity, HeaderlessChallengeDetailActivity.class);
        chadActivity.putExtra("challengeID", challenge.id);
        Bundle bundle = new Bundle();
        bundle.putSerializable("challenge", activity.challenge);
        chadActivity.putExtras(bundle);
        activity.startActivity(chadActivity);
    }

    @Override
    public void onComplete(int cmd, String json) {
        // Only command 506 is treated as a members reply. A null parse or missing response is
        // dropped silently, and the view update is posted to the UI thread.
        if (cmd == 506) {
            final ChallengeMembers members = (ChallengeMembers) AppUtils.parseJson(ChallengeMembers.class, json, false);
            if (members != null && members.response != null) {
                ((Activity)getContext()).runOnUiThread(() -> showMembersFromResponse(members));
            }
        }
        // Every reply, including 506, still reaches the base class.
        super.onComplete(cmd, json);
    }

    /**
     * Each layout pass issues a Picasso load for every queued sponsor image, so logos load once
     * the views are laid out and load again on later passes.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        for (ImageView sponsorImage : sponsorImages) {
            String url = (String) sponsorImage.getTag();
            Picasso.get().load(url).into(sponsorImage);
        }
    }

    public void setContent(Challenge challenge) {
        // Nothing is bound when the challenge or the global AppState.profile is null.
        // contentLoaded then stays false, so the rules scroll never fires.
        if (challenge == null || AppState.profile == null) {
            return;
        }

        statusHeader.updateForChallenge(challenge);
        overviewHeader.bindChallenge(challenge);

        // The overview header is visible only to users who are not yet in the challenge and are
        // eligible to join.
        if (!challenge.isUserInChallenge() && challenge.joinEligibility.eligible) {
            overviewHeader.setVisibility(View.VISIBLE);
        } else {
            overviewHeader.setVisibility(View.GONE);
        }

        setTextOrHide(R.id.challenge_how_to_win, R.id.challenge_how_to_win_container, challenge.howToWinInfo.description);

        setTextOrHide(R.id.challenge_rules, R.id.challenge_rules_container, challenge.rulesInfo.description);

        if (challenge.headlinePhoto != null && StringUtils.isNotEmpty(challenge.headlinePhoto.photoAuthorName)) {
            String localizedString = AppState.getLocalizedString(R.string.copyright, getResources());
            String authorName = localizedString + challenge.headlinePhoto.photoAuthorName;

            TextView creditsText = findTextViewById(R.id.challenge_credits);
            if (creditsText != null) {
                creditsText.setText(authorName);
            }
        } else {
            findViewById(R.id.challenge_credits_container).setVisibility(View.GONE);
        }

        bindOverview(challenge);

        showPrizes(challenge.prizes);

        showSponsors(challenge.sponsorsInfo);

        setupCommunity(challenge.sponsoringCommunity);

        // Pins come from the challenge's cached theme pins; showPins decides visibility.
        showPins(challenge.cachedPinsForTheme(), challenge.allPinsAvailable());

        // Members are requested only when the visibility level is exactly "full" (case-sensitive,
        // unlike the other string checks) and the user is eligible but not yet a member. The
        // request asks for the page starting at offset 0 with 25 entries. The reply returns
        // through onComplete because this page is the callback.
        if (challenge.maxVisibilityLevel.equals("full") && !challenge.isUserInChallenge() && challenge.joinEligibility.eligible) {
            MultipartRequestBuilder builder = ApiRequests.getChallengeMembers(challenge.id, 0, 25);
            AppState.getRequestManager().getWithCallback(builder, (Activity)getContext(), this);
        } else {
            findViewById(R.id.challenge_members_container).setVisibility(View.GONE);
        }

        // Set last so the layout listener sees a fully bound page before scrolling.
        this.contentLoaded = true;
    }

    /**
     * Runs once per page; a null activity or an existing layout returns early. When data is
     * loaded, the page becomes a vertical stack of toolbar padding, the title page indicator
     * header and the info layout, all inside an ObservableScrollView.
     */
    public void setupLayout(BaseActivity activity) {
        if (activity == null || isLayoutSetup()) {
            return;
        }

        if (isDataLoaded()) {
            final ObservableScrollView scrollView = new ObservableScrollView(getContext());
            // The listener fires on every layout change; scrollToRulesSection limits itself to one
            // scroll.
            scrollView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> scrollToRulesSection(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

            LinearLayout contentView = new LinearLayout(getContext());
            contentView.setOrientation(LinearLayout.VERTICAL);

            View paddingView = View.inflate(getContext(), R.layout.toolbar_padding, null);
            contentView.addView(paddingView);

            View header = getTitlePageIndicatorHeader();
            contentView.addView(header);

            // Fragments already registered under the pin and member collection ids are removed
            // before the layout is inflated again. This way later lookups by those ids find the
            // new instances rather than stale ones.
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            PinCollectionFragment pins = (PinCollectionFragment) fm.findFragmentById(R.id.pin_collection);
            if (pins != null) {
                transaction.remove(pins);
            }

            UserSwipeFragment members = (UserSwipeFragment) fm.findFragmentById(R.id.members_collection);
            if (members != null) {
                transaction.remove(members);
            }

            // commitAllowingStateLoss commits even after the activity has saved its state,
            // accepting that this removal may be lost on restore.
            transaction.commitAllowingStateLoss();

            View contentLayout = View.inflate(getContext(), R.layout.challenge_info_page, null);

            contentView.addView(contentLayout);

            scrollView.addView(contentView);

            addView(scrollView);
            // The scroll view and hosting activity are handed to the base class's scroll
            // callbacks.
            attachScrollCallbacks(scrollView, (BaseActivity)getContext(), null);
        } else {
            // Without loaded data the layout is added bare: no scroll view, no header and no
            // rules-scroll listener.
            View layout = View.inflate(getContext(), R.layout.challenge_info_page, null);
            addView(layout);
        }

        // Both branches finish with the base class's setupListView.
        super.setupListView();

        // Looked up only after inflation; setContent relies on these headers being non-null.
        this.statusHeader = findViewById(R.id.challenge_status_header);
        this.overviewHeader = findViewById(R.id.challenge_overview);
    }
}

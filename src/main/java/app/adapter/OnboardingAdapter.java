/*
 * Builds the onboarding screen's rows from a list of sections, mapping each section's data type to
 * a carousel, photo or select-form row. Select rows open an AlertDialog list. Countries and
 * organization families are fetched through the request manager when OrganizationDataProvider
 * holds none and are cached there. Picking a family loads its communities into the shared
 * communities list that the community dialog indexes into. The container passed in is the continue
 * control: it is dimmed and unclickable while a family is being chosen and is re-enabled only
 * after a community is picked, when a tap calls showNextScreen.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.OnboardingActivity;
import com.lanretro.joulebug.data.Community;
import com.lanretro.joulebug.data.Country;
import com.lanretro.joulebug.data.Nameable;
import com.lanretro.joulebug.data.OnboardingScreen;
import com.lanretro.joulebug.data.OrganizationDataProvider;
import com.lanretro.joulebug.data.OrganizationFamily;
import com.lanretro.joulebug.ui.DensityImageView;

import app.dialog.DialogHelper;
import app.dialog.OnboardingPager;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import api.RequestCallback;

import app.main.AppState;
import app.main.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class OnboardingAdapter extends RecyclerView.Adapter {

    private OnboardingActivity activity;
    private ArrayList<OnboardingScreen.Section> sections;
    /**
     * Set as a side effect when getItemViewType meets a select_family section. The community row
     * hides its form while this is true, so it only takes effect if the family row's type was
     * queried before the community row is bound.
     */
    private boolean hasFamilySection = false;
    /**
     * Communities of the chosen family. The family callbacks fill it and the community dialog
     * reads it by position.
     */
    private ArrayList<Nameable> communities = new ArrayList<>();
    /**
     * Continue control, kept half transparent and disabled until a community is chosen.
     */
    private RelativeLayout container;

    public OnboardingAdapter(ArrayList<OnboardingScreen.Section> sections, OnboardingActivity activity, RelativeLayout container) {
        this.sections = sections;
        this.activity = activity;
        this.container = container;
    }

    public class BaseViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        protected TextView subtitleView;
        protected TextView labelView;

        BaseViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title_text);
            subtitleView = itemView.findViewById(R.id.subtitle_text);
            labelView = itemView.findViewById(R.id.label_text);
        }

        /**
         * Empty fields leave the matching view untouched, so its visibility comes from the layout
         * or from an earlier bind of this holder.
         */
        void bindSection(OnboardingScreen.Section section) {

            if (!TextUtils.isEmpty(section.header)) {
                titleView.setText(section.header);
                titleView.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(section.subtitle)) {
                subtitleView.setText(section.subtitle);
                subtitleView.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(section.label)) {
                labelView.setText(section.label);
                labelView.setVisibility(View.VISIBLE);
            }
        }
    }

    class ScrollerViewHolder extends BaseViewHolder {
        private RecyclerView scrollerView;

        ScrollerViewHolder(View itemView) {
            super(itemView);
            scrollerView = itemView.findViewById(R.id.horizontal_scroller);
        }
    }

    class PhotoViewHolder extends BaseViewHolder {
        private DensityImageView photoView;

        PhotoViewHolder(View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.onboarding_image);
        }
    }

    /**
     * Holder for unknown or null section types; onBindViewHolder never binds anything into it.
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Tapping the form opens a dialog whose list is attached later by the country, family or
     * community bind code. The same builder is reused, so each setAdapter call replaces both the
     * list and its click handler.
     */
    class SelectViewHolder extends BaseViewHolder {
        private AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        private NameAdapter formAdapter;
        private LinearLayout formLayout;
        private TextView formValue;
        /**
         * Backs the first formAdapter. Country and family binding clear and refill this list in
         * place, so that adapter sees the new items.
         */
        private ArrayList<Nameable> countryItems = new ArrayList<>();

        SelectViewHolder(View itemView) {
            super(itemView);
            formLayout = itemView.findViewById(R.id.alert_dialog_form_view);
            formValue = itemView.findViewById(R.id.alert_dialog_form_value);
            formLayout.setOnClickListener((View v) -> SelectViewHolder.this.onFormClick(v));
            formAdapter = new NameAdapter(activity, formValue, countryItems);
        }

        private void onFormClick(View v) {
            this.dialogBuilder.show();
        }

        /**
         * Replaces formAdapter with one over the given list. The dialog only uses it once
         * setAdapter is called afterwards, as the community bind does.
         */
        void setItems(ArrayList<Nameable> values) {
            formAdapter = new NameAdapter(activity, formValue, values);
        }


    }

    private void loadCountries(SelectViewHolder holder) {
        MultipartRequestBuilder request = ApiRequests.getCountries();
        // On success the parsed countries are cached before showCountries fills the row. Errors
        // are ignored, leaving the row unfilled.
        AppState.getRequestManager().getWithCallback(request, activity, new RequestCallback() {
            @Override
            public void onComplete(int id, String output) {
                Country countries = AppUtils.parseJson(Country.class, output, true);
                OrganizationDataProvider.setCountries(countries.response.countries);
                showCountries(holder);
            }

            @Override
            public void onError(int id, String exception, String output) {
            }
        });
    }

    private void loadFamilies(SelectViewHolder holder) {

        MultipartRequestBuilder request = ApiRequests.getFamilies();
        DialogHelper.showLoadingText(R.string.organizations_family, activity);
        AppState.getRequestManager().getWithCallback(request, activity, new RequestCallback() {
            @Override
            public void onComplete(int id, String output) {
                // Each family is cached with an empty member list, so the first selection of a
                // family in onFamilySelected fetches its members.
                List<OrganizationFamily> families = OrganizationFamily.parseOrganizationFamilyData(output);
                for (OrganizationFamily family  : families) {
                    OrganizationDataProvider.setOrganizationFamily(family, new ArrayList<>());
                }
                showFamilyList(holder);
                DialogHelper.hideLoading(activity);
            }
            @Override
            public void onError(int id, String exception, String output) {
                // Nothing is cached on failure, so the next bind of the family row tries to load
                // again.
                DialogHelper.hideLoading(activity);
                Toast.makeText(activity,
                        "Data can't be loaded, please try again.",
                        Toast.LENGTH_LONG).show();
                AppState.logDebugMessage("Error", exception);

            }
        });
    }

    private void onContainerClick(View v) {
        activity.showNextScreen();
    }

    /**
     * Undoes the dimming applied by showFamilies and onFamilySelected, so a tap moves to the next
     * onboarding screen.
     */
    private void enableContainer() {
        container.setAlpha(1);
        container.setEnabled(true);
        container.setOnClickListener((View v) -> OnboardingAdapter.this.onContainerClick(v));
    }

    /**
     * position indexes the communities list, which must still hold the same items the dialog
     * showed.
     */
    private void onCommunitySelected(SelectViewHolder holder, DialogInterface dialog, int position) {

        Community community = (Community)communities.get(position);
        OrganizationDataProvider.setCurrentCommunityData(community);

        // A community whose org id differs from its own id is a subcommunity. Its parent is looked
        // up among the cached organizations and stored as the current organization; if none
        // matches, this call sets no organization. Otherwise the community itself becomes the
        // organization.
        if (!community.getOrgId().equals(community.getId())) {
            // User selected a subcommunity, select its organization first.
            for (Community organization : OrganizationDataProvider.getOrganizations()) {
                if (organization.getId().equals(community.getOrgId())) {
                    selectOrganization(organization);
                    break;
                }
            }
        } else {
            selectOrganization(community);
        }

        holder.formAdapter.showNameAt(position);
        // The container is enabled only at this point, so the user cannot continue until a
        // community is chosen.
        activity.runOnUiThread(() -> OnboardingAdapter.this.enableContainer());
        dialog.dismiss();
    }

    /**
     * position indexes the cached country list, which countryItems mirrors item for item.
     */
    private static void onCountrySelected(SelectViewHolder holder, DialogInterface dialog, int position) {
        Country country = (Country)OrganizationDataProvider.getCountries().get(position);
        if (country != null) {
            OrganizationDataProvider.setCurrentCountryData(country);
        }
        holder.formAdapter.showNameAt(position);
        dialog.dismiss();
    }

    /**
     * Preselects the country already stored as current. If none is stored yet, it picks the one
     * whose code matches the device country code, ignoring case, and stores it. This runs each
     * bind and refills countryItems after clearing it.
     */
    private static void populateCountries(SelectViewHolder holder, String countryCode) {

        holder.countryItems.clear();
        for (int i = 0; i < OrganizationDataProvider.getCountries().size(); i++ ) {
            Country country = OrganizationDataProvider.getCountries().get(i);
            holder.countryItems.add(country);

            Country currentCountry = OrganizationDataProvider.getCurrentCountryData();
            // Each item is first compared with the stored current country; the device code decides
            // only while none is stored. Example: with no current country and device code "us", a
            // country with code "US" is shown and stored, and later items are then compared
            // against it instead.
            if (currentCountry != null && currentCountry.equals(country)) {
                holder.formAdapter.showNameAt(i);
            } else if (OrganizationDataProvider.getCurrentCountryData() == null && country.countryCode.toLowerCase().equals(countryCode.toLowerCase())) {
                holder.formAdapter.showNameAt(i);
                OrganizationDataProvider.setCurrentCountryData(country);
            }
        }

        // Fallbacks when nothing matched: ask the adapter to show the first name, then, if the
        // text is still empty and the list has items, write the first item's name directly.
        if (holder.formValue.getText().length() == 0) {
            holder.formAdapter.showNameAt(0);
        }

        if (holder.formValue.getText().length() == 0 && holder.countryItems.size() > 0) {
            holder.formValue.setText(holder.countryItems.get(0).getName());
        }

        // Reattached on every bind so the dialog lists the refreshed countryItems and reports taps
        // to onCountrySelected.
        holder.dialogBuilder.setAdapter(holder.formAdapter, (DialogInterface dialog, int i) -> OnboardingAdapter.onCountrySelected(holder, dialog, i));
    }

    /**
     * familyValues is the same snapshot the dialog showed, so position maps to the family that was
     * tapped.
     */
    private void onFamilySelected(ArrayList<OrganizationFamily> families, SelectViewHolder holder, DialogInterface dialog, int position) {
        OrganizationFamily family = families.get(position);
        holder.formAdapter.showNameAt(position);

        if (container != null) {
            container.setAlpha(0.5f);
            container.setEnabled(false);
            container.setOnClickListener(null);
        }

        dialog.dismiss();
        // Members cached from an earlier fetch are reused without a request. Only a missing or
        // empty list triggers the per-country lookup, which sends a null country id when no
        // country is stored.
        ArrayList<Community> familyMembers = OrganizationDataProvider.getFamily(family);

        if (familyMembers != null && familyMembers.size() > 0) {
            // Family found
            communities.clear();
            communities.addAll(OrganizationDataProvider.getFamily(family));
            setEmptyVisible(true);
        } else {

            Country country = OrganizationDataProvider.getCurrentCountryData();
            String countryID = country != null ? country.id : null;
            MultipartRequestBuilder request = ApiRequests.getFamilyByCountry(family.id, countryID);
            DialogHelper.showLoadingText(R.string.organizations_family, activity);
            AppState.getRequestManager().getWithCallback(request, activity, new RequestCallback() {
                @Override
                public void onComplete(int id, String output) {
                    // This local list shadows the field; the field is refilled further down from
                    // the provider's cache.
                    ArrayList<Community> communities = Community.parseOrganizationFamilyData(output);

                    if (communities == null || communities.size() == 0) {
                        // On this path the loading dialog is hidden inside
                        // showNoCommunitiesMessage.
                        activity.runOnUiThread(OnboardingAdapter.this::showNoCommunitiesMessage);
                    } else {

                        // Top-level entries that are not joinable go to the organization cache,
                        // which onCommunitySelected later uses to resolve a subcommunity's parent.
                        // All other entries become selectable members of the family.
                        for (Community community : communities) {
                            // For the initial list of communities belonging to an organization
                            if (community.getId().equals(community.getOrgId()) && !(community.visibility == Community.Visibility.Joinable)) {
                                OrganizationDataProvider.addToOrganizations(community);
                            } else {
                                OrganizationDataProvider.addCommunityToFamily(family, community);
                            }
                        }

                        OnboardingAdapter.this.communities.clear();
                        OnboardingAdapter.this.communities.addAll(OrganizationDataProvider.getFamily(family));
                        activity.runOnUiThread(OnboardingAdapter.this::showCommunityList);
                        DialogHelper.hideLoading(activity);
                    }
                }

                @Override
                public void onError(int id, String exception, String output) {
                    DialogHelper.hideLoading(activity);
                    Toast.makeText(activity,
                            "Data can't be loaded, please try again.",
                            Toast.LENGTH_LONG).show();
                    AppState.logDebugMessage("Error", exception);
                }
            });
        }

    }

    /**
     * Dims and disables the container, then points the shared dialog at the cached families.
     * Family order follows the key set of the provider's map.
     */
    private void showFamilies(SelectViewHolder holder) {

        if (container != null) {
            container.setAlpha(0.5f);
            container.setEnabled(false);
            container.setOnClickListener(null);
        }

        Set<OrganizationFamily> families = OrganizationDataProvider.getOrganizationFamilies().keySet();
        ArrayList<OrganizationFamily> familyValues = new ArrayList<>(families);

        holder.countryItems.clear();
        holder.countryItems.addAll(familyValues);

        holder.dialogBuilder.setAdapter(holder.formAdapter, (DialogInterface dialog, int i) -> OnboardingAdapter.this.onFamilySelected(familyValues, holder, dialog, i));
    }

    private void showCountries(SelectViewHolder holder) {
        String countryCode = AppUtils.getCountryCode();
        activity.runOnUiThread(() -> populateCountries(holder, countryCode));
    }

    private void selectOrganization(Community organization) {
        OrganizationDataProvider.setCurrentOrganizationData(organization);
    }

    private void showFamilyList(SelectViewHolder holder) {
        activity.runOnUiThread(() -> OnboardingAdapter.this.showFamilies(holder));
    }

    private void setEmptyVisible(boolean visible) {
        // Id 10 is the id that the select_community bind gives its form layout. This finds that
        // form if it is in the activity's views, shows or hides it, and clears its previous value.
        LinearLayout emptyLayout = activity.findViewById(10);
        if (emptyLayout != null)
        {
            TextView formValue = emptyLayout.findViewById(R.id.alert_dialog_form_value);
            emptyLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            formValue.setText("");
        }
    }


    @Override
    public int getItemCount() {
        return sections.size();
    }

    @Override
    public int getItemViewType(int position) {

        // These numbers must match the cases in onCreateViewHolder, where 3, 4 and 7 share the
        // select layout.
        OnboardingScreen.Section section = sections.get(position);
        if (section != null && section.dataType != null) {
            switch (section.dataType) {
                case carousel_basic:
                    return 1;
                case photo:
                    return 2;
                case select_community:
                    return 3;
                case select_family:
                    hasFamilySection = true;
                    return 4;
                case carousel_detail:
                    return 6;
                case select_country:
                    return 7;
            }
        }
        // Unknown or null types map to 0, which onCreateViewHolder inflates as an EmptyViewHolder.
        // onBindViewHolder skips binding for a missing section or null type.
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        OnboardingScreen.Section section = sections.get(position);
        if (section == null || section.dataType == null) {
            return;
        }

        switch (section.dataType) {
            case carousel_basic: {
                ScrollerViewHolder scrollerHolder = (ScrollerViewHolder) holder;
                OnboardingPager.setupImageCarousel(activity, section.hasShadow, section.backgroundColor, section.data, scrollerHolder.scrollerView);
                scrollerHolder.bindSection(section);
                break;
            }
            case carousel_detail: {
                ScrollerViewHolder scrollerHolder = (ScrollerViewHolder) holder;
                OnboardingPager.setupDetailCarousel(activity, section.hasShadow, section.backgroundColor, section.data, scrollerHolder.scrollerView);
                scrollerHolder.bindSection(section);
                break;
            }
            case select_community: {
                SelectViewHolder selectHolder = (SelectViewHolder) holder;
                // The form stays hidden while a family row exists; setEmptyVisible shows it once
                // the family's communities are ready.
                if (hasFamilySection) {
                    selectHolder.formLayout.setVisibility(View.GONE);
                }
                selectHolder.bindSection(section);
                // Gives the form layout the id that setEmptyVisible looks up.
                selectHolder.formLayout.setId(10);
                if (section.data != null && !section.data.isEmpty())
                    selectHolder.formValue.setHint(section.data.get(0).text);

                // Populate list
                selectHolder.setItems(communities);
                // Binds the dialog to an adapter over the shared communities list; each tap passes
                // its position to onCommunitySelected.
                selectHolder.dialogBuilder.setAdapter(selectHolder.formAdapter, (DialogInterface dialog, int i) -> OnboardingAdapter.this.onCommunitySelected(selectHolder, dialog, i));
                break;
            }
            case select_family: {
                SelectViewHolder selectHolder = (SelectViewHolder) holder;
                selectHolder.bindSection(section);

                // Families are fetched only while the cache is empty; otherwise the cached ones
                // are shown.
                if (OrganizationDataProvider.getOrganizationFamilies().entrySet().isEmpty()) {
                    loadFamilies(selectHolder);
                } else {
                    showFamilyList(selectHolder);
                }
                break;
            }
            case select_country: {
                SelectViewHolder selectHolder = (SelectViewHolder)holder;
                selectHolder.bindSection(section);

                // Countries follow the same pattern: fetch once, then fill the row from the cache.
                if (OrganizationDataProvider.getCountries().size() == 0) {
                    loadCountries(selectHolder);
                } else {
                    showCountries(selectHolder);
                }
                break;
            }
            case photo: {
                PhotoViewHolder photo = (PhotoViewHolder) holder;
                if (section.data != null && section.data.size() > 0) {
                    // Only the first data entry's image sizes are used. With no data the photo
                    // stays empty, but the texts are still bound.
                    photo.photoView.setImageFromSizesWithOptions(section.data.get(0).imageSizes, 0, photo.photoView.getLayoutParams().width, false, true);
                }
                photo.bindSection(section);
            }
        }

    }

    /**
     * Reached from the family request when it returns no communities: hides the community form,
     * clears the loading dialog and shows an info dialog.
     */
    private void showNoCommunitiesMessage() {
        // Display "No communities" message
        setEmptyVisible(false);
        DialogHelper.hideLoading(activity);
        DialogHelper.showDialogWithPositive(activity, "", AppState.getString(R.string.no_communities_for_location, activity), null, null, null);
    }

    private void showCommunityList() {
        // Display community list
        setEmptyVisible(true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        switch (viewType) {
            case 1: {
                View view = inflater.inflate(R.layout.horizontal_scroller, parent, false);
                return new ScrollerViewHolder(view);
            }
            case 2: {
                View view = inflater.inflate(R.layout.onboarding_photo, parent, false);
                return new PhotoViewHolder(view);
            }
            case 3:
            case 4:
            case 7: {
                View view = inflater.inflate(R.layout.alert_dialog_form_select, parent, false);
                return new SelectViewHolder(view);
            }
            case 6: {
                View view = inflater.inflate(R.layout.horizontal_scroller_detail, parent, false);
                return new ScrollerViewHolder(view);
            }
            // Unknown types inflate the photo layout but get a holder that binds nothing.
            case 0:
            default: {
                View view = inflater.inflate(R.layout.onboarding_photo, parent, false);
                return new EmptyViewHolder(view);
            }
        }
    }
}

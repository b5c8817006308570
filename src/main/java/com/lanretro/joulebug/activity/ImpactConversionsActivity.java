/*
 * Shows a profile's impact in one category as swipeable pages, with sharing and suggested pins.
 * Community, challenge and team profiles get one page; other profiles get three pages for the keys
 * "user", "friends" and "everyone". onCreate reads the profile, category and root flag from the
 * intent, then runs initViews, loadPages and loadSuggestedPins in that order. Replies to requests
 * arrive in onComplete and onError, and view changes from them are posted to the UI thread. The
 * pager adapter builds each page from the shared profile, impactCategory and pageTitles, and tags
 * it with its position so getCurrentPage can find it. updateShareState and onPrepareOptionsMenu
 * show or hide the share item based on the current page's data.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.ImpactConversion;
import com.lanretro.joulebug.data.ImpactStatType;
import com.lanretro.joulebug.data.ImpactUnit;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pages.ImpactConversionContainerPage;

import api.ApiRequests;
import api.MultipartRequestBuilder;

import app.adapter.PinOverviewAdapter;
import app.adapter.SuggestionListAdapter;
import app.main.AppState;
import app.main.AppUtils;
import javax.measure.Quantity;
import app.ui.TabLayoutSizer;
import util.StringUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ImpactConversionsActivity extends BaseActivity implements View.OnClickListener,
		ViewPager.OnPageChangeListener {
	/**
	 * Set by updateShareState from the current page's conversion count and read by
	 * onPrepareOptionsMenu; a positive count outside the root activity leaves it as last set.
	 */
	private boolean hideShareOption = false;
	private Profile profile;
	private ArrayList<Pin> suggestedPins;
	private String[] pageTitles;
	/**
	 * Each page gets the key at its own position; instantiateItem indexes this array directly, so
	 * pageTitles must never hold more than three entries.
	 */
	private static final String[] pageKeys = {"user", "friends", "everyone"};
	/**
	 * Copied from the profile in onCreate and compared case-insensitively by isContentType; while
	 * it is null every isContentType check is false.
	 */
	private String contentType;
	private String impactCategory;
	private View suggestProgressView;
	private TextView suggestedPinsText;

	private final PagerAdapter pagerAdapter = new PagerAdapter() {
		@Override
		public int getCount() {
			// Zero until loadPages fills pageTitles, so an adapter attached earlier shows no
			// pages.
			return pageTitles != null ? pageTitles.length : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is itself the view added to the container, so the key object and the view
			// are the same instance.
			return view.equals(object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if(pageTitles != null && position >= 0 && position < pageTitles.length) {
				// Tab text is upper-cased with the default locale; instantiateItem copies this
				// upper-cased text into the page title, which is why shareImpact compares titles
				// ignoring case.
				return pageTitles[position].toUpperCase(Locale.getDefault());
			}
			return "";
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImpactConversionContainerPage cPage =
					new ImpactConversionContainerPage(ImpactConversionsActivity.this, null);
			cPage.setIsCurrentProfile(isCurrentUser);
			cPage.setProfileSource(profile, pageKeys[position], impactCategory);
			cPage.setTitle(getPageTitle(position).toString());
			cPage.refreshData(false);
			// The position tag lets getCurrentPage map the pager's current item back to its page
			// with findViewWithTag.
			cPage.setTag(position);
			container.addView(cPage);
			// The share menu is re-evaluated each time a page is built, because the current page
			// may not exist before this call.
			updateShareState();
			return cPage;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	};

	private ImpactConversionContainerPage getCurrentPage() {
		final ViewPager pager = (ViewPager)findViewById(R.id.view_pager);
		if(pager != null && pager.getAdapter() != null) {
			final int currentPageId = pager.getCurrentItem();
			// Looks up by the Integer tag set in instantiateItem; returns null before the adapter
			// is set or while the current page is not instantiated.
			final View currentView = pager.findViewWithTag(currentPageId);
			if(currentView != null && currentView instanceof ImpactConversionContainerPage) {
				return (ImpactConversionContainerPage)currentView;
			}
		}
		return null;
	}

	private void loadSuggestedPins() {
		// Skip Suggestions for Non-Users
		if(isCurrentUser && rootActivity) {
			MultipartRequestBuilder request;
			String category = impactCategory;

			// Requires impactCategory to be set. The category is lower-cased for the request
			// unless it equals the co2 string resource, which is sent unchanged.
			if(!category.equals(this.getString(R.string.co2))) {
				category = category.toLowerCase(Locale.getDefault());
			}
			// The reply arrives in onComplete, which hands a non-empty pin list to
			// showSuggestedPins on the UI thread.
			request = ApiRequests.getSuggestedPins("0", "5", category);
			AppState.getRequestManager().get(request, this);
		}
	}

	private void loadPages() {
		// For other profiles the first title is the user string when viewing someone else and the
		// you string for the current user.
		if(isContentType("Community") || isContentType("Challenge") || isContentType("Team")) {
			pageTitles = new String[1];
			pageTitles[0] = profile.name;
		} else if(!isCurrentUser) {
			pageTitles = new String[]{AppState.getString(R.string.user, this),
					AppState.getLocalizedString(R.string.friends, getResources()),
					AppState.getLocalizedString(R.string.everyone, getResources())};
		} else {
			pageTitles = new String[]{AppState.getString(R.string.you, this),
					AppState.getLocalizedString(R.string.friends, getResources()),
					AppState.getLocalizedString(R.string.everyone, getResources())};
		}

		final ViewPager pager = (ViewPager)findViewById(R.id.view_pager);
		if(pager != null) {
			pager.setAdapter(pagerAdapter);
			tabLayout.setupWithViewPager(pager);
			// With a single page the tab strip is hidden, since there is nothing to switch
			// between.
			if(pagerAdapter.getCount() < 2) {
				tabLayout.setVisibility(View.GONE);
			}
		}
		TabLayoutSizer.adjustTabWidths(tabLayout, this);

		ArrayList<ImpactConversion> conversions = AppState.impactConversions;
		// With no impact conversions cached in AppState, they are requested and the progress view
		// is shown. onComplete saves the reply and calls reloadPages, which runs this method again
		// and then shows the scroll view.
		if(conversions == null || conversions.isEmpty()) {
			MultipartRequestBuilder request = ApiRequests.getImpactConversions();
			AppState.getRequestManager().get(request, this);
			displayViewAndHideOthers(R.id.progress_layout);
		}
	}

	private boolean isContentType(String typeText) {
		return typeText.equalsIgnoreCase(contentType);
	}

	private void reloadPages() {
		loadPages();
		displayViewAndHideOthers(R.id.impact_conversions_scroll_view);
	}

	private boolean shareImpact(MenuItem item) {
		// Handle item selection
		if(item != null) {
			switch(item.getItemId()) {
				case R.id.share_impact_conversion:
					// The localized templates hold the tokens OBJECT_NAME, APP_NAME, IMPACT_VALUE,
					// IMPACT_UNITS and IMPACT_TYPE, filled by plain string replacement.
					final String SHARE_OBJECT_REPLACEMENT = "OBJECT_NAME";
					String rawTemplate = AppState.getLocalizedString(R.string.share_impact_your, getResources());
					final ImpactConversionContainerPage cPage = getCurrentPage();
					// Returning true with no page still marks the click as handled, so nothing is
					// shared.
					if(cPage == null) {
						return true;
					}

					// Community and challenge or team profiles use their own templates with the
					// profile name. Otherwise the current page title picks the nation, friends or
					// your template, and a title that matches none keeps the default your
					// template.
					if(isContentType("Community")) {
						rawTemplate = AppState.getLocalizedString(
								R.string.share_impact_community, getResources());
						rawTemplate = rawTemplate.replace(SHARE_OBJECT_REPLACEMENT, profile.name);
					} else if(isContentType("Challenge") || isContentType("Team")) {
						rawTemplate = AppState.getLocalizedString(
								R.string.share_impact_challenge, getResources());
						rawTemplate = rawTemplate.replace(SHARE_OBJECT_REPLACEMENT, profile.name);
					} else if(cPage.getTitle().equalsIgnoreCase(
							AppState.getLocalizedString(R.string.everyone, getResources()))) {
						rawTemplate = AppState.getLocalizedString(
								R.string.share_impact_nation, getResources());
					} else if(cPage.getTitle().equalsIgnoreCase(
							AppState.getLocalizedString(R.string.friends, getResources()))) {
						rawTemplate = AppState.getLocalizedString(
								R.string.share_impact_friends, getResources());
					} else if(cPage.getTitle().equalsIgnoreCase(
							AppState.getLocalizedString(R.string.you, getResources()))) {
						rawTemplate = AppState.getLocalizedString(
								R.string.share_impact_your, getResources());
					}
					rawTemplate = rawTemplate.replace("APP_NAME",
							AppState.getLocalizedString(R.string.app_name, getResources()));

					final ImpactStatType impactStat = cPage.getImpactStatValue();
					if(impactStat == null) {
						return true;
					}

					// The shared text uses the converted measured value, while the appended query
					// uses the raw stat value and the stat's own unit symbol.
					Quantity measuredValue = AppUtils.toMeasuredValue(impactStat.getQuantity());
					ImpactUnit unit = impactStat.unit;
					// A unit with a symbol is swapped for the unit of the measured value, so
					// the text and the unit name describe the same converted number.
					if(unit.symbol != null) {
						unit = new ImpactUnit(measuredValue.getUnit());
					}

					// Example: a measured value of 1234.6 rounds to 1235 and is formatted with the
					// default locale's grouping, giving 1,235 in English.
					final String sharedText = rawTemplate
							.replace("IMPACT_VALUE", NumberFormat.getIntegerInstance().
									format(Math.round(measuredValue.getValue().doubleValue())))
							.replace("IMPACT_UNITS", unit.getLongDisplayName(measuredValue.getValue()))
							.replace("IMPACT_TYPE", impactStat.name);
					// The query appended to the text carries Math.round of the raw stat value, its
					// impact type and the original unit symbol, never the converted unit.
					AppUtils.shareText(this,
							sharedText + " http://share.example/calculator/?value=" +
									Math.round(impactStat.value) +
									"&impactType=" + impactStat.impactType +
									"&unit=" + impactStat.unit.symbol);
					break;
			}
		}
		return true;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	private void showSuggestedPins(final ArrayList<Pin> pins) {
		// Touches views, so it must run on the UI thread, which postSuggestedPins ensures.
		suggestProgressView.setVisibility(View.GONE);
		suggestedPinsText.setVisibility(View.VISIBLE);
		final ViewGroup suggestContainer =
				(ViewGroup)findViewById(R.id.impact_conversions_suggest_pins);
		suggestContainer.setVisibility(View.VISIBLE);
		// Clearing first stops repeat calls, such as the one from onResume, from stacking
		// duplicate cards.
		suggestContainer.removeAllViews();
		// Kept so onResume can rebuild the same cards without a new request.
		suggestedPins = pins;
		final SuggestionListAdapter adapter =
				new PinOverviewAdapter(ImpactConversionsActivity.this, pins);
		// Each card comes from the adapter's getView with no recycled view and is added straight
		// to the container, so every pin is laid out at once.
		for(int i = 0; i < adapter.getCount(); i++) {
			final View cardView = adapter.getView(i, null, null);
			suggestContainer.addView(cardView);
		}
	}

	private void initViews() {
		setScrollView((Scrollable)findViewById(R.id.impact_conversions_scroll_view));
		suggestProgressView = findViewById(R.id.impact_conversions_suggest_pins_progress);
		suggestedPinsText = findTextView(R.id.impact_conversions_suggested_pins_text);

		final ViewPager pager = (ViewPager)findViewById(R.id.view_pager);
		if(pager != null) {
			// Keeps two pages alive on each side of the current one, so with at most three pages
			// none is destroyed while swiping and getCurrentPage can find any of them.
			pager.setOffscreenPageLimit(2);
		}

		final View networkErrorButton = findViewById(R.id.no_network);
		// Tapping the network error view retries loading pages and suggestions through onClick.
		networkErrorButton.setOnClickListener(this);
		// The views that displayViewAndHideOthers switches between; only one of them is shown at a time.
		visibleViewIds = new int[]{R.id.impact_conversions_scroll_view, R.id.no_network,
				R.id.progress_layout};
		// Starts on the content view; loadPages may switch to the progress view right after.
		displayViewAndHideOthers(R.id.impact_conversions_scroll_view);

		// Hide suggestions if not applicable.
		if(!rootActivity || !isCurrentUser) {
			suggestProgressView.setVisibility(View.GONE);
			suggestedPinsText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onError(int response, String key, String error) {
		// Only an error text containing 404 switches to the network error view; other errors leave
		// the current view in place.
		if(StringUtils.hasText(error) && error.contains("404")) {
			displayViewAndHideOthers(R.id.no_network);
		}
	}

	@Override
	public void onComplete(int response, String key) {
		// key carries the reply body here, since it is saved and parsed as JSON. The conversions
		// reply is saved before the pages are rebuilt on the UI thread.
		switch(response) {
			case 3592:
				AppUtils.saveImpactConversions(this, key);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reloadPages();
					}
				});
				break;
			case 2951:
				final Pin responsePins = AppUtils.parseJson(Pin.class, key, false);
				// A reply that cannot be parsed, or has no pins, leaves the suggestion progress
				// view as it was.
				if(responsePins != null && !responsePins.response.pins.isEmpty()) {
					postSuggestedPins(responsePins.response.pins);
				}
				break;
			case 1924:
			case 1925:
				displayViewAndHideOthers(R.id.impact_conversions_scroll_view);
				break;
		}
		// The base class also sees every response, after the handling above.
		super.onComplete(response, key);
	}

	private void postSuggestedPins(final ArrayList<Pin> pins) {
		// View changes from request callbacks are posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showSuggestedPins(pins);
			}
		});
	}

	public void updateShareState() {
		final ImpactConversionContainerPage cPage = getCurrentPage();
		if(cPage == null) {
			return;
		}

		// A positive count shows sharing only in the root activity, and a zero count hides it.
		if(cPage.getImpactConversionsCount() > 0 && rootActivity) {
			hideShareOption = false;
		} else if(cPage.getImpactConversionsCount() == 0) {
			hideShareOption = true;
		}
		// invalidateOptionsMenu makes the system call onPrepareOptionsMenu again, which reads the
		// updated flag.
		invalidateOptionsMenu();
		refreshOptionsState();
	}

	@Override
	public void onPageSelected(int position) {
		updateShareState();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setupActivity(savedInstanceState, true,
				R.layout.activity_impact_conversions,
				R.menu.activity_impact_conversions);
		final Intent intent = getIntent();
		if(intent != null) {
			if(intent.hasExtra("profile_key")) {
				profile = (Profile)intent.getSerializableExtra("profile_key");
			}

			if(intent.hasExtra("root_activity")) {
				rootActivity = intent.getBooleanExtra("root_activity", false);
			}

			if(intent.hasExtra("impact_category")) {
				impactCategory = intent.getStringExtra("impact_category");
				if(profile != null && profile.impactStats != null) {
					// The title comes from the profile's stat for this category, so the profile
					// extra must already be read at this point.
					setTitle(profile.impactStats.impactStatOfType(impactCategory).name);
				}
			}

			// finish does not end onCreate, so the early return keeps initViews and the loads from
			// running without a viewed profile and a signed-in profile that both have ids.
			if(profile == null || TextUtils.isEmpty(profile.id) || AppState.profile == null ||
					TextUtils.isEmpty(AppState.profile.id)) {
				finish();
				return;
			}
			contentType = profile.contentType;
			// isCurrentUser drives the page titles, the suggestions and share visibility.
			isCurrentUser = profile.id.equals(AppState.profile.id);
		}

		initViews();

		loadPages();
		loadSuggestedPins();
	}

	@Override
	protected void onResume() {
		// Rebuilds the cards from pins kept from an earlier reply.
		if(suggestedPins != null && !suggestedPins.isEmpty()) {
			postSuggestedPins(suggestedPins);
		}
		super.onResume();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.no_network:
				loadPages();
				loadSuggestedPins();
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shareImpactItem = menu.findItem(R.id.share_impact_conversion);
		final ImpactConversionContainerPage cPage = getCurrentPage();
		// The share item is hidden for teams outside the root activity and for other users'
		// profiles. It is also hidden when hideShareOption is set or when there is no current page
		// or stat value to share.
		if((!rootActivity && isContentType("Team")) ||
				((isContentType("User") && !isCurrentUser) ||
						hideShareOption || cPage == null || cPage.getImpactStatValue() == null)) {
			shareImpactItem.setVisible(false);
			return super.onPrepareOptionsMenu(menu);
		}

		if(shareImpactItem != null && shareImpactItem.isVisible()) {
			// The share handler is attached here rather than in onOptionsItemSelected, and only
			// while the item is visible.
			shareImpactItem.setOnMenuItemClickListener(this::shareImpact);
		}
		return super.onPrepareOptionsMenu(menu);
	}
}

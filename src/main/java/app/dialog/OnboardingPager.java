/*
 * Binds a list of onboarding screens to a RecyclerView as horizontally scrolling cards, which are
 * either image-only or an image with text and an optional link. Each setup method installs a
 * horizontal LinearLayoutManager and an anonymous adapter that reads the same screens list on
 * every bind, so changes to that list show only after the adapter is notified. Card elevation and
 * background colour are applied on each bind from the arguments. In the detail cards, tapping the
 * link opens a full-screen popup built from the screen's link data.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.FullScreenPopupActivity;
import com.lanretro.joulebug.data.FullScreenPopupData;
import com.lanretro.joulebug.data.OnboardingScreen;
import com.lanretro.joulebug.ui.DensityImageView;

import java.util.ArrayList;

import app.main.AppUtils;

public class OnboardingPager {

	public static void setupImageCarousel(final Context context, final boolean showElevation,
			final String backgroundColor, final ArrayList<OnboardingScreen.Data> screens,
			RecyclerView recyclerView) {
		// False keeps the items in left-to-right order rather than reversed.
		recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,
				false));
		recyclerView.setAdapter(new RecyclerView.Adapter() {
			@Override
			public ImageCardHolder onCreateViewHolder(ViewGroup parent,
					int viewType) {
				LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
				View cardView = layoutInflater.inflate(R.layout.scroller_card, parent, false);
				return new ImageCardHolder(cardView);
			}

			@Override
			public int getItemCount() {
				// The count follows the list, so an empty list shows no cards.
				return screens.size();
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				ImageCardHolder imageHolder = (ImageCardHolder) holder;
				OnboardingScreen.Data datum = screens.get(position);
				// showElevation is fixed for the adapter, so clearing the elevation on each bind
				// keeps every card flat when it is false.
				if (!showElevation) {
					imageHolder.card.setCardElevation(0f);
				}
				if (!TextUtils.isEmpty(backgroundColor)) {
					// parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB"; a malformed
					// string throws IllegalArgumentException during binding.
					int color = Color.parseColor(backgroundColor);
					imageHolder.card.setCardBackgroundColor(color);
				}
				// The view's layout width is passed as a raw value, which is a negative constant
				// when the layout uses match_parent or wrap_content.
				imageHolder.image
						.setImageFromSizesWithOptions(datum.imageSizes, 0, imageHolder.image
								.getLayoutParams().width);
			}

			// Looks up the image and card views once per inflated item so that binds avoid
			// repeated findViewById calls.
			class ImageCardHolder extends RecyclerView.ViewHolder {
				private DensityImageView image;
				private CardView card;

				public ImageCardHolder(View itemView) {
					super(itemView);
					image = itemView.findViewById(R.id.pager_image);
					card = itemView.findViewById(R.id.image_page_layout);
				}
			}
		});
	}

	public static void setupDetailCarousel(final Context context, final boolean showElevation,
			final String backgroundColor, final ArrayList<OnboardingScreen.Data> screens,
			RecyclerView recyclerView) {
		recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,
				false));

		recyclerView.setAdapter(new RecyclerView.Adapter() {
			@Override
			public DetailCardHolder onCreateViewHolder(ViewGroup parent,
					int viewType) {
				LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
				View cardView = layoutInflater.inflate(R.layout.scroller_card_detail, parent, false);
				return new DetailCardHolder(cardView);
			}

			@Override
			public int getItemCount() {
				return screens.size();
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				DetailCardHolder detailHolder = (DetailCardHolder) holder;
				final OnboardingScreen.Data datum = screens.get(position);
				detailHolder.image
						.setImageFromSizesWithOptions(datum.imageSizes, 0, detailHolder.image
								.getLayoutParams().width);
				if (!showElevation) {
					detailHolder.card.setCardElevation(0f);
				}
				if (!TextUtils.isEmpty(backgroundColor)) {
					int color = Color.parseColor(backgroundColor);
					detailHolder.card.setCardBackgroundColor(color);
				}
				detailHolder.title.setText(datum.text);

				// The link is hidden when there is no link text and shown otherwise, so a
				// recycled holder matches the item it is bound to.
				if (TextUtils.isEmpty(datum.linkText)) {
					detailHolder.link.setVisibility(View.GONE);
				} else {
					detailHolder.link.setVisibility(View.VISIBLE);
				}
				// The text becomes clickable only when there is a link body; otherwise the link
				// text is shown plain, or hidden when it is empty.
				if (datum.linkData != null && datum.linkData.body != null) {
					SpannableString link = new SpannableString(datum.linkText);
					ClickableSpan clickableSpan = new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							// A fresh intent is built on each tap from the datum captured at bind
							// time.
							Intent detailIntent = new Intent(context, FullScreenPopupActivity.class);
							String policyPattern = datum.linkData.footerText;
							String policyLink = AppUtils.getPrivacyPolicyLink(context);
							String footerText = datum.linkData.footerText;
							// The POLICY_LINK placeholder is replaced with the privacy policy
							// link, so "Read POLICY_LINK" becomes "Read " followed by the link; a
							// null footer stays null, because policyPattern holds the same value.
							if (footerText != null) {
								footerText = footerText.replace("POLICY_LINK", policyLink);
							} else {
								footerText = policyPattern;
							}

							FullScreenPopupData popupData = new FullScreenPopupData(datum.text,
									datum.imageSizes, datum.linkData.body,
									datum.linkData.footerIconImageSizes, footerText, policyLink);
							// Sent under the "popup_data" extra, which the popup activity reads.
							detailIntent.putExtra("popup_data", popupData);
							context.startActivity(detailIntent);
						}
					};
					// The span covers the whole link text, so a tap anywhere on it opens the
					// popup.
					link.setSpan(clickableSpan, 0, datum.linkText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					detailHolder.link.setText(link);
				} else {
					detailHolder.link.setText(datum.linkText);
				}
				// LinkMovementMethod is what delivers taps to the ClickableSpan; it is set on
				// every bind, plain text included.
				detailHolder.link.setMovementMethod(LinkMovementMethod.getInstance());
			}

			// Keeps the image, card, title and link views found once per inflated detail card.
			class DetailCardHolder extends RecyclerView.ViewHolder {
				private DensityImageView image;
				private CardView card;
				private TextView title;
				private TextView link;

				DetailCardHolder(View itemView) {
					super(itemView);
					image = itemView.findViewById(R.id.pager_image);
					card = itemView.findViewById(R.id.pager_layout);
					title = itemView.findViewById(R.id.pager_title);
					link = itemView.findViewById(R.id.pager_link);
				}
			}
		});
	}
}

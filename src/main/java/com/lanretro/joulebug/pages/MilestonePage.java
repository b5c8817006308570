/*
 * Shows one milestone notification as a page in a milestone pager, with title, message, header
 * text and a badge image. setContent picks the image: a scaled image URL for the screen width, an
 * alternate drawable, or the unearned badge when this page is not current. The first load fades
 * nothing in: the image stays hidden until loaded, then springs in with star-burst particles;
 * later loads just replace it. A page-change listener registered in initViews calls setContent
 * again when this page's index becomes current, which is what triggers the animated load.
 */
package com.lanretro.joulebug.pages;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.MilestoneActivity;
import com.lanretro.joulebug.data.ImageSize;
import com.lanretro.joulebug.data.NotificationContent;
import com.lanretro.joulebug.data.NotificationPictureData;
import com.lanretro.joulebug.data.NotificationResponse;
import com.lanretro.joulebug.ui.StarBurst;
import com.facebook.rebound.SpringConfig;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import app.main.AppState;
import app.main.AppUtils;

import app.ui.SpringAnimator;

import util.StringUtils;

import androidx.core.content.ContextCompat;

public class MilestonePage extends MilestonePageType {

	private ImageView image;

	private TextView titleView;
	private TextView subtitleView;
	private TextView headerView;

	private RelativeLayout particleContainer;

	/**
	 * Marks that the animated first load has been started; later setContent calls load without
	 * animation.
	 */
	private boolean imageLoaded= false;
	private NotificationResponse notification;

	public MilestonePage(BaseActivity context) {
		super(context);
		initViews();
	}

	private void loadImage(String url) {
		if (StringUtils.hasText(url)) {
			// Hidden until the download finishes so the spring animation starts from nothing; on
			// failure it is just made visible again.
			image.setVisibility(INVISIBLE);
			Picasso.get().load(url).fit().centerInside().noFade().into(image, new Callback() {
				@Override
				public void onSuccess() {
					// The 150 ms delay runs the scale-in and particles after the loaded image is
					// in place.
					new Handler().postDelayed(this::animateImageIn, 150);
				}

				@Override
				public void onError(Exception e) {
					image.setVisibility(VISIBLE);
				}

				private void animateImageIn() {
					new SpringAnimator(image, 1, 0)
							.setReversed(false)
							.setAlphaConfig(null)
							.setScaleConfig(SpringConfig.fromOrigamiTensionAndFriction(60.0, 8.0))
							.start();
					spawnImpactParticles();
				}
			});
		} else {
			// An empty URL falls back to the alternate drawable ID in the stored notification.
			image.setImageResource(notification.content.altImageResID);
		}
	}

	private void spawnImpactParticles() {
		Activity context = (Activity) getContext();
		// Emits one star burst into the particle container per impact color.
		for (int color : AppState.newGameData.getImpactColors(context)) {
			new StarBurst.StarBurstBuilder(context, particleContainer)
					.setTintColor(color)
					.build()
					.emitOnUiThread();
		}
	}

	public void initViews() {
		addView(inflate(getContext(), R.layout.milestone_page, null));

		image = (ImageView) findViewById(R.id.milestone_page_image);

		titleView = (TextView) findViewById(R.id.milestone_page_title);
		subtitleView = (TextView) findViewById(R.id.milestone_page_subtitle);
		headerView = (TextView) findViewById(R.id.milestone_header_text);

		particleContainer = (RelativeLayout) findViewById(R.id.particle_container);

		ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Re-applies the stored notification when this page is selected; setContent must
				// have run before, or notification is still null here.
				if (getContext() instanceof MilestoneActivity &&
						position == getPageIndex()) {
					setContent(notification);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}
		};

		if (getContext() instanceof MilestoneActivity) {
			((MilestoneActivity)getContext()).addPageChangeListener(pageChangeListener);
		}
	}

	public void setContent(NotificationResponse notification) {
		// A null notification is replaced by an empty placeholder so the code below can read
		// content fields.
		if (notification == null) {
			this.notification = new NotificationResponse();
			this.notification.content = new NotificationContent();
			this.notification.content.subjectPictureData = new NotificationPictureData();
		} else {
			this.notification = notification;
		}

		// Without an image, or when this is not the current page, the unearned badge is shown.
		if (image != null) {
			if ((!this.notification.content.imageSizes.isEmpty() || this.notification.content.altImageResID != 0) && isCurrentPage()) {
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				// Width is the screen width minus the 80 dp padding in pixels, e.g. 1080 px at
				// density 3 gives 1080 - 240 = 840 px, used to pick an image size.
				int imageWidth = metrics.widthPixels - AppUtils.dpToPx(getImagePaddingDp(), metrics);

				String scaledSize = ImageSize.getDensityUrl(this.notification.content.imageSizes, imageWidth);
				if (!imageLoaded) {
					loadImage(scaledSize);
				} else if (StringUtils.hasText(scaledSize)) {
					Picasso.get().load(scaledSize).fit().centerInside().noFade().into(image);
				} else {
					image.setImageResource(this.notification.content.altImageResID);
				}
				imageLoaded = true;
			} else {
				image.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.content_badge_unearned));
			}
		}

		titleView.setText(this.notification.content.title);
		subtitleView.setText(this.notification.content.message);
		headerView.setText(this.notification.content.headerText);
	}

	public static float getImagePaddingDp() {
		return 80;
	}
}

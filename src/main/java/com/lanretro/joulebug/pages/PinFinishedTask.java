/*
 * Finishes a pin refresh: on pin_finished it starts the link and video preview tasks, redraws
 * bonuses and impact stats on the UI thread and refreshes the leaderboard.
 */
package com.lanretro.joulebug.pages;

import android.app.Activity;

import com.lanretro.joulebug.R;

import app.main.AppState;
import app.main.AppUtils;

class PinFinishedTask extends PinDetailPage.PinRefreshTask {
	final PinDetailPage page;

	PinFinishedTask(PinDetailPage page, String id) {
		// The qualified super call ties the inner PinRefreshTask to page, whose pin and views it
		// then uses.
		page.super(id);
		this.page = page;
	}

	private void refreshBonusesAndImpact() {
		this.page.showContentBonuses();
		this.page.showImpactStats();
	}

	@Override
	public void onEvent(String eventName) {
		if (eventName.equals("pin_finished")) {
			this.page.new FirstPinUrlPreviewTask(this.page.savedPinUrls, AppUtils.dpToPx((float)104, this.page.getResources().getDisplayMetrics())).execute();
			this.page.new YouTubePreviewTask(this.page, AppState.getString(R.string.google_api_key, this.page.getContext())).execute();
			((Activity)this.page.getContext()).runOnUiThread(() -> this.refreshBonusesAndImpact());
			this.page.refreshLeaderboard();
		}

	}
}

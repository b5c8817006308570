/*
 * Shows a pin's sponsor image, looked up by sponsor id in the pin's sponsor map. bindSponsor also
 * hides the view when there is no image, and makes a tap open the sponsor dialog and log a
 * "sponsorPress" analytics event. bindSponsorImage uses a URL's sponsor id and only ever makes the
 * view visible.
 */
package app.dialog;

import android.view.View;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.PinURL;
import com.lanretro.joulebug.ui.DensityImageView;

import app.main.AppState;

public class SponsorBanner {

	public static void bindSponsorImage(Pin pin, PinURL url, DensityImageView image) {
		Pin.Sponsor sponsor = pin.sponsors.get(url.sponsorId);
		// With no sponsor or no image sizes the view is left as it was, so its default visibility
		// comes from the caller.
		if (sponsor != null && !sponsor.imageSizes.isEmpty()) {
			image.setVisibility(View.VISIBLE);
			image.set(sponsor.imageSizes);
		}
	}

	public static void bindSponsor(Pin pin, DensityImageView imageView, BaseActivity baseActivity) {
		Pin.Sponsor sponsor = pin.sponsors.get(pin.sponsorId);
		if (sponsor == null || sponsor.imageSizes.isEmpty()) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.set(sponsor.imageSizes);
			imageView.setVisibility(View.VISIBLE);
			imageView.setOnClickListener(view -> onSponsorClicked(baseActivity, sponsor, pin, view));
		}
	}

	private static void onSponsorClicked(BaseActivity baseActivity, Pin.Sponsor sponsor, Pin pin,
			View view) {
		// Only a view with the pin sponsor image id acts on the click; a view with another id gets
		// the listener but does nothing.
		if (view.getId() == R.id.pin_sponsor_image) {
			DialogHelper.showSponsorDialog(baseActivity, sponsor.imageSizes, sponsor.name, sponsor
					.description).show();
			// The event carries the pin's type, id and name plus the sponsor id.
			EventParams eventParams = new EventParams(pin);
			eventParams.addString("sponsor_id", pin.sponsorId);
			AppState.logAnalytics("sponsorPress", eventParams);
		}
	}
}

/*
 * Reads the popup data once in onCreate and fills the views from it, hiding each optional part
 * whose data is missing. Nothing else is kept after that call.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.FullScreenPopupData;
import com.lanretro.joulebug.ui.DensityImageView;

import app.main.AppUtils;

/**
 * A full-screen explanation ("popup_data"): image, title and body, and a footer (icon and text)
 * that opens the footer link.
 */
public class FullScreenPopupActivity extends BaseActivity {

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The data is read before setupActivity because the screen title comes from it. When it is
        // missing, the title is null and the screen finishes at once.
        final FullScreenPopupData data = (FullScreenPopupData) getIntent().getSerializableExtra("popup_data");
        super.setupActivity(savedInstanceState, true, R.layout.activity_full_screen_popup, 0,
                data != null ? data.title : null);
        if (data == null) {
            finish();
            return;
        }
        // The main image is loaded to fill the full screen width in pixels.
        int width = getResources().getDisplayMetrics().widthPixels;

        DensityImageView image = findViewById(R.id.popup_image);
        // A null or empty image set hides the image view instead of loading nothing.
        if (data.image == null || data.image.isEmpty()) {
            image.setVisibility(View.GONE);
        } else {
            image.setImageFromSizes(data.image, 0, width);
        }
        ((TextView) findViewById(R.id.popup_title)).setText(data.title);
        ((TextView) findViewById(R.id.popup_body)).setText(data.body);

        DensityImageView footerIcon = findViewById(R.id.popup_footer_icon);
        if (data.footerIcon == null || data.footerIcon.isEmpty()) {
            footerIcon.setVisibility(View.GONE);
        } else {
            // The footer icon is loaded at 40dp, converted to pixels for this display.
            footerIcon.setImageFromSizes(data.footerIcon, 0, AppUtils.dpToPx(40.0F, getResources().getDisplayMetrics()));
        }
        View footer = findViewById(R.id.popup_footer);
        if (TextUtils.isEmpty(data.footerText)) {
            footer.setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.popup_footer_text)).setText(Html.fromHtml(data.footerText));
        }
        // The footer responds to taps only when a link is given; without one it is display only.
        if (!TextUtils.isEmpty(data.footerLink)) {
            footer.setOnClickListener(v -> AppUtils.openUrl(this, data.footerLink));
        }
    }
}

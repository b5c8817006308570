/*
 * Shows one impact conversion as a page: a leading phrase, a rounded and locale-formatted value, a
 * trailing phrase, a cover photo tinted with a shared overlay color, and an optional photo credit.
 * The constructor inflates and caches the child views at once. Nothing is filled in until setup
 * stores a conversion and bindConversion then copies it into those views, so callers need that
 * order.
 */
package com.lanretro.joulebug.pages;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.ImpactConversion;
import com.lanretro.joulebug.ui.DensityImageView;

import java.text.NumberFormat;

import app.main.AppState;

import util.StringUtils;

public class ImpactConversionPage extends RelativeLayout {
    /**
     * Read once, when the class loads, from the application context, so every page shares one
     * overlay color; AppState.appContext has to be set before the first page is created.
     */
    private static final int impactOverlayColor = AppState.appContext.getResources().getColor(R.color.impactOverlay);
    private ImpactConversion conversion;

    private TextView trailingPhraseView;
    private TextView leadingPhraseView;
    private TextView valueView;
    private DensityImageView coverPhoto;
    private TextView authorView;

    public ImpactConversionPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.inflateViews();
    }

    public void setup(ImpactConversion conversion) {
        this.conversion = conversion;
    }

    public void bindConversion() {
        if (this.getContext() != null && this.conversion != null) {
            this.leadingPhraseView.setText(this.conversion.leadingPhrase);

            // Math.round rounds half up to a long before grouping is applied, so a value of 1234.5
            // shows as 1,235 in an English locale.
            long value = Math.round(this.conversion.value);
            this.valueView.setText(String.valueOf(NumberFormat.getIntegerInstance().format(value)));

            this.trailingPhraseView.setText(this.conversion.trailingPhrase);

            // With no author name the credit view is hidden instead of left blank; nothing here
            // makes it visible again, so rebinding this page keeps it hidden.
            if (StringUtils.isNotEmpty(this.conversion.photo.photoAuthorName)) {
                String copyright = AppState.getLocalizedString(R.string.copyright, this.getResources())
                        + this.conversion.photo.photoAuthorName;
                this.authorView.setText(copyright);
            }
            else
                this.authorView.setVisibility(GONE);

            // The photo is requested at the full screen width in pixels, with the mosaic drawable
            // resource passed alongside it.
            int width = getResources().getDisplayMetrics().widthPixels;
            this.coverPhoto.setImageFromSize(this.conversion.photo, R.drawable.base_icon_mosaic, width);
        }
    }

    public void inflateViews() {
        View view = View.inflate(this.getContext(), R.layout.impact_conversion_page, null);

        this.leadingPhraseView = view.findViewById(R.id.impact_conversion_leading_phrase);
        this.valueView = view.findViewById(R.id.impact_conversion_value);
        this.trailingPhraseView = view.findViewById(R.id.impact_conversion_trailing_phrase);
        this.authorView = view.findViewById(R.id.impact_conversion_cover_photo_author);
        this.coverPhoto = view.findViewById(R.id.impact_conversion_cover_photo);
        // MULTIPLY blends each photo pixel with the overlay color, which can only darken it.
        this.coverPhoto.setColorFilter(impactOverlayColor, PorterDuff.Mode.MULTIPLY);

        // The tree was inflated without a parent and becomes the single child of this layout.
        this.addView(view);
    }
}

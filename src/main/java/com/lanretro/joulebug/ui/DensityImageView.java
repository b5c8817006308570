/*
 * Picks a width-appropriate image URL from a list of ImageSize or ChallengeTemplateImage entries
 * and loads it into this view with Picasso, or shows a drawable resource when no URL is found. The
 * set* methods resolve a URL through the two private resolvers. Those resolvers show the fallback
 * themselves on failure and return an empty string, so callers just stop. Otherwise the URL goes
 * to loadUrl or loadUrlWithOptions, which build the Picasso request. The pin variants and set()
 * read the target width from getLayoutParams(), so layout params must be in place before they are
 * called.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.ChallengeTemplateImage;
import com.lanretro.joulebug.data.ImageSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

import util.StringUtils;

public class DensityImageView extends AppCompatImageView
{
	public DensityImageView(Context a_context)
	{
		super(a_context);
	}

	/**
	 * Returns the URL ImageSize picks for a_width. If none is found, it shows the fallback
	 * drawable (only when its id is positive) and returns an empty string rather than null.
	 */
	private String resolveSizeUrl(ArrayList<ImageSize> a_sizes, int a_fallbackResId, int a_width)
	{
		String url = ImageSize.getDensityUrl(a_sizes, a_width);
		if(TextUtils.isEmpty(url))
		{
			if(a_fallbackResId > 0)
			{
				setImageResource(a_fallbackResId);
			}
			url = "";
		}

		return url;
	}

	/**
	 * Same contract as resolveSizeUrl, but the URL is resolved through ChallengeTemplateImage.
	 */
	private String resolveTemplateUrl(ArrayList<ChallengeTemplateImage> a_sizes, int a_fallbackResId, int a_width)
	{
		String url = ChallengeTemplateImage.getDensityUrl(a_sizes, a_width);
		if(TextUtils.isEmpty(url))
		{
			if(a_fallbackResId > 0)
			{
				setImageResource(a_fallbackResId);
			}
			url = "";
		}

		return url;
	}

	public void setImageFromSize(ImageSize a_size, int a_fallbackResId, int a_width)
	{
		// A null a_size shows the fallback only for a positive resource id; otherwise the current
		// image is left as it is.
		if(a_size != null)
		{
			setImageFromSizes(a_size.photoSizes, a_fallbackResId, a_width);
		}
		else if(a_fallbackResId > 0)
		{
			setImageResource(a_fallbackResId);
		}
	}

	public void loadUrl(String a_url, int a_fallbackResId)
	{
		// An empty URL shows a_fallbackResId directly, without the positive-id check that the
		// Picasso branch applies.
		if (TextUtils.isEmpty(a_url))
			setImageResource(a_fallbackResId);
		else
		{
			// fit() decodes at the view's measured size, and centerCrop() fills those bounds,
			// cropping whatever overflows.
			RequestCreator creator = Picasso.get().load(a_url).fit().centerCrop();
			if(a_fallbackResId > 0)
			{
				creator.placeholder(a_fallbackResId).error(a_fallbackResId);
			}
			creator.into(this);
		}
	}

	/**
	 * Designed to get the right sized image from the passed in ImageSize array.
	 */
	public void setImageFromSizes(ArrayList<ImageSize> a_sizes, int a_fallbackResId, int a_width)
	{
		String url = resolveSizeUrl(a_sizes, a_fallbackResId, a_width);
		// On an empty URL the resolver has already shown the fallback, so returning here is
		// enough.
		if(TextUtils.isEmpty(url))
		{
			return;
		}
		loadUrl(url, a_fallbackResId);
	}

	public void setImageFromTemplates(ArrayList<ChallengeTemplateImage> a_templateImages, int a_fallbackResId, int a_width)
	{
		String url = resolveTemplateUrl(a_templateImages, a_fallbackResId, a_width);
		if(TextUtils.isEmpty(url))
		{
			return;
		}

		loadUrl(url, a_fallbackResId);
	}

	public void setPinImageFromSizes(ArrayList<ImageSize> a_sizes)
	{
		// Load the pin image density url.
		String url = ImageSize.getPinDensityUrl(a_sizes, getLayoutParams().width);

		// Switch the url or imageview if needed.
		if(TextUtils.isEmpty(url))
		{
			setImageResource(R.drawable.content_pin);
		}
		else
		{
			loadUrl(url, R.drawable.content_pin);
		}
	}

	public void setImageFromSizeWithOptions(ImageSize a_size, int a_fallbackResId, int a_width, boolean... a_args)
	{
		if(a_size != null)
		{
			String url = resolveSizeUrl(a_size.photoSizes, a_fallbackResId, a_width);
			if(StringUtils.isNotEmpty(url))
			{
				// The varargs map by position: index 0 is center crop and index 1 is fit center,
				// and a missing flag is false. For example, (size, id, w, true) gives centerCrop
				// true and fitCenter false.
				loadUrlWithOptions(url, a_fallbackResId, a_args != null && a_args.length > 0 && a_args[0], a_args != null && a_args.length > 1 && a_args[1]);
				return;
			}
		}
		// Reached for a null size or an unresolved URL. Here the fallback is set even for a zero
		// id, and after a failed resolve it may be set a second time.
		setImageResource(a_fallbackResId);
	}

	public void loadUrlWithOptions(String a_url, int a_fallbackResId, boolean a_centerCrop, boolean a_fitCenter)
	{
		if (TextUtils.isEmpty(a_url))
			setImageResource(a_fallbackResId);
		else
		{
			RequestCreator creator = Picasso.get().load(a_url);
			// With fit center on, centerInside() is not applied, and fit() and centerCrop() are
			// applied only when center crop is also on.
			if(!a_fitCenter || a_centerCrop)
			{
				creator.fit();
			}
			if(a_centerCrop)
			{
				creator.centerCrop();
			}
			else if(!a_fitCenter)
			{
				// With both flags false the request gets fit() plus centerInside(), so the whole
				// image is scaled to lie inside the view.
				creator.centerInside();
			}
			if(a_fallbackResId > 0)
			{
				creator.placeholder(a_fallbackResId).error(a_fallbackResId);
			}
			creator.into(this);
		}

	}

	public void setImageFromSizesWithOptions(ArrayList<ImageSize> a_sizes, int a_fallbackResId, int a_width, boolean... a_args)
	{
		// A null list skips resolution and leaves the URL empty, so loadUrlWithOptions shows the
		// fallback. A non-null list that resolves to nothing returns early after the resolver's
		// fallback.
		String url = "";
		if(a_sizes != null)
		{
			url = resolveSizeUrl(a_sizes, a_fallbackResId, a_width);
			if(TextUtils.isEmpty(url))
			{
				return;
			}
		}
		loadUrlWithOptions(url, a_fallbackResId, a_args != null && a_args.length > 0 && a_args[0], a_args != null && a_args.length > 1 && a_args[1]);
	}

	public void setCroppedImageFromSize(ImageSize a_size, int a_fallbackResId, int a_width, boolean a_centerCrop)
	{
		// a_size must be non-null, since photoSizes is read without a check.
		String url = resolveSizeUrl(a_size.photoSizes, a_fallbackResId, a_width);
		if(TextUtils.isEmpty(url))
		{
			setImageResource(a_fallbackResId);
			return;
		}
		// noFade() skips Picasso's fade-in. Unlike loadUrl, this request sets no placeholder, only
		// an error drawable.
		RequestCreator creator = Picasso.get().load(url).fit().noFade();
		if(a_fallbackResId > 0)
		{
			creator.error(a_fallbackResId);
		}
		if(a_centerCrop)
		{
			creator.centerCrop();
		}
		creator.into(this);
	}

	public void set(ArrayList<ImageSize> a_sizes)
	{
		// Only a non-empty list starts a load, with no fallback drawable and always fit() plus
		// centerInside().
		if(a_sizes!=null && a_sizes.size() > 0)
		{
			String url = ImageSize.getPinDensityUrl(a_sizes, getLayoutParams().width);
			Picasso.get().load(url).fit().centerInside().into(this);
		}
	}

	public void setImageWithUri(Uri a_uri)
	{
		// The image is cropped to fill the view and appears without a fade.
		Picasso.get().load(a_uri).fit().noFade().centerCrop().into(this);
	}

	/**
	 * Loads density specific url for pin image from ImageSize array. If missing, loads pin fallback drawable.
	 * @param a_sizes ImageSize array.
	 */
	public void setPin(ArrayList<ImageSize> a_sizes)
	{
		String pinUrl = ImageSize.getPinDensityUrl(a_sizes, getLayoutParams().width);

		// Both flags false makes loadUrlWithOptions apply fit() and centerInside(), with the pin
		// drawable as placeholder and error image.
		if(TextUtils.isEmpty(pinUrl))
			setImageResource(R.drawable.content_pin);
		else
			loadUrlWithOptions(pinUrl, R.drawable.content_pin, false, false);
	}

	public DensityImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DensityImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}
}

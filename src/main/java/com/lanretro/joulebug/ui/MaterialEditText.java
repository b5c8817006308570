/*
 * Wraps an AppCompatEditText in a vertical LinearLayout and forwards text, input, IME and listener
 * calls to it. It also keeps a separate helper text view styled in the error colour and a plain
 * helper name string. Every constructor creates both child views before calling setupViews, which
 * styles them and adds the edit text to the layout.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.lanretro.joulebug.R;

import app.dialog.ViewIds;

import java.util.ArrayList;

public class MaterialEditText extends LinearLayout
{
	/**
	 * Only stored and returned; it starts as an empty string and nothing else in this class reads
	 * it.
	 */
	private String helperName;
	private final AppCompatTextView helperTextView;
	private final AppCompatEditText inputEditText;

	public MaterialEditText(Context a_context)
	{
		super(a_context);
		new ArrayList<>();
		helperName = "";
		inputEditText = new AppCompatEditText(a_context);
		helperTextView = new AppCompatTextView(a_context);
		setupViews();
	}

	public MaterialEditText(Context a_context, AttributeSet a_attrs)
	{
		super(a_context, a_attrs);
		new ArrayList<>();
		helperName = "";
		// The XML attributes go to the inner edit text, so attributes such as hint or inputType
		// set on this element apply to the field. The helper view gets no attributes.
		inputEditText = new AppCompatEditText(a_context, a_attrs);
		helperTextView = new AppCompatTextView(a_context);
		setupViews();
	}

	public MaterialEditText(Context a_context, AttributeSet a_attrs, int a_defStyleAttr)
	{
		super(a_context, a_attrs, a_defStyleAttr);
		new ArrayList<>();
		helperName = "";
		inputEditText = new AppCompatEditText(a_context, a_attrs, a_defStyleAttr);
		helperTextView = new AppCompatTextView(a_context);
		setupViews();
	}

	private int getDimenPixelSize(int a_resId)
	{
		return getResources().getDimensionPixelSize(a_resId);
	}

	private void setupViews()
	{
		setOrientation(VERTICAL);

		inputEditText.setId(ViewIds.generateId());
		helperTextView.setId(ViewIds.generateId());

		// Padding is in DP, get custom values based on density and apply
		inputEditText.setPadding(getDimenPixelSize(R.dimen.padding_small), getDimenPixelSize(R.dimen.padding_small), getDimenPixelSize(R.dimen.padding_small), getDimenPixelSize(R.dimen.padding_medium));
		helperTextView.setPadding(0, getDimenPixelSize(R.dimen.padding_very_small), 0, getDimenPixelSize(R.dimen.padding_very_small));

		helperTextView.setTextColor(getResources().getColor(R.color.text_material_error_color));
		// Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the helper text is 12 sp and follows the user's
		// font scale.
		helperTextView.setTextSize(2, 12.0F);
		// The font is read from the app's assets on every construction, so Roboto-Thin.ttf must
		// exist there or createFromAsset fails. Bold style is applied on top of it.
		helperTextView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Roboto-Thin.ttf"), Typeface.BOLD);

		// In the layout editor preview, a placeholder text stands in when there is no hint, so the
		// field is visible in the preview; at runtime this block is skipped.
		if(isInEditMode())
		{
			if (inputEditText.getHint() == null || inputEditText.getHint().length() == 0)
				inputEditText.setText(R.string.placeholder_text);
			if (helperTextView.getHint() == null || helperTextView.getHint().length() == 0)
				helperTextView.setText(R.string.placeholder_text);
		}

		addView(inputEditText);
	}

	public String getHelperName()
	{
		return helperName;
	}

	public void setHelperName(String a_name)
	{
		helperName = a_name;
	}

	/**
	 * Returns the field's live Editable, so changes made through it change the field's text.
	 */
	public Editable getInputText()
	{
		return inputEditText.getText();
	}

	public void setHelperText(int a_resId)
	{
		helperTextView.setText(a_resId);
	}

	public void setHelperText(String a_text)
	{
		helperTextView.setText(a_text);
	}

	public void setHelperTextVisibility(int a_visibility)
	{
		helperTextView.setVisibility(a_visibility);
	}

	public void setImeOptions(int a_options)
	{
		inputEditText.setImeOptions(a_options);
	}

	public void setInputText(String a_text)
	{
		inputEditText.setText(a_text);
	}

	public void setInputTextVisibility(int a_visibility)
	{
		inputEditText.setVisibility(a_visibility);
	}

	public void setInputType(int a_type)
	{
		inputEditText.setInputType(a_type);
	}

	public void setOnEditorActionListener(TextView.OnEditorActionListener a_listener)
	{
		inputEditText.setOnEditorActionListener(a_listener);
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener a_listener)
	{
		// Overridden so focus listeners attach to the inner edit text; focus changes on this
		// container itself are not reported.
		inputEditText.setOnFocusChangeListener(a_listener);
	}

	public void setTransformationMethod(PasswordTransformationMethod a_method)
	{
		inputEditText.setTransformationMethod(a_method);
	}

	/**
	 * Only the input field takes this typeface; the helper keeps its bold Roboto-Thin face.
	 */
	public void setTypeface(Typeface a_typeface)
	{
		inputEditText.setTypeface(a_typeface);
	}
}

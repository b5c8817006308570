/*
 * Lets the user choose imperial or metric units with two mutually exclusive check boxes and stores
 * the choice in the unit_measurements_metric preference, which defaults to metric. Checking either
 * box unchecks the other through onCheckedChanged, and tapping a row checks its box.
 */
package com.lanretro.joulebug.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lanretro.joulebug.R;

import app.main.AppState;

public class ImpactStatsUnitsActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private CheckBox imperialCheckBox;
	private CheckBox metricCheckBox;
	private View imperialRow;
	private View metricRow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setupActivity(savedInstanceState, true, R.layout.activity_impact_stats_units, 0);
		imperialCheckBox = (CheckBox) findViewById(R.id.imperial_units_checkbox);
		metricCheckBox = (CheckBox) findViewById(R.id.metric_units_checkbox);
		imperialRow = findViewById(R.id.imperial_units_row);
		metricRow = findViewById(R.id.metric_units_row);
		
		final boolean isMetric = AppState.getPrefs().getBoolean("unit_measurements_metric", true);
		imperialCheckBox.setOnCheckedChangeListener(this);
		metricCheckBox.setOnCheckedChangeListener(this);
		imperialRow.setOnClickListener(this);
		metricRow.setOnClickListener(this);
		// Setting the boxes after the listeners are attached lets onCheckedChanged run for any
		// state change, locking the checked option.
		imperialCheckBox.setChecked(!isMetric);
		metricCheckBox.setChecked(isMetric);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if ((imperialCheckBox == buttonView)) {
			// The checked box and its row become unclickable, so the only selection cannot be
			// cleared by tapping it; the lock is released when the other box gets checked.
			imperialCheckBox.setClickable(!isChecked);
			imperialRow.setClickable(!isChecked);
			// Setting the other box re-enters this method for that box; setChecked fires only on a
			// real change, so the back-and-forth stops after one step.
			metricCheckBox.setChecked(!isChecked);
		} else {
			metricRow.setClickable(!isChecked);
			metricCheckBox.setClickable(!isChecked);
			imperialCheckBox.setChecked(!isChecked);
		}
		// The metric box's state is written after both boxes have settled, so the stored value
		// matches the screen.
		final boolean isMetric = metricCheckBox.isChecked();
		AppState.getPrefs().edit().putBoolean("unit_measurements_metric", isMetric).apply();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imperial_units_row:
			if (!imperialCheckBox.isChecked()) {
				imperialCheckBox.setChecked(true);
			}
			break;
		case R.id.metric_units_row:
			if (!metricCheckBox.isChecked()) {
				metricCheckBox.setChecked(true);
			}
			break;
		}
	}

}

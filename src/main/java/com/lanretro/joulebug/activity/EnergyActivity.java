/*
 * Lets the user edit the energy parameters of the profile's first residence and posts them to the
 * server. onCreate first fills the spinners in populateSpinners, then selects items in
 * fillFormFromProfile from the stored residence, or from defaults. The space-heating-fuel listener
 * rebuilds the heating-system list each time the fuel changes. It applies a saved system position
 * once, through systemPosition and pendingSystemRestore, and snapshots the form into
 * savedResidences. buildResidenceFromForm turns the displayed labels into codes, and both
 * saveResidence and hasUnsavedChanges use it. Completion of request id 603 stores the returned
 * user and closes the screen; its error hides the progress overlay.
 */
package com.lanretro.joulebug.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.EnergyParameters;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.Residences;

import api.ApiRequests;
import api.MultipartRequestBuilder;

import app.main.AppState;
import app.main.AppUtils;

import config.AppConfig;

import app.dialog.DialogHelper;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Arrays;

/** Screen for editing the home energy parameters. */
public class EnergyActivity extends BaseActivity {
	
	/** The Energy settings layout. */
	private View energySettingsLayout;
	/** The size spinner. */
	private Spinner sizeSpinner;
	/** The zip text. */
	private EditText zipText;
	/** The occupants spinner. */
	private Spinner occupantsSpinner;
	/** The year spinner. */
	private Spinner yearSpinner;
	/** The space heating fuel spinner. */
	private Spinner spaceHeatingFuelSpinner;
	/** The space heating system spinner. */
	private Spinner spaceHeatingSystemSpinner;
	/** The water heating fuel spinner. */
	private Spinner waterHeatingFuelSpinner;
	/** The window type spinner. */
	private Spinner windowTypeSpinner;
	/** The ac system spinner. */
	private Spinner acSystemSpinner;
	/** The laundry switch. */
	private Switch laundrySwitch;
	/** The system position. */
	private int systemPosition;
	/** The pending system restore. */
	private boolean pendingSystemRestore;
	/** The saved residences. */
	private Residences savedResidences;
	
	/** The on form touch listener. */
	private final View.OnTouchListener touchListener = (view, motionEvent) -> onFormTouched(view, motionEvent);
	
	/**
	 * Checks whether the parameters differ.
	 *
	 * @param referenceResidences the reference residences
	 * @param reference the reference
	 * @param currentResidence the current residence
	 * @param current the current
	 * @return the boolean
	 */
	private boolean parametersChanged(Residences referenceResidences, EnergyParameters reference, Residences currentResidence, EnergyParameters current)
	{
		// The zip is compared only when the reference residence has an address; a null reference
		// zip counts as empty. Other string fields are compared with equals, so a null one throws.
		if (referenceResidences.address != null && !(referenceResidences.address.zip == null ? "" : referenceResidences.address.zip).equals(currentResidence.address.zip))
		{
			return true;
		}
		
		// Numeric fields compare by value. The first field that differs returns true, and if every
		// earlier field matches, laundry decides the result.
		if (reference.homeSize != current.homeSize)
		{
			return true;
		}
		
		if (reference.numOccupants != current.numOccupants)
		{
			return true;
		}
		
		if (reference.yearBuilt != current.yearBuilt)
		{
			return true;
		}
		
		if (!reference.spaceHeatingFuel.equals(current.spaceHeatingFuel))
		{
			return true;
		}
		
		if (!reference.spaceHeatingSystem.equals(current.spaceHeatingSystem))
		{
			return true;
		}
		
		if (!reference.waterHeatingFuel.equals(current.waterHeatingFuel))
		{
			return true;
		}
		
		if (!reference.windowType.equals(current.windowType))
		{
			return true;
		}
		
		if (!reference.acSystem.equals(current.acSystem))
		{
			return true;
		}
		
		return reference.laundry != current.laundry;
	}
	
	/**
	 * Has unsaved changes in energy parameters.
	 */
	private boolean hasUnsavedChanges()
	{
		// The form is rebuilt on each call, so the comparison uses the spinner selections at the
		// moment it runs.
		Residences currentResidence = buildResidenceFromForm();
		EnergyParameters currentParameters = currentResidence.energyParameters;
		// When the profile has a residence, the first one is the reference, which is the same one
		// fillFormFromProfile loaded.
		if (AppState.profile != null && AppState.profile.residences.size() > 0)
		{
			Residences referenceResidences = AppState.profile.residences.get(0);
			EnergyParameters referenceParameters = referenceResidences.energyParameters;
			return parametersChanged(referenceResidences, referenceParameters, currentResidence, currentParameters);
		}
		else if (AppState.profile != null && AppState.profile.residences.size() == 0)
		{
			// With a profile but no residences, the reference is the snapshot the fuel listener
			// took on its last run.
			return parametersChanged(savedResidences, savedResidences.energyParameters, currentResidence, currentParameters);
		}
		// Without a profile, the form never counts as changed.
		return false;
	}
	
	/**
	 * Build residence from form.
	 *
	 * @return the residences
	 */
	private Residences buildResidenceFromForm()
	{
		Residences r = new Residences();
		EnergyParameters p = new EnergyParameters();

		// These fields hold the displayed spinner labels at first; the switches below replace the
		// known labels with codes.
		p.spaceHeatingFuel = spaceHeatingFuelSpinner.getSelectedItem().toString();
		p.spaceHeatingSystem = spaceHeatingSystemSpinner.getSelectedItem().toString();
		p.waterHeatingFuel = waterHeatingFuelSpinner.getSelectedItem().toString();
		p.windowType = windowTypeSpinner.getSelectedItem().toString();
		p.acSystem = acSystemSpinner.getSelectedItem().toString();
		// The fields are assigned in order, so a parse failure skips the remaining assignments,
		// including the zip, and leaves them at their defaults.
		try {
			p.homeSize = Integer.valueOf(sizeSpinner.getSelectedItem().toString());
			p.numOccupants = Integer.valueOf(occupantsSpinner.getSelectedItem().toString());
			p.yearBuilt = Integer.valueOf(yearSpinner.getSelectedItem().toString());
			r.address.zip = zipText.getText().toString();
		} catch (NumberFormatException e) {
			AppState.recordException(e);
		}

		// A label with no matching case is kept as displayed. For example "Natural Gas" becomes
		// "Gas", and fillFormFromProfile later matches "Gas" back to index 1.
		switch (p.spaceHeatingFuel) {
			case "Electricity":
				p.spaceHeatingFuel = "Electric";
				break;
			case "Natural Gas":
				p.spaceHeatingFuel = "Gas";
				break;
			case "Fuel Oil":
				p.spaceHeatingFuel = "FuelOil";
				break;
			case "LPG or Propane":
				p.spaceHeatingFuel = "LPG";
				break;
		}
		
		// These codes are the substrings fillFormFromProfile searches for when it restores the
		// system spinner.
		switch (p.spaceHeatingSystem) {
			case "Furnace (with air vents)":
				p.spaceHeatingSystem = "Furnace";
				break;
			case "Boiler (with radiators)":
				p.spaceHeatingSystem = "Boiler";
				break;
			case "Electric Heat Pump":
				p.spaceHeatingSystem = "HeatPump";
				break;
			// This label matches the one used by the fuel listener ("Baseboard,
			// Electrical Resistance, or Space Heater"), so that item is converted.
			case "Baseboard, Electrical Resistance, or Space Heater":
				p.spaceHeatingSystem = "Baseboard";
				break;
		}
		
		switch (p.waterHeatingFuel) {
			case "Electricity":
				p.waterHeatingFuel = "Electric";
				break;
			case "Natural Gas":
				p.waterHeatingFuel = "Gas";
				break;
			case "Fuel Oil":
				p.waterHeatingFuel = "FuelOil";
				break;
			case "LPG or Propane":
				p.waterHeatingFuel = "LPG";
				break;
		}
		
		// The pane and AC codes match the contains checks in fillFormFromProfile, so a saved value
		// round-trips to the same index.
		switch (p.windowType) {
			case "Single Pane":
				p.windowType = "SinglePane";
				break;
			case "Double Pane":
				p.windowType = "DoublePane";
				break;
			case "Triple Pane":
				p.windowType = "TriplePane";
				break;
		}

		switch (p.acSystem) {
			case "Central AC":
				p.acSystem = "Central";
				break;
			case "Window/Wall AC Units":
				p.acSystem = "Window";
				break;
			case "No AC":
				p.acSystem = "None";
				break;
		}
		
		p.laundry = laundrySwitch.isChecked();
		
		r.energyParameters = p;
		
		return r;
	}
	
	/**
	 * Hides the keyboard when the form is touched.
	 *
	 * @param view the view
	 * @param motionEvent the motion event
	 */
	private boolean onFormTouched(View view, MotionEvent motionEvent) {
		// Returning false leaves the touch unconsumed, so the spinners still open after the
		// keyboard is hidden.
		AppUtils.hideKeyboard(this, view);
		return false;
	}
	
	/**
	 * Unsaved dialog save clicked.
	 *
	 */
	private void onSaveClicked(DialogInterface dialog, int which)
	{
		// The dialog does not close the screen here; finish runs when request 603 completes.
		saveResidence();
	}
	
	/**
	 * Unsaved dialog discard clicked.
	 *
	 */
	private void onDiscardClicked(DialogInterface dialog, int which)
	{
		// Discarding closes the screen without sending anything.
		dialog.dismiss();
		finish();
	}
	
	/**
	 * Build discard changes dialog.
	 *
	 * @return the alert dialog
	 */
	private AlertDialog buildUnsavedChangesDialog()
	{
		DialogInterface.OnClickListener saveAction = (dialog, which) -> onSaveClicked(dialog, which);
		DialogInterface.OnClickListener discardAction = (dialog, which) -> onDiscardClicked(dialog, which);
		// Save is the positive action and discard the negative one, with localized button labels.
		return DialogHelper.createConfirmDialog(AppConfig.unsavedTitle,
				AppConfig.unsavedMessage, AppState.getLocalizedString(R.string.save, getResources()), AppState.getLocalizedString(R.string.discard, getResources()), this, saveAction, discardAction);
	}
	
	/**
	 * Populate spinners.
	 */
	private void populateSpinners()
	{
		// Sizes run from 500 to 5000 in steps of 250, which gives 19 items, so a size maps to
		// index size / 250 - 2. For example, 1500 maps to 4.
		ArrayList<Object> sizeList = new ArrayList<>();
		int home_size = 500;
		int i = home_size;
		while (i <= 5000){
			sizeList.add(i);
			i = i + 250;
		}
		ArrayAdapter<Object> sizeSpinnerArrayAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, sizeList);
		sizeSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sizeSpinner.setAdapter(sizeSpinnerArrayAdapter);

		// Occupants run from 1 to 10, so a count maps to index count - 1.
		ArrayList<Object> occupantsList = new ArrayList<>();
		int home_occupants = 1;
		int j = home_occupants;
		while (j <= 10){
			occupantsList.add(j);
			j = j + 1;
		}
		ArrayAdapter<Object> occupantsSpinnerArrayAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, occupantsList);
		occupantsSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		occupantsSpinner.setAdapter(occupantsSpinnerArrayAdapter);

		// Years run from 1900 to 2010 in steps of 5, which gives indices 0 to 22. The current year
		// is appended at index 23.
		ArrayList<Object> yearList = new ArrayList<>();
		int home_year = 1900;
		int k = home_year;
		while (k <= 2010){
			yearList.add(k);
			k = k + 5;
		}
		yearList.add(DateTime.now().getYear());
		ArrayAdapter<Object> yearSpinnerArrayAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, yearList);
		yearSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		yearSpinner.setAdapter(yearSpinnerArrayAdapter);

		// Both fuel spinners share one adapter, so their items and indices are the same.
		ArrayList<Object> fuelList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.fuel_types)));
		ArrayAdapter<Object> fuelSpinnerArrayAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, fuelList);
		fuelSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spaceHeatingFuelSpinner.setAdapter(fuelSpinnerArrayAdapter);
		waterHeatingFuelSpinner.setAdapter(fuelSpinnerArrayAdapter);

		// The window and AC item orders must match the indices fillFormFromProfile selects: 0, 1
		// and 2.
		ArrayList<Object> windowsList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.window_panes)));
		ArrayAdapter<Object> windowsSpinnerArrayAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, windowsList);
		windowsSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		windowTypeSpinner.setAdapter(windowsSpinnerArrayAdapter);

		ArrayList<Object> airList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.air_conditioning_system)));
		ArrayAdapter<Object> airSpinnerArrayAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, airList);
		airSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		acSystemSpinner.setAdapter(airSpinnerArrayAdapter);

	}
	
	/**
	 * Validates the zip code and sends the residence settings.
	 */
	private void saveResidence()
	{
		// Without a profile there is no id to post under, so nothing is sent.
		if (AppState.profile == null)
		{
			return;
		}
		Residences residences = buildResidenceFromForm();
		// The zip is accepted when it is empty or exactly five characters long; its characters are
		// not checked. For example, "1234" shows the toast and sends nothing.
		if (residences.address.zip.isEmpty() || residences.address.zip.length() == 5) {
			MultipartRequestBuilder requestBuilder = ApiRequests.updateResidenceSettings(AppState.profile.id,
					residences);
			AppState.getRequestManager().postForm(requestBuilder, this);
			// The overlay stays visible until request 603 completes and the screen closes, or
			// until onError hides it.
			findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
		} else{
			Toast.makeText(getApplicationContext(),AppState.getLocalizedString(R.string.invalid_zip_code, getResources()),Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * Read saved profile energy parameters and initialize the form fields.
	 */
	private void fillFormFromProfile()
	{
		if (AppState.profile != null && AppState.profile.residences.size() > 0)
		{
			Residences res = AppState.profile.residences.get(0);
			EnergyParameters params = res.energyParameters;
			if (res.address != null && res.address.zip != null)
			{
				zipText.setText(res.address.zip);
			}
			// This inverts the size list. For example, 1500 / 250 - 2 = 4, which is the item for
			// 1500.
			int index = (params.homeSize / 250) - 2;
			sizeSpinner.setSelection(index);
			occupantsSpinner.setSelection(params.numOccupants - 1);
			// Year items are 1900, 1905, ... 2010, and the current year comes last. A year on the
			// 5-year grid selects its own item. A year off the grid rounds up to the next item;
			// for example 1987 gives index 17 + 1 = 18, which is 1990. A year after 2010 selects
			// the last item.
			int year_index = ((params.yearBuilt - 1900) / 5);
			int lastYearIndex = yearSpinner.getCount() - 1;
			if ((params.yearBuilt - 1900) % 5 != 0){
				yearSpinner.setSelection(Math.min(year_index + 1, lastYearIndex));
			} else {
				yearSpinner.setSelection(Math.min(year_index, lastYearIndex));
			}

			// The checks use contains on the stored codes, and the first match wins.
			if (params.spaceHeatingFuel.contains("Electric")){
				spaceHeatingFuelSpinner.setSelection(0);
			} else if (params.spaceHeatingFuel.contains("Gas")){
				spaceHeatingFuelSpinner.setSelection(1);
			} else if (params.spaceHeatingFuel.contains("FuelOil")){
				spaceHeatingFuelSpinner.setSelection(2);
			} else if (params.spaceHeatingFuel.contains("LPG")){
				spaceHeatingFuelSpinner.setSelection(3);
			}


			if (params.spaceHeatingSystem.contains("Furnace")){
				spaceHeatingSystemSpinner.setSelection(0);
			} else if (params.spaceHeatingSystem.contains("Boiler")){
				spaceHeatingSystemSpinner.setSelection(1);
			} else if (params.spaceHeatingSystem.contains("HeatPump")){
				spaceHeatingSystemSpinner.setSelection(1);
			} else if (params.spaceHeatingSystem.contains("Baseboard")){
				spaceHeatingSystemSpinner.setSelection(2);
			}
			// The fuel listener replaces the system spinner's adapter after the fuel is selected,
			// which drops this selection. The position is kept here and applied once in the
			// listener.
			systemPosition = spaceHeatingSystemSpinner.getSelectedItemPosition();
			pendingSystemRestore = true;

			if (params.waterHeatingFuel.contains("Electric")){
				waterHeatingFuelSpinner.setSelection(0);
			} else if (params.waterHeatingFuel.contains("Gas")){
				waterHeatingFuelSpinner.setSelection(1);
			} else if (params.waterHeatingFuel.contains("FuelOil")){
				waterHeatingFuelSpinner.setSelection(2);
			} else if (params.waterHeatingFuel.contains("LPG")){
				waterHeatingFuelSpinner.setSelection(3);
			}

			if (params.windowType.contains("SinglePane")){
				windowTypeSpinner.setSelection(0);
			} else if (params.windowType.contains("DoublePane")){
				windowTypeSpinner.setSelection(1);
			} else if (params.windowType.contains("TriplePane")){
				windowTypeSpinner.setSelection(2);
			}

			if (params.acSystem.contains("Central")){
				acSystemSpinner.setSelection(0);
			} else if (params.acSystem.contains("Window")){
				acSystemSpinner.setSelection(1);
			} else if (params.acSystem.contains("None")){
				acSystemSpinner.setSelection(2);
			}

			if (params.laundry){
				laundrySwitch.setChecked(true);
			} else {
				laundrySwitch.setChecked(false);
			}

		}
		else
		{
			// Defaults for a profile with no residence: size index 5 is 1750, occupants index 2 is
			// 3, and year index 15 is 1975.
			sizeSpinner.setSelection(5);
			occupantsSpinner.setSelection(2);
			yearSpinner.setSelection(15);
			spaceHeatingFuelSpinner.setSelection(1);
			spaceHeatingSystemSpinner.setSelection(0);
			waterHeatingFuelSpinner.setSelection(0);
			windowTypeSpinner.setSelection(1);
			acSystemSpinner.setSelection(0);
			laundrySwitch.setChecked(true);
		}
	}
	
@Override
	public void onBackPressed()
	{
		// The change flag and the dialog are both set before the base handler runs.
		setHasChanges(hasUnsavedChanges());
		unsavedChangesDialog = buildUnsavedChangesDialog();
		super.onBackPressed();
	}
	
@Override
	public void onComplete(int requestId, String results)
	{
		// Only the settings request is handled here; every id still reaches the base handler.
		if (requestId == 603)
		{
			Profile resultProfile = (Profile) AppUtils.parseJson(Profile.class, results, false);
			// The first user of the parsed response is stored. A null parse or an empty user list
			// stores nothing.
			if (resultProfile != null && !resultProfile.response.users.isEmpty())
			{
				AppUtils.storeUser(this, resultProfile.response.users.get(0).toString());
			}
			// The screen closes whether or not a user was stored.
			finish();
		}
		super.onComplete(requestId, results);
	}
	
@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The layout must be set before any findViewById call below.
		setupActivity(savedInstanceState, true, R.layout.activity_energy, R.menu.activity_team_edit);

		energySettingsLayout = findViewById(R.id.energySettingsLayout);
		zipText = (EditText) findViewById(R.id.zip_text);
		sizeSpinner = (Spinner) findViewById(R.id.size_list);
		occupantsSpinner = (Spinner) findViewById(R.id.occup_list);
		yearSpinner = (Spinner) findViewById(R.id.year_list);
		spaceHeatingFuelSpinner = (Spinner) findViewById(R.id.fuel_list);
		spaceHeatingSystemSpinner = (Spinner) findViewById(R.id.system_list);
		waterHeatingFuelSpinner = (Spinner) findViewById(R.id.water_list);
		windowTypeSpinner = (Spinner) findViewById(R.id.window_list);
		acSystemSpinner = (Spinner) findViewById(R.id.ac_list);
		laundrySwitch = (Switch) findViewById(R.id.laundry_switch);

		setScrollView((ObservableScrollView) findViewById(R.id.energy_settings_scroll_view));

		// Spinners get their adapters before fillFormFromProfile runs, because the selections
		// index into those lists.
		populateSpinners();
		fillFormFromProfile();

		// Touching the layout or one of the listed spinners hides the keyboard opened by the zip
		// field.
		energySettingsLayout.setOnTouchListener(touchListener);

		sizeSpinner.setOnTouchListener(touchListener);
		occupantsSpinner.setOnTouchListener(touchListener);
		yearSpinner.setOnTouchListener(touchListener);
		spaceHeatingFuelSpinner.setOnTouchListener(touchListener);
		spaceHeatingSystemSpinner.setOnTouchListener(touchListener);
		waterHeatingFuelSpinner.setOnTouchListener(touchListener);
		windowTypeSpinner.setOnTouchListener(touchListener);

		spaceHeatingFuelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Spinner spinner = (Spinner) parent;
				ArrayList<Object> systemList = new ArrayList<>();
				// The fuel label picks the system list: Electricity gives three items, Natural Gas
				// and Fuel Oil give two, and LPG or Propane gives one. Any other label leaves the
				// list empty.
				if (spinner.getSelectedItem().toString().equals("Electricity")){
					systemList.add("Furnace (with air vents)");
					systemList.add("Electric Heat Pump");
					systemList.add("Baseboard, Electrical Resistance, or Space Heater");
				} else if (spinner.getSelectedItem().toString().equals("Natural Gas")){
					systemList = new ArrayList<>();
					systemList.add("Furnace (with air vents)");
					systemList.add("Boiler (with radiators)");
				} else if (spinner.getSelectedItem().toString().equals("Fuel Oil")){
					systemList = new ArrayList<>();
					systemList.add("Furnace (with air vents)");
					systemList.add("Boiler (with radiators)");
				} else if (spinner.getSelectedItem().toString().equals("LPG or Propane")){
					systemList = new ArrayList<>();
					systemList.add("Furnace (with air vents)");
				}
				// A new adapter is built on each selection, so the system spinner always shows
				// only the systems for the current fuel.
				ArrayAdapter<Object> systemSpinnerArrayAdapter = new ArrayAdapter<>(parent.getContext(),android.R.layout.simple_spinner_item, systemList);
				systemSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spaceHeatingSystemSpinner.setAdapter(systemSpinnerArrayAdapter);

				// The restore runs only on the first selection after fillFormFromProfile. Later
				// fuel changes keep whatever position the new adapter starts at.
				if (pendingSystemRestore){
					spaceHeatingSystemSpinner.setSelection(systemPosition);
					pendingSystemRestore = false;
				}

				// The snapshot is taken after the system list is rebuilt, so it is the reference
				// hasUnsavedChanges uses when the profile has no residence.
				savedResidences = buildResidenceFromForm();

			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// This menu item acts as the save button and runs the same validation and post as the
		// dialog's save action.
		if (id == R.id.challenge_team_join_edit)
		{
			saveResidence();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onError(int requestId, String errorString, String errorCode)
	{
		if (requestId == 603)
		{
			// The progress overlay is hidden on the UI thread so the form can be used again after
			// a failed save.
			runOnUiThread(() -> findViewById(R.id.progress_layout).setVisibility(View.GONE));
		}
		super.onError(requestId, errorString, errorCode);
	}

	}

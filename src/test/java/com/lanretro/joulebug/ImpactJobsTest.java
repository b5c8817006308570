/*
 * Robolectric tests of the impact screens. Most of them save a sign-in, start the app from the
 * launcher, go through the drawer to a screen and read back what its views show as a list of
 * texts. Each click is followed by open, which takes the intent the click started, checks its
 * target class and builds that activity from it, so one screen leads to the next as it does in the
 * app. Screens that fill in after a server reply are polled with waitUntil. The unit preference
 * lives in AppState across tests, so it is reset before each one, and the last test calls the
 * conversion code directly with no screen.
 */
package com.lanretro.joulebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lanretro.joulebug.activity.EnergyActivity;
import com.lanretro.joulebug.activity.ImpactConversionsActivity;
import com.lanretro.joulebug.activity.ImpactStatsUnitsActivity;
import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.activity.SettingsActivity;
import com.lanretro.joulebug.data.ImpactConversion;
import com.lanretro.joulebug.data.ImpactStatType;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.main.AppState;

/**
 * Impact totals, conversions, units and the home energy profile. Fay (seed) logged a 20-minute
 * shower and a 25-mile ride: 50 gal of water, 4 kWh, $13.50 and 10 kg of CO2; she follows Chen.
 */
public class ImpactJobsTest extends AppTestBase {

    /** AppState keeps its preferences across tests; start each one with the default (metric) units. */
    @Before
    public void metricUnits() {
        // commit writes the removal before it returns, so the profile built next already reads the
        // metric default.
        AppState.getPrefs().edit().remove("unit_measurements_metric").commit();
    }

    @Test
    public void profileShowsImpactTotalsOfQuantityBuzzes() throws Exception {
        // The tiles read as label, figure, unit, tile by tile; water is shown in liters, 50 gal ×
        // 3.785 ≈ 189.3. Comparing the whole list also fixes the order of the tiles.
        assertEquals(Arrays.asList("Water", "189.3", "LITERS", "Energy", "4", "KILOWATT-HOURS",
                "Money", "13.5", "DOLLARS", "CO2", "10", "KILOGRAMS"), shownTexts(impactTiles(openProfile())));
    }

    @Test
    public void conversionsForYouFriendsAndEveryoneWithSuggestionsAndShare() throws Exception {
        ViewGroup tiles = impactTiles(openProfile());
        // The fourth tile is CO2, so the conversions open on the CO2 figures.
        ImpactConversionsActivity conversions = open(tiles.getChildAt(3), ImpactConversionsActivity.class);
        // The friends' total is 10.5 kg, which the test expects shown as 11, with 26.25 miles
        // shown as 26 and 1,312.5 charges as 1,313.
        View screen = conversions.getWindow().getDecorView();
        // 10 kg over 0.4 kg a mile and 0.008 kg a phone charge; friends add Chen's 0.5 kg.
        waitUntil("three pages and suggested pins", () -> shownTexts(screen).containsAll(Arrays.asList(
                "You have saved", "10", "25", "1,250", "You and your friends have saved", "11", "26", "1,313",
                "Everyone has saved", "Compost food scraps")));
        // There is one such line per page: yours, your friends' and everyone's.
        assertEquals(3, Collections.frequency(shownTexts(screen), "That's like charging"));
        assertFalse(shownTexts(screen).contains("Ride a bike instead of driving"));
        // performIdentifierAction runs the share item's handler as a tap would, and it returns
        // true only when an item with that id was found and run.
        assertTrue(conversions.toolbar.getMenu().performIdentifierAction(R.id.share_impact_conversion, 0));
        // The started intent carries the share in EXTRA_INTENT, as a chooser does, and its text is
        // what gets shared.
        Intent share = shadowOf(conversions).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("10 kilograms of CO2"));
    }

    /** Chen follows Ana, who has saved no water: Chen's water still adds up on the Friends page. */
    @Test
    public void friendWithoutFigureOfTappedTypeCountsAsNone() throws Exception {
        // This test signs in with a different account from the one the other tests use.
        saveSignIn("chen@example.com", "compost!");
        ViewGroup tiles = impactTiles(open(drawerEntry(startFromLauncher(PinActivity.class), "Profile"), ProfileActivity.class));
        View water = null;
        // The last tile whose texts include Water is kept; if none does, water stays null and the
        // click in open fails.
        for (int i = 0; i < tiles.getChildCount(); i++) {
            if (shownTexts(tiles.getChildAt(i)).contains("Water")) water = tiles.getChildAt(i);
        }
        // indexOfSubList needs these six texts in a row, so the figure must come straight after
        // the friends heading.
        View screen = open(water, ImpactConversionsActivity.class).getWindow().getDecorView();
        // 5 gal is 19 liters, 10 glasses of 0.5 gal.
        waitUntil("Chen's water on the friends page", () -> Collections.indexOfSubList(shownTexts(screen),
                Arrays.asList("You and your friends have saved", "19", "liters", "That's the same as", "That's", "10")) >= 0);
    }

    @Test
    public void imperialUnitsConvertShownFigures() throws Exception {
        PinActivity pins = signInAndLaunch();
        SettingsActivity settings = open(drawerEntry(pins, "Settings"), SettingsActivity.class);
        ImpactStatsUnitsActivity units = open(settings.findViewById(R.id.settings_units), ImpactStatsUnitsActivity.class);
        // The profile opened next is expected to show the figures in the units picked by this
        // click.
        units.findViewById(R.id.imperial_units_row).performClick();
        List<String> shown = shownTexts(impactTiles(open(drawerEntry(pins, "Profile"), ProfileActivity.class)));
        // Only water and CO2 change: the 50 gal stay as entered, and 10 kg × 2.2046 ≈ 22 lb.
        // Energy and money keep the same figures and units.
        assertEquals(Arrays.asList("Water", "50", "GALLONS", "Energy", "4", "KILOWATT-HOURS",
                "Money", "13.5", "DOLLARS", "CO2", "22", "POUNDS"), shown);
    }

    @Test
    public void energyProfileSavedAndBackAfterRestart() throws Exception {
        EnergyActivity energy = openEnergy();
        EditText zip = energy.findViewById(R.id.zip_text);
        // Three digits are too few, so the save below must refuse them.
        zip.setText("021");
        // Runs the toolbar item with this id, which the test expects to check and save the form.
        energy.toolbar.getMenu().performIdentifierAction(R.id.challenge_team_join_edit, 0);
        assertEquals("Please enter a valid zip code.", ShadowToast.getTextOfLatestToast());
        // The screen stays open after the refused save.
        assertFalse(energy.isFinishing());

        // A valid zip, then spinner positions chosen so that the string read back below has known
        // values.
        zip.setText("02139");
        ((Spinner) energy.findViewById(R.id.fuel_list)).setSelection(0);
        ((Spinner) energy.findViewById(R.id.system_list)).setSelection(1);
        ((Spinner) energy.findViewById(R.id.size_list)).setSelection(6);
        ((Spinner) energy.findViewById(R.id.window_list)).setSelection(2);
        ((Spinner) energy.findViewById(R.id.ac_list)).setSelection(2);
        ((Switch) energy.findViewById(R.id.laundry_switch)).setChecked(false);
        Spinner year = energy.findViewById(R.id.year_list);
        year.setSelection(year.getCount() - 1); // the current year, past the 5-year steps
        // The form is read back before leaving, so the same string can be compared after a fresh
        // start.
        String entered = form(energy);
        // The fields follow form's order: zip, size, occupants, year, fuel, system, water, window,
        // AC, laundry. Occupants and water were not set here, so they show their defaults.
        assertEquals("02139|2000|3|" + Year.now() + "|Electricity|Electric Heat Pump|Electricity|Triple Pane|No AC|false", entered);
        // Going back with unsaved edits asks first instead of leaving.
        energy.onBackPressed();
        AlertDialog unsaved = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shownTexts(unsaved.getWindow().getDecorView()).contains("Unsaved Changes"));
        // The positive button saves, and the screen finishes once the save is done.
        unsaved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the saved settings", energy::isFinishing);

        // A new sign-in and a new energy screen, so the values can only come from what was saved.
        assertEquals(entered, form(openEnergy()));
    }

    @Test
    public void kilometreStatMatchesKilometreConversion() {
        Gson gson = new Gson();
        // Gson's fromJson reads leniently, so the unquoted names and single quotes parse.
        ImpactStatType stat = gson.fromJson("{impactType: 'distance', value: 10, unit: {symbol: 'km'}}", ImpactStatType.class);
        ImpactConversion lap = gson.fromJson("{impactType: 'distance', value: 2, unit: {symbol: 'km'}}", ImpactConversion.class);
        // The stat and the conversion share a type and a unit, so the conversion is kept: 10 km
        // over 2 km gives 5.
        ArrayList<ImpactConversion> shown = ImpactConversion.conversionsForImpactStatOfType(stat, new ArrayList<>(List.of(lap)));
        assertEquals(1, shown.size());
        assertEquals(5.0, shown.get(0).value, 1e-9);
    }

    /** A fresh start of the app, signed in as Fay (the sign-in reads her profile from the server). */
    private PinActivity signInAndLaunch() throws Exception {
        saveSignIn("fay@example.com", "watts4all");
        return startFromLauncher(PinActivity.class);
    }

    private ProfileActivity openProfile() throws Exception {
        PinActivity pins = signInAndLaunch();
        return open(drawerEntry(pins, "Profile"), ProfileActivity.class);
    }

    /**
     * Waits for exactly four tiles; reading earlier could find the container missing or empty.
     */
    private static ViewGroup impactTiles(ProfileActivity profile) {
        // The tiles' container is laid out when the profile's reply arrives, which may be after setup.
        waitUntil("the impact tiles", () -> profile.findViewById(R.id.impact_stats_container) != null
                && ((ViewGroup) profile.findViewById(R.id.impact_stats_container)).getChildCount() == 4);
        return profile.findViewById(R.id.impact_stats_container);
    }

    private EnergyActivity openEnergy() throws Exception {
        SettingsActivity settings = open(drawerEntry(signInAndLaunch(), "Settings"), SettingsActivity.class);
        // The energy form is reached through Settings, each time after a fresh sign-in and launch.
        return open(settings.findViewById(R.id.settings_energy), EnergyActivity.class);
    }

    /** The form as shown: zip, then each spinner's item, then the laundry switch. */
    private static String form(Activity energy) {
        StringBuilder shown = new StringBuilder(((TextView) energy.findViewById(R.id.zip_text)).getText());
        for (int id : new int[]{R.id.size_list, R.id.occup_list, R.id.year_list, R.id.fuel_list, R.id.system_list,
                R.id.water_list, R.id.window_list, R.id.ac_list}) {
            // getSelectedItem is appended by its toString, so each spinner shows up as the text of
            // its item.
            shown.append('|').append(((Spinner) energy.findViewById(id)).getSelectedItem());
        }
        return shown.append('|').append(((Switch) energy.findViewById(R.id.laundry_switch)).isChecked()).toString();
    }

    /** Clicks the view and starts the screen it opens. */
    private static <T extends Activity> T open(View clicked, Class<T> expected) {
        // performClick returns false when the view has no click listener, and the test fails here
        // first.
        assertTrue(clicked.performClick());
        // The clicked view's context must be the activity itself; the intent is taken from that
        // activity's queue of started screens.
        Intent next = shadowOf((Activity) clicked.getContext()).getNextStartedActivity();
        assertNotNull("nothing opened", next);
        // Class names are compared, so an intent with no component would throw here instead of
        // failing the check.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // setup runs create, start and resume with the captured intent, so the new screen gets the
        // extras the app passed.
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}

/*
 * Maps between measurement units and their display text. The constructor takes a unit, sets a
 * symbol and reads singular, plural and short localized names through AppState. getUnit goes the
 * other way, reading the symbol back into a unit, and the display-name methods choose among these
 * strings by quantity. Because the constructor stores the symbol and getUnit parses it, the two
 * must agree for a unit to survive the round trip.
 */
package com.lanretro.joulebug.data;

import android.text.TextUtils;

import com.lanretro.joulebug.R;

import units.CustomUnits;

import java.io.Serializable;

import javax.measure.Unit;

import app.main.AppState;

import systems.uom.common.USCustomary;

import javax.measure.MetricPrefix;
import tech.units.indriya.unit.Units;

import tech.units.indriya.AbstractUnit;

public class ImpactUnit implements Serializable {

    /**
     * Read back by getUnit. For pound, gallon, mile, kilometre and calorie it is a fixed literal
     * that getUnit's lower-cased matching recognises.
     */
    public String symbol;
    public String name;
    /**
     * Set only for the dollar unit, where it is "$"; it is null otherwise.
     */
    public String currencySymbol;
    public String namePlural;
    public String translatedSymbol;

    /**
     * Units are compared with equals, and a unit matching none of the branches leaves symbol and
     * every name null. Each branch fetches three strings through AppState using its app context.
     */
    public ImpactUnit(Unit unit) {
        String symbol = null;
        String n = null;
        String nPlural = null;
        String translatedSymbol = null;
        if (unit.equals(CustomUnits.KILOWATT_HOUR)) {
            symbol = CustomUnits.KILOWATT_HOUR.getSymbol();
            n = AppState.getString(R.string.kilowatthour, AppState.appContext);
            nPlural = AppState.getString(R.string.kilowatthours, AppState.appContext);
            translatedSymbol = AppState.getString(R.string.kilowatthoursUnit, AppState.appContext);
        } else if (unit.equals(Units.KILOGRAM)) {
            symbol = Units.KILOGRAM.getSymbol();
            n = AppState.getString(R.string.kilogram, AppState.appContext);
            nPlural = AppState.getString(R.string.kilograms, AppState.appContext);
            translatedSymbol = AppState.getString(R.string.kilogramsUnit, AppState.appContext);
        } else if (unit.equals(USCustomary.POUND)) {
            symbol = "lb";
            n = AppState.getString(R.string.pound, AppState.appContext);
            nPlural = AppState.getString(R.string.pounds, AppState.appContext);
            translatedSymbol = AppState.getString(R.string.poundsUnit, AppState.appContext);
        } else if (unit.equals(Units.LITRE)) {
            symbol = Units.LITRE.getSymbol();
            n = AppState.getString(R.string.liter, AppState.appContext);
            nPlural = AppState.getString(R.string.liters, AppState.appContext);
            translatedSymbol = AppState.getString(R.string.litersUnit, AppState.appContext);
        } else if (unit.equals(USCustomary.GALLON_LIQUID)) {
            symbol = "gal";
            n = AppState.getString(R.string.gallon, AppState.appContext);
            nPlural = AppState.getString(R.string.gallons, AppState.appContext);
            translatedSymbol = AppState.getString(R.string.gallonsUnit, AppState.appContext);
        } else if (unit.equals(USCustomary.MILE)) {
            symbol = "mi";
            n = AppState.getString(R.string.mile, AppState.appContext);
            nPlural = AppState.getString(R.string.miles, AppState.appContext);
            translatedSymbol = AppState.getString(R.string.milesUnit, AppState.appContext);
        } else if (unit.equals(MetricPrefix.KILO(Units.METRE))) {
            symbol = "km";
            n = AppState.getString(R.string.kilometer, AppState.appContext);
            nPlural = AppState.getString(R.string.kilometers, AppState.appContext);
            translatedSymbol = AppState.getString(R.string.kilometersUnit, AppState.appContext);
        } else if (unit.equals(Units.MINUTE)) {
            symbol = Units.MINUTE.getSymbol();
            n = AppState.getString(R.string.time_minute, AppState.appContext);
            nPlural = AppState.getString(R.string.time_minutes, AppState.appContext);
            translatedSymbol = AppState.getString(R.string.time_minutes_unit, AppState.appContext);
        } else if (unit.equals(Units.SECOND)) {
            symbol = Units.SECOND.getSymbol();
            n = AppState.getString(R.string.time_second, AppState.appContext);
            nPlural = AppState.getString(R.string.time_seconds, AppState.appContext);
            translatedSymbol = AppState.getString(R.string.time_seconds_unit, AppState.appContext);
        } else if (unit.equals(Units.HOUR)) {
            symbol = Units.HOUR.getSymbol();
            n = AppState.getString(R.string.time_hour, AppState.appContext);
            nPlural = AppState.getString(R.string.time_hours, AppState.appContext);
            translatedSymbol = AppState.getString(R.string.time_hours_unit, AppState.appContext);
        } else if (unit.equals(CustomUnits.US_DOLLAR)) {
            symbol = CustomUnits.US_DOLLAR.getSymbol();
            currencySymbol = "$";
            n = AppState.getString(R.string.dollar, AppState.appContext);
            nPlural = AppState.getString(R.string.dollars, AppState.appContext);
            translatedSymbol = AppState.getString(R.string.dollarsUnit, AppState.appContext);
        } else if (unit.equals(CustomUnits.CALORIE)) {
            // "Cal" lower-cases to "cal", which getUnit maps back to CustomUnits.CALORIE.
            symbol = "Cal";
            n = AppState.getString(R.string.calorie, AppState.appContext);
            nPlural = AppState.getString(R.string.calories, AppState.appContext);
            translatedSymbol = AppState.getString(R.string.caloriesUnit, AppState.appContext);
        }
        // The local symbol and translatedSymbol shadow the fields, so these assignments are what
        // actually store the values.
        this.symbol = symbol;
        this.name = n;
        this.namePlural = nPlural;
        this.translatedSymbol = translatedSymbol;
    }

    /**
     * Rounds to the nearest whole number and uses the singular name only when that gives exactly
     * 1: 1.4 gives the singular, while 1.5 and 0.4 give the plural. A null or empty name falls
     * back to symbol, which is itself null for an unrecognised unit.
     */
    public String getLongDisplayName(Number quantityValue) {
        if (Math.round(quantityValue.doubleValue()) == 1) {
            if (name != null && !name.isEmpty()) {
                return name;
            } else {
                return symbol;
            }
        } else {
            if (namePlural != null && !namePlural.isEmpty()) {
                return namePlural;
            } else {
                return symbol;
            }
        }
    }

    /**
     * Prefers the localized short symbol, then the raw symbol, and only then the long name. The
     * constructor sets symbol whenever it sets any name, so the last step matters only for objects
     * whose public fields were filled in some other way.
     */
    public String getShortDisplayName(Number quantityValue) {
        if (!TextUtils.isEmpty(translatedSymbol)) {
            return translatedSymbol;
        }

        if (symbol != null) {
            return symbol;
        }

        return getLongDisplayName(quantityValue);
    }

    /**
     * Matching ignores case and surrounding spaces. An unknown or null symbol gives AbstractUnit.ONE.
     */
    public Unit getUnit() {
        // ONE is the dimensionless unit, so an unmatched symbol yields a plain number.
        // ImpactConversion then pairs it only with conversions whose unit is also ONE.
        Unit unit = AbstractUnit.ONE;
        if (symbol != null) {
            // Trimming and lower-casing let " KWH " and "kWh" both match "kwh".
            String normalizedSymbol = symbol.trim().toLowerCase();
            if (normalizedSymbol.equals("kwh")) {
                unit = CustomUnits.KILOWATT_HOUR;
            } else if (normalizedSymbol.equals("kg")) {
                unit = Units.KILOGRAM;
            } else if (normalizedSymbol.equals("lb")) {
                unit = USCustomary.POUND;
            } else if (normalizedSymbol.equals("l")) {
                unit = Units.LITRE;
            } else if (normalizedSymbol.equals("gal")) {
                unit = USCustomary.GALLON_LIQUID;
            } else if (normalizedSymbol.equals("mi")) {
                unit = USCustomary.MILE;
            } else if (normalizedSymbol.equals("km")) {
                unit = MetricPrefix.KILO(Units.METRE);
            } else if (normalizedSymbol.equals("sec") || normalizedSymbol.equals("s")) {
                unit = Units.SECOND;
            } else if (normalizedSymbol.equals("min") || normalizedSymbol.equals("m")) {
                unit = Units.MINUTE;
            } else if (normalizedSymbol.equals("h") || normalizedSymbol.equals("hr")) {
                unit = Units.HOUR;
            } else if (normalizedSymbol.equals("usd")) {
                unit = CustomUnits.US_DOLLAR;
            } else if (normalizedSymbol.equals("cal")) {
                unit = CustomUnits.CALORIE;
            }
        }
        return unit;
    }
}

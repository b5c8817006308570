/*
 * Turns an impact amount, such as a mass or a volume, into a count of some item. A conversion
 * holds an amount in one unit, and dividing a stat's amount by it gives how many of that item the
 * stat equals. Candidates are filtered by impact type and shuffled. They are kept only when the
 * units match and the count lands in a set range, and they come back as clones carrying the count
 * in value.
 */
package com.lanretro.joulebug.data;

import tech.units.indriya.quantity.Quantities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javax.measure.Quantity;

import app.main.AppState;

public class ImpactConversion extends Response implements Cloneable {

    public ImageSize photo = new ImageSize();
    public ImpactUnit unit;
    public String leadingPhrase = "";
    public String impactType = "";
    public ImpactStatType currentType;
    public String trailingPhrase = "";
    public double value;
    public ArrayList<ImageSize> imageSizes = new ArrayList<>();
    public ImpactStatValueResponse response = new ImpactStatValueResponse();
    /**
     * Limit on conversions kept per stat type, also checked before each stat type in
     * conversionsForImpactStats.
     */
    private static final int MAX_CONVERSIONS = 5;

    /**
     * Copies field references, so photo, unit and imageSizes are shared with the source;
     * currentType and response are not copied.
     */
    public ImpactConversion(ImpactConversion conversionData) {
        this.photo = conversionData.photo;
        this.leadingPhrase = conversionData.leadingPhrase;
        this.impactType = conversionData.impactType;
        this.trailingPhrase = conversionData.trailingPhrase;
        this.unit = conversionData.unit;
        this.value = conversionData.value;
        this.imageSizes = conversionData.imageSizes;
    }

    public static ArrayList<ImpactConversion> conversionsForType(String impactType, ArrayList<ImpactConversion> conversionsData) {
        ArrayList<ImpactConversion> impactConversions = new ArrayList<>();
        for (ImpactConversion conversionData : conversionsData) {
            if (conversionData.impactType.equals(impactType)) {
                impactConversions.add(conversionData);
            }
        }

        // Seeding with the current time means repeated calls usually return a different order.
        Collections.shuffle(impactConversions, new Random(System.currentTimeMillis()));

        return impactConversions;
    }

    /**
     * Divides the quantity by this conversion's value only when the units are equal. Example:
     * 50 kg against a conversion value of 2 kg gives 25. Otherwise the input is returned
     * unchanged.
     */
    public Quantity convert(Quantity quantity) {
        Quantity convertedUnits = quantity;
        if (unit.getUnit().equals(quantity.getUnit())) {
            double proposedValue = quantity.to(unit.getUnit()).getValue().doubleValue() / value;
            convertedUnits = Quantities.getQuantity(Double.valueOf(proposedValue), unit.getUnit());
        }
        return convertedUnits;
    }

    public Quantity getQuantity() {
        return Quantities.getQuantity(value, unit.getUnit());
    }

    /**
     * Builds the stat's quantity, then walks the shuffled candidates until five are kept. A
     * candidate is kept when its unit equals the stat's unit and the whole part of the count is
     * from 1 to 9999. Example: 50 kg against 2 kg gives 25 and is kept, while against 100 kg it
     * gives 0.5, whose whole part is 0, and is dropped.
     */
    public static ArrayList<ImpactConversion> conversionsForImpactStatOfType(ImpactStatType impactStatType, ArrayList<ImpactConversion> conversionsData) {
        Quantity impactStat = Quantities.getQuantity(impactStatType.value, impactStatType.unit.getUnit());
        ArrayList<ImpactConversion> conversions = new ArrayList<>();
        for (ImpactConversion impactConversion : conversionsForType(impactStatType.impactType, conversionsData)) {
            if (conversions.size() >= MAX_CONVERSIONS) {
                break;
            }
            Quantity convertedImpactStat = impactConversion.convert(impactStat);
            if (impactConversion.unit.getUnit().equals(impactStat.getUnit())
                    && convertedImpactStat.getValue().intValue() >= 1 && convertedImpactStat.getValue().intValue() < 10000) {
                try {
                    // Object.clone is shallow, so the copy shares photo and imageSizes with the
                    // candidate; only its value is replaced by the count.
                    ImpactConversion conversion = (ImpactConversion) impactConversion.clone();
                    conversion.value = convertedImpactStat.getValue().doubleValue();
                    conversions.add(conversion);
                } catch (CloneNotSupportedException e) {
                    AppState.recordException(e);
                }
            }
        }

        return conversions;
    }

    public static ArrayList<ImpactConversion> conversionsForImpactStats(ImpactStats impactStats, ArrayList<ImpactConversion> conversionsData) {
        ArrayList<ImpactStatType> impactStatTypes = impactStats.impactStatTypes;
        ArrayList<ImpactConversion> conversions = new ArrayList<>();

        // The limit is checked only before each stat type, so one type can push the total past
        // five; for example, four kept and then five more gives nine.
        for (ImpactStatType impactStatType : impactStatTypes) {
            if (conversions.size() >= MAX_CONVERSIONS) {
                break;
            }
            conversions.addAll(conversionsForImpactStatOfType(impactStatType, conversionsData));
        }

        // Shuffling again mixes conversions from different stat types.
        Collections.shuffle(conversions, new Random(System.currentTimeMillis()));

        return conversions;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public class ImpactStatValueResponse implements Serializable {
        public ArrayList<ImpactConversion> impactConversions;

        public ImpactStatValueResponse() {
            this.impactConversions = new ArrayList<>();
        }
    }
}

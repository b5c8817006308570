/*
 * A measured impact with its amount, unit, name, description, background images and theme color.
 * It gives the color as an Android color int and the amount as a quantity.
 */
package com.lanretro.joulebug.data;

import android.content.Context;
import android.graphics.Color;

import com.lanretro.joulebug.R;

import tech.units.indriya.quantity.Quantities;

import java.io.Serializable;
import java.util.ArrayList;

import javax.measure.Quantity;

import androidx.core.content.ContextCompat;

import app.main.AppState;

/**
 * Copying carries impactType over along with the other fields.
 */
public class ImpactStatType implements Serializable, Cloneable {

    public String name;
    public String description;
    public String id;
    public ArrayList<ImageSize> backgroundImageSizes = new ArrayList<>();
    public ImpactUnit unit;
    public float value;
    public String themeColor;
    public String impactType;

    /**
     * Field references are copied, so the background image list and the unit are shared with the
     * source.
     */
    public ImpactStatType(ImpactStatType impactStatsData) {
        this.name = impactStatsData.name;
        this.description = impactStatsData.description;
        this.id = impactStatsData.id;
        this.backgroundImageSizes = impactStatsData.backgroundImageSizes;
        this.unit = impactStatsData.unit;
        this.value = impactStatsData.value;
        this.themeColor = impactStatsData.themeColor;
        this.impactType = impactStatsData.impactType;
    }

    /**
     * Starts from the impactColor resource and overrides it with the theme color when that color
     * parses. A value without "#" gets one prepended and stored back in the field, so "FF0000"
     * becomes "#FF0000". A string that fails to parse is recorded, and the resource color is
     * returned.
     */
    public int getImpactColorForType(Context context) {
        int foregroundColor = ContextCompat.getColor(context, R.color.impactColor);
        if (themeColor != null && !themeColor.isEmpty()) {
            try {
                if(!themeColor.contains("#")){
                    themeColor = "#" + themeColor;
                }
                foregroundColor = Color.parseColor(themeColor);
            } catch (IllegalArgumentException e) {
                AppState.recordException(e);
            }
        }
        return foregroundColor;
    }

    public Quantity getQuantity() {
        return Quantities.getQuantity(value, unit.getUnit());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

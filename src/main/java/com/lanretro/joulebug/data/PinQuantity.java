package com.lanretro.joulebug.data;

import impact.UnitCategory;

import java.io.Serializable;

import units.ForceTimeUnit;

public class PinQuantity implements Serializable {
    public double minValue, increment, defaultValue, maxValue;
    public ImpactUnit unit;
    public String id;

    public ForceTimeUnit getForceTimeUnit(){
        // Returns null when the unit has no symbol or maps to NONE. unit must be non-null or this
        // throws.
        if(unit.symbol == null || unit.getUnit() == UnitCategory.NONE)
            return null;
        else
            return unit.getUnit();
    }
}

/*
 * Describes an adjustable quantity for a pin: its range, step, default value and unit.
 */
package com.lanretro.joulebug.data;

import tech.units.indriya.AbstractUnit;

import java.io.Serializable;

import javax.measure.Unit;

public class PinQuantity implements Serializable {
    public double minValue, increment, defaultValue, maxValue;
    public ImpactUnit unit;
    public String id;

    /**
     * Returns null when the unit has no symbol or is the dimensionless ONE, otherwise the unit
     * itself; unit must be non-null.
     */
    public Unit getForceTimeUnit(){
        if(unit.symbol == null || unit.getUnit() == AbstractUnit.ONE)
            return null;
        else
            return unit.getUnit();
    }
}

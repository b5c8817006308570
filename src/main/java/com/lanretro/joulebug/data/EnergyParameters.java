/*
 * Holds a household's energy profile: home size, occupants, year built, laundry, heating, water
 * heating, cooling and window types. String fields start empty rather than null.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;

public class EnergyParameters implements Serializable {
    public String acSystem = "";
    public int homeSize;
    public boolean laundry;
    public int numOccupants;
    public String spaceHeatingFuel = "";
    public String spaceHeatingSystem = "";
    public String waterHeatingFuel = "";
    public int yearBuilt;
    public String windowType = "";
}

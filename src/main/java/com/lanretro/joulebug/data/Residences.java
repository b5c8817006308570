/*
 * Holds a residence with its address, energy parameters and primary flag; the address is created
 * up front with an empty zip and country.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;

public class Residences implements Serializable {
    public String id, created, updated;
    public Address address;
    public EnergyParameters energyParameters;
    /**
     * A boxed Boolean, so it is null when the value is absent rather than false.
     */
    public Boolean isPrimary;

    public Residences(){
        address = new Address();
    }

    public class Address implements Serializable {
        public String zip, country;

        public Address() {
            zip = "";
            country = "";
        }
    }
}

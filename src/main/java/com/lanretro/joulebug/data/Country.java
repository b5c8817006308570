/*
 * Describes a country and also serves as the wrapper for a JSON list of countries under
 * response.countries. For Nameable, getName returns the name field.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Country implements Nameable {
    public String countryCode;
    public String id;
    public String name;
    public CountryResponse response;
    public String privacyPolicyLink;

    public class CountryResponse implements Serializable {
        public ArrayList<Country> countries = new ArrayList<>();

        public CountryResponse() {
        }
    }

    /**
     * Creates an empty response holder so response.countries is non-null on a default-constructed
     * Country.
     */
    public Country() {
        this.response = new CountryResponse();
    }

    @Override
    public String getName() {
        return this.name;
    }
}

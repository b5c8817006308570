/*
 * Keeps process-wide static state for organization selection: loaded countries, a flat list of
 * organizations and communities grouped by organization family, plus the current country,
 * community and organization. Callers fill these through add and set methods and read the same
 * live collections back. Choosing a country clears the family groups, so they must be loaded
 * again. The no-argument setCurrentOrganizationData searches the grouped communities for the
 * signed-in profile's organization id.
 */
package com.lanretro.joulebug.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.main.AppState;

public class OrganizationDataProvider {
    /**
     * OrganizationFamily declares no equals or hashCode, so keys match by instance: getFamily
     * finds a list only when handed the same object used to store it.
     */
    private static HashMap<OrganizationFamily, ArrayList<Community>> organizationFamilies;
    private static ArrayList<Country> countries;
    private static ArrayList<Community> organizations;
    private static Community currentOrganizationData =null;
    private static Community currentCommunityData=null;
    private static Country currentCountryData=null;

    static {
        organizationFamilies = new HashMap<OrganizationFamily, ArrayList<Community>>();
        countries = new ArrayList<Country>();
        organizations = new ArrayList<Community>();
    }

    /**
     * Appends to the family's list, creating and storing a new list the first time a family is
     * seen.
     */
    public static void addCommunityToFamily(OrganizationFamily family, Community community) {
        ArrayList<Community> communities = organizationFamilies.get(family);
        if (communities != null) {
            communities.add(community);
        } else {
            communities = new ArrayList<>();
            communities.add(community);
            organizationFamilies.put(family, communities);
        }
    }

    public static void addToOrganizations(Community org) {
        organizations.add(org);
    }

    public static ArrayList<Country> getCountries() {
        return countries;
    }

    public static Community getCurrentCommunityData() {
        return currentCommunityData;
    }

    public static Country getCurrentCountryData() {
        return currentCountryData;
    }

    public static ArrayList<Community> getFamily(OrganizationFamily family) {
        return organizationFamilies.get(family);
    }

    /**
     * Returns the stored map itself, not a copy, so changes made by the caller alter the shared
     * state; the other getters behave the same way.
     */
    public static HashMap<OrganizationFamily, ArrayList<Community>> getOrganizationFamilies() {
        return organizationFamilies;
    }

    public static ArrayList<Community> getOrganizations() {
        return organizations;
    }

    public static void setCountries(ArrayList<Country> countries) {
        OrganizationDataProvider.countries = countries;
    }

    public static void setCurrentCommunityData(Community currentCommunityData) {
        OrganizationDataProvider.currentCommunityData = currentCommunityData;
    }

    public static void setCurrentCountryData(Country currentCountryData) {
        // Selecting a country replaces the family map with an empty one, so families loaded
        // earlier are dropped and getFamily returns null until they are added again.
        OrganizationDataProvider.organizationFamilies = new HashMap<OrganizationFamily, ArrayList<Community>>();
        OrganizationDataProvider.currentCountryData = currentCountryData;
    }
    /**
     * This overload assigns no field: it starts from the stored current organization and, if the
     * signed-in profile has an organization id, scans every community in every family. There is no
     * break, so the last match in HashMap iteration order wins. It returns null when nothing is
     * stored and nothing matches.
     */
    public static Community setCurrentOrganizationData(){
        Community res = currentOrganizationData;
        if(AppState.profile!=null) {
            if(AppState.profile.organization!=null) {
                if (AppState.profile.organization.id!=null) {
                    String id = AppState.profile.organization.id;

                    for (Map.Entry<OrganizationFamily, ArrayList<Community>> ofe :
                            organizationFamilies.entrySet()) {
                        for (Community oc : ofe.getValue()) {
                            if (id.equals(oc.getId())) {
                                res = oc;
                            }
                        }
                    }
                }
            }
        }
        return res;
    }
    public static void setOrganizationFamily(OrganizationFamily f, ArrayList<Community> organizationData) {
        organizationFamilies.put(f, organizationData);
    }

    public static void setCurrentOrganizationData(Community c) {
        currentOrganizationData = c;
    }
}

/*
 * Describes an organization family and also serves as the parsing envelope: the whole JSON reply
 * is read as an OrganizationFamily, and the families come from its nested response list.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

import app.main.AppUtils;

public class OrganizationFamily implements Nameable {
    public String id;
    public String orgSelectTitle;
    public ArrayList<ImageSize> imageSizes;
    public String name;
    public OrganizationFamilyResponse response = new OrganizationFamilyResponse();

    public static ArrayList<OrganizationFamily> parseOrganizationFamilyData(String response) {
        // Only response.organizationFamilies is returned; the outer object's own fields are
        // discarded.
        OrganizationFamily data = (OrganizationFamily) AppUtils.parseJson(OrganizationFamily.class, response, true);
        return data.response.organizationFamilies;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getName();
    }
    
    public class OrganizationFamilyResponse implements Serializable{
        public ArrayList<OrganizationFamily> organizationFamilies = new ArrayList<>();
    }
}

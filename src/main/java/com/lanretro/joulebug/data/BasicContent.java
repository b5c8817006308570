/*
 * Base fields shared by content types; every string except id starts empty, and id starts null.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

public class BasicContent implements Serializable {
    public String id;
    public String name = "";
    public String internalName = "";
    public String shortName = "";
    public ArrayList<ImageSize> imageSizes = new ArrayList<>();
    public String description = "";
}

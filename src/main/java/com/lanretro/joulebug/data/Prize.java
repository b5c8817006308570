/*
 * Holds a prize's id, name, description and images; strings start empty and the image list starts
 * empty with room for five.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Prize implements Serializable {
    public ArrayList<ImageSize> imageSizes;
    public String id, description, name;

    public Prize(){
        id = description = name = "";
        imageSizes = new ArrayList<>(5);
    }
}

/*
 * A category with its pins and separate plain and selected image sizes; Challenge matches these by
 * id when building theme pins.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

public class CategoryData implements Serializable {
	public String name = "";
	public String description = "";
	public String id = "";
    public Profile sponsoringCommunity;
    public ArrayList<ImageSize> selectedImageSizes = new ArrayList<>();
	public ArrayList<Pin> pins = new ArrayList<>();
	public ArrayList<ImageSize> imageSizes = new ArrayList<>();
}

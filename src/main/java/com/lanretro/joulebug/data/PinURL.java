/*
 * Holds a link attached to a pin, with its page preview text and image, sponsor fields and owning
 * community; the constructor makes imageSizes and community non-null.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

public class PinURL implements Serializable {
    public ArrayList<ImageSize> imageSizes;
    public String name, description;
    public String url, linkPageTitle, linkPageImage, linkPageDescription;
    public String sponsorId, sponsorStatus;
    public Profile community;

    public PinURL(){
        imageSizes = new ArrayList<>();
        community = new Profile();
    }
}

/*
 * Holds a video link for a pin with its name and owning community, which starts as an empty
 * profile.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;

public class PinYouTube implements Serializable{
    public String videoID, name;
    public Profile community;

    public PinYouTube(){
        community = new Profile();
    }
}

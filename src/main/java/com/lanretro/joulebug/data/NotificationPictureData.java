/*
 * The picture attached to a notification's subject: its id, name, description, content type and
 * image sizes.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

public class NotificationPictureData implements Serializable {
    public ArrayList<ImageSize> imageSizes;
    public String id;
    public String name;
    public String description;
    public String contentType;

    /**
     * All fields start empty rather than null.
     */
    public NotificationPictureData() {
        this.imageSizes = new ArrayList<>();
        this.name = "";
        this.description = "";
        this.id = "";
        this.contentType = "";
    }
}

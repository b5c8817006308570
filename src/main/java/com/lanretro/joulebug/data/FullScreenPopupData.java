/*
 * Carries the content of a full-screen popup: a title, image sizes, body text, and a footer with
 * icon, text and link. The constructor sets all of them at once, and the class is Serializable so
 * the popup travels as one object.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

public class FullScreenPopupData implements Serializable {
    public String body;
    public ArrayList<ImageSize> footerIcon;
    public String footerLink;
    public String footerText;
    public ArrayList<ImageSize> image;
    public String title;

    public FullScreenPopupData(String title, ArrayList<ImageSize> image, String body, ArrayList<ImageSize> footerIcon, String footerText, String footerLink) {
        this.title = title;
        this.image = image;
        this.body = body;
        this.footerIcon = footerIcon;
        this.footerText = footerText;
        this.footerLink = footerLink;
    }
}

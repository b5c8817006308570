/*
 * Display content for a notification: header, title, message, two button labels, images, a style,
 * an icon name and a target view.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

public class NotificationContent implements Serializable {
    public String headerText;
    public String style;
    public String imageOverride;

    public String button1Text;
    public String button2Text;
    public String message;
    public String title;
    public int altImageResID;
    public ArrayList<ImageSize> imageSizes;
    public NotificationPictureData subjectPictureData;
    public String navigationAspectCounter;
    public String iconName;
    public String targetView;

    /**
     * Every string and the image list start non-null and empty, while subjectPictureData stays
     * null and altImageResID stays 0.
     */
    public NotificationContent() {
        this.headerText = "";
        this.style = "";
        this.imageOverride = "";
        this.button1Text = "";
        this.button2Text = "";
        this.message = "";
        this.title = "";
        this.imageSizes = new ArrayList<>();
        this.navigationAspectCounter = "";
        this.iconName = "";
        this.targetView = "";
    }
}

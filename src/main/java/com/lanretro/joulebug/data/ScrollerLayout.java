/*
 * Holds one scroller entry, a title, link text, link URL and image URL, all set once by the
 * constructor with no checks.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;

public class ScrollerLayout implements Serializable {
    public String title,linkText,linkURL,imageURL;

    public ScrollerLayout(String title, String linkText,String linkURL,String imageURL){
        this.title = title;
        this.linkText = linkText;
        this.linkURL = linkURL;
        this.imageURL = imageURL;
    }
}

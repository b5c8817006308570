/*
 * Describes one rendition of an image by width, height and URL, and picks the rendition whose
 * width best fits a target width.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class ImageSize implements Serializable, Comparable<ImageSize> {
    private int width;
    public String url;
    private int height;
    public String name = "";
    public ArrayList<ImageSize> photoSizes = new ArrayList<>();
    public String photoAuthorName = "";

    public ImageSize() {}

    /**
     * Sorts the given list in place by ascending width, then keeps the URL with the smallest
     * absolute width difference. On a tie the narrower entry wins, because only a strictly smaller
     * difference replaces it. Example: widths 100 and 200 with target 150 give the 100 URL. A null
     * or empty list gives an empty string.
     */
    public static String getDensityUrl(ArrayList<ImageSize> photoSizes, int targetWidth) {
        int smallestDiff = -1;
        String retUrl = "";
        if (photoSizes != null && !photoSizes.isEmpty()) {
            Collections.sort(photoSizes);

            for (ImageSize options : photoSizes) {
                // -1 marks that no entry has been seen yet.
                if (smallestDiff == -1) {
                    smallestDiff = Math.abs(options.width - targetWidth);
                    retUrl = options.url;
                } else {
                    int diff = Math.abs(options.width - targetWidth);
                    if (diff < smallestDiff) {
                        retUrl = options.url;
                        smallestDiff = diff;
                    }
                }
            }
        }
        return retUrl;
    }

    public static String getPinDensityUrl(ArrayList<ImageSize> imageSizes, int targetWidth) {
        return getDensityUrl(imageSizes, targetWidth);
    }

    @Override
    public int compareTo(ImageSize another) {
        if (this.width > another.width) {
            return 1;
        } else if (this.width < another.width) {
            return -1;
        } else {
            return 0;
        }
    }
}

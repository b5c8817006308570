/*
 * Picks, from a list of sized image variants, the URL of the one whose width best matches a
 * requested width. Images order themselves by ascending width through compareTo, and getDensityUrl
 * sorts the list with it before scanning for the smallest width difference.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class ChallengeTemplateImage implements Serializable, Comparable<ChallengeTemplateImage> {
    public File file = new File();
    private int height;
    private int width;

    /**
     * Returns the url of the image whose width is closest to the requested one.
     */
    public static String getDensityUrl(ArrayList<ChallengeTemplateImage> arrayList, int i) {
        // Null or empty input yields an empty string, not null.
        if (arrayList == null || arrayList.isEmpty()) {
            return "";
        }
        // Sorts the caller's list in place by width. Because the test below is a strict less-than,
        // a tie keeps the narrower image: for a requested 150 between widths 100 and 200, both
        // differ by 50 and the 100 URL wins.
        Collections.sort(arrayList);
        int minDiff = -1;
        String str = "";
        for (int index = 0; index < arrayList.size(); index++) {
            ChallengeTemplateImage challengeTemplateImage = (ChallengeTemplateImage) arrayList.get(index);
            // -1 marks that no image has been seen yet, so the first element seeds the best match.
            if (minDiff == -1) {
                minDiff = Math.abs(challengeTemplateImage.width - i);
                str = challengeTemplateImage.file.url;
            } else {
                int abs = Math.abs(challengeTemplateImage.width - i);
                if (abs < minDiff) {
                    minDiff = abs;
                    str = challengeTemplateImage.file.url;
                }
            }
        }
        return str;
    }

    /**
     * Uses exactly the nearest-width selection of getDensityUrl.
     */
    public static String getPinDensityUrl(ArrayList<ChallengeTemplateImage> arrayList, int i) {
        return getDensityUrl(arrayList, i);
    }

    @Override
    public int compareTo(ChallengeTemplateImage challengeTemplateImage) {
        int width = this.width;
        int otherWidth = challengeTemplateImage.width;
        if (width > otherWidth) {
            return 1;
        }
        return width < otherWidth ? -1 : 0;
    }

    public class File implements Serializable {

        String url;

        public File() {
        }
    }
}

/*
 * Wraps a cover photo's list of image sizes, which starts empty so photo.sizes is not null by
 * default.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

public class ChallengeTemplateCoverPhoto implements Serializable {
    public Photo photo = new Photo();

    public class Photo implements Serializable {
        public ArrayList<ChallengeTemplateImage> sizes = new ArrayList();
    }
}

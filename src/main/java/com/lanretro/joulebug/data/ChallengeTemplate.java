/*
 * Describes a challenge template whose name and descriptions arrive as nested objects with an en
 * field, so the English rules text is read as rulesInfo.description.en. Every nested holder is
 * created when a template is constructed, so such chains start non-null and only the leaf strings
 * are unset.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

public class ChallengeTemplate extends Response {
    public class Image implements Serializable {
        public ArrayList<ChallengeTemplateImage> sizes = new ArrayList<>();
    }

    public class Name implements Serializable {
        public String en;
    }

    public class Description implements Serializable {
        public String en;
    }
    public class RulesInfo implements Serializable {
        public Description description = new Description();
    }

    public class HowToWinInfo implements Serializable {
        public Description description = new Description();
    }

    public class BasicInfo implements Serializable {
        public Description description = new Description();
    }


    public Name name = new Name();
    public String inviteCode;
    public String rulesType;
    public String internalName;
    public Image image = new Image();
    public ArrayList<ChallengeTemplateCoverPhoto> coverPhotos = new ArrayList<>();

    public RulesInfo rulesInfo = new RulesInfo();
    public HowToWinInfo  howToWinInfo  = new HowToWinInfo();
    public BasicInfo  basicsInfo  = new BasicInfo();
}

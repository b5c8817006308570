/*
 * Models onboarding configuration: a screen has a type, a header, footer text and an ordered list
 * of sections, and each section lists data items with text, images and optional link details.
 * ApplicationConfigResponse is the outer wrapper, holding applications that each carry their
 * onboarding screens and auth credentials. A reader walks from response to applications, then
 * onboarding, then sections, then data.
 */
package com.lanretro.joulebug.data;

import auth.AuthProvider;

import java.io.Serializable;
import java.util.ArrayList;

public class OnboardingScreen implements Serializable {
    public ScreenType screenType;
    public String footerPrivacyPolicyText;
    public boolean onboardingDisabled;
    public String header;
    public ArrayList<Section> sections = new ArrayList<>();
    public ApplicationConfigResponse response = new ApplicationConfigResponse();
    
    public static class ApplicationConfigResponse implements Serializable {
        public ArrayList<Application> applications = new ArrayList<>();
    }

    public static class Application implements Serializable {
        public ArrayList<OnboardingScreen> onboarding = new ArrayList<>();
        public ArrayList<AuthCredentials> authCredentials = new ArrayList<>();
    }

    /**
     * AuthCredentials, Section, Data and LinkData are inner non-static classes, so each instance
     * is tied to an enclosing OnboardingScreen, unlike the two static wrapper classes above.
     */
    public class AuthCredentials implements Serializable {
        public AuthProvider authType;
        public String clientId, domain, redirectURI;
    }

    public enum SectionType{
        select_country,
        select_family,
        select_community,
        carousel_detail,
        carousel_basic,
        photo
    }

    public enum ScreenType {
        screen_country,
        screen_privacy_policy,
        screen_location_permission,
        screen_audience,
        screen_login,
        screen_profile_create,
    }

    /**
     * Section is Serializable, like the other nested types, since it sits in the sections
     * list of a Serializable screen.
     */
    public class Section implements Serializable {
        /**
         * Records which SectionType this section is; the field does not by itself limit what the
         * data list holds.
         */
        public SectionType dataType;
        public String backgroundColor;
        public boolean hasShadow;
        public String header;
        public String subtitle;
        public ArrayList<Data> data = new ArrayList<>();
        public String label;
        public String linkPrivacyPolicyText;
    }

    public class Data implements Serializable {
        public String text;
        /**
         * imageSizes has no initializer, so it stays null unless filled in; Data's linkData is
         * likewise null until set.
         */
        public ArrayList<ImageSize> imageSizes;
        public String linkText;
        public LinkData linkData;
    }

    public class LinkData implements Serializable {
        public ArrayList<ImageSize> footerIconImageSizes;
        public String footerText;
        public String body;
    }

}

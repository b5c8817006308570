/*
 * Holds a feed section's enabled flag and its date range type as a string.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;

public class FeedSettings implements Serializable {
    public String dateRangeType;
    public boolean sectionEnabled;
}

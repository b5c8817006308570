/*
 * A medal: BasicContent plus the count earned, a category value and prestige.
 */
package com.lanretro.joulebug.data;

public class Medal extends BasicContent {
    public int numberEarned;
    public int medalCategoryValue;
    public int prestige;
}

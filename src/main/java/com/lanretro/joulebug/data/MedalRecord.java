/*
 * A GameRecord whose content field holds the medal it refers to.
 */
package com.lanretro.joulebug.data;

public class MedalRecord extends GameRecord {
    public Medal content;
}

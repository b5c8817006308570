/*
 * Lets any implementing type be asked for its name.
 */
package com.lanretro.joulebug.data;

public interface Nameable {
    String getName();
}

/*
 * Single-method callback that hands a String result to its implementer.
 */
package com.lanretro.joulebug.data;

public interface AsyncResponse {
    public void processFinish(String output);
}

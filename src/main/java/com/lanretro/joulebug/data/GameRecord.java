/*
 * Tracks progress on one item: a completion flag and time, the last check-in and a check-in count.
 * It starts incomplete with zero check-ins.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;

public class GameRecord implements Serializable {
    public String completed_on;
    public boolean completed = false;
    public String last_checkin = "";
    public int num_checkins = 0;
}

/*
 * Holds impact stats for a period: info text, a period label, a rate in seconds and a list of stat
 * types, with lookup by impact type.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

public class ImpactStats implements Serializable {

    public String infoMessage;
    public String infoTitle;
    public String timePeriod;
    public int timeRateSeconds;
    public ArrayList<ImpactStatType> impactStatTypes;

    public ImpactStats() {
        this.infoMessage = "";
        this.infoTitle = "";
        this.timePeriod = "";
        this.impactStatTypes = new ArrayList<>();
    }

    /**
     * Returns the first entry whose impactType equals the argument, or null when none does.
     */
    public ImpactStatType impactStatOfType(String impactType) {
        for (ImpactStatType impactStatType : impactStatTypes) {
            if (impactStatType.impactType.equals(impactType)) {
                return impactStatType;
            }
        }
        return null;
    }
}

/*
 * Whether a user may join, with a status, reasons at three lengths and whether a password is
 * needed.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;

public class JoinEligibility implements Serializable {
    public boolean eligible;
    public String status;
    public String detailedReason;
    public String moreDetailedReason;
    public String shortReason;
    public boolean passwordRequired;

    /**
     * Strings start empty, and both flags start false.
     */
    public JoinEligibility() {
        this.status = "";
        this.detailedReason = "";
        this.moreDetailedReason = "";
        this.shortReason = "";
    }
}

/*
 * Ties a game record to a pin and prefers the app-wide copy of that pin.
 */
package com.lanretro.joulebug.data;

import app.main.AppState;

public class PinRecord extends GameRecord {
    private Pin content;

    public Pin getPin() {
        // Looks the pin up by id in AppState and falls back to the embedded copy when none is
        // found.
        Pin found = AppState.findPin(content.id);
        return found == null ? content : found;
    }
}

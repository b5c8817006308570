/*
 * Collects analytics event parameters in a Bundle, either added one at a time or seeded from a
 * pin's type, id and name.
 */
package app.dialog;

import android.os.Bundle;

import com.lanretro.joulebug.data.Pin;

public class EventParams {
	private Bundle bundle = new Bundle();

	public EventParams() {
	}

	public void addBoolean(String param, boolean value) {
		bundle.putBoolean(param, value);
	}

	public void addString(String param, String value) {
		// A null value is stored as an empty string rather than as null.
		if (value == null) {
			value = "";
		}
		bundle.putString(param, value);
	}

	public EventParams(Pin pin) {
		bundle.putString("content_type", "Pin");
		bundle.putString("content_id", pin.id);
		bundle.putString("content_name", pin.name);
	}
}

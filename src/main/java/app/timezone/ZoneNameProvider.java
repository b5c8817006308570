/*
 * Supplies long and short time-zone display names per locale, with a fallback value.
 */
package app.timezone;

import java.util.Locale;

public interface ZoneNameProvider {

    String getLongName(Locale locale, String id, String defaultValue);

    String getShortName(Locale locale, String id, String defaultValue);

}

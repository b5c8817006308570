/*
 * Resolves only the id "UTC", in any letter case, to Joda-Time's UTC zone, returns null for other
 * ids, and lists that single id.
 */
package app.timezone;

import java.util.Collections;
import java.util.Set;

import org.joda.time.DateTimeZone;

public final class UtcZoneProvider implements ZoneProvider {

    private static final Set<String> utcIds = Collections.singleton("UTC");

    @Override
    public DateTimeZone getZone(String id) {
        if ("UTC".equalsIgnoreCase(id)) {
            return DateTimeZone.UTC;
        }
        return null;
    }

    @Override
    public Set<String> getAvailableIds() {
        return utcIds;
    }


}

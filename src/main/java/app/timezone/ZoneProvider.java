package app.timezone;

import java.util.Set;

import org.joda.time.DateTimeZone;

/**
 * Resolves zone ids to Joda zones; unsupported ids map to null rather than throwing.
 */
public interface ZoneProvider {

    /**
     * Get the {@link DateTimeZone} for an id.
     *
     * @param id the id
     * @return the zone, null if not supported
     */
    DateTimeZone getZone(String id);


    /**
     * Get a set of all the available time zone Ids for this provider.
     *
     * @return a Set of String objects
     */
    Set<String> getAvailableIds();

}

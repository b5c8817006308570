package time;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Parses the server's ISO-8601 date strings (a date, optionally with time and offset), keeping the
 * offset given in the string. A null or malformed string throws.
 */
public final class DateParser {
    private static final DateParser instance = new DateParser();

    /**
     * withOffsetParsed keeps the string's own offset instead of converting to the default zone.
     * Joda formatters are immutable, so one instance serves every caller.
     */
    private final DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser().withOffsetParsed();

    private DateParser() {
    }

    public static DateParser getInstance() {
        return instance;
    }

    public DateTime parse(String date) {
        return parser.parseDateTime(date);
    }
}

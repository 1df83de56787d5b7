package dev.selviren;

import java.time.ZoneId;

public final class Utils {
    private Utils() {
    }

    /**
     * Fills the {} placeholders of the message with the arguments in order, as the log calls do.
     * Placeholders without an argument stay as they are.
     */
    public static String mFormat(String message, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        // Arguments beyond the placeholder count are ignored. For example, mFormat("a {} b", 1, 2)
        // gives "a 1 b".
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(message, from, at).append(arg);
            // Skips the two characters of "{}".
            from = at + 2;
        }
        return sb.append(message.substring(from)).toString();
    }

    /**
     * The zone of a city name, e.g. "Prague" gives Europe/Prague and "New York" America/New_York.
     */
    public static ZoneId zoneIdFrom(String city) {
        // Matching is case-sensitive, so "prague" finds no zone and throws.
        String suffix = "/" + city.trim().replace(' ', '_');
        // getAvailableZoneIds is a set with no defined order. A city name found under two regions
        // may give either zone.
        return ZoneId.getAvailableZoneIds().stream()
                .filter(id -> id.endsWith(suffix))
                .findFirst()
                .map(ZoneId::of)
                .orElseThrow(() -> new PumpoException(mFormat("No time zone found for city {}", city)));
    }
}

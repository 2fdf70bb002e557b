package cz.melranor.pn5;

import cz.melranor.pn5.core.Lookup;

import java.time.ZoneId;

import org.openqa.selenium.Capabilities;
import org.slf4j.helpers.MessageFormatter;

public final class Utils {

    /**
     * Session capability naming the Lookup that DEFAULT stands for, e.g. "XPATH".
     */
    public static final String DEFAULT_LOOKUP_CAPABILITY = "pn5:defaultLookup";

    private Utils() {
    }

    /**
     * Fills "{}" placeholders in order, e.g. mFormat("{} of {}", 1, 2) gives "1 of 2".
     */
    public static String mFormat(String template, Object... args) {
        return MessageFormatter.arrayFormat(template, args).getMessage();
    }

    /**
     * A full zone id is taken as it is; a city such as "Prague" gives the zone whose id ends with it.
     */
    public static ZoneId zoneIdFrom(String city) {
        String suffix = "/" + city.replace(' ', '_');
        return ZoneId.getAvailableZoneIds().stream()
                .filter(id -> id.equals(city) || id.endsWith(suffix))
                .findFirst()
                .map(ZoneId::of)
                .orElseThrow(() -> new PumpoException(mFormat("Unknown time zone city {}", city)));
    }

    /**
     * DEFAULT is resolved from the session's capabilities; any other lookup stays as it is.
     */
    public static Lookup getDefaultLookupValue(Capabilities capabilities, Lookup lookup) {
        Object value = capabilities == null ? null : capabilities.getCapability(DEFAULT_LOOKUP_CAPABILITY);
        if (lookup != Lookup.DEFAULT || value == null) {
            return lookup;
        }
        return Lookup.valueOf(String.valueOf(value));
    }
}

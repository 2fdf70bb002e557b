package cz.melranor.pn5.core.util;

import java.util.Map;

public final class FeatureMapUtils {

    private FeatureMapUtils() {
    }

    /**
     * Reads a number or a numeric text; an absent key gives the default.
     */
    public static int getInt(Map<String, Object> features, String key, int defaultValue) {
        Object value = features.get(key);
        if (value == null) {
            return defaultValue;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }
}

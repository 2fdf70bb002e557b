package cz.melranor.pn5.logging;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Types of exception logging during the tests' execution
 */
@Deprecated(since = "0.8.0", forRemoval = true)
public enum ExceptionLoggingType {
    OFF("off"),
    MESSAGE("message"),
    STACKTRACE("stacktrace");

    private final String name;

    /**
     * Keys are lowercase names and get lowercases its argument, so lookup ignores case: "Message"
     * finds MESSAGE.
     */
    private static final Map<String, ExceptionLoggingType> ENUM_MAP;

    static {
        Map<String, ExceptionLoggingType> map = new ConcurrentHashMap<>();
        for (ExceptionLoggingType instance : ExceptionLoggingType.values()) {
            map.put(instance.getName().toLowerCase(), instance);
        }
        ENUM_MAP = Collections.unmodifiableMap(map);
    }

    ExceptionLoggingType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Gets the exception logging type that corresponds to the name.
     *
     * @param name Log type name.
     * @return Exception logging type.
     */
    public static ExceptionLoggingType get(String name) {
        // An absent setting defaults to the most verbose mode, not to OFF.
        if (name == null) {
            return ExceptionLoggingType.STACKTRACE;
        }
        // Unknown names give null rather than a default.
        return ENUM_MAP.get(name.toLowerCase());
    }
}

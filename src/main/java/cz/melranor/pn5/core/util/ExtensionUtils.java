/*
 * Helpers that turn @Url and @Capability annotations on a test parameter or its type into a driver
 * URL and a capability map. getDriverUrl picks the URL. toCapabilitiesMap collects Capability
 * annotations into a map, converting each value through convertCapabilityValue.
 * getDeviceDescriptors combines both into one (description, URL, capabilities) triple per device
 * annotation. defaultIfEmpty substitutes a fallback stream when the given one has no elements.
 */
package cz.melranor.pn5.core.util;

import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.core.webdriver.Capability;
import cz.melranor.pn5.core.webdriver.Url;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.tuple.Triple;

public final class ExtensionUtils {

    private ExtensionUtils() {}

    /**
     * Config key of the farm URL used when the type or parameter has no @Url.
     */
    public static final String FARM_URL_KEY = "webdriver.farm.url";

    public static String getDriverUrl(AnnotatedElement typeOrParameter, Config config) {
        return Optional.ofNullable(typeOrParameter.getAnnotation(Url.class))
                .map(Url::value)
                .map(url -> url.startsWith("http") ?
                        url :
                        config.get(url))
                .or(() -> Optional.ofNullable(config.get(FARM_URL_KEY)))
                .orElseThrow(() -> new IllegalStateException(String.format("Neither @Url nor %s is set", FARM_URL_KEY)));
    }

    /**
     * Each capability is put in turn, so a later one with the same key replaces an earlier one,
     * and the combiner merges parallel parts with the second part winning.
     */
    public static Collector<Capability, ?, Map<String, Object>> toCapabilitiesMap(Config config) {
        return Collector.of(
                HashMap::new,
                (m, c) -> m.put(c.key(), convertCapabilityValue(c, config)),
                (m1, m2) -> {
                    m1.putAll(m2);
                    return m1;
                }
        );
    }

    @SuppressWarnings("unchecked")
    public static <T> T convertCapabilityValue(Capability capability, Config config) {
        // A *_PROPERTY type treats value as a config key and converts the entry found there, e.g.
        // INTEGER_PROPERTY with value "t" and config t=30 gives Integer 30. A missing entry gives
        // null for STRING_PROPERTY, false for BOOLEAN_PROPERTY and an exception for the number
        // types.
        String value = capability.value();
        switch (capability.type()) {
            case STRING:
                return (T) value;
            case INTEGER:
                return (T) Integer.valueOf(value);
            case FLOAT:
                return (T) Float.valueOf(value);
            case BOOLEAN:
                return (T) Boolean.valueOf(value);
            case STRING_PROPERTY:
                return (T) config.get(value);
            case INTEGER_PROPERTY:
                return (T) Integer.valueOf(config.get(value));
            case FLOAT_PROPERTY:
                return (T) Float.valueOf(config.get(value));
            case BOOLEAN_PROPERTY:
                return (T) Boolean.valueOf(config.get(value));
            default:
                throw new IllegalArgumentException(String.format("unknown property type %s", capability.type()));
        }
    }

    public static <T> Stream<T> defaultIfEmpty(Stream<T> stream, Supplier<Stream<T>> defaultValueSupplier) {
        // hasNext only peeks, so the stream rewrapped from the same iterator still yields every
        // element, while the original stream is consumed and must not be reused.
        Iterator<T> iter = stream.iterator();
        if (iter.hasNext()) {
            return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iter, 0), false);
        }
        return defaultValueSupplier.get();
    }

    public static <DEVICE extends Annotation> Stream<Triple<String, String, Map<String, Object>>> getDeviceDescriptors(
            Parameter parameter,
            Class<DEVICE> deviceClass,
            Function<DEVICE, String> getDescription,
            Function<DEVICE, Capability[]> getCapabilities,
            Function<DEVICE, Boolean> doesInherit,
            Config config) {

        // Resolved once and shared by all devices, with a @Url on the parameter taking precedence
        // over the one on its type.
        String driverUrl = getDriverUrl(parameter.isAnnotationPresent(Url.class) ? parameter : parameter.getType(), config);

        return Arrays.stream(parameter.getAnnotationsByType(deviceClass))
                .map(d -> {
                    // Type capabilities come first, then the parameter's, then the device's own,
                    // so later ones override earlier keys, and the first two count only when
                    // doesInherit is true for this device.
                    Map<String, Object> capabilities = Stream.of(
                            Arrays.stream(parameter.getType().getAnnotationsByType(Capability.class))
                                    .filter(c -> doesInherit.apply(d)),
                            Arrays.stream(parameter.getAnnotationsByType(Capability.class))
                                    .filter(c -> doesInherit.apply(d)),
                            Arrays.stream(getCapabilities.apply(d))
                    ).flatMap(c -> c).collect(ExtensionUtils.toCapabilitiesMap(config));

                    return Triple.of(getDescription.apply(d), driverUrl, capabilities);
                });
    }
}

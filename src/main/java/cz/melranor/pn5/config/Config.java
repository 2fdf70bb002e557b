/*
 * Wraps a Typesafe Config tree so lookups of absent or malformed keys give null, false or a
 * caller's default instead of throwing. The scoped constructor narrows an existing wrapper to the
 * subtree under a prefix, so callers read short relative keys.
 */
package cz.melranor.pn5.config;

import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;

public class Config {

    private com.typesafe.config.Config config;

    public Config() {
        this("config.conf");
    }

    public Config(final String filename) {
        this.config = ConfigFactory.load(filename);
        System.out.println();
    }

    public Config(final Config from, String prefix) {
        // Typesafe paths cannot end with a dot, so "db." becomes "db" before lookup.
        if (prefix.endsWith(".")) prefix = prefix.substring(0, prefix.length() - 1);
        try {
            // An empty prefix selects the whole config.
            this.config = prefix.isEmpty() ? from.config : from.config.getConfig(prefix);
        } catch (final ConfigException.Missing ex) {
            // An absent prefix yields an empty subtree, so every later lookup returns null, false
            // or its default.
            this.config = ConfigFactory.empty();
        }
    }

    public boolean getBoolean(final String path) {
        // Absent keys read as false; a present non-boolean value still throws.
        return this.config.hasPath(path) && this.config.getBoolean(path);
    }

    public String get(final Object key) {
        final String kStr = String.valueOf(key);
        try {
            if (!this.config.hasPath(kStr)) return null;
            return this.config.getString(kStr);
        } catch (final ConfigException.BadPath ex) {
            // A syntactically invalid path, such as "a..b", is treated like an absent key.
            return null;
        }
    }

    public String getOrDefault(final Object key, final String defaultValue) {
        final String value = this.get(key);
        return value != null ? value : defaultValue;
    }

    public boolean getOrDefault(final Object key, final boolean defaultValue) {
        final String kStr = String.valueOf(key);
        return this.containsKey(kStr) ? this.getBoolean(kStr) : defaultValue;
    }

    public boolean isEmpty() {
        return this.size() == 0;
    }

    public int size() {
        // Counts leaf value paths of the tree, not top-level keys.
        return this.config.entrySet().size();
    }

    public boolean containsKey(final String key) {
        return this.config.hasPath(key);
    }

}

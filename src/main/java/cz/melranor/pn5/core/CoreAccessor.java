package cz.melranor.pn5.core;

import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.reporting.Reporter;

import java.util.Optional;

/**
 * Key-value storage scoped to the current context or the whole run, plus logging, config and the
 * reporter of the running test.
 */
public interface CoreAccessor {

    public Store getLocalStore();

    public Store getGlobalStore();

    public Config getConfig();

    public Logger getLogger();

    public Optional<Reporter> getReporter();
}

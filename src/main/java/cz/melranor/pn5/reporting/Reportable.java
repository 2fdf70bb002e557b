package cz.melranor.pn5.reporting;

import java.util.Optional;

/**
 * A page object that extends this gets the running test's reporter: the page proxy answers every
 * method declared here with it.
 */
public interface Reportable {

    Optional<Reporter> getReporter();
}

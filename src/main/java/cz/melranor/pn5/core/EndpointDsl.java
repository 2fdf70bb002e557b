package cz.melranor.pn5.core;

/**
 * Marks the interfaces that tests use to talk to an endpoint.
 */
public interface EndpointDsl {
}

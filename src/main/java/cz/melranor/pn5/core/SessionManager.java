package cz.melranor.pn5.core;

/**
 * Starts and ends the remote session of an application; both return the application for chaining.
 */
public interface SessionManager<T> {

    T startSession();

    T closeSession();
}

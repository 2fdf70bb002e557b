/*
 * Single-step transformation, passed to WindowsApplication.then to chain operations.
 */
package cz.melranor.pn5.win;

@FunctionalInterface
public interface Task<START, FINISH> {
    FINISH perform(START from);
}

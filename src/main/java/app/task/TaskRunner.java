/*
 * Callback type that takes any number of untyped arguments.
 */
package app.task;

public interface TaskRunner {
    void run(Object... objects);
}

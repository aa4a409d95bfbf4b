/*
 * Something that gives up what it holds through a single release call.
 */
package tasks;

public interface Releasable {
    void release();
}

/*
 * Lifecycle contract for a tunnel: start brings it up, close tears it down.
 */
package app.xray;

public interface TunnelEngine {
    void close();

    void start();
}

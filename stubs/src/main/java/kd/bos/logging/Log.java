/*
 * Stand-in for the platform class of that name: a logger.
 */
package kd.bos.logging;

public interface Log {

    void info(String format, Object... args);

    void error(Throwable e);
}

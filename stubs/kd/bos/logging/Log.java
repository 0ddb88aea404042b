// Stand-in for the host platform: a log.
package kd.bos.logging;

public interface Log {
    void info(String message);

    default void info(String format, Object... args) {
        info(format);
    }

    void error(String message);

    void error(String message, Throwable e);

    void error(String message, Object... args);

    void warn(String message, Object... args);
}

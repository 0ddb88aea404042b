// Stand-in for the host platform: a log.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String format, Object... args);

    void error(String message);

    void error(String message, Throwable e);

    void error(Throwable e);

    void warn(String message);
}

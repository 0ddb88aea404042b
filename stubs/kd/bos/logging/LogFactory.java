// Stand-in for the host platform: logs that write to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            public void info(String message) {
            }

            public void info(String format, Object... args) {
            }

            public void error(String message) {
                System.err.println(type.getSimpleName() + ": " + message);
            }

            public void error(String message, Throwable e) {
                error(message + " " + e);
            }

            public void error(Throwable e) {
                error(String.valueOf(e));
            }

            public void warn(String message) {
                error(message);
            }
        };
    }
}

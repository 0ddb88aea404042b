// Stand-in for the host platform: logs: errors and warnings go to standard error, info is dropped.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            public void info(String message) {
            }

            public void error(String message) {
                System.err.println(type.getSimpleName() + ": " + message);
            }

            public void error(String message, Throwable e) {
                error(message + " " + e);
            }

            public void error(String message, Object... args) {
                error(message + " " + java.util.Arrays.toString(args));
            }

            public void warn(String message, Object... args) {
                error(message, args);
            }
        };
    }
}

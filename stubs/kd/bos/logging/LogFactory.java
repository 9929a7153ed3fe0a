// Stand-in of the host platform (kd.bos): LogFactory, loggers that write to stderr. Not the real API.
package kd.bos.logging;

import java.util.Arrays;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new Log() {
            @Override
            public void info(String msg, Object... args) {
                write("INFO", msg, args);
            }

            @Override
            public void error(String msg, Object... args) {
                write("ERROR", msg, args);
            }

            private void write(String level, String msg, Object... args) {
                System.err.println(level + " " + cls.getSimpleName() + ": " + msg
                        + (args == null || args.length == 0 ? "" : " " + Arrays.toString(args)));
            }
        };
    }
}

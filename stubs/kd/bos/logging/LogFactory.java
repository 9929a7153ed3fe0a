// Stand-in of the host platform (kd.bos): LogFactory, loggers that write to stderr. Not the real API.
package kd.bos.logging;

import java.util.ArrayList;
import java.util.List;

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

            /** Each {} in msg takes the next argument, as the host's log does; the arguments left are appended. */
            private void write(String level, String msg, Object... args) {
                List<Object> rest = new ArrayList<>();
                for (Object arg : args == null ? new Object[0] : args) {
                    int at = msg.indexOf("{}");
                    if (at < 0) {
                        rest.add(arg);
                    } else {
                        msg = msg.substring(0, at) + arg + msg.substring(at + 2);
                    }
                }
                System.err.println(level + " " + cls.getSimpleName() + ": " + msg + (rest.isEmpty() ? "" : " " + rest));
            }
        };
    }
}

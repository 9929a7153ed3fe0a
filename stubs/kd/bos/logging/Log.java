// Stand-in of the host platform (kd.bos): Log. Not the real API.
package kd.bos.logging;

public interface Log {

    void info(String msg, Object... args);

    void error(String msg, Object... args);
}

// Stand-in of the host platform (kd.bos): KDBizException, a business error. Not the real API.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}

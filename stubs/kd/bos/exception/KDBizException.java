// Stand-in for the host platform: a business error shown to the person.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    /** The error's message, formatted with the arguments. */
    public KDBizException(ErrorCode code, Object... args) {
        super(String.format(String.valueOf(code.getMessage()), args));
    }
}

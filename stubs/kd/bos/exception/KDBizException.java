package kd.bos.exception;

import java.util.Arrays;

/**
 * Stand-in for the host platform: a business error shown to the user.
 */
public class KDBizException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}

	public KDBizException(ErrorCode errorCode, Object... args) {
		super(errorCode.getMessage() + " " + Arrays.toString(args));
	}
}

package kd.bos.exception;

/**
 * Stand-in for the host platform: the code and message of a business error.
 */
public class ErrorCode {

	private final String code;

	private final String message;

	public ErrorCode(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getMessage() {
		return code + ": " + message;
	}
}

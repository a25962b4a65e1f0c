package unnamed;

/**
 * class for application exception.<br>
 * exceptions thrown within the app, or the app's context
 */
public class AppException extends Exception {
	/**
	 * Has no message and no cause.
	 */
	public AppException() {
	}

	public AppException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AppException(String detailMessage) {
		super(detailMessage);
	}

	public AppException(Throwable throwable) {
		super(throwable);
	}
}

package unnamed;

import android.util.Log;

/**
 * provide static methods for logging error messages.
 */
public class LogUtil {

	/**
	 * Log an error message with title and message.
	 *
	 * @param title
	 *            the error title
	 * @param message
	 *            the error message
	 * @return the int
	 */
	public static int e(String title, String message) {
		// Concatenating with an empty string turns a null message into the text "null", which Log
		// accepts.
		return Log.e(title, "" + message);
	}

	/**
	 * Log an error message with title, message and exception.
	 *
	 * @param title
	 *            the error title
	 * @param message
	 *            the error message
	 * @param e
	 *            the exception
	 * @return the int
	 */
	public static int e(String title, String message, Throwable e) {
		return Log.e(title, "" + message, e);
	}
}

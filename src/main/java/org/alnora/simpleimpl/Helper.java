/*
 * Argument guards that log and then throw. The null checks build one message for each null value,
 * naming it from a parallel array. They join the messages with commas, log them at error level
 * when a log is given, and throw IllegalArgumentException or IllegalStateException as the boolean
 * flag picks. The other methods check a blank string, check a user through a user handler, and
 * test text for null or blank.
 */
package org.alnora.simpleimpl;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.XMUserHandler;

public class Helper {

	/** 
	 * 1 multiple check 
	 * */
	public static void checkNull(Log log, Object[] o, String[] s, boolean throwIllegalArgumentException) {
		// Every null is gathered before anything is thrown, so one exception reports them all, and
		// s needs at least o.length entries. For o = {a, null} and s = {"x", "y"} the message is
		// "IllegalArgumentException: y is null and must be not null."
		List<String> lString = new ArrayList<String>();

		for (int i = 0; i < o.length; i++) {
			if (o[i] == null) {
				lString.add(s[i] + " is null and must be not null.");
			}
		}

		if (!lString.isEmpty()) {
			if (throwIllegalArgumentException) {
				Helper.logErrordAndThrowIAE(log, lString.toArray(new String[lString.size()]));
			} else {
				Helper.logErrordAndThrowISE(log, lString.toArray(new String[lString.size()]));
			}
		}
	}

	public static String getTotalErrorMessage(String... s) {
		StringBuilder sb = new StringBuilder();
		// Needs at least one string, because the last is appended with no separator after it:
		// ("a", "b") gives "a, b".
		for (int i = 0; i < s.length - 1; i++) {
			sb.append(s[i] + ", ");
		}
		sb.append(s[s.length - 1]);
		return sb.toString();
	}

	public static void logErrordAndThrowISE(Log log, String message) {
		if (log != null) {
			log.error(message);
		}
		throw new IllegalStateException(message);
	}

	private static void logErrordAndThrowISE(Log log, String... s) {
		logErrordAndThrowISE(log, "IllegalStateException: " + getTotalErrorMessage(s));
	}

	public static void logErrordAndThrowIAE(Log log, String message) {
		if (log != null) {
			log.error(message);
		}
		throw new IllegalArgumentException(message);
	}

	private static void logErrordAndThrowIAE(Log log, String... s) {
		logErrordAndThrowIAE(log, "IllegalArgumentException: " + getTotalErrorMessage(s));
	}

	/** 2 single check */
	public static void checkNull(Object o, boolean throwIllegalArgumentException) {
		// With no log and an empty name the text reads "IllegalArgumentException:  is null and
		// must be not null."
		checkNull(null, new Object[] { o }, new String[] { "" }, throwIllegalArgumentException);
	}

	/** all in one */
	public static void checkNull(Log log, Object o, String s, boolean throwIllegalArgumentException) {
		checkNull(log, new Object[] { o }, new String[] { s }, throwIllegalArgumentException);
	}

	public static void checkEmpty(Log log, String message, String s, boolean throwIllegalArgumentException) {
		// can be null
		if (message != null && message.trim().equals("")) {
			// Reached only for a non-null blank message, since null passes; the thrown text names
			// s rather than repeating the blank message.
			message = s + " is trim to empty and must not be empty.";
			log.error(message);
			if (throwIllegalArgumentException) {
				throw new IllegalArgumentException(message);
			} else {
				throw new IllegalStateException(message);
			}
		}
	}

	public static void invalidUser(Log log, XMUser user, XMUserHandler userHandler) throws InvalidUserException {

		// The flag is false here, so a null handler gives IllegalStateException, while a rejected
		// user or a RemoteException from the handler becomes InvalidUserException.
		checkNull(log, userHandler, "User handler", false);
		// userHandler must be checked before
		try {
			if (!userHandler.isValid(user)) {
				throw new InvalidUserException(" Is not a valid user: " + user, user);
			}
		} catch (RemoteException e) {
			throw new InvalidUserException(" Is not a valid user: " + user, e, user);
		}
	}

	public static boolean isNullOrEmpty(String s) {
		// A string of only whitespace counts as empty.
		return (s == null || s.trim().equals("")) ? true : false;
	}
}

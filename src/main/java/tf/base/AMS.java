/*
 * Static relay that forwards info, warn and error messages to one registered
 * ApplicationMessengerService; until one is set, or after null is set, every call does nothing.
 */
package tf.base;

/**
 * Wenn eine ApplicationMessengerService gesetzt wird, kann darueber eine Meldung gemacht werden
 * 
 */
public class AMS {

	private static ApplicationMessengerService ams;
	public static void info(String msg, Throwable e) {
		if(ams != null) ams.info(msg, e);
	}

	public static void warn(String msg, Throwable e) {
		if(ams != null) ams.warn(msg, e);
	}

	public static void error(String msg, Throwable e) {
		if(ams != null) ams.error(msg, e);
	}

	public static void setApplicationMessengerService(ApplicationMessengerService ams) {
		AMS.ams = ams;
	}

	public static void warn(String msg) {
		if(ams != null) ams.warn(msg);
	}

}

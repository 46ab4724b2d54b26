package tf.base;

/**
 * Schnittstelle zum Anzeigen von Meldungen in der Anwendung.
 * 
 */
public interface ApplicationMessengerService {

	/**
	 * Installed through AMS.setApplicationMessengerService; AMS forwards to every method here
	 * except info(String) and error(String).
	 */
	void info(String msg);

	void info(String msg, Throwable e);

	void warn(String msg);

	void warn(String msg, Throwable e);

	void error(String msg);

	void error(String msg, Throwable e);

}

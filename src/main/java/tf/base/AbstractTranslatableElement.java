/*
 * Base for translatable elements: toString and getTranslation() use the application's current
 * language, getTranslationLog always uses English, and subclasses supply getTranslation(Locale).
 */
package tf.base;

import java.util.Locale;

public abstract class AbstractTranslatableElement implements TranslatableElement {

	//wird beim ersten Zugriff initialisiert
	private static Locale CURRENT_LANGUAGE = null;
	
	/**
	 * Cached on the first non-null result, so later setCurrentLanguage calls are not seen here.
	 */
	protected static Locale getCurrentLanguage() {
		if (CURRENT_LANGUAGE == null) {
			CURRENT_LANGUAGE = ApplicationInfoObject.getInstance().getCurrentLanguage();
		}
		return CURRENT_LANGUAGE;
	}

	@Override
	public String toString() {
		return getTranslation();
	}

	@Override
	public String getTranslation() {
		return getTranslation(getCurrentLanguage());
	}


	@Override
	public String getTranslationLog() {
		return getTranslation(Locale.ENGLISH);
	}

}

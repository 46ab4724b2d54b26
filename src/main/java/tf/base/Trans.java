package tf.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IllegalFormatConversionException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Basic implementation of a translatable element in the API. <br>
 * A translatable element is identified by the class creating it and its key.
 * If no translation can be found in the language resources, the default
 * translation is used.
 */
public class Trans extends AbstractTranslatableElement implements Comparable<Trans>, Serializable {

	private static final long serialVersionUID = 1L;

	private static final ApplicationInfoObject AIO = ApplicationInfoObject.getInstance();

	/* logger for this class */
	private static final Logger log = Logger.getLogger(Trans.class);

	/* the class containing this translatable elements */
	private final Class<?> definitionClass;

	/* key of the translatable element */
	private final String key;

	/* default translation (translation used if no other translation
	 * can be found) */
	private final String defaultTranslation;

	/* true if a missing translation of this element is reported to the user */
	private final boolean translationRequired;

	/* cache */
	private transient Map<Locale, String> translationsCache;

	/**
	 * List of all created translatable elements.
	 */
	public static final List<Trans> ALL = new ArrayList<>(400);

	/**
	 * Creates a translatable element with the given key and default
	 * translation. The definition class is the class calling this constructor.
	 * <p>
	 * The translation will be instantiated with parameter
	 * <code>translationRequired</code> as <code>false</code>.
	 *
	 * @param key the key of the element according to the key written in a
	 * 		    resource file of this element
	 * @param defaultTranslation default translation if no other translation
	 * can be found
	 */
	public Trans(String key, String defaultTranslation) {
		this(key, defaultTranslation, false);
	}

	/**
	 * Creates a translatable element such as {@link #Trans(String, String)}.
	 * Dots in the key are replaced by underscores.
	 * <p>
	 * With <code>translationRequired == true</code> a missing translation in
	 * a language other than the default language is reported to the user,
	 * otherwise it is only logged.
	 *
	 * @param key the key of the element according to the key written in a
	 * 		    resource file of this element
	 * @param defaultTranslation default translation if no other translation
	 * can be found
	 * @param translationRequired <code>true</code> if this translatioin is marked
	 * as required, as opposed to optional
	 */
	public Trans(String key, String defaultTranslation, boolean translationRequired) {
		// Key and default text are mandatory. The definition class is taken from the call stack,
		// not passed in.
		if (key == null) {
			throw new IllegalArgumentException("key for translatable string must be not-null");
		}

		String newKey;
		// A dot would break the SIMPLE_CLASS_NAME.KEY split in the resource files, which splits at
		// the last dot. For example, "a.b" is stored as "a_b".
		if (key.indexOf('.') != -1) {
			newKey = key.replace('.', '_');
			log.warn("Translatable key is not allowed to contain '.' (dot). Replaced '" + key + "' with '" + newKey + "'");
			key = newKey;
		}

		this.key = key;

		if (defaultTranslation == null) {
			throw new IllegalArgumentException("default translation for translatable string must be not-null");
		}

		this.defaultTranslation = defaultTranslation;

		/* determine the first class on the call stack that is not this class */
		String clName = null;

		// The top frames belong to Trans constructors, including the delegating one. The first
		// other class is the caller that declares the element. A subclass of Trans counts as such
		// a caller.
		final StackTraceElement[] st = new Exception().getStackTrace();

		for (StackTraceElement stackTraceElement : st) {
			clName = stackTraceElement.getClassName();
			if (!clName.equals(Trans.class.getName())) {
				break;
			}
		}

		Class<?> clazz;
		try {
			clazz = Class.forName(clName);
		} catch (ClassNotFoundException e) {
			// A caller class that cannot be loaded falls back to the application's default class.
			clazz = AIO.getDefaultClass();
		}

		definitionClass = clazz;

		this.translationRequired = translationRequired;

		// Every instance is registered here and is never removed by this class.
		ALL.add(this);
	}

	/**
	 * Returns the class that created this translatable element.
	 *
	 * @return the definition class of the translation
	 */
	public Class<?> getDefinitionClass() {
		return definitionClass;
	}

	/**
	 * Load language to cache of this translation instance.
	 *
	 * @param loc language to be loaded
	 */
	private void loadLanguageToCache(Locale loc) {
		// The cache map is created on first use and sized small, since usually only a few
		// languages are requested.
		String translation = null;
		if (translationsCache == null) {
			translationsCache = new HashMap<>(2);
		} else {
			translation = translationsCache.get(loc);
		}

		if (translation == null) {
			LanguageResources instance = LanguageResources.getInstance();
			if (instance != null) {
				translation = instance.getTranslation(definitionClass, key, translationRequired, loc);
			} else {
				log.warn(String.format("attempting to load translation before initialization of LanguageResources for %s.%s", definitionClass.getName(), key));
			}

			// A null stored here would make later lookups reload. The default text keeps the
			// cached value non-null, and the default text is never null.
			if (translation == null) {
				translation = defaultTranslation;
			}

			// Entries are only ever added, so a cached text is kept even if the resources are read
			// again later.
			translationsCache.put(loc, translation);
		}
	}

	/**
	 * Returns the translation corresponding to the current language.
	 *
	 * @return the translation in the current language
	 */
	@Override
	public String getTranslation() {
		// The cast passes a null array rather than an array holding one null, so the no-arguments
		// branch is taken.
		return getTranslation(AIO.getCurrentLanguage(), (Object[]) null);
	}

	/**
	 * Returns the translation corresponding to the current language with
	 * usage of the specified message text argument in according to
	 * {@link String#format(String, Object...)} method.
	 *
	 * @param args arguments that will be substituted in the formatted string
	 *
	 * @return the formatted translation in the current language
	 * @see String#format(String, Object...)
	 */
	public String getTranslation(Object... args) {  // formatted
		return getTranslation(AIO.getCurrentLanguage(), args);
	}

	/**
	 * Returns the translation corresponding to the log language.
	 *
	 * @return the translation in the log language
	 */
	@Override
	public String getTranslationLog() {
		return getTranslation(LanguageResources.logLanguage, (Object[]) null);
	}

	/**
	 * Returns the translation corresponding to the log language with usage of
	 * the specified message text argument in according to
	 * {@link String#format(String, Object...)} method.
	 *
	 * @param args arguments that will be substituted in the formatted string
	 *
	 * @return the formatted translation in the log language
	 * @see String#format(String, Object...)
	 */
	public String getTranslationLog(Object... args) {
		return getTranslation(LanguageResources.logLanguage, args);
	}

	/**
	 * Returns the translation corresponding to the specified language with
	 * usage of the specified message text argument in according to
	 * {@link String#format(String, Object...)} method.
	 *
	 * @param loc locate to which translation this output string needs to be translated
	 * @param args arguments that will be substituted in the formatted string
	 *
	 * @return the formatted translation in the specified language
	 * @see String#format(String, Object...)
	 */
	public String getTranslation(Locale loc, Object... args) {
		// Without a language, or with resource reading disabled, only the default text is used and
		// nothing is cached.
		if (loc == null || !AIO.isReadLanguageResources()) {
			if (args == null || args.length == 0) {
				return defaultTranslation;
			}

			// With arguments of the wrong type, the placeholders are replaced by fixed values
			// instead of failing.
			try {
				return String.format(defaultTranslation, args);
			} catch (IllegalFormatConversionException ex) {
				log.error("wrong arguments for translation of default string '" + defaultTranslation + "':" + Arrays.toString(args), ex);
				return noArgsFormat(defaultTranslation);
			}
		}

		if (translationsCache == null) {
			loadLanguageToCache(loc);
		}

		String tr = translationsCache.get(loc);

		// The cache can already exist without this locale, because each locale is loaded
		// separately.
		if (tr == null) {
			loadLanguageToCache(loc);
			tr = translationsCache.get(loc);
		}

		String ret;

		if (args == null || args.length == 0) {
			ret = tr;
		} else {
			try {
				// A translation whose placeholders do not fit the arguments is reported, and the
				// unformatted text is returned.
				ret = String.format(tr, args);
			} catch (Exception ex) {
				log.warn(LanguageResources.FORMAT_ERROR.getTranslationLog(tr, Arrays.toString(args), this.getUniqueKey()), ex);
				AMS.warn(LanguageResources.FORMAT_ERROR.getTranslation(tr, Arrays.toString(args), this.getUniqueKey()), ex);
				ret = tr;
			}
		}

		if (ret == null) {
			log.error("illegal null return value in translation process of translatable element '" + key + "' in class " + definitionClass.getName());
			ret = "[not translatable]";
		}

		return ret;
	}

	/**
	 * Replace all format parameters in a format string with static objects.
	 * %s will be replaced by ? and %d with -1.
	 *
	 * @param formatString format string containing of format parameters
	 *
	 * @return string only containing of static characters
	 */
	private String noArgsFormat(String formatString) {
		// Example: "File %s has %d lines" becomes "File ? has -1 lines". Other conversions are
		// left as they are.
		return formatString.replace("%s", "?").replace("%d", "-1");
	}

	/**
	 * Obtains the key of this translation.
	 * NOTE: the key will never contain dots since this is not allowed in
	 *       translation property files.
	 *
	 * @return the property key of this translation
	 */
	@Override
	public String getKey() {
		return key;
	}

	/**
	 * Return the translation of the current language as described in {@link #getTranslation()}
	 *
	 * @return the translation of the current language
	 */
	@Override
	public String toString() {
		return getTranslation();
	}

	/**
	 * Returns the default translation. The default translation will
	 * be used, if no other translation can be found. <br>
	 * For getting the translation in a specific language, use {@link #getTranslation()}.
	 *
	 * @return the default translation text
	 */
	public String getDefaultTranslation() {
		return defaultTranslation;
	}

	@Override
	public String getTranslation(Locale language) {
		return getTranslation(language, (Object[]) null);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, class and key, so equal elements hash alike. The default
		// text and cache are ignored.
		final int prime = 31;
		int result = 1;
		result = (prime * result) + ((definitionClass == null) ? 0 : definitionClass.hashCode());
		result = (prime * result) + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		Trans other = (Trans) obj;
		if (definitionClass == null) {
			if (other.definitionClass != null) {
				return false;
			}
		} else if (!definitionClass.equals(other.definitionClass)) {
			return false;
		}
		if (key == null) {
			return other.key == null;
		} else {
			return key.equals(other.key);
		}
	}

	/**
	 * Get unique key of this class.
	 *
	 * @return concatenation of definition class and key.
	 */
	public String getUniqueKey() {
		return getDefinitionClass().getName() + "." + getKey();
	}

	@Override
	public int compareTo(Trans t) {
		// Orders by class name, then by key through the unique key string. Equal elements compare
		// as 0, and null sorts first.
		if (t == null) {
			return 1;
		}

		return getUniqueKey().compareTo(t.getUniqueKey());
	}
}

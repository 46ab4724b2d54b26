package tf.base;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import tf.io.CategoriesPropertyReader;
import tf.io.PropertyIO;
import tf.translator.Translation;
import tf.translator.TranslationState;
import tf.translator.Translator;

/**
 * This class represents the language resources of the {@link Translator}.
 * Resources are loaded from multiple files with the extension <code>.tr</code>.
 * The name of such a file starts with a language shortcut (see
 * {@link #getLocaleFromShortcut(String)}), followed by an underscore and the
 * package name of the classes declaring the translatable elements.
 * Translation files are read from the resource directory itself and from its
 * sub directories with a three character name.
 * <p>
 * Each file consists of key/value pairs. The key has the format
 * <code>SIMPLE_CLASS_NAME.KEY</code>, the value has the format
 * <code>STATE-TRANSLATION</code>, where the state is optional.
 * <p>
 * For more information see {@link Translation}.
 */
public class LanguageResources
{
	/* message for errors occurring while formatting a translation */
	public static final Trans FORMAT_ERROR = new Trans("FORMAT_ERROR", "Fehler beim Formatieren des Textes '%s' mit den Argumenten %s, Übersetzungschlüssel: %s");

	private static final Logger log = Logger.getLogger(LanguageResources.class);

	private static final ApplicationInfoObject AIO = ApplicationInfoObject.getInstance();

	/*
	 * If the specified key of an element is or starts with this phrase,
	 * no warning will be logged when no translation can be found.
	 */
	public static final String NOT_TRANSLATABLE = "NOT_TRANSLATABLE";

	/* true if all language resources files will be load, not only the current,
	 * the log and the default language. */
	public static boolean readAll = false;
	public static final String TRANSLATION_RESOURCE_FILE_EXTENSION = "tr";

	public static final String CATEGORIES_PROPERTIES_FILE_NAME = "categories.properties";

	public static final Character STATE_TRANSLATION_SEPERATOR = '-';

	/* the language which will be used in log messages */
	public static final Locale logLanguage = Locale.ENGLISH;

	/* true during {@link #initialize()} to prevent recursive initialization */
	private static boolean gettingInstance = false;

	/* true if this class has been fully initialized */
	private static boolean initialized = false;

	/* This property key will be used for log and exception messages
	 * for translation requests that have no existing translation */
	private static final Trans TRANSLATION_NOT_FOUND = new Trans("TRANSLATION_NOT_FOUND", "Übersetzung für Schlüssel '%s' in Klasse %s für Sprache '%s' nicht gefunden", false);

	private static LanguageResources instance = null;

	/* The translations per language. The keys of the outer map represent the languages,
	 * the keys of the second map the canonical names of the classes declaring the
	 * translatable elements. The inner map contains the translations of that class
	 * by their keys. */
	public final Map<Locale, Map<String, Map<String, Translation>>> data = new HashMap<>();

	/* map of categories of the translatable elements */
	private Map<String, TranslationUnitCategory> categoriesMap = null;

	/* a cache for getLocaleFromShortcut mappings */
	private static Map<String, Locale> localeMap = null;  // Cache

	/* cache */
	private transient Set<Translation> allResourcesDefault;

	/* cache of the display names and language codes of all available languages */
	private static Map<String, String> map = null;

	/* true if language resource files has been read */
	private boolean read;

	/* file containing the categories of translatable elements */
	private File categoriesPropertiesFile;

	/**
	 * Returns the instance created by {@link #initialize()}.
	 *
	 * @return instance of LanguageResources or <code>null</code> if not initialized
	 */
	public static LanguageResources getInstance() {
		return instance;
	}

	/**
	 * Creates and fills the singleton once. Returns false if it was already initialized or if
	 * reading failed. Throws if it is re-entered while the first call is still constructing or
	 * reading.
	 */
	public static boolean initialize() {
		if (initialized) {
			log.info("reinitialization of language resources is not supported");
			return false;
		}

		if (gettingInstance) {
			throw new RuntimeException("Illegal attempt to get language resource instance during initialization");
		}

		// Set before the instance is built, so any call back into initialize() from the
		// constructor or the reading code throws instead of recursing.
		gettingInstance = true;

		try {
			instance = new LanguageResources();
			instance.readLanguageResources();
			initialized = true;   // only set if no exception occurred
			return true;

		} catch (Exception e) {
			String msg = "Error when trying to initialize language resources";
			log.error(msg, e);
			AMS.error(msg, e);
			// Cleared so getInstance() never hands out a partly read instance after a failure.
			instance = null;
			return false;

		} finally {
			// Reset even on failure, and initialized stays false, so a failed initialization can
			// be attempted again.
			gettingInstance = false;
		}
	}  // initialize

	/**
	 * Returns null when language resources are disabled. For the configured resource directory the
	 * singleton's own data map is returned, not a copy. Any other directory is read into a fresh
	 * instance using the standard language filter.
	 */
	public static Map<Locale, Map<String, Map<String, Translation>>> readResourcesFromDirectory(File directory) {

		if (AIO.isReadLanguageResources()) {
			File languageResourceDir = AIO.getLanguageResourceDirectory();
			LanguageResources lr;
			if (languageResourceDir.equals(directory)) {
				lr = LanguageResources.getInstance();
			} else {
				lr = new LanguageResources();
				lr.readLanguageResources(directory, getStandardLoadFilter());  // readResourcesFromDirectory
			}
			return lr.data;
		} else {
			return null;
		}
	} // readResourcesFromDirectory

	/**
	 * Get standard languages defined by the {@link ApplicationInfoObject}.
	 *
	 * @return standard languages as a set or <code>null</code> if all languages are read
	 */
	private static Set<Locale> getStandardLoadFilter() {
		// A null filter means every language is loaded. The set collapses current, log and default
		// language to fewer entries when they coincide.
		Set<Locale> loadFilter = null;
		if (!readAll) {
			loadFilter = new HashSet<>();
			loadFilter.add(AIO.getCurrentLanguage());
			loadFilter.add(AIO.getLogLanguage());
			loadFilter.add(AIO.getDefaultLanguage());
		}
		return loadFilter;
	} // getStandardLoadFilter

	/**
	 * Gibt alle Ressourcen zurück, die in der Default-Sprache definiert sind,
	 * jedoch nicht kategorisiert sind oder als unkategorisiert markiert sind.
	 * @return sortierte {@link TreeSet} aller Übersetzungen, die nicht kategorisiert
	 * 			sind oder als unkategorisiert markiert sind.
	 */
	public Set<Translation> getUncategorizedResources() {
		Set<Translation> unknown = new TreeSet<>();

		Map<String, Map<String, Translation>> d = data.get(AIO.getDefaultLanguage());

		for (String s : d.keySet()) {
			Map<String, Translation> cm = d.get(s);
			for (String ck : cm.keySet()) {
				Translation t = cm.get(ck);
				String key = t.getUniqueKey();
				// Categories are keyed by the same unique key that readLanguageResources collects
				// for the categories file.
				TranslationUnitCategory cat = categoriesMap.get(key);
				if (cat == null || cat == TranslationUnitCategory.UNKNOWN) {
					unknown.add(t);
				}
			}
		}
		return unknown;
	}

	/**
	 * Create a set containing of all translation object configured for the
	 * defualt language.
	 *
	 * @return Set containing of {@link Translation} instances available in
	 * the default language.
	 */
	public Set<Translation> getAllResources() {
		// Computed on the first call after each read from the default language map and then
		// reused.
		if (allResourcesDefault == null) {
			allResourcesDefault = new TreeSet<>();

			Map<String, Map<String, Translation>> d = data.get(AIO.getDefaultLanguage());

			for (Map<String, Translation> m : d.values()) {
				allResourcesDefault.addAll(m.values());
			}
		}
		return allResourcesDefault;
	}

	/**
	 * Create a translation object from a given properties file key and value.
	 *
	 * @param trFile translation file which is the source of the key/value
	 * @param propertyKey key of the property
	 * @param propertyValue value of the property
	 *
	 * @return Translation object representing the translation key and the
	 * literal translation in a concrete language.
	 */
	public static Translation createTranslation(File trFile, String propertyKey, String propertyValue) {
		return createTranslation(trFile, propertyKey, propertyValue, true);
	}

	/**
	 * With forceClass true, an entry whose class cannot be loaded yields null, except for the
	 * package prefixes listed below. Those entries, and all entries when classes are not loaded,
	 * are kept with only their full class name.
	 */
	public static Translation createTranslation(File trFile, String propertyKey, String propertyValue, boolean forceClass) {

		String[] fileNameparts = analyseLanguageFile(trFile.getName());
		if (fileNameparts == null) {
			throw new IllegalArgumentException("unknown file name parts '" + trFile.getName() + "' of translation resource");
		}

		Locale lang = LanguageResources.getLocaleFromShortcut(fileNameparts[0]);
		String packageName = fileNameparts[1];

		return createTranslation(packageName, lang, propertyKey, propertyValue, forceClass);
	}

	public static Translation createTranslation(String packageName, Locale lang, String propertyKey, String propertyValue, boolean forceClass) {
		String[] propertyKeyParts = analyseFileKey(propertyKey);
		String key = propertyKeyParts[1];
		String simpleClassName = propertyKeyParts[0];

		Class<?> cl = null;
		String fullClassName = packageName + "." + simpleClassName;
		if (Translator.LOAD_CLASSES) {
			try {
				cl = Class.forName(fullClassName);
			} catch (Exception e) {
				// classes of these packages may not be available, so no message is created for them
				if (!fullClassName.startsWith("ida.gui.processes.statistic") &&
					!fullClassName.startsWith("ida.plugin") &&
					!fullClassName.startsWith("ida.au")) {
					String msg = "unknown class '" + fullClassName + "' of translation resouce key '" + propertyKey + " in language " + lang.getDisplayName(logLanguage);
					// With forceClass false, the entry is kept even though its class is unknown.
					// The class name is recorded below instead.
					if (forceClass) {
						log.warn(msg + "; skip this key!");
						return null;
					}
				}
			}
		}

		final Translation tr = new Translation(key, cl, lang);
		// Without a loaded class the translation must still know which class map it belongs to.
		if (cl == null) {
			tr.setFullClassName(fullClassName);
		}

		String[] propertyValueParts = analysePropertyValue(propertyValue);
		// A null property value leaves both the text and the state unset, and ensureState later
		// fills in the state.
		if (propertyValueParts != null) {
			tr.setTranslation(propertyValueParts[0]);
			String state = propertyValueParts[1];
			if (state != null) {
				tr.setState(TranslationState.valueOf(state));
			} else {
				tr.setState(TranslationState.UNKNOWN);
				log.warn("unknown state of translation " + tr);
			}
		}
		return tr;
	}  // createTranslation

	/**
	 * Split a property value composed of state and translation as a String array.
	 *
	 * @param value String that might contain a state prefix followed by the translation
	 *
	 * @return array with two elements, the translation knows at index 0, the state at
	 * index 1. If the state cannot be detected, the returning value at index 1 will
	 * be null.
	 */
	public static String[] analysePropertyValue(String value) {
		if (value == null) {
			return null;
		}

		String[] parts = new String[2];

		// Only the first dash separates, and only after a state name. "TRANSLATED-a-b" gives state
		// "TRANSLATED" and text "a-b"; "a-b" has no state and stays the whole text.
		int firstSep = value.indexOf(STATE_TRANSLATION_SEPERATOR);
		String state = firstSep == -1 ? null : value.substring(0, firstSep);
		if (state == null || Arrays.stream(TranslationState.values()).noneMatch(s -> s.name().equals(state))) {
			// states are optional
			parts[0] = value;
			log.warn("unknown state of translation property value '" + value + "' (expected format: STATE" + STATE_TRANSLATION_SEPERATOR + "TRANSLATION)");
		} else {
			parts[1] = state;
			parts[0] = value.substring(firstSep + 1);
		}

		return parts;
	}

	/**
	 * Analyze an <b>already known</b> file as a translation file. The file
	 * name need to starts with the language identifier followed by an underscore followed
	 * by the package name.
	 *
	 * @param trName name of the file to analyze
	 *
	 * @return array containing of the language code in the first index, the
	 * java package name in the second index or <code>null</code> if the name contains no underscore.
	 */
	public static String[] analyseLanguageFile(String trName) {
		final int idxUS = trName.indexOf('_');
		if (idxUS == -1) {
			return null;
		}

		/* analyze the filename */
		String langShortcut = trName.substring(0, idxUS); // lang
		// Strips the extension and its dot. For "deu_tf.base.tr" the underscore is at index 3, so
		// this yields "deu" and "tf.base". Everything after the first underscore belongs to the
		// package name.
		String packageName = trName.substring(idxUS + 1, trName.length() - (TRANSLATION_RESOURCE_FILE_EXTENSION.length() + 1)); // package name
		return new String[]{langShortcut, packageName};
	}

	/**
	 * Splits at the last dot, so "Trans.FORMAT_ERROR" gives ["Trans", "FORMAT_ERROR"]. A key
	 * without a dot is rejected.
	 */
	public static String[] analyseFileKey(String fileKey) {
		final int lastDotIdx = fileKey.lastIndexOf('.');
		if (lastDotIdx == -1) {
			throw new IllegalArgumentException("unknown key format of key '" + fileKey + "' in language resource file skip this key! Required format: SIMPLE_CLASS_NAME.KEY");
		}

		String className = fileKey.substring(0, lastDotIdx);
		String key = fileKey.substring(lastDotIdx + 1);
		return new String[]{className, key};
	}

	/**
	 * Create a new instance containing an empty map for the default language.
	 */
	private LanguageResources() {
		// put the language key of the default language in the internal language map
		final Locale defaultLanguage = AIO.getDefaultLanguage();
		// A fresh instance lists the default language even if no file for it is read.
		if (data.get(defaultLanguage) == null) {
			Map<String, Map<String, Translation>> defaultMap = new HashMap<>();
			data.put(defaultLanguage, defaultMap);
		}
	}

	public static List<Locale> getChoices() {
		return LanguageResources.getInstance().getLanguages();
	} // getChoices

	/**
	 * Creating a Map of the display names of the available languages in the
	 * current language and the corresponding language codes.
	 * @return map of language pairs
	 */
	public static Map<String, String> getChoicesMap() {
		// Built once on the first call, with display names in the current language at that moment.
		// The TreeMap orders entries by display name, and locales sharing a display language
		// collapse into one entry where the last one wins.
		if (map == null) {
			List<Locale> list = LanguageResources.getInstance().getLanguages();
			Locale idaLocale = AIO.getCurrentLanguage();

			map = new TreeMap<>();
			for (Locale loc : list) {
				map.put(loc.getDisplayLanguage(idaLocale), loc.getLanguage());
			}
		}
		return map;
	} // getChoicesMap

	/**
	 * Get list of the languages contained in the loaded data.
	 *
	 * @return List of available languages
	 */
	private List<Locale> getLanguages() {
		// Includes languages that were found in file names but filtered out while reading; their
		// maps stay empty.
		return new ArrayList<>(data.keySet());
	} // getLanguages

	public static boolean isTrFile(File f) {
		// Case-insensitive match on the extension.
		return f.getName().toLowerCase().endsWith(".tr");
	} // isTrFile

	/**
	 * Returns the file containing the categorization of translatable
	 * elements.
	 * @return file object of the file which contains the categorization of
	 * translatable elements or <code>null</code> if not known
	 */
	public File getCategoriesPropertiesFile() {
		return this.categoriesPropertiesFile;
	}

	/**
	 * Read the language resources that are requiered by
	 * the current, the default- and maybe the log-languages
	 */
	public void readLanguageResources() {
		if (AIO.isReadLanguageResources()) {
			File languageResourceDir = AIO.getLanguageResourceDirectory();
			readLanguageResources(languageResourceDir, getStandardLoadFilter());  // LanguageResources.readLanguageResources
		}
	}

	/**
	 * This method returns all language files (*.tr) in the specified
	 * directory including all files in language subdirectories. Only
	 * subdirectories with a three character name are searched.
	 *
	 * @param languageResourceDir folder in which the language files are located
	 *
	 * @return all language files in the specified directory and in its
	 * language subdirectories
	 */
	public static Set<File> getTrFiles(File languageResourceDir) {
		Set<File> resFiles = new TreeSet<>();
		// Only one level is searched, and only in sub directories whose name has exactly three
		// characters. The TreeSet gives a path-sorted, repeatable reading order.
		for (File child : Objects.requireNonNull(languageResourceDir.listFiles())) {

			if (child.isDirectory()) {
				// only read files in language sub directories
				if (child.getName().length() == 3) {
					resFiles.addAll(Arrays.asList(
							Objects.requireNonNull(child.listFiles(new LanguageResourceFileFilter()))
					));
				}
			} else if (isTrFile(child)) {
				resFiles.add(child);
			}
		}
		return resFiles;
	}


	/**
	 * Read the language resources for the given languages.
	 *
	 * @param languageResourceDir directory of the language resources
	 * @param loadFilter set of languages which language property files will
	 * be loaded for all found package names
	 */
	public void readLanguageResources(File languageResourceDir, Set<Locale> loadFilter) {
		// A missing directory returns without marking the instance as read, so categoriesMap keeps
		// its previous value.
		if (languageResourceDir == null || !languageResourceDir.exists()) {
			return;
		}

		// Guards against merging a second read into the same maps. readAgain2 and
		// ensureCurrentLangRead reset the flag on purpose before reading again.
		if (read) {
			throw new RuntimeException("second attempt to read language resource files");
		}

		// Without readAll, the filter is built around the current language, so it must be known.
		if (AIO.getCurrentLanguage() == null && !readAll) {
			throw new RuntimeException("attempt to read language resource files with unknown current language");
		}

		/*
		 * Liste der Sprachdateien im Verzeichnis und in seinen Sprachunterverzeichnissen
		 */
		Set<File> resFiles = getTrFiles(languageResourceDir);
		log.debug("start reading language resource files from '" + languageResourceDir.getAbsolutePath() + "' for " + (loadFilter == null ? "all languages" : " languages:" + Arrays.toString(loadFilter.toArray())) + ", total count of all languages files:" + resFiles.size());

		/* go trough all the files and load the
		 * key/value pairs*/
		Set<String> presentKeys = new HashSet<>();
		int filesRead = 0;  // Anzahl der tatsächlich gelesenen Sprachdateien
		// Files are processed in path order. When the same class and key appear twice for a
		// language, the later file overwrites the earlier entry.
		for (File trFile : resFiles) {

			final String[] languageFileParts = analyseLanguageFile(trFile.getName());

			if (languageFileParts == null) {
				continue;
			}

			// the part of the file name before the first underscore
			// represents the file language.
			final String langShortcut = languageFileParts[0];
			final Locale language = LanguageResources.getLocaleFromShortcut(langShortcut);
			if (language == null) {
				final String msg = "unknown language key '" + langShortcut + "'. Skip resource file '" + trFile.getAbsolutePath() + "'";
				log.warn(msg);
				AMS.warn(msg);
				continue;
			}

			// the language map is created also for languages that are not loaded
			Map<String, Map<String, Translation>> languageMap = data.computeIfAbsent(
					language, k -> new HashMap<>());
			// The language map was registered before this check, so filtered-out languages still
			// appear in getLanguages(). ensureCurrentLangRead relies on their empty maps to detect
			// that a language still needs loading.
			if (loadFilter != null && !loadFilter.contains(language)) {
				continue;
			}

			boolean defaultLang = language.equals(AIO.getDefaultLanguage());

			Properties trProperties = new PropertyIO().readPropertyFile(trFile);

			final String packageName = languageFileParts[1];
			// Unreadable files are skipped and not counted in filesRead.
			if (trProperties == null) {
				continue;
			}

			if (log.isTraceEnabled()) {
				log.trace("read " + trProperties.size() + " language resources from file " + trFile.getAbsolutePath());
			}

			for (final Object keyObj : trProperties.keySet()) {
				final String key = String.valueOf(keyObj);
				final String value = trProperties.getProperty(key);

				// forceClass is false here, so entries for classes that cannot be loaded are still
				// stored. A null result would come only from that path with forceClass true.
				Translation tr = createTranslation(packageName, language, key, value, false);

				if (tr == null) {
					continue;
				}

				Map<String, Translation> classMap = languageMap.computeIfAbsent(
						tr.getFullClassName(), k -> new TreeMap<>());

				// Gives every stored translation a state, whether or not its value carried one.
				ensureState(defaultLang, tr);

				// Gathered over all files, so the categories file below is read only once every
				// key is known.
				presentKeys.add(tr.getUniqueKey());

				/* store the translation under its key
				 * in the map of its class */
				classMap.put(tr.getKey(), tr);
			}

			filesRead++;

		} // for

		// The categories file is expected directly in the resource directory, not in a language
		// sub directory.
		this.categoriesPropertiesFile = new File(languageResourceDir.getAbsolutePath() + File.separator + CATEGORIES_PROPERTIES_FILE_NAME);
		if (this.categoriesPropertiesFile.exists()) {
			this.categoriesMap = CategoriesPropertyReader.readCategories(this.categoriesPropertiesFile, presentKeys);
			// presentKeys can only be used after all translations entries has
			// been processed
		} else {
			this.categoriesMap = new HashMap<>();
		}

		this.read = true;
		log.debug("finished reading " + filesRead + " language resource files");
	} // read

	/**
	 * Only fills in a missing state. Default-language entries become DEFAULT; elsewhere, blank or
	 * null text becomes NOT_TRANSLATED and any other text UNKNOWN.
	 */
	private void ensureState(boolean defaultLang, Translation tr) {
		if (tr.getState() == null) {
			if (defaultLang) {
				tr.setState(TranslationState.DEFAULT);
			} else if (tr.getTranslation() == null || tr.getTranslation().trim().isEmpty()) {
				tr.setState(TranslationState.NOT_TRANSLATED);
			} else {
				tr.setState(TranslationState.UNKNOWN);
			}
		}
	}

	/**
	 * This method determines the {@link Locale} according to the given
	 * shortcut. The first three characters of the shortcut are the ISO3 language
	 * code, a shortcut of seven characters additionally contains the ISO3 country
	 * code starting at index 4.<br>
	 * If no locale matches language and country, the first available locale with
	 * the given language is returned. The results are cached.
	 *
	 * @param shortCut language shortcut that must
	 * not have a leading or trailing white spaces
	 *
	 * @return {@link Locale} object corresponding to the given language short cut or null
	 * if the specified shortcut is shorter than three characters
	 */
	public static Locale getLocaleFromShortcut(String shortCut) {
		// Every lookup is cached, including failed ones stored as null. That is why the cache is
		// checked with containsKey rather than by testing get() for null.
		if (localeMap == null) {
			localeMap = new HashMap<>();
		} else {
			boolean alreadyChecked = localeMap.containsKey(shortCut);
			if (alreadyChecked) {
				return localeMap.get(shortCut);
			}
		}                       // Cache fetch

		Locale[] availableLocales = Locale.getAvailableLocales();

		String language = null;

		Locale resourceLocale = null;

		if (shortCut.length() >= 3) {
			language = shortCut.substring(0, 3);

			// Only a seven-character shortcut carries a country, as in "deu-DEU", where index 3 is
			// skipped as the separator. Any other length uses an empty country, which matches
			// locales without a country.
			String country = shortCut.length() == 7 ? shortCut.substring(4) : "";
			for (Locale loc : availableLocales) {
				String countryLoc = getISO3Country(loc);

				if (Objects.equals(loc.getISO3Language(), language) && country.equals(countryLoc)) {
					resourceLocale = loc;
					localeMap.put(shortCut, resourceLocale);
					break;
				}
			}

			// When no locale matches both language and country, the first locale with the language
			// alone is taken.
			if (resourceLocale == null) {
				for (Locale loc : availableLocales) {
					if (Objects.equals(loc.getISO3Language(), language)) {
						resourceLocale = loc;
						localeMap.put(shortCut, resourceLocale);
						break;
					}
				}
			}
		}

		if (resourceLocale == null) {
			Set<String> localesList = Arrays.stream(availableLocales).map(loc -> loc.getISO3Language() + (loc.getCountry().isEmpty() ? "" : "-" + getISO3Country(loc))).collect(Collectors.toSet());
			log.warn(String.format("no locale found for shortcut %s. Sum of available locales: %d -> %s", shortCut, availableLocales.length, String.join(",", localesList)));

			// Shortcuts shorter than three characters give null. Otherwise a locale is built from
			// the three-letter code even though no available locale matched it.
			resourceLocale = language != null ? Locale.forLanguageTag(language) : null;
			localeMap.put(shortCut, resourceLocale);
		}

		return resourceLocale;
	} // getLocaleFromShortcut

	/**
	 * Get shortcut of language corresponding to the specified locale. That is
	 * the language plus specially identified country.
	 *
	 * @param loc Locale to extract language and country code
	 *
	 * @return language shortcut corresponding to specified locale
	 */
	public static String getShortcutFromLocale(Locale loc) {
		// Produces the shortcut format read by getLocaleFromShortcut. For example, Locale.GERMANY
		// gives "deu-DEU", and a locale without a country gives only the language code.
		String l = loc.getISO3Language();
		String c = getISO3Country(loc);
		if (c == null || c.isEmpty() || c.equals(l)) {
			return l;
		} else {
			return l + "-" + c;
		}
	} // getShortcutFromLocale

	/**
	 * Get ISO3 country key of the given Locale.
	 *
	 * @param loc locale to extract ISO3 country key
	 *
	 * @return Country key or <code>null</code> if not available
	 */
	private static String getISO3Country(Locale loc) {
		// Some locales have no three-letter country code; null then never equals a shortcut's
		// country.
		try {
			return loc.getISO3Country();
		} catch (MissingResourceException e) {
			return null;
		}
	} // getISO3Country

	/**
	 * Get translation from the passed definition class usage with passed key for
	 * the passed language.
	 *
	 * @param cl original class declaring the translation key
	 * @param key translation key to obtain the translation
	 * @param translationRequired <code>true</code> if a missing translation
	 * is reported to the user
	 * @param locale language to return the translation for the given key
	 *
	 * @return String corresponding to the language of the passed key in the
	 * language specific resource file or <code>null</code> if no translation is available
	 */
	public String getTranslation(Class<?> cl, String key, boolean translationRequired, Locale locale) {
		// Returns null whenever no translation is stored, leaving the fallback to the caller.
		// Classes are looked up by Class.getName().
		if (!AIO.isReadLanguageResources()) {
			return null;
		}

		if (locale == null) {
			log.error("Illegal attempt to get translation for -null-language, key:" + key + ", class:" + cl.getName());
			return null;
		}

		Translation translation;

		final Map<String, Map<String, Translation>> languageMap = data.get(locale);

		Map<String, Translation> classMap = null;
		if (languageMap != null) {
			classMap = languageMap.get(cl.getName());
		}

		translation = null;

		if (classMap != null) {
			translation = classMap.get(key);
		}

		/*
		 * no warning for the not-found message itself, for not translatable keys and for the default language
		 */
		if (translation == null) {
			// The key check stops recursion: building the not-found message calls back into this
			// method for TRANSLATION_NOT_FOUND itself. The default language is exempt because
			// callers fall back to their built-in default text.
			if ((!key.equals("TRANSLATION_NOT_FOUND")) && (!key.startsWith(NOT_TRANSLATABLE)) &&
				(!locale.equals(AIO.getDefaultLanguage()))) {
				log.warn(TRANSLATION_NOT_FOUND.getTranslationLog(key, cl.getName(), locale.getDisplayName(logLanguage)));
				if (translationRequired && AIO.isReadLanguageResources()) {
					AMS.warn(TRANSLATION_NOT_FOUND.getTranslation(key, cl.getName(), locale.getDisplayName(AIO.getCurrentLanguage())));
				}
			}
		}

		return (translation != null ? translation.getTranslation() : null);
	} // getTranslation

	/**
	 * Get translation from the passed definition class usage with passed key for
	 * the <b>current</b> language.
	 *
	 * @param cl original class declaring the translation key
	 * @param key translation key to obtain the translation
	 * @param translationRequired <code>true</code> if a missing translation
	 * is reported to the user
	 *
	 * @return String corresponding to current language of the passed key in the
	 * language specific resource file or <code>null</code> if no translation is available
	 */
	public String getTranslation(Class<?> cl, String key, boolean translationRequired) {
		return getTranslation(cl, key, translationRequired, AIO.getCurrentLanguage());
	}

	/**
	 * Returns the language specific properties. The language properties consist
	 * of Map objects mapping the canonical class names on the key/value Map
	 * objects.
	 *
	 * @return languageResources including dimensions language (Locale),
	 * canonical class name (String) and key/translation (String), value
	 */
	public Map<Locale, Map<String, Map<String, Translation>>> getData() {
		return data;
	}

	public static void readAgain() {
		LanguageResources.getInstance().readAgain2();
	}

	/**
	 * Discards all loaded translations and reads again with the standard filter, which depends on
	 * the current readAll and language settings.
	 */
	public void readAgain2() {
		data.clear();
		allResourcesDefault = null;
		read = false;

		// now langugase resource files will also be read for log and default language (if they differ - see getStandardLoadFilter)
		readLanguageResources();
	}

	/**
	 * Get map of the categories of the translatable elements by their unique keys.
	 *
	 * @return map of categories
	 */
	public Map<String, TranslationUnitCategory> getCategoriesMap() {
		return categoriesMap;
	}

	public static void ensureCurrentLangRead() {
		if (instance == null) {
			return;
		}

		if (!AIO.isReadLanguageResources()) {
			return;
		}
		File languageResourceDir = AIO.getLanguageResourceDirectory();

		LanguageResources lr = LanguageResources.getInstance();

		Locale l = AIO.getCurrentLanguage();
		Map<String, Map<String, Translation>> map = lr.data.get(l);
		if (map == null || map.isEmpty()) {
			// Reset so the read guard allows a second pass. Only the current language is loaded,
			// and it is added to the existing data.
			lr.read = false;
			Set<Locale> loadFilter = new HashSet<>();
			loadFilter.add(l);

			LanguageResources.getInstance().readLanguageResources(languageResourceDir, loadFilter);  // ensureCurrentLangRead
		}
	} // ensureCurrentLangRead

	/**
	 * Indicates if the language resource object has been initialized.
	 *
	 * @return true if initialized
	 */
	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * This can set the language resource to be not initialized in order
	 * to create a new instance of {@link LanguageResources} with different
	 * resource directory.
	 *
	 * @param initialized <code>false</code> to mark the instance to be re-creatable
	 */
	public static void setInitialized(boolean initialized) {
		// Passing false lets initialize() build a new instance again.
		LanguageResources.initialized = initialized;
	}

	/**
	 * Filter for language resource files.
	 */
	private static class LanguageResourceFileFilter implements FileFilter {
		@Override
		public boolean accept(File f) {
			return isTrFile(f);
		}
	}
} // LanguageResources

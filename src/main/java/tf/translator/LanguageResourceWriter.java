/*
 * Writes sets of Translation objects into one ".tr" property file per language and package,
 * comparing each key with the file's current value and recording what was changed, added or
 * removed in instance lists. After all files are written, analyseMoved pairs added and removed
 * entries with identical text as moves. When only default-language entries changed, those changes,
 * moves and removals are pushed into the other languages held in LanguageResources, and the
 * category map is updated too. The lists are reset at the start of each
 * writeTranslationsToResourceFiles call, and the nested call made during propagation resets them
 * again.
 */
package tf.translator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

import tf.base.ApplicationInfoObject;
import tf.base.LanguageResources;
import tf.base.Trans;
import tf.base.TranslationUnitCategory;
import tf.io.CategoriesPropertyReader;
import tf.io.CategoriesPropertyWriter;
import tf.io.PropertyIO;

/**
 * supports various functions to write language resource files based on collected Trans objects
 *
 */
public class LanguageResourceWriter
{
	private static final Logger log = Logger.getLogger(LanguageResourceWriter.class);

	/**
	 * Application-wide singleton that supplies the language resource directory and the default
	 * language.
	 */
	private static final ApplicationInfoObject AIO = ApplicationInfoObject.getInstance();

	/** tracks all changes to the categories */
	private final Map<String, TranslationUnitCategory> categoriesMap = LanguageResources.getInstance().getCategoriesMap();
	
	/**
	 * get File object of property file for a package and language
	 * @param packageName
	 * @param lang
	 * @return
	 */
	public static File getPackageTranslationResourceFile(String packageName, String lang)
	{
		// Only the package is checked; a null lang still builds a path.
		if (packageName == null)
			throw new IllegalArgumentException("packageName must be not-null");
		// For lang "de" and package "tf.translator" this yields <resource
		// dir>/de/de_tf.translator.tr.
		return new File(AIO.getLanguageResourceDirectory().getAbsolutePath()+File.separatorChar+lang+File.separatorChar+lang+"_"+packageName+".tr");
	}
	
	/**
	 * add a list of Trans objects into te relevant language resource files (= normally the default language only)
	 * @param translatableElements
	 * @param removeNotPresent
	 * @return true if anything was written into file
	 */
	public boolean writeTransListToResourceFiles(List<Trans> translatableElements, boolean removeNotPresent) {
		Set<Translation> set = new HashSet<>(translatableElements.size());
		Locale defaultLocale = AIO.getDefaultLanguage();
		Translation tr;
		for (Trans t : translatableElements) {
			// Each Trans becomes a default-language Translation in state DEFAULT carrying its
			// code-defined text.
			tr = new Translation(t.getKey(), t.getDefinitionClass(), defaultLocale);
			tr.setTranslation(t.getDefaultTranslation());
			tr.setState(TranslationState.DEFAULT);
			set.add(tr);
		}
		try {
			// overwrite is false, so a file value that differs from the code's text is kept unless
			// both sides are DEFAULT; other languages are updated. Any exception is logged and
			// reported as false.
			return this.writeTranslationsToResourceFiles(set, false, removeNotPresent, true);
		} catch (Exception e) {
			log.error("unknown error when writing default translations to resource files",e);
			return false;
		}
	}

	/**
	 * Filled during one writeTranslationsToResourceFiles call by writeTranslationsToResourceFile
	 * and addToRemove; moved maps a removed entry to the added entry that took over its text.
	 */
	private final List<Translation> changed = new ArrayList<>(), added = new ArrayList<>(), removed = new ArrayList<>();
	private final Map<Translation, Translation> moved = new HashMap<>();

	/**
	 * write a set of translations into the relevant resource files
	 * @param items
	 * @param removeNotPresent
	 * @param changeOtherLanguages - write changes into other languages, too?
	 * @return true if any translation was written into file
	 */
	public boolean writeTranslationsToResourceFiles(Set<Translation> items, boolean overwrite, boolean removeNotPresent, boolean changeOtherLanguages) throws IOException {
		// Reset first so the counts and propagation reflect only this call.
		changed.clear();
		added.clear();
		removed.clear();
		moved.clear();

		// Files mapped to null are unused files whose keys are all dropped.
		Map<File, List<Translation>> fileMap = createFileMap(items, removeNotPresent);
		int sum = 0;
		List<Translation> translationsToWrite;
		// The language of the first translation seen becomes the reference; any other language
		// sets multipleLanguages.
		Locale lang = null;
		File trFile;
		boolean multipleLanguages = false;
		for (Map.Entry<File, List<Translation>> entry: fileMap.entrySet()) {
			trFile = entry.getKey();
			translationsToWrite = entry.getValue();
			if (translationsToWrite != null) {
				// analyse translations - one source should be enough
				for (Translation t : translationsToWrite) {
					if (lang == null) {
						lang = t.getLang();
					} else if (!lang.equals(t.getLang()))
						multipleLanguages = true;
				}
			}
			// A null list (unused file) with removeNotPresent removes every key, and the then
			// empty file is deleted.
			sum += writeTranslationsToResourceFile(trFile, translationsToWrite, removeNotPresent, overwrite);
		}
		// Checked after writing: an empty item set leaves lang null and ends in this exception.
		if (lang == null)
			throw new IllegalArgumentException("missing language setting in translation items");
		
		// analyse moved translations
		this.analyseMoved();
		// Computed after analyseMoved, so an add/remove pair with the same text counts once, as a
		// move.
		boolean anyChanges = !this.changed.isEmpty() || !this.moved.isEmpty() || !this.added.isEmpty() || !this.removed.isEmpty();
		if (anyChanges)
			log.info(sum+" language keys are configured now in all changed files of language "+lang+": "+this.changed.size()+" changed, "+this.moved.size()+" moved, "+this.added.size()+" added, "+this.removed.size()+" removed");
		else
			log.info("NO CHANGES in language "+lang+" with "+sum+" resources");
		
		// write changes into other languages
		if (changeOtherLanguages) {
			// Propagation needs every item to be in the default language, as the per-language loop
			// set multipleLanguages otherwise.
			boolean onlyDefaultLang = !multipleLanguages && lang.equals(AIO.getDefaultLanguage());
			// Additions alone do not start propagation; only changes, moves and removals do.
			boolean anyChangesExt = !this.changed.isEmpty() || !this.moved.isEmpty() || !this.removed.isEmpty();
			if (onlyDefaultLang && anyChangesExt) {
				log.info("Start changing other languages: change "+this.changed.size()+", move "+this.moved.size()+" and remove "+this.removed.size());

				// change other languages; their write clears the lists, so the categories
				// follow copies of the default language's moves and removals
				Map<Translation, Translation> movedInDefault = new HashMap<>(this.moved);
				List<Translation> removedInDefault = new ArrayList<>(this.removed);
				// The nested write passes changeOtherLanguages false, so propagation never
				// recurses further.
				boolean done = this.changeInOtherLanguages(this.changed, this.moved, this.removed);
				if (!movedInDefault.isEmpty() || !removedInDefault.isEmpty())
					changeInCategories(movedInDefault, removedInDefault);
				
				log.info("Change in other languages done: "+done);
			}
		}
		// Reflects only the default-language write, not what propagation wrote.
		return anyChanges;
	}
	
	/**
	 * create a map for files to translation objects
	 * @param items 
	 * @param removeNotPresent
	 * @return
	 */
	private Map<File, List<Translation>> createFileMap(Set<Translation> items, boolean removeNotPresent) {
		// Groups items by target file, and with removeNotPresent also adds unused files of the
		// same languages mapped to null.
		Map<File, List<Translation>> fileMap = new HashMap<>();
		Set<String> fileNames = new HashSet<>();
		Set<Locale> languages = new HashSet<>();

		// sort all translations into the relevant resource files
		for (Translation item : items) {
			// Only languages present in the items are scanned for unused files.
			languages.add(item.getLang());
			File trFile = getPackageTranslationResourceFile(item.getPackageName(), LanguageResources.getShortcutFromLocale(item.getLang()));
			List<Translation> list = fileMap.get(trFile);
			if (list==null) {
				list = new ArrayList<>(10);
				fileMap.put(trFile, list);
				fileNames.add(trFile.getName());
			}
			list.add(item);

			// Every item is marked saved here, before any file is actually written.
			item.setSaved(true);
		}
		
		if (removeNotPresent) {
			// check all existing files: are they still in use?
			for (File file : LanguageResources.getTrFiles(AIO.getLanguageResourceDirectory())) {
				if (!file.isFile())	continue;
				String fn = file.getName();
				// Skips names not ending in "tr" and files that already receive items.
				if (!fn.endsWith("tr") || fileNames.contains(fn)) continue;
				// not part of source items
				String[] fileProperties = LanguageResources.analyseLanguageFile(file.getName());
				// analyseLanguageFile yields the language shortcut as its first element, or null
				// for names it cannot parse.
				if (fileProperties==null) continue;
				String languageShortcut = fileProperties[0];
				Locale fileLocale = LanguageResources.getLocaleFromShortcut(languageShortcut);
				if (fileLocale==null || !languages.contains(fileLocale)) continue;
				// Files starting with "<shortcut>_ida.plugin" are never treated as unused.
				if (file.getName().startsWith(languageShortcut+"_ida.plugin")) continue;

				// not part of source items but part of overall list = unused file
				this.addToRemove(file);
				// The null list makes writeTranslationsToResourceFile remove every key and delete
				// the file.
				fileMap.put(file, null);
			}
		}
		return fileMap;
	}
	
	/**
	 * Records every key of an unused file as a removed Translation so analyseMoved and the other
	 * languages see them.
	 */
	private void addToRemove(File trFile){
		PropertyIO pio = new PropertyIO();
		Properties fileProperties = pio.readPropertyFile(trFile);
		for (Object keyObj : fileProperties.keySet()){
			String key = keyObj.toString();
			String val = fileProperties.getProperty(key);
			Translation remove = LanguageResources.createTranslation(trFile, key, val, false);
			this.removed.add(remove);
		}
	}

	/**
	 * Merges translationsToWrite into the file and returns how many keys the file holds
	 * afterwards; it writes only when a key was added, changed or removed, and deletes the file
	 * once it has no keys left.
	 */
	private int writeTranslationsToResourceFile(File trFile, List<Translation> translationsToWrite, boolean removeNotPresent, boolean overwrite) throws IOException {
		// write language information into property object
		PropertyIO pio = new PropertyIO();
		Properties fileProperties = pio.readPropertyFile(trFile);
		// A file that cannot be read is handled like a new one: load stays false and every key is
		// written.
		boolean load = fileProperties != null;
		if (!load) {
			fileProperties = new Properties();
		} else
			log.trace("read file with "+fileProperties.size()+" language resource keys:"+trFile.getAbsolutePath());
		
		// prepare new properties in property object for writing
		Properties newProperties = new Properties();
		if (translationsToWrite != null)
			for (Translation t : translationsToWrite) {
				// The file key is simple class name plus key, so two classes with the same simple
				// name collide; the later value wins after the warning.
				String key = t.getFileKey();

				if (newProperties.containsKey(key))
					log.warn("double key usage:"+key);
				// Stored value is the state name, the separator and the text, e.g. DEFAULT,
				// separator, "Save".
				newProperties.put(key, t.getState().name()+LanguageResources.STATE_TRANSLATION_SEPERATOR+t.getTranslation());
			}

		int addCountFile = 0, removeCountFile = 0, changeCountFile = 0;
		// second iteration to remove keys which are not present anymore from existing property file
		if (removeNotPresent && load) {
			List<Object> toRemove = new ArrayList<>(1);
			for (Object key : fileProperties.keySet()) {
				if (!newProperties.containsKey(key)) {
					log.debug("code does not contain language resource key "+key+"; remove it!");
					toRemove.add(key);
				}
			}
			removeCountFile += toRemove.size();
			for (Object key : toRemove) {
				Translation remove = LanguageResources.createTranslation(trFile, String.valueOf(key), fileProperties.getProperty(String.valueOf(key)), false);
				this.removed.add(remove);
				fileProperties.remove(key);
			}
		}
		
		// third iteration to compare properties to detect changes, extensions, removals
		for (Object key : newProperties.keySet()) {
			String keyStr = String.valueOf(key);
			String inTranslationVal = newProperties.getProperty(keyStr);
			Translation inTranslation = LanguageResources.createTranslation(trFile, keyStr, inTranslationVal, false);
			// Parses the current file value for the same key so state and text can be compared
			// separately.
			Translation inFile = LanguageResources.createTranslation(trFile, keyStr, fileProperties.getProperty(keyStr));
			
			boolean same = false;
			boolean bothDefault=false;
			if (inFile != null) {
				boolean sameTranslation;
				if (inFile.getTranslation()!=null)
					sameTranslation = inFile.getTranslation().equals(inTranslation.getTranslation());
				else
					sameTranslation = inTranslation.getTranslation()==null;
				
				boolean sameState;
				if (inFile.getState() != null)
					sameState = Objects.equals(inFile.getState(), inTranslation.getState());
				else
					sameState = inTranslation.getState()==null;
				
				same = sameState && sameTranslation;
				// Both sides DEFAULT means the file still holds code text, so a new code text may
				// replace it.
				bothDefault = sameState && inFile.getState()!=null && inFile.getState().equals(TranslationState.DEFAULT);
			}
			// Writes when overwriting, for a new file or key, when the file has no text, or when
			// both are DEFAULT. Example: file SOURCE_CHANGED "Hallo", new DEFAULT "Hello",
			// overwrite false: no case holds, so the file value stays and a warning is logged.
			if (overwrite || !load || same || inFile==null || inFile.getTranslation()==null || bothDefault) {
				if (same) continue;// they are the same anyway...
				String oldValue = fileProperties.getProperty(keyStr);
				// A REMOVED state deletes the key, counted only if the key existed.
				if (inTranslation.getState() == TranslationState.REMOVED) {
					if (fileProperties.remove(inTranslation.getFileKey())!=null) {
						this.removed.add(inTranslation);
						removeCountFile++;
					}
				} else {
					// An existing value means changed, otherwise added.
					if (oldValue != null) {
						this.changed.add(inTranslation);
						changeCountFile++;
					} else {
						this.added.add(inTranslation);
						addCountFile++;
					}
					fileProperties.put(key, inTranslationVal);
				}
			} else
				// something is different: complain except for first run = empty property file
				log.warn("detected difference for language resource key "+key+" between new translation/code ('"+inTranslation.getTranslation()+"') and file('"+inFile.getTranslation()+"') - file value remains untouched");
		}
		
		// Nothing differs, so the file is left untouched on disk.
		if (addCountFile+removeCountFile+changeCountFile == 0)
			// no changes...
			return fileProperties.size();
		
		if (!fileProperties.isEmpty()) {
			// write into file
			log.debug("write property file with " + fileProperties.size() + " keys ("+changeCountFile+" changed, "+addCountFile+" added, "+removeCountFile+" removed):" + trFile.getAbsolutePath());
			pio.writePropertyFile(trFile, fileProperties);
		} else {
			// delete property file
			if (trFile.delete())
				log.debug("deleted property file ("+removeCountFile+" removed):"+trFile.getAbsolutePath());
		}
		return fileProperties.size();
	}

	/**
	 * Pairs each added entry with the first removed entry of equal text. Example: A.old "Save"
	 * removed and A.new "Save" added become moved {A.old -> A.new} and leave both lists.
	 */
	private void analyseMoved(){
		for (Translation addedItem : this.added){
			String aTrans = addedItem.getTranslation();
			Translation rem = null;
			for (Translation removedItem : this.removed){
				if (aTrans.equals(removedItem.getTranslation())){
					rem = removedItem;
					break;
				}
			}
			if (rem != null){
				this.moved.put(rem, addedItem);
				this.removed.remove(rem);
			}
		}
		// Targets are dropped from added only after the loop, since removing inside the loop over
		// added would throw ConcurrentModificationException.
		for (Translation movedTarget : this.moved.values()){
			this.added.remove(movedTarget);
		}
	}
	
	/**
	 * Receives copies, because the nested write has already cleared the instance lists; the
	 * categories file is rewritten only if a category entry moved or was dropped.
	 */
	private void changeInCategories(Map<Translation, Translation> movedInDefault, List<Translation> removedInDefault)
			throws IOException {
		boolean anyChange = false;
		if (!movedInDefault.isEmpty() && moveInCategories(movedInDefault))
			anyChange = true;

		if (!removedInDefault.isEmpty() && removeInCategories(removedInDefault))
			anyChange = true;

		// write categories
		if (anyChange)
			CategoriesPropertyWriter.writeCategories(LanguageResources.getInstance().getCategoriesPropertiesFile(), this.categoriesMap);
	}

	/**
	 * Re-keys a category from the old unique key to the new one, falling back to
	 * CategoriesPropertyReader.remMap when the live map lacks the old key.
	 */
	private boolean moveInCategories(Map<Translation, Translation> movedInDefault) {
		boolean anyChange = false;
		TranslationUnitCategory cat;
		for (Translation sourceDefaultLanguage : movedInDefault.keySet()) {
			String sKey = sourceDefaultLanguage.getUniqueKey();
			cat = this.categoriesMap.remove(sKey);
			if (cat == null) {
				cat = CategoriesPropertyReader.remMap.remove(sKey);
				if (cat == null)
					continue;
			}
			anyChange = true;
			Translation targetDefaultLanguage = movedInDefault.get(sourceDefaultLanguage);
			this.categoriesMap.put(targetDefaultLanguage.getUniqueKey(), cat);
		}
		return anyChange;
	}

	/**
	 * Drops the category of each removed key; keys without a category are skipped.
	 */
	private boolean removeInCategories(List<Translation> removedInDefault) {
		boolean anyChange = false;
		TranslationUnitCategory cat;
		for (Translation sourceDefaultLanguage : removedInDefault) {
			cat = this.categoriesMap.remove(sourceDefaultLanguage.getUniqueKey());
			if (cat == null)
				continue;
			anyChange = true;
		}
		return anyChange;
	}
	
	/**
	 * Collects foreign-language entries affected by default-language changes and writes them with
	 * overwrite true, so their new states replace the file values even when file and entry
	 * disagree.
	 */
	private boolean changeInOtherLanguages(List<Translation> changedInDefault, Map<Translation, Translation> movedInDefault, List<Translation> removedInDefault) throws IOException{
		Set<Translation> foreignLanguageChanges = new HashSet<>();
		if (!changedInDefault.isEmpty())
			this.changeInOtherLanguages(changedInDefault, foreignLanguageChanges);
		if (!movedInDefault.isEmpty())
			this.moveInOtherLanguages(movedInDefault, foreignLanguageChanges);
		if (!removedInDefault.isEmpty())
			this.removeInOtherLanguages(removedInDefault, foreignLanguageChanges);
		
		if (!foreignLanguageChanges.isEmpty())
			// update out-dated files
			return this.writeTranslationsToResourceFiles(foreignLanguageChanges, true, false, false);
		return false;
	}
	
	/**
	 * Marks the matching entry in every other language SOURCE_CHANGED; entries already in that
	 * state are skipped so they are not rewritten.
	 */
	private void changeInOtherLanguages(List<Translation> changedInDefault, Set<Translation> foreignLanguageChanges){
		// change all other language: set to is changed
		Map<Locale, Map<String, Map<String, Translation>>> data = LanguageResources.getInstance().getData();
		Map<String, Map<String, Translation>> languageMap;
		Map<String, Translation> classMap;
		Translation tr;
		Locale sourceLanguage;
		for (Translation c : changedInDefault) {
			sourceLanguage = c.getLang();
			if (!sourceLanguage.equals(AIO.getDefaultLanguage())) continue;

			for (Locale targetLanguage : data.keySet()) {
				if (targetLanguage.equals(sourceLanguage)) continue;
				languageMap = data.get(targetLanguage);
				// The lookup uses the definition class name, so a changed entry must have a
				// definition class.
				classMap = languageMap.get(c.getDefinitionClass().getName());
				if (classMap == null) continue;
				tr = classMap.get(c.getKey());
				if (tr == null) continue;
				if (tr.getState() == TranslationState.SOURCE_CHANGED) continue;
				tr.setState(TranslationState.SOURCE_CHANGED);
				foreignLanguageChanges.add(tr);
			}
		}
	}
	
	/**
	 * For each move and each other language, the old key is marked REMOVED and, if missing, a
	 * new-key entry is created with the old text and old state.
	 */
	private void moveInOtherLanguages(Map<Translation, Translation> movedInDefault, Set<Translation> foreignLanguageChanges){
		Map<Locale, Map<String, Map<String, Translation>>> data = LanguageResources.getInstance().getData();

		Map<String, Map<String, Translation>> languageMap;
		Map<String, Translation> classMap;
		Translation
			sourceForeignLanguage, 
			targetForeignLanguage;
		Locale sourceLanguage;
		TranslationState oldSourceState; 
		String className, targetClassName;
		for (Translation sourceDefaultLanguage : movedInDefault.keySet()) {
			Translation targetDefaultLanguage = movedInDefault.get(sourceDefaultLanguage);
			sourceLanguage = sourceDefaultLanguage.getLang();
			for (Locale foreignLanguage : data.keySet()) {
				if (foreignLanguage.equals(sourceLanguage)) continue;
				languageMap = data.get(foreignLanguage);
				// remove
				className = sourceDefaultLanguage.getFullClassName();
				classMap = languageMap.get(className);
				if (classMap == null) continue;
				sourceForeignLanguage = classMap.get(sourceDefaultLanguage.getKey());
				if (sourceForeignLanguage == null) continue;
				oldSourceState = sourceForeignLanguage.getState();
				// The old entry is queued even if already REMOVED, so the nested write deletes its
				// key.
				if (oldSourceState != TranslationState.REMOVED) sourceForeignLanguage.setState(TranslationState.REMOVED);
				foreignLanguageChanges.add(sourceForeignLanguage);
				// add
				targetClassName = targetDefaultLanguage.getFullClassName();
				// Creates the target class map in the shared LanguageResources data if absent, so
				// the new entry stays in memory as well.
				classMap = languageMap.computeIfAbsent(targetClassName,
						k -> new HashMap<String, Translation>());
				targetForeignLanguage = classMap.get(targetDefaultLanguage.getKey());
				// An existing translation at the target key is kept as is and not queued.
				if (targetForeignLanguage == null) {
					targetForeignLanguage = new Translation(targetDefaultLanguage.getKey(), targetDefaultLanguage.getDefinitionClass(), foreignLanguage);
					targetForeignLanguage.setTranslation(sourceForeignLanguage.getTranslation());
					targetForeignLanguage.setState(oldSourceState);
					targetForeignLanguage.setSaved(false);
					classMap.put(targetDefaultLanguage.getKey(), targetForeignLanguage);
					foreignLanguageChanges.add(targetForeignLanguage);
				}
			}
		}
	}

	/**
	 * Marks every other language's entry for a removed default-language key REMOVED; the nested
	 * write then deletes it from its file.
	 */
	private void removeInOtherLanguages(List<Translation> removedInDefault, Set<Translation> foreignLanguageChanges){
		Map<Locale, Map<String, Map<String, Translation>>> data = LanguageResources.getInstance().getData();
		Map<String, Map<String, Translation>> languageMap;
		Map<String, Translation> classMap;
		Translation tr;
		Locale sourceLanguage;
		String
			className;
		for (Translation c : removedInDefault) {
			sourceLanguage = c.getLang();
			if (!sourceLanguage.equals(AIO.getDefaultLanguage())) continue;

			for (Locale targetLanguage : data.keySet()) {
				if (targetLanguage.equals(sourceLanguage)) continue;
				languageMap = data.get(targetLanguage);
				// remove
				className = c.getFullClassName();
				classMap = languageMap.get(className);
				if (classMap == null) continue;
				tr = classMap.get(c.getKey());
				if (tr == null) continue;
				tr.setState(TranslationState.REMOVED);
				foreignLanguageChanges.add(tr);
			}
		}
	}
}

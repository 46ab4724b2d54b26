/*
 * Loads a category assignment file once per run and caches the result. Entries whose key starts
 * with the special-category prefix define new categories. Every other entry assigns a translation
 * key to a category by name and goes into the returned map or into remMap, depending on whether
 * the key is among the given present keys.
 */
package tf.io;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

import tf.base.Trans;
import tf.base.TranslationUnitCategory;

public class CategoriesPropertyReader {

    private static final Logger log = Logger
            .getLogger(CategoriesPropertyReader.class);

    protected static final String CATEGORY_PREFIX = "SPECIAL_CATEGORY";

    /**
     * Once true, readCategories ignores its arguments and returns the cached map, so the first
     * file and key set win.
     */
    private static boolean initialized = false;

    private static Map<String, TranslationUnitCategory> map;

    // empty until a categories file is read, e.g. on the first run without one
    public static Map<String, TranslationUnitCategory> remMap = new HashMap<String, TranslationUnitCategory>();

    /**
     * reads a property file and returns a mapping of trUniqueKey to categories
     *
     * keys that are not present are collected in remMap
     */
    public static synchronized Map<String, TranslationUnitCategory> readCategories(
            File pFile, Set<String> presentKeys) {
        if (initialized) {
            return map;
        }
        Properties props = new PropertyIO().readPropertyFile(pFile);
        // A file that cannot be read gives no categories.
        if (props == null) {
            props = new Properties();
        }
        // The first pass only creates categories. For example, "SPECIAL_CATEGORY.EXPORT=Export"
        // registers category EXPORT with Trans key "SPECIAL_CATEGORY_EXPORT", because the +1 skips
        // the separator after the prefix. A special named UNKNOWN or GENERAL makes the constructor
        // throw.
        for (Object keyObj : props.keySet()) {
            String key = keyObj.toString();
            if (key.startsWith(CATEGORY_PREFIX)) {
                String name = key.substring(CATEGORY_PREFIX.length() + 1);
                String val = props.getProperty(key);
                new TranslationUnitCategory(name,
                        new Trans(key.replace('.', '_'), val));
            }
        }
        map = new HashMap<String, TranslationUnitCategory>();
        remMap = new HashMap<String, TranslationUnitCategory>();
        // Runs after the first pass so assignments can name categories defined in the same file; a
        // name that resolves to nothing is stored as a null category.
        for (Object keyObj : props.keySet()) {
            String key = keyObj.toString();
            if (key.startsWith(CATEGORY_PREFIX)) {
                continue;
            }
            String val = props.getProperty(key);
            TranslationUnitCategory cat = TranslationUnitCategory
                    .getCategoryByName(val);
            if (presentKeys.contains(key)) {
                map.put(key, cat);
            } else {
                remMap.put(key, cat);
            }
        }
        // Only warns; keys missing from both maps stay uncategorized in the result.
        if (map.size() < presentKeys.size()) {
            log.warn("categories amount " + map.size()
                    + " does not match translation key amount in config:"
                    + presentKeys.size());
            for (String trKey : presentKeys) {
                if (!map.containsKey(trKey) && !remMap.containsKey(trKey)) {
                    log.warn("uncategorized key:" + trKey);
                }
            }
        }
        initialized = true;
        return map;
    }
}

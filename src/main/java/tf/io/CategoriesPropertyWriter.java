/*
 * Writes the format CategoriesPropertyReader parses: each special category as a prefixed entry
 * holding its default display text, then each translation key mapped to its category name, stored
 * through PropertyIO.
 */
package tf.io;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import tf.base.TranslationUnitCategory;

public class CategoriesPropertyWriter {

    public static void writeCategories(File pFile,
            Map<String, TranslationUnitCategory> cats) throws IOException {
        Properties props = new Properties();
        for (final TranslationUnitCategory cat : TranslationUnitCategory
                .getAllSpecials()) {
            props.setProperty(CategoriesPropertyReader.CATEGORY_PREFIX + "."
                    + cat.getName(), cat.getUserName().getDefaultTranslation());
        }
        for (String key : cats.keySet()) {
            props.setProperty(key, cats.get(key).getName());
        }
        new PropertyIO().writePropertyFile(pFile, props);
    }
}

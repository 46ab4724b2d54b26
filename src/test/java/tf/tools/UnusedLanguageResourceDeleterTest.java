/*
 * Tests that merely creating an UnusedLanguageResourceDeleter, with a synchronizer over tf only,
 * removes entries of keys and classes missing from the code in every language. Language files left
 * without entries are deleted, and the synchronizer it was given reports changes afterwards.
 */
package tf.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tf.base.ApplicationInfoObject;
import tf.base.LanguageResources;
import tf.io.PropertyIO;

class UnusedLanguageResourceDeleterTest {

    @TempDir
    File dir;

    private void write(String path, String content) throws Exception {
        CodeConfigSynchronizerTest.write(dir, path, content);
    }

    @Test
    void removesEntriesOfMissingClassesAndKeysFromEveryLanguage() throws Exception {
        // a renamed key, in a folder without categories.properties
        write("deu/deu_tf.base.tr", "TranslationUnitCategory.GENERAL_OLD=DEFAULT-Allgemein\n");
        // English keeps FORMAT_ERROR, which the code has, and holds a key the code lacks.
        write("eng/eng_tf.base.tr", "LanguageResources.FORMAT_ERROR=TRANSLATED-Format error\nTrans.MISSING=TRANSLATED-missing\n");
        // French holds only the missing key, so its file goes entirely.
        write("fra/fra_tf.base.tr", "Trans.MISSING=TRANSLATED-manquant\n");
        // The class x.gone has no code, so every language's file for it goes.
        write("eng/eng_x.gone.tr", "Gone.KEY=TRANSLATED-gone\n");
        write("fra/fra_x.gone.tr", "Gone.KEY=TRANSLATED-parti\n");
        ApplicationInfoObject.getInstance().setLanguageResourceDirectory(dir);
        LanguageResources.readAll = true;
        assertTrue(LanguageResources.initialize());

        // Kept in a variable so its changes flag can be read after the deleter has used it.
        CodeConfigSynchronizer synchronizer = new CodeConfigSynchronizerTest.Synchronizer();
        // No method is called on the deleter; constructing it does the work checked below.
        new UnusedLanguageResourceDeleter() {
            @Override
            protected CodeConfigSynchronizer getCodeConfigSynchronizer() {
                return synchronizer;
            }
        };

        assertTrue(synchronizer.changes);

        // Only the entry whose key is in the code is left.
        assertEquals(Map.of("LanguageResources.FORMAT_ERROR", "TRANSLATED-Format error"),
                new PropertyIO().readPropertyFile(new File(dir, "eng/eng_tf.base.tr")));
        for (String removed : new String[] { "fra/fra_tf.base.tr", "eng/eng_x.gone.tr", "fra/fra_x.gone.tr" }) {
            assertFalse(new File(dir, removed).exists(), removed);
        }
        // The German file remains, unlike the other files that lost all of their entries.
        assertTrue(new File(dir, "deu/deu_tf.base.tr").exists());
    }
}

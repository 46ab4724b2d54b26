/*
 * Tests CodeConfigSynchronizer with no base packages of its own. It checks how class names are
 * collected from folders and jars, and a full run over a resource folder. That run writes the
 * code's default texts, marks other languages' translations of a changed default, moves old
 * category keys to their new names and drops keys and files no longer in the code.
 */
package tf.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tf.base.ApplicationInfoObject;
import tf.base.LanguageResources;
import tf.io.PropertyIO;

class CodeConfigSynchronizerTest {

    /**
     * Scans only the package tf, which every synchronizer reads.
     */
    static class Synchronizer extends CodeConfigSynchronizer {

        Synchronizer() {
            super(false);
        }

        @Override
        protected String[] getBasePackages() {
            return new String[0];
        }

        @Override
        public void readConfigs() {
        }
    }

    @TempDir
    File dir;

    private void write(String path, String content) throws Exception {
        write(dir, path, content);
    }

    /**
     * Static, so UnusedLanguageResourceDeleterTest writes its files the same way.
     */
    static void write(File dir, String path, String content) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), content);
    }

    private Properties read(String path) {
        return new PropertyIO().readPropertyFile(new File(dir, path));
    }

    @Test
    void scansTheClassesOfFoldersAndJars() throws Exception {
        // Scanning the package tf.tools on the class path must list one of its classes.
        assertTrue(new Synchronizer().getClassNamesFromPackage("tf.tools").contains("tf.tools.SendBack"));

        File jar = new File(dir, "lib.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // Only .class entries under p/q and its subfolders count. p/Other.class is outside it,
            // readme.txt is no class, and p/qx only shares the prefix. The result has dots for
            // slashes, no .class ending and nested names such as B$1 kept.
            for (String entry : new String[] { "p/q/A.class", "p/q/r/B$1.class", "p/Other.class", "p/q/readme.txt", "p/qx/C.class" }) {
                out.putNextEntry(new JarEntry(entry));
                out.closeEntry();
            }
        }
        assertEquals(Set.of("p.q.A", "p.q.r.B$1"), new Synchronizer().readURL(new URL("jar:" + jar.toURI() + "!/p/q"), "p/q"));
    }

    @Test
    void writesTheCodesTextsAndCarriesChangesIntoTheOtherLanguages() throws Exception {
        // The German FORMAT_ERROR differs from the code's default, the two category keys are old
        // names, and NOT_IN_CODE has no text in the code.
        write("deu/deu_tf.base.tr", "LanguageResources.FORMAT_ERROR=DEFAULT-alter Text\n"
                + "TranslationUnitCategory.GENERAL_OLD=DEFAULT-Allgemein\nTranslationUnitCategory.UNKNOWN_OLD=DEFAULT-Unbekannt\n"
                + "Trans.NOT_IN_CODE=DEFAULT-nicht mehr im Code\n");
        write("eng/eng_tf.base.tr", "LanguageResources.FORMAT_ERROR=TRANSLATED-Format error\n"
                + "TranslationUnitCategory.GENERAL_OLD=TRANSLATED-General\nTrans.NOT_IN_CODE=TRANSLATED-no longer in code\n");
        // Files for a class tf.gone, which has no code.
        write("deu/deu_tf.gone.tr", "Gone.KEY=DEFAULT-verschwunden\n");
        write("eng/eng_tf.gone.tr", "Gone.KEY=TRANSLATED-gone\n");
        // Maps both old category keys to GENERAL, which the run rewrites to the new key names.
        write("categories.properties", "tf.base.TranslationUnitCategory.GENERAL_OLD=GENERAL\n"
                + "tf.base.TranslationUnitCategory.UNKNOWN_OLD=GENERAL\n");
        ApplicationInfoObject.getInstance().setLanguageResourceDirectory(dir);
        LanguageResources.readAll = true;
        assertTrue(LanguageResources.initialize());

        Synchronizer synchronizer = new Synchronizer();
        synchronizer.run();

        // A run that rewrote or deleted files reports changes.
        assertTrue(synchronizer.changes);
        Properties deu = read("deu/deu_tf.base.tr");
        Properties eng = read("eng/eng_tf.base.tr");
        // German gets the code's default with the DEFAULT prefix. The English translation is kept
        // but marked SOURCE_CHANGED, because its source text changed.
        assertEquals("DEFAULT-" + LanguageResources.FORMAT_ERROR.getDefaultTranslation(), deu.getProperty("LanguageResources.FORMAT_ERROR"));
        assertEquals("SOURCE_CHANGED-Format error", eng.getProperty("LanguageResources.FORMAT_ERROR"));
        // The texts stored under GENERAL_OLD, including the English translation, now sit under the
        // new key GENERAL_TR.
        assertEquals("DEFAULT-Allgemein", deu.getProperty("TranslationUnitCategory.GENERAL_TR"));
        assertEquals("TRANSLATED-General", eng.getProperty("TranslationUnitCategory.GENERAL_TR"));
        for (Properties language : new Properties[] { deu, eng }) {
            assertFalse(language.containsKey("TranslationUnitCategory.GENERAL_OLD"));
            assertFalse(language.containsKey("Trans.NOT_IN_CODE"));
        }
        // The categories file is now keyed by the new names only.
        assertEquals(Set.of("tf.base.TranslationUnitCategory.GENERAL_TR", "tf.base.TranslationUnitCategory.UNKNOWN_TR"),
                read("categories.properties").keySet());
        // The files of the class without code are deleted in every language.
        assertFalse(new File(dir, "deu/deu_tf.gone.tr").exists());
        assertFalse(new File(dir, "eng/eng_tf.gone.tr").exists());
    }
}

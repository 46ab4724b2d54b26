/*
 * Tests how LanguageResources reads .tr files for the class x.y.Main. It checks which files are
 * found, how a value splits into state and text, how shortcuts map to locales, and how further
 * languages are read on demand. The files are written and initialize is called once for all tests,
 * so the tests share the data read. The last test changes that data by making French current and
 * rewriting the English file.
 */
package tf.base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tf.translator.Translation;
import tf.translator.TranslationState;

class LanguageResourcesTest {

    @TempDir
    static File dir;

    /**
     * Writes content below the shared temporary folder, making any missing parent folders.
     */
    private static void write(String path, String content) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), content);
    }

    /**
     * Gives null when nothing at all has been read for the language, as for French before it is
     * asked for. Otherwise it gives the entry for key in class x.y.Main.
     */
    private static Translation read(Locale language, String key) {
        Map<String, Map<String, Translation>> classes = LanguageResources.getInstance().getData().get(language);
        return classes.isEmpty() ? null : classes.get("x.y.Main").get(key);
    }

    @BeforeAll
    static void readStandardLanguages() throws Exception {
        // German is made current below. Key A has the state prefix DEFAULT, B has no prefix, and
        // C's part before the hyphen, "Auf", is no state.
        write("deu/deu_x.y.tr", "Main.A=DEFAULT-Anfang\nMain.B=Ohne Status\nMain.C=Auf-Wiedersehen\n");
        // a categories file that cannot be read gives no categories
        new File(dir, "categories.properties").mkdir();
        // English lies in its language folder, while French lies directly in the resource folder.
        // long/ita_x.y.tr and ita/notes.txt are both missing from what getTrFiles returns below.
        write("eng/eng_x.y.tr", "Main.A=TRANSLATED-Start-up\n");
        write("fra_x.y.tr", "Main.A=INSECURE-Début\n");
        write("long/ita_x.y.tr", "Main.A=TRANSLATED-Inizio\n");
        write("ita/notes.txt", "Main.A=TRANSLATED-Inizio\n");
        ApplicationInfoObject aio = ApplicationInfoObject.getInstance();
        aio.setLanguageResourceDirectory(dir);
        aio.setCurrentLanguage(Locale.GERMAN);
        // The first initialize returns true; the last test expects false from a second call.
        assertTrue(LanguageResources.initialize());
    }

    @Test
    void findsTheTrFilesOfTheFolderAndItsLanguageFolders() {
        assertEquals(Set.of(new File(dir, "deu/deu_x.y.tr"), new File(dir, "eng/eng_x.y.tr"), new File(dir, "fra_x.y.tr")),
                LanguageResources.getTrFiles(dir));
    }

    @Test
    void splitsValuesIntoStateAndText() {
        // The value splits at its first hyphen into text and state, so "TRANSLATED-Start-up" keeps
        // "Start-up" whole. A value without a hyphen gives a null state and its whole text.
        assertArrayEquals(new String[] { "Start-up", "TRANSLATED" }, LanguageResources.analysePropertyValue("TRANSLATED-Start-up"));
        assertArrayEquals(new String[] { "Ohne Status", null }, LanguageResources.analysePropertyValue("Ohne Status"));
        assertEquals(TranslationState.DEFAULT, read(Locale.GERMAN, "A").getState());
        assertEquals(TranslationState.UNKNOWN, read(Locale.GERMAN, "B").getState());
        assertEquals("Ohne Status", read(Locale.GERMAN, "B").getTranslation());
        // "Auf" is no state, so the whole value stays the text and the state is UNKNOWN.
        assertEquals("Auf-Wiedersehen", read(Locale.GERMAN, "C").getTranslation());
        assertEquals(TranslationState.UNKNOWN, read(Locale.GERMAN, "C").getState());
        // The unreadable categories file leaves the categories map empty instead of failing
        // initialize.
        assertTrue(LanguageResources.getInstance().getCategoriesMap().isEmpty());
    }

    @Test
    void mapsShortcutsAndLocales() {
        // A three-letter shortcut gives a locale with only a language, and "deu-DEU" also sets the
        // country. The two-letter "de" gives null.
        assertEquals(new Locale("de"), LanguageResources.getLocaleFromShortcut("deu"));
        Locale germany = LanguageResources.getLocaleFromShortcut("deu-DEU");
        assertEquals("de-DE", germany.getLanguage() + "-" + germany.getCountry());
        assertNull(LanguageResources.getLocaleFromShortcut("de"));
        assertEquals("deu", LanguageResources.getShortcutFromLocale(Locale.GERMAN));
        assertEquals("deu-DEU", LanguageResources.getShortcutFromLocale(Locale.GERMANY));
    }

    @Test
    void readsFurtherLanguagesOnlyWhenAskedAndOnce() throws Exception {
        // English texts are present after initialize with German current, while the French file is
        // not yet read.
        assertEquals("Start-up", read(Locale.ENGLISH, "A").getTranslation());
        assertNull(read(Locale.FRENCH, "A"));

        // Making French current and calling ensureCurrentLangRead reads it, and its INSECURE
        // prefix becomes the state.
        ApplicationInfoObject.getInstance().setCurrentLanguage(Locale.FRENCH);
        LanguageResources.ensureCurrentLangRead();
        assertEquals(TranslationState.INSECURE, read(Locale.FRENCH, "A").getState());

        write("eng/eng_x.y.tr", "Main.A=TRANSLATED-Beginning\n");
        // readAgain picks up the changed English file and still holds French, which was read only
        // on demand.
        LanguageResources.readAgain();
        assertEquals("Beginning", read(Locale.ENGLISH, "A").getTranslation());
        assertEquals("Début", read(Locale.FRENCH, "A").getTranslation());

        assertFalse(LanguageResources.initialize());
    }
}

/*
 * Writes an English .tr file for tf.base that has entries for three of the four texts below, then
 * makes English current and initializes once for all tests. The tests check formatted output, the
 * fallback to the German default texts, how a format error is reported, the keys and texts of
 * joined texts, and the language choices offered.
 */
package tf.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Texts of this class, read from a resource folder with German and English.
 */
class TransTest {

    /**
     * Each text is looked up under TransTest plus its key in eng_tf.base.tr; the German text given
     * here is the default.
     */
    private static final Trans HELLO = new Trans("HELLO", "Hallo %s");
    private static final Trans BYE = new Trans("BYE", "Tschüss");
    /**
     * The English text of BROKEN has %d, so formatting it with a string argument fails.
     */
    private static final Trans BROKEN = new Trans("BROKEN", "Datei %s");
    /**
     * LINES has no English entry, so it always falls back to the German default.
     */
    private static final Trans LINES = new Trans("LINES", "Datei %s hat %d Zeilen");

    @TempDir
    static File dir;

    @BeforeAll
    static void readResources() throws Exception {
        new File(dir, "eng").mkdirs();
        Files.writeString(new File(dir, "eng/eng_tf.base.tr").toPath(),
                "TransTest.HELLO=TRANSLATED-Hello %s\nTransTest.BYE=TRANSLATED-Bye\nTransTest.BROKEN=TRANSLATED-File %d\n");
        ApplicationInfoObject aio = ApplicationInfoObject.getInstance();
        aio.setLanguageResourceDirectory(dir);
        aio.setCurrentLanguage(Locale.ENGLISH);
        LanguageResources.readAll = true;
        assertTrue(LanguageResources.initialize());
    }

    @Test
    void givesTheCurrentLanguagesTextFormatted() {
        assertEquals("Hello World", HELLO.getTranslation("World"));
        assertEquals("Bye", BYE.toString());
    }

    @Test
    void fallsBackToTheDefaultText() {
        // With no English entry, the German default is formatted with the arguments.
        assertEquals("Datei a hat 2 Zeilen", LINES.getTranslation("a", 2));
        // A null locale and a language with no texts both give the default.
        assertEquals("Tschüss", BYE.getTranslation((Locale) null));
        assertEquals("Tschüss", BYE.getTranslation(Locale.FRENCH));
        // The arguments do not fit the formats, and the result shows ? for %s and -1 for %d.
        assertEquals("Datei ? hat -1 Zeilen", LINES.getTranslation((Locale) null, "a", "b"));
    }

    @Test
    void reportsAFormatErrorOfATranslationToTheLogAndTheUser() {
        RecordingMessenger messenger = new RecordingMessenger();
        AMS.setApplicationMessengerService(messenger);
        StringWriter log = new StringWriter();
        // Catches the log output on the root logger, so the warning can be checked.
        Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));

        // When formatting fails, the unformatted English text is returned. A warning with the
        // text, the arguments and the full key goes to the log, and exactly one warn message goes
        // to AMS.
        assertEquals("File %d", BROKEN.getTranslation("x"));
        assertTrue(log.toString().contains("WARN - Fehler beim Formatieren des Textes 'File %d' mit den Argumenten [x], Übersetzungschlüssel: tf.base.TransTest.BROKEN"));
        assertEquals(1, messenger.messages.size());
        assertTrue(messenger.messages.get(0).startsWith("warn: Fehler beim Formatieren"));
    }

    @Test
    void keysAndJoinedTexts() {
        // Dots in a key become underscores.
        assertEquals("A_B", new Trans("A.B", "x").getKey());
        CTrans joined = new CTrans(HELLO, " - ", BYE);
        // The joined key lists the parts' keys and the literal separated by commas. Its text joins
        // each part's translation for the given language, with the %s left unfilled.
        assertEquals("HELLO, - ,BYE", joined.getKey());
        assertEquals("Hallo %s - Tschüss", joined.getTranslation(Locale.GERMAN));
        assertEquals("Hello %s - Bye", joined.getTranslation(Locale.ENGLISH));
    }

    @Test
    void offersTheLanguagesReadAsChoices() {
        // The choices map each language's display name to its code, for German and English only.
        assertEquals(Map.of("German", "de", "English", "en"), LanguageResources.getChoicesMap());
    }
}

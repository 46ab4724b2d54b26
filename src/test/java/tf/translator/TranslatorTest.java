package tf.translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The translate job as a user runs it: started by main in a working folder without resources,
 * the folder chosen, the language dialog answered, a text translated and saved.
 */
class TranslatorTest {

    @Test
    void translatesAndSavesFromTheStart(@TempDir File dir) throws Exception {
        String deu = "Main.TITLE=DEFAULT-Hauptfenster\nMain.CLOSE=DEFAULT-Schließen\nMain.OPEN=DEFAULT-Öffnen\n";
        Gui.write(dir, "deu/deu_x.y.tr", deu);
        Gui.write(dir, "eng/eng_x.y.tr", "Main.TITLE=TRANSLATED-Main window\n");
        Gui.start(() -> Translator.main(new String[0]), dir);
        Translator translator = Gui.find(null, Translator.class, t -> true);
        Gui.startEnglish(translator);
        JTextArea target = Gui.find(translator, JTextArea.class, JTextArea::isEditable);
        Gui.edt(() -> target.setText("Close"));
        Gui.click(Gui.button(translator, ">> Übersetzen (sicher) >>"));
        Gui.click(Gui.button(translator, "Speichern"));

        assertEquals("Main.CLOSE=TRANSLATED-Close\nMain.TITLE=TRANSLATED-Main window\n", Gui.read(dir, "eng/eng_x.y.tr"));
        assertEquals(deu, Gui.read(dir, "deu/deu_x.y.tr"));
        String[] logs = new File(dir, "translatorLogs").list();
        assertTrue(logs.length == 1 && logs[0].matches("translator_.*\\.log"));
    }
}

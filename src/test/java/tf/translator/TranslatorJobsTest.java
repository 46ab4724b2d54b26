/*
 * Tests the translator's jobs after start-up, each on its own temporary resource folder that open
 * fills and useFolder makes current, with the window disposed after each test. Together they cover
 * merging the language files, the language dialog, the language overview and creating a new
 * language, and the filters and wrap-around of the translation panel. They also check the
 * placeholder warning, unsaved translations, dialog messages and the colour scale. The static
 * settings are made once, before any test runs.
 */
package tf.translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tf.base.AMS;
import tf.base.ApplicationInfoObject;
import tf.base.LanguageResources;

/**
 * The translator's jobs after its start, each on a fresh resource folder:
 * x.y.Dialog.OK, x.y.Main.CLOSE, x.y.Main.OPEN, x.y.Main.TITLE in this order, English
 * NOT_TRANSLATED, INSECURE, NOT_TRANSLATED, TRANSLATED; only TITLE has a category.
 */
class TranslatorJobsTest {

    /**
     * An instance field, so each test gets a fresh folder and no test sees another's saved files.
     */
    @TempDir
    File dir;

    private Translator translator;

    @BeforeAll
    static void startAsMainDoes() {
        // Set once for all tests; both are static switches that stay as they are between tests.
        Translator.LOAD_CLASSES = false;
        LanguageResources.readAll = true;
    }

    @AfterEach
    void close() {
        if (translator != null) {
            Gui.edt(translator::dispose);
        }
    }

    private Translator open() throws Exception {
        // German is the source with four units. English lacks Dialog.OK and Main.OPEN and has
        // Main.OLD, which German does not have.
        Gui.write(dir, "deu/deu_x.y.tr", "Main.TITLE=DEFAULT-Hauptfenster\nMain.OPEN=DEFAULT-Datei %s öffnen\n"
                + "Main.CLOSE=DEFAULT-Schließen\nDialog.OK=DEFAULT-Bestätigen\n");
        Gui.write(dir, "eng/eng_x.y.tr", "Main.TITLE=TRANSLATED-Main window\nMain.CLOSE=INSECURE-Close\nMain.OLD=TRANSLATED-gone\n");
        Gui.write(dir, "categories.properties", "SPECIAL_CATEGORY.GUI=Oberfläche\nx.y.Main.TITLE=GUI\n");
        useFolder();
        translator = new Translator(Locale.GERMAN);
        return translator;
    }

    private void useFolder() {
        // The resources are a shared singleton, so once they are set up they must be read again
        // from the new folder; otherwise one test would see another test's files.
        ApplicationInfoObject.getInstance().setLanguageResourceDirectory(dir);
        if (LanguageResources.isInitialized()) {
            LanguageResources.readAgain();
        }
    }

    private TranslationPanel startEnglish() throws Exception {
        return Gui.startEnglish(open());
    }

    /**
     * The key here is the short form, such as "OK" for x.y.Dialog.OK, taken from the unit at the
     * panel's current index.
     */
    private static String key(TranslationPanel panel) {
        return Gui.edt(() -> panel.toDataArray[panel.currentIdx].getKey());
    }

    @Test
    void everyLanguageGetsTheDefaultKeys() throws Exception {
        open();
        Map<String, Translation> eng = Translator.languageToTranslationsCache.get(Locale.ENGLISH);
        // English gets exactly the four German keys: Main.OLD, which is missing from the source,
        // is dropped, and the two missing units are added.
        assertEquals(Set.of("x.y.Dialog.OK", "x.y.Main.CLOSE", "x.y.Main.OPEN", "x.y.Main.TITLE"), eng.keySet());
        // A unit that English lacks enters the cache as NOT_TRANSLATED, while CLOSE keeps its
        // INSECURE state from the file.
        assertEquals(TranslationState.NOT_TRANSLATED, eng.get("x.y.Dialog.OK").getState());
        assertEquals(TranslationState.INSECURE, eng.get("x.y.Main.CLOSE").getState());
    }

    @Test
    void languageDialogOffersOnlyNearlyCompleteLanguagesAndClosingEnds() throws Exception {
        StringBuilder deu = new StringBuilder();
        // Forty units, so French with one translated unit out of 40 falls far short, while English
        // translates them all.
        for (int i = 0; i < 40; i++) {
            deu.append("Main.K").append(i).append("=DEFAULT-Text ").append(i).append('\n');
        }
        Gui.write(dir, "deu/deu_x.y.tr", deu.toString());
        Gui.write(dir, "eng/eng_x.y.tr", deu.toString().replace("DEFAULT", "TRANSLATED"));
        Gui.write(dir, "fra/fra_x.y.tr", "Main.K0=TRANSLATED-Texte\n");
        useFolder();
        // The constructor is run on its own thread because it waits for the language dialog, which
        // the test must find and close from here.
        Thread start = new Thread(() -> translator = new Translator(null));
        start.start();

        JComboBox<?> box = Gui.find(null, JComboBox.class, b -> true);
        Set<Object> offered = new HashSet<>();
        Gui.edt(() -> {
            for (int i = 0; i < box.getItemCount(); i++) {
                offered.add(box.getItemAt(i));
            }
        });
        assertEquals(Set.of("Deutsch", "English"), offered);
        JDialog dialog = (JDialog) Gui.edt(() -> box.getTopLevelAncestor());
        Gui.edt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        // The join has a time limit, and the isAlive check after it shows whether closing the
        // dialog really ended the constructor.
        start.join(10000);
        assertFalse(start.isAlive());
        // Closing the language dialog leaves the translator not displayable, so no window remains.
        assertFalse(translator.isDisplayable());
    }

    @Test
    void overviewShowsTheCountsAndCreatesANewLanguage() throws Exception {
        open();
        JList<String> to = Gui.find(translator, JList.class, l -> true);
        // The renderer turns the code "en" into a label with the state counts: OK and OPEN are not
        // translated (2), CLOSE is insecure (1) and TITLE is translated (1).
        String english = Gui.edt(() -> ((JLabel) to.getCellRenderer().getListCellRendererComponent(to, "en", 0, false, false)).getText());
        assertEquals("eng: English (nicht übersetzt:2,unsicher:1,übersetzt:1)", english);

        // Queued with invokeLater because choosing the new-language entry opens a dialog that this
        // thread must then find and fill in.
        SwingUtilities.invokeLater(() -> to.setSelectedValue(LanguageOverviewPanel.NEW_LANGUAGE.getTranslation(), false));
        JComboBox<String> choices = Gui.find(null, JComboBox.class, b -> b.getTopLevelAncestor() instanceof JDialog);
        Gui.edt(() -> choices.setSelectedItem(Locale.ITALIAN.getDisplayName()));
        Gui.click(Gui.button(null, "Sprache anlegen"));

        Map<String, Translation> italian = Translator.languageToTranslationsCache.get(Locale.ITALIAN);
        assertEquals(4, italian.size());
        // The new language gets one entry per German key (4 in all), each NOT_TRANSLATED and not
        // yet saved.
        assertTrue(italian.values().stream().allMatch(t -> t.getState() == TranslationState.NOT_TRANSLATED && !t.isSaved()));
        // After creation, the overview list selects the new language's code.
        assertEquals("it", Gui.edt(to::getSelectedValue));
    }

    @Test
    void filterChoosesByStatusSearchTextAndCategory() throws Exception {
        TranslationPanel panel = startEnglish();
        // The panel starts at OK, the first of the four units.
        assertEquals("OK", key(panel));
        JComboBox<TranslationState> status = Gui.find(panel, JComboBox.class, b -> true);
        JTextField search = Gui.find(panel, JTextField.class, f -> true);
        // Found by tooltip, since the panel has several checkboxes and the tooltip tells them
        // apart.
        JCheckBox caseBox = Gui.find(panel, JCheckBox.class, b -> TranslationPanelFilter.CASE_SENSITIVE_TT.getTranslation().equals(b.getToolTipText()));
        JCheckBox sourceBox = Gui.find(panel, JCheckBox.class, b -> "Soll in der Quellsprache gesucht werden?".equals(b.getToolTipText()));
        JCheckBox targetBox = Gui.find(panel, JCheckBox.class, b -> "Soll in der Zielsprache gesucht werden?".equals(b.getToolTipText()));
        JCheckBox keyBox = Gui.find(panel, JCheckBox.class, b -> TranslationPanelFilter.KEY_SEARCH_TT.getTranslation().equals(b.getToolTipText()));
        JLabel unknownLabel = Gui.find(panel, JLabel.class, l -> l.getText().startsWith("Unbekannt ("));
        // The box for the unknown category sits in the same parent as the label that starts with
        // "Unbekannt (".
        JCheckBox unknownBox = Gui.find(unknownLabel.getParent(), JCheckBox.class, b -> true);

        // status: NOT_TRANSLATED only skips the INSECURE CLOSE
        Gui.edt(() -> status.setSelectedItem(TranslationState.NOT_TRANSLATED));
        Gui.click(Gui.button(panel, ">> weiter >>"));
        assertEquals("OPEN", key(panel));
        Gui.edt(() -> status.setSelectedItem(TranslationState.TRANSLATED));

        // search text with case: "close" is in no text or key, but in the target "Close" without case
        Gui.edt(() -> search.setText("close"));
        Gui.click(Gui.button(panel, ">> weiter >>"));
        // No unit matches, so an option pane reports it; Gui.answer closes it and returns the
        // text.
        assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("keine Übersetzungseinheiten"));
        // so too before the first unit is shown
        Gui.edt(() -> panel.currentIdx = -1);
        // next is called on its own thread because the message it shows blocks until answered, and
        // the answer has to come from this thread.
        Thread first = new Thread(panel::next);
        first.start();
        assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("keine Übersetzungseinheiten"));
        first.join();
        // Without case-sensitivity, "close" matches the target text "Close", so CLOSE is found.
        Gui.edt(() -> caseBox.setSelected(false));
        Gui.click(Gui.button(panel, ">> weiter >>"));
        assertEquals("CLOSE", key(panel));

        // only the ticked boxes are searched: source, target, key
        Gui.edt(() -> {
            caseBox.setSelected(true);
            // Only the source text is searched now, so "Bestät" finds OK through "Bestätigen".
            search.setText("Bestät");
            targetBox.setSelected(false);
            keyBox.setSelected(false);
        });
        Gui.click(Gui.button(panel, ">> weiter >>"));
        assertEquals("OK", key(panel));
        Gui.edt(() -> {
            // Only the key is searched now, so "Main.T" finds TITLE.
            search.setText("Main.T");
            sourceBox.setSelected(false);
            keyBox.setSelected(true);
        });
        Gui.click(Gui.button(panel, ">> weiter >>"));
        assertEquals("TITLE", key(panel));

        // categories: without UNKNOWN only the GUI unit TITLE is left
        Gui.edt(() -> search.setText(""));
        // Unticking the unknown category leaves only TITLE, the one unit with a category (GUI).
        Gui.click(unknownBox);
        Gui.click(Gui.button(panel, "<< zurück <<"));
        assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("keine Übersetzungseinheiten"));
        // After the report that nothing was found, the panel stays on TITLE.
        assertEquals("TITLE", key(panel));
    }

    @Test
    void startNeedsASourceLanguage() throws Exception {
        open();
        AMS.setApplicationMessengerService(new DialogMessengerService());
        JComboBox<?> from = Gui.find(translator, JComboBox.class, b -> true);
        // An empty source language is selected before Start is pressed.
        Gui.edt(() -> from.setSelectedItem(""));
        Gui.click(Gui.button(translator, "Start"));
        // After Start with no source language, no JDialog is left showing.
        assertFalse(Gui.edt(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing())));
    }

    @Test
    void backAndNextWrapAround() throws Exception {
        TranslationPanel panel = startEnglish();
        // Going back from OK, the first unit, wraps to the end; the translated TITLE is passed
        // over, so OPEN is shown.
        Gui.click(Gui.button(panel, "<< zurück <<"));
        assertEquals("OPEN", key(panel));
        Gui.click(Gui.button(panel, ">> weiter >>"));
        assertEquals("OK", key(panel));
    }

    @Test
    void placeholderMismatchAsksBeforeStoring() throws Exception {
        TranslationPanel panel = startEnglish();
        Gui.click(Gui.button(panel, "<< zurück <<"));
        JTextArea target = Gui.find(panel, JTextArea.class, JTextArea::isEditable);

        // The German source "Datei %s öffnen" has a placeholder that "Open file" lacks, which
        // triggers the format warning.
        Gui.edt(() -> target.setText("Open file"));
        Gui.click(Gui.button(panel, ">> Übersetzen (sicher) >>"));
        assertTrue(Gui.answer(JOptionPane.NO_OPTION).contains("Formatfehler"));
        // Answering NO keeps the panel on OPEN and stores nothing.
        assertEquals("OPEN", key(panel));
        assertTrue(panel.unsavedTranslations.isEmpty());

        Gui.click(Gui.button(panel, ">> Übersetzen (sicher) >>"));
        Gui.answer(JOptionPane.YES_OPTION);
        // Answering YES stores the translation as TRANSLATED and moves on, wrapping from OPEN,
        // past TITLE, to OK.
        assertEquals("OK", key(panel));
        Translation open = panel.unsavedTranslations.iterator().next();
        assertEquals("Open file", open.getTranslation());
        assertEquals(TranslationState.TRANSLATED, open.getState());
    }

    @Test
    void unsavedTranslationsKeepTheMenuAndAskBeforeClosing() throws Exception {
        TranslationPanel panel = startEnglish();
        JTextArea target = Gui.find(panel, JTextArea.class, JTextArea::isEditable);
        Gui.edt(() -> target.setText("Confirm"));
        // The insecure button stores the translation with the INSECURE state.
        Gui.click(Gui.button(panel, ">> Übersetzen (unsicher) >>"));
        assertEquals(TranslationState.INSECURE, panel.unsavedTranslations.iterator().next().getState());

        // The MENU action does not leave the panel while a translation is unsaved, so the panel
        // stays the content pane.
        Gui.edt(() -> panel.actionPerformed(new ActionEvent(panel, 0, "MENU")));
        assertSame(panel, Gui.edt(translator::getContentPane));

        SwingUtilities.invokeLater(() -> translator.dispatchEvent(new WindowEvent(translator, WindowEvent.WINDOW_CLOSING)));
        // Closing the window asks first, naming one unsaved translation; CANCEL keeps the window
        // open.
        assertTrue(Gui.answer(JOptionPane.CANCEL_OPTION).contains("1 ungespeicherte"));
        assertTrue(Gui.edt(translator::isShowing));
    }

    @Test
    void messagesReachTheUserAsDialogs() {
        AMS.setApplicationMessengerService(new DialogMessengerService());
        // The error is raised on another thread because the dialog it opens waits until it is
        // answered.
        new Thread(() -> AMS.error("Versand fehlgeschlagen", new IllegalStateException("keine Verbindung"))).start();
        JOptionPane pane = Gui.find(null, JOptionPane.class, p -> true);
        assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
        // The shown message is the text followed on a new line by the exception's message.
        assertEquals("Versand fehlgeschlagen\nkeine Verbindung", Gui.answer(JOptionPane.OK_OPTION));
    }

    @Test
    void colourScaleRunsFromRedOverYellowToGreen() {
        // main opens an always-on-top frame showing the scale, which is found and disposed at
        // once.
        ColorCalculator.main(new String[0]);
        Frame scale = Gui.find(null, Frame.class, f -> f.isAlwaysOnTop());
        Gui.edt(scale::dispose);
        // The scale runs from 0 (red) over 0.5 (yellow) to 1 (green).
        assertEquals(Color.RED, ColorCalculator.calcColor(0f));
        assertEquals(Color.YELLOW, ColorCalculator.calcColor(0.5f));
        assertEquals(Color.GREEN, ColorCalculator.calcColor(1f));
    }
}

/*
 * Drives the TU change checker and its categorizer window through tests that run in a fixed order
 * and share one temporary folder and one checker. The folder starts with a single German file of
 * four units and no categories.properties, so all four units begin as unknown. Test 1 assigns
 * GENERAL to x.y.Dialog.OK and saves. Tests 2 and 3 filter the table and move through it from that
 * state. Test 4 compares a rewrite of the categories map with the saved file, and test 5 makes the
 * save fail by putting a directory where the file was.
 */
package tf.translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import tf.base.LanguageResources;
import tf.io.CategoriesPropertyWriter;
import tf.io.PropertyIO;
import tf.translator.categorizer.TUnitCategorizer;
import tf.translator.categorizer.TUnitTable;

/**
 * The categorize job from the TU change checker's start, in a folder without categories.properties,
 * then the categorizer's rules on the state it left: x.y.Dialog.OK is GENERAL, the others unknown.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TUChangeCheckerTest {

    /**
     * Static so that the ordered tests see the files that earlier tests saved.
     */
    @TempDir
    static File dir;

    private static Translator checker;

    @BeforeAll
    static void start() throws Exception {
        // Only German resources are written; with no categories.properties, every one of the four
        // units counts as unknown.
        Gui.write(dir, "deu/deu_x.y.tr", "Main.TITLE=DEFAULT-Hauptfenster\nMain.OPEN=DEFAULT-Datei %s öffnen\n"
                + "Main.CLOSE=DEFAULT-Schließen\nDialog.OK=DEFAULT-Bestätigen\n");
        Gui.start(() -> TUChangeChecker.main(new String[0]), dir);
        checker = Gui.find(null, TUChangeChecker.class, c -> true);
    }

    /**
     * Disposes any categorizer left open by an earlier test first, so the search below finds the
     * table of the new window and not a stale one.
     */
    private static TUnitTable openCategorizer() {
        Gui.edt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof TUnitCategorizer) {
                    w.dispose();
                }
            }
        });
        // Matched by prefix because the number in the label ("4 unbekannt", then "3 unbekannt")
        // changes as units are categorized.
        Gui.click(Gui.find(checker, JButton.class, b -> b.getText().startsWith("Spracheinträge kategorisieren")));
        return Gui.find(null, TUnitTable.class, t -> true);
    }

    /**
     * Sets the search field and the four filter boxes together, applies the filter and returns the
     * visible row count. For example, "main.open" finds x.y.Main.OPEN only when case-sensitivity
     * is off.
     */
    private static int rows(TUnitTable table, String search, boolean caseSensitive, boolean text, boolean id, boolean categorized) {
        Container categorizer = table.getTopLevelAncestor();
        JTextField field = Gui.find(categorizer, JTextField.class, f -> true);
        JCheckBox caseBox = box(categorizer, "Soll der Filter zwischen Groß/Kleinschreibung unterscheiden?");
        JCheckBox textBox = box(categorizer, "Soll nach Sprachtext gefiltert werden?");
        JCheckBox idBox = box(categorizer, "Soll im Schlüssel gesucht werden?");
        JCheckBox categorizedBox = box(categorizer, "Sollen Zeilen mit zugewiesenen Kategorien angezeigt werden?");
        Gui.edt(() -> {
            field.setText(search);
            caseBox.setSelected(caseSensitive);
            textBox.setSelected(text);
            idBox.setSelected(id);
            categorizedBox.setSelected(categorized);
        });
        Gui.click(Gui.button(categorizer, "Filter anwenden"));
        return Gui.edt(table::getRowCount);
    }

    /**
     * The checkboxes carry no text of their own, so they are told apart by their exact tooltip.
     */
    private static JCheckBox box(Container categorizer, String toolTip) {
        return Gui.find(categorizer, JCheckBox.class, b -> toolTip.equals(b.getToolTipText()));
    }

    @Test
    @Order(1)
    void categorizesAUnitAndSavesIt() throws Exception {
        JButton overviewButton = Gui.button(checker, "Spracheinträge kategorisieren (4 unbekannt)");
        TUnitTable table = openCategorizer();
        // All four units are listed, and the first selected row is x.y.Dialog.OK; column 1 holds
        // the full key.
        assertEquals(4, Gui.edt(table::getRowCount));
        assertEquals("x.y.Dialog.OK", Gui.edt(() -> table.getValueAt(table.getSelectedRow(), 1)));

        JButton general = Gui.button(table.getTopLevelAncestor(), "Allgemein");
        // Checks that the button is laid out at least as wide as it prefers, so its label is not
        // cut off.
        assertTrue(Gui.edt(() -> general.getWidth() >= general.getPreferredSize().width));
        // Assigns GENERAL to the selected unit; the selection then moves on to the next unknown
        // unit, x.y.Main.CLOSE.
        Gui.click(general);
        assertEquals("x.y.Main.CLOSE", Gui.edt(() -> table.getValueAt(table.getSelectedRow(), 1)));
        Gui.click(Gui.button(table.getTopLevelAncestor(), "speichern"));

        Properties saved = new PropertyIO().readPropertyFile(new File(dir, "categories.properties"));
        assertEquals("GENERAL", saved.getProperty("x.y.Dialog.OK"));
        // The button captured before categorizing now counts one unknown unit less, so the
        // overview is updated after the save.
        assertEquals("Spracheinträge kategorisieren (3 unbekannt)", Gui.edt(overviewButton::getText));
    }

    @Test
    @Order(2)
    void filterSearchesTextAndIdWithCaseAndHidesCategorizedRows() {
        TUnitTable table = openCategorizer();
        // With categorized rows hidden, 3 of the 4 units remain, since test 1 gave x.y.Dialog.OK a
        // category.
        assertEquals(3, rows(table, "", true, true, true, false));
        assertEquals(4, rows(table, "", true, true, true, true));
        // A case-sensitive search for "main.open" misses the key x.y.Main.OPEN, and the search
        // without case finds it.
        assertEquals(0, rows(table, "main.open", true, true, true, true));
        assertEquals(1, rows(table, "main.open", false, true, true, true));
        // "Datei" occurs only in the text "Datei %s öffnen", so it is found with text search and
        // lost when only the key is searched.
        assertEquals(1, rows(table, "Datei", true, true, false, true));
        assertEquals(0, rows(table, "Datei", true, false, true, true));
        // "Main.TITLE" matches only by key, so the key box alone finds one row.
        assertEquals(1, rows(table, "Main.TITLE", true, false, true, true));
        // The only GENERAL unit disappears once categorized rows are hidden.
        assertEquals(0, rows(table, "Dialog.OK", true, true, true, false));
    }

    @Test
    @Order(3)
    void nextUnknownWrapsAround() {
        TUnitTable table = openCategorizer();
        rows(table, "", true, true, true, true);
        // Selects row 3, the last of the four rows shown.
        Gui.edt(() -> table.setRowSelectionInterval(3, 3));
        Gui.click(Gui.button(table.getTopLevelAncestor(), "Allgemein"));
        // Assigning a category to the last row makes the search for the next unknown unit wrap to
        // the start; it passes over the already GENERAL x.y.Dialog.OK and lands on x.y.Main.CLOSE.
        assertEquals("x.y.Main.CLOSE", Gui.edt(() -> table.getValueAt(table.getSelectedRow(), 1)));
    }

    @Test
    @Order(4)
    void writtenCategoriesReadBackTheSame() throws Exception {
        File copy = new File(dir, "copy.properties");
        // Writes the categories held in memory to a second file, so the writer's output can be
        // compared with what the categorizer saved.
        CategoriesPropertyWriter.writeCategories(copy, LanguageResources.getInstance().getCategoriesMap());
        PropertyIO io = new PropertyIO();
        assertEquals(io.readPropertyFile(new File(dir, "categories.properties")), io.readPropertyFile(copy));
    }

    @Test
    @Order(5)
    void aFailedSaveIsReportedAndKeepsTheChoice() {
        TUnitTable table = openCategorizer();
        Container categorizer = table.getTopLevelAncestor();
        // Assigns a category first so there is an unsaved choice to lose.
        Gui.click(Gui.button(categorizer, "Allgemein"));
        File categories = new File(dir, "categories.properties");
        // Replacing the file with a directory of the same name makes writing it fail.
        assertTrue(categories.delete() && categories.mkdir());
        JButton save = Gui.button(categorizer, "speichern");
        Gui.click(save);
        assertTrue(Gui.answer(JOptionPane.OK_OPTION).startsWith("Fehler beim Speichern der Kategorien"));
        // The save button stays enabled after the error, so the unsaved choice can still be saved.
        assertTrue(Gui.edt(save::isEnabled));
    }
}

/*
 * Runs a Swing translation editor: the constructor finds the language resource directory, asking
 * the user until one exists, then sets up file logging and loads every language's translations
 * into a static cache. It then lets the user pick an interface language and shows a frame holding
 * the language overview panel. The static helpers flatten per-class translation maps into one map
 * per language, align a foreign language's entries with the default language's keys, count entries
 * by state, and build the one-line summary shown for each language. The static
 * languageToTranslationsCache is read by chooseUserLanguage and getLocale, so the constructor must
 * fill it before either runs. Closing the frame checks the registered translation panel for
 * unsaved work before the process exits.
 */
package tf.translator;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import tf.base.AMS;
import tf.base.ApplicationInfoObject;
import tf.base.HPLogManager;
import tf.base.LanguageResources;
import tf.base.Trans;
import tf.base.TranslationUnitCategory;

public class Translator extends JFrame {

    private final static Logger log = Logger.getLogger(Translator.class);

    /**
     * Fills the %s placeholder of the titles below, so the translator title becomes this short
     * name followed by the translated suffix.
     */
    public static final Trans SOFTWARE_SHORT = new Trans("SOFTWARE_SHORT", "IDA");

    private final static Trans CHOOSE_IDA_DIR = new Trans("CHOOSE_IDA_DIR", "Choose %s directory");
    private final static Trans ANALYSE_IDA_DIR_FOR_TRANSLATION = new Trans("ANALYSE_IDA_DIR_FOR_TRANSLATION",
            "%s-Verzeichnis für Übersetzung analysieren");
    private final static Trans IDA_TRANSLATOR_NAME = new Trans("TRANSLATOR_NAME", "%s-Übersetzer");
    private final static Trans UNSAVED_TRANSLATIONS_WARNING = new Trans("UNSAVED_TRANSLATIONS_WARNING",
            "Es gibt noch %d ungespeicherte Übersetzungen. Vor Schließen speichern?");
    private final static Trans UNSAVED_TRANSLATIONS_WARNING_TITLE = new Trans("UNSAVED_TRANSLATIONS_WARNING_TITLE",
            "Ungespeicherte Änderungen!");
    private final static Trans DEFAULT = new Trans("DEFAULT", "Standard");
    private final static Trans ZERO_TRANSLATIONS = new Trans("ZERO_TRANSLATIONS", "Keine Übersetzungen");

    /**
     * prepareStart sets this to false for starts from the command line.
     */
    public static boolean LOAD_CLASSES = true;

    /**
     * Passing null makes the constructor ask the user for a language; the process ends through
     * System.exit, either in the close handler or in initAIO.
     */
    public static void main(String[] args) {
        prepareStart();
        new Translator(null);
    }

    /**
     * The settings of every start from the command line: the working folder is searched for the
     * language resources, and messages are shown in dialogs.
     */
    protected static void prepareStart() {
        LOAD_CLASSES = false;
        LanguageResources.readAll = true;
        AIO.setExecutionDir(new File(""));
        AMS.setApplicationMessengerService(new DialogMessengerService());
    }

    /**
     * Shared settings singleton: it holds the default and current language and the language
     * resource directory used throughout this class.
     */
    private static final ApplicationInfoObject AIO = ApplicationInfoObject.getInstance();
    /**
     * Maps each locale to its translations keyed by unique key. It stays null until the
     * constructor loads it, so getLocale and chooseUserLanguage throw NullPointerException if
     * called first.
     */
    public static Map<Locale, Map<String, Translation>> languageToTranslationsCache = null;
    private JPanel surroundPanel;

    private static final long serialVersionUID = 1L;

    /**
     * Reads every locale from the directory and flattens each one's class-to-key map through
     * convertData. When fillForeignLanguages is true, each non-default language is then aligned
     * with the default language's keys. If nothing could be read, the result is an empty map,
     * never null.
     */
    public static Map<Locale, Map<String, Translation>> readLanguageResources(File directory,
                                                                              boolean fillForeignLanguages) {
        Map<Locale, Map<String, Translation>> languageToTranslationsMap = new HashMap<Locale, Map<String, Translation>>();
        Map<Locale, Map<String, Map<String, Translation>>> ldata = LanguageResources.readResourcesFromDirectory(directory);
        if (ldata == null) {
            return languageToTranslationsMap;
        }
        for (Locale l : ldata.keySet()) {
            Map<String, Map<String, Translation>> classMap = ldata.get(l);
            if (classMap == null) {
                continue;
            }
            languageToTranslationsMap.put(l, convertData(classMap));
        }
        if (fillForeignLanguages) {
            for (Locale l : ldata.keySet()) {
                // The default language is skipped here by identity;
                // updateLanguageFromDefaultLanguage also returns early for it by equals.
                if (AIO.getDefaultLanguage() == l) {
                    continue;
                }
                Map<String, Map<String, Translation>> classMap = ldata.get(l);
                if (classMap == null) {
                    continue;
                }
                // Works on the already converted map held in languageToTranslationsMap; classMap
                // only decides whether the locale had data at all.
                updateLanguageFromDefaultLanguage(l, languageToTranslationsMap);
            }
        }
        return languageToTranslationsMap;
    }

    private void readLanguageResources() {
        log.debug("initializing language resource cache");
        // Fills the shared cache, with foreign languages already padded to the default language's
        // keys.
        languageToTranslationsCache = readLanguageResources(AIO.getLanguageResourceDirectory(), true);
    }

    public boolean isTUChangeChecker() {
        return false;
    }

    /**
     * The order matters: initAIO must set the resource directory before initLogging builds its log
     * folder from it, and the cache must be loaded before chooseUserLanguage reads it. If the user
     * leaves the language dialog without OK, no GUI is built and the frame stays hidden.
     */
    public Translator(Locale userLanguage) {
        initAIO();
        initLogging();
        if (!LanguageResources.isInitialized()) {
            LanguageResources.initialize();
        }
        readLanguageResources();

        if (userLanguage == null) {
            userLanguage = chooseUserLanguage();
        }
        if (userLanguage != null) {
            AIO.setCurrentLanguage(userLanguage);
            initGUI();
        }
    }

    /**
     * Lists only languages that isComplete accepts, each shown by its display name in its own
     * language, with the default language preselected. The dialog is modal, so setVisible blocks
     * until it closes. Only the OK button sets the "done" command, so closing the dialog any other
     * way returns null.
     */
    public static Locale chooseUserLanguage() {
        final JComboBox<String> userLanguageBox = new JComboBox<>();
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        for (Locale l : languageToTranslationsCache.keySet()) {
            if (Translator.isComplete(l)) {
                model.addElement(l.getDisplayName(l));
            }
        }
        userLanguageBox.setModel(model);
        Locale def = AIO.getDefaultLanguage();
        model.setSelectedItem(def.getDisplayName(def));
        final JDialog dialog = new JDialog();
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setTitle(Translator.IDA_TRANSLATOR_NAME.getTranslation(Translator.SOFTWARE_SHORT.getTranslation()));
        dialog.setModal(true);
        JPanel cp = new JPanel();
        final double[] cols = new double[]{TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL};
        final double[] rows = new double[]{TableLayout.FILL, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10,
                TableLayout.PREFERRED, TableLayout.FILL};
        cp.setLayout(new TableLayout(new double[][]{cols, rows}));
        cp.add(new JLabel("<html>Bitte wählen Sie ihre Sprache/<br/>Please choose your language:</html>"), "1,1");
        cp.add(userLanguageBox, "1,3");
        final JButton ok = new JButton("OK");
        // The action command is the flag read after the modal dialog returns; dispose is what ends
        // the blocking setVisible call.
        ok.addActionListener(e -> {
            ok.setActionCommand("done");
            dialog.dispose();
        });
        cp.add(ok, "1,5");
        dialog.setContentPane(cp);
        dialog.pack();
        int w = dialog.getWidth();
        int h = dialog.getHeight();
        // Enforces a minimum of 400 by 400 pixels, e.g. a packed 250 by 120 dialog becomes 400 by
        // 400, while a 500 by 120 one becomes 500 by 400.
        dialog.setSize(new Dimension(Math.max(w, 400), Math.max(h, 400)));
        Translator.centerWindow(dialog);
        dialog.setVisible(true);

        Locale userLanguage = null;
        if (ok.getActionCommand().equals("done")) {
            // Maps the chosen display name back to its Locale through the cache.
            userLanguage = Translator.getLocale((String) userLanguageBox.getSelectedItem());
        }
        return userLanguage;
    }

    /**
     * returns true if the given locale has less than 100 untranslated elements,
     * short complete
     */
    public static boolean isComplete(Locale l) {
        // The bound is strict: 99 untranslated entries count as complete, 100 do not.
        return LanguageOverviewPanel.getAmountOfUntranslated(l) < 100;
    }

    /**
     * Linear search comparing each cached locale's display name in its own language; returns null
     * when none matches, e.g. for a name rendered in a different display language.
     */
    public static Locale getLocale(String rep) {
        for (Locale l : languageToTranslationsCache.keySet()) {
            if (l.getDisplayName(l).equals(rep)) {
                return l;
            }
        }
        return null;
    }

    /**
     * Loops until the settings report a language resource directory, each time offering a
     * directories-only chooser that opens at the last directory. Cancelling, getting no selection
     * or choosing a directory that does not exist exits the process. The chosen path is stored
     * both as the execution directory property and as the resource directory, and the next pass of
     * the loop reads it back from the settings.
     */
    private void initAIO() {// init language resource directory
        log.trace("seaching IDA directory");
        // Absolute path of the current working directory, used as the chooser's first start
        // folder.
        File directory = new File(new File("").getAbsolutePath());
        while (true) {
            File dir = AIO.getLanguageResourceDirectory();
            if (dir != null) {
                log.debug("language resource directory found:" + dir.getAbsolutePath());
                return;
            } else {
                log.debug("language resource directory not found, start/repeat user directory choice");
                JFileChooser dc = new JFileChooser(directory.getAbsolutePath());
                String chooseIDADir = Translator.CHOOSE_IDA_DIR.getTranslation(Translator.SOFTWARE_SHORT
                        .getTranslation());
                dc.setToolTipText(chooseIDADir);
                dc.setApproveButtonText(chooseIDADir);
                dc.setName(chooseIDADir);
                dc.setDialogTitle(chooseIDADir);
                dc.setApproveButtonToolTipText(Translator.ANALYSE_IDA_DIR_FOR_TRANSLATION
                        .getTranslation(Translator.SOFTWARE_SHORT.getTranslation()));
                dc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                int state = dc.showOpenDialog(this);
                if (state == JFileChooser.APPROVE_OPTION) {
                    directory = dc.getSelectedFile();
                } else {
                    log.info("user abort");
                    System.exit(0);
                }
                if (directory == null) {
                    log.info("User did not choose any directory. Exit");
                    System.exit(0);
                }
                if (directory.exists()) {
                    log.debug("User choosed directory:" + directory.getAbsolutePath());
                    AIO.setProperty(ApplicationInfoObject.PROPERTY_NAME_EXECUTION_DIRECTORY, directory.getAbsolutePath());
                    AIO.setLanguageResourceDirectory(directory);
                } else {
                    log.debug("user choosed not existing directory:" + directory.getAbsolutePath());
                    System.exit(0);
                }
            }
        }
    }

    /**
     * Log files go to a translatorLogs folder inside the resource directory, which initAIO
     * guarantees is set by now.
     */
    private void initLogging() {
        File logDir = new File(AIO.getLanguageResourceDirectory().getAbsolutePath() + File.separator
                + "translatorLogs");
        HPLogManager.createFileLogger(logDir, "translator");
    }

    private LanguageOverviewPanel overviewPanel;
    private TranslationPanel translationPanel;

    /**
     * Created once on first use and reused, so returning to the overview shows the same panel
     * instance.
     */
    public LanguageOverviewPanel getLanguageOverviewPanel() {
        if (this.overviewPanel == null) {
            this.overviewPanel = new LanguageOverviewPanel(this);
        }
        return this.overviewPanel;
    }

    /**
     * Registered from outside so the close handler can check its unsaved translations.
     */
    public void setTranslationPanel(TranslationPanel translationPanel) {
        this.translationPanel = translationPanel;
    }

    private void initGUI() {
        this.setTitle(Translator.IDA_TRANSLATOR_NAME.getTranslation(Translator.SOFTWARE_SHORT.getTranslation()));
        final double[] cols = new double[]{TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL};
        final double[] rows = new double[]{TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL};
        // Fill margins around the middle cell center the single content component at cell 1,1 on a
        // white background.
        this.surroundPanel = new JPanel(new TableLayout(new double[][]{cols, rows}));
        surroundPanel.setOpaque(true);
        surroundPanel.setBackground(Color.white);
        this.showOverviewPanel();
        // Centering uses the size that pack gave the frame in showOverviewPanel, so it has to come
        // after it.
        centerFrame();
        // Closing is left entirely to the listener below, which lets the user cancel it.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                if (translationPanel != null) {
                    int unsaved = translationPanel.unsavedTranslations.size();
                    if (unsaved != 0) {
                        // The count fills %d, e.g. 3 unsaved entries give "Es gibt noch 3
                        // ungespeicherte Übersetzungen. Vor Schließen speichern?".
                        String message = UNSAVED_TRANSLATIONS_WARNING.getTranslation(unsaved);
                        String title = UNSAVED_TRANSLATIONS_WARNING_TITLE.getTranslation();
                        int option = JOptionPane.showConfirmDialog(Translator.this, message, title,
                                JOptionPane.YES_NO_CANCEL_OPTION);
                        // Yes saves and then exits, Cancel or closing the dialog keeps the frame
                        // open, and No exits without saving.
                        if (option == JOptionPane.YES_OPTION) {
                            if (!translationPanel.unsavedTranslations.isEmpty()) {
                                translationPanel.save();
                            }
                        } else if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
                            return;
                        } else {
                            log.info("CLOSE WITHOUT SAVE, count:" + unsaved);
                        }
                    }
                }
                dispose();
                // Ends the whole JVM after the frame is disposed.
                System.exit(0);
            }
        });
        setVisible(true);
        log.debug("GUI shown");
    }

    /**
     * Replaces whatever surroundPanel holds with the overview panel and installs surroundPanel as
     * the content pane; the second pack sizes the frame to the new content pane.
     */
    public void showOverviewPanel() {
        LanguageOverviewPanel op = getLanguageOverviewPanel();
        surroundPanel.removeAll();
        this.surroundPanel.add(op, "1,1");
        pack();
        repaint();
        this.setContentPane(surroundPanel);
        pack();
        repaint();
    }

    /**
     * center window
     */
    public void centerFrame() {
        Translator.centerWindow(this);
    }

    /**
     * center Window
     */
    public static void centerWindow(Window w) {
        // Puts the window's middle on the screen's middle, e.g. a 400 by 400 window on a 1920 by
        // 1080 screen goes to (760, 340). It uses the current size, so it must run after pack or
        // setSize.
        Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
        w.setLocation(ss.width / 2 - w.getWidth() / 2, ss.height / 2 - w.getHeight() / 2);
    }

    /**
     * The overloads pass down to the three-argument form; a null category set there means every
     * entry is counted.
     */
    public static Map<TranslationState, Integer> countTranslationStates(Map<String, Translation> data) {
        return countTranslationStates(data.values());
    }

    public static Map<TranslationState, Integer> countTranslationStates(Collection<Translation> data) {
        return countTranslationStates(data, null);
    }

    /**
     * Returns how many entries have each state; states with no entries are absent rather than
     * mapped to 0. With a category set, each entry's category is looked up by unique key, a
     * missing one counts as UNKNOWN, and entries outside the set are skipped. A null state is
     * counted under TranslationState.UNKNOWN.
     */
    public static Map<TranslationState, Integer> countTranslationStates(Collection<Translation> data,
                                                                        Set<TranslationUnitCategory> onlyCats) {
        Map<TranslationState, Integer> countMap = new HashMap<>();
        Map<String, TranslationUnitCategory> catMap = LanguageResources.getInstance().getCategoriesMap();
        for (Translation t : data) {
            if (onlyCats != null) {
                TranslationUnitCategory cat = catMap.get(t.getUniqueKey());
                if (cat == null) {
                    cat = TranslationUnitCategory.UNKNOWN;
                }
                if (!onlyCats.contains(cat)) {
                    continue;
                }
            }
            TranslationState state = t.getState();
            if (state == null) {
                state = TranslationState.UNKNOWN;
            }
            Integer count = countMap.get(state);
            if (count == null) {
                count = 0;
            }
            count += 1;
            countMap.put(state, count);
        }
        return countMap;
    }

    /**
     * Builds a line such as "shortcut: display name (state:12,state:3) - default marker", with the
     * state counts in ascending level order. A locale with no entries gets the no-translations
     * text inside the parentheses instead.
     */
    public static String getRepresentationStr(Locale l, Map<Locale, Map<String, Translation>> allData) {
        Map<String, Translation> data = allData.get(l);
        StringBuilder sb = new StringBuilder();
        sb.append(LanguageResources.getShortcutFromLocale(l));
        sb.append(": ");
        sb.append(l.getDisplayName(l));
        sb.append(" (");
        if (data == null || data.isEmpty()) {
            sb.append(ZERO_TRANSLATIONS.getTranslation());
        } else {
            Map<TranslationState, Integer> countMap = Translator.countTranslationStates(data);
            Map<Integer, TranslationState> levelSortMap = new TreeMap<Integer, TranslationState>();
            // The TreeMap orders states by level; if two states share a level, only the later one
            // is kept.
            for (TranslationState st : TranslationState.values()) {
                levelSortMap.put(st.getLevel(), st);
            }
            for (Integer level : levelSortMap.keySet()) {
                TranslationState st = levelSortMap.get(level);
                if (!countMap.containsKey(st)) {
                    continue;
                }
                sb.append(st.getUserRepresentation()).append(":").append(countMap.get(st));
                sb.append(",");
            }
            // Drops the trailing comma left by the loop above.
            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
        }
        sb.append(")");
        // Only the default language gets the " - " marker suffix.
        if (l.equals(AIO.getDefaultLanguage())) {
            sb.append(" - ").append(DEFAULT.getTranslation());
        }
        return sb.toString();
    }

    /**
     * Flattens class name to key to Translation into one TreeMap keyed and sorted by unique key.
     * Null class maps and null entries are skipped, and a later entry with the same unique key
     * replaces an earlier one. Null input gives an empty map.
     */
    public static Map<String, Translation> convertData(Map<String, Map<String, Translation>> data) {
        Map<String, Translation> converted = new TreeMap<String, Translation>();
        if (data == null) {
            return converted;
        }
        for (String className : data.keySet()) {
            Map<String, Translation> classMap = data.get(className);
            if (classMap == null) {
                continue;
            }
            for (String key : classMap.keySet()) {
                Translation tr = classMap.get(key);
                if (tr == null) {
                    continue;
                }
                converted.put(tr.getUniqueKey(), tr);
            }
        }
        return converted;
    }

    /**
     * Makes the map of newLanguage hold exactly the default language's keys. Existing entries are
     * kept, missing keys get a new unsaved NOT_TRANSLATED entry, and keys the default lacks are
     * removed. The default language must already be in the cache, since its map is read without a
     * null check.
     */
    public static void updateLanguageFromDefaultLanguage(Locale newLanguage,
                                                         Map<Locale, Map<String, Translation>> allLangCache) {
        if (newLanguage.equals(AIO.getDefaultLanguage())) {
            return;
        }
        Map<String, Translation> map = allLangCache.computeIfAbsent(newLanguage, k -> new TreeMap<>());
        Map<String, String> autoTranslationMap = new HashMap<String, String>();
        Map<String, Translation> defaultMap = allLangCache.get(AIO.getDefaultLanguage());
        for (String fileKey : defaultMap.keySet()) {
            Translation tl = map.get(fileKey);
            Translation def = defaultMap.get(fileKey);
            if (tl != null) {
                // Records default text to existing translation, so that a later missing key with
                // the same default text is prefilled with it. Only keys earlier in the default
                // map's iteration order can supply such a text.
                autoTranslationMap.put(def.getTranslation(), tl.getTranslation());
                continue;
            }
            Class<?> cl = def.getDefinitionClass();
            tl = new Translation(def.getKey(), cl, newLanguage);
            tl.setFullClassName(def.getFullClassName());
            tl.setSaved(false);
            String autoTranslation = autoTranslationMap.get(def.getTranslation());
            if (autoTranslation != null) {
                tl.setTranslation(autoTranslation);
            }
            // Even when prefilled, the new entry is marked NOT_TRANSLATED and unsaved, so it still
            // counts as open work.
            tl.setState(TranslationState.NOT_TRANSLATED);
            map.put(tl.getUniqueKey(), tl);
        }
        // remove keys that no longer exist in the default language
        List<String> toRemove = new ArrayList<String>(0);
        // The keys are collected first because removing from the map while iterating its key set
        // would throw ConcurrentModificationException.
        for (String fileKey : map.keySet()) {
            if (defaultMap.containsKey(fileKey)) {
                continue;
            }
            toRemove.add(fileKey);
        }
        for (String remove : toRemove) {
            map.remove(remove);
        }
    }

}

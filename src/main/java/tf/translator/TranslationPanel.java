/*
 * Lets a user translate resource texts one unit at a time from a source locale into a target
 * locale, with read-only tabs showing every cached locale's text for the same unit. The
 * constructor turns the per-locale maps in Translator.languageToTranslationsCache into arrays that
 * share one index, seeds a source-to-target text map from pairs that are already translated, and
 * then builds the GUI. Buttons go through actionPerformed. Navigation moves currentIdx with
 * wrap-around and calls set() to refresh every component, while confirming a translation updates
 * the target Translation, queues it in unsavedTranslations and advances. save() writes the queued
 * units through LanguageResourceWriter and re-enables the main-menu button, which stays disabled
 * while anything is unsaved.
 */
package tf.translator;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

import tf.base.AMS;
import tf.base.ApplicationInfoObject;
import tf.base.LanguageResources;
import tf.base.Trans;
import tf.base.TranslationUnitCategory;

/**
 * The panel with all elements to translate a text: the source language text of
 * the current translation, the target language description, the current
 * translation (with saving and forwarding to next text to translate), and some
 * navigation elements and information labels.
 *
 *
 */
public class TranslationPanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = 1L;

    /**
     * Receives an info entry for each confirmed change and each save, and an error entry when
     * writing fails.
     */
    private static final Logger log = Logger.getLogger(TranslationPanel.class);

    /**
     * Supplies the user's current language, which is used for the locale display names in the tabs
     * and in the target label.
     */
    private static final ApplicationInfoObject AIO = ApplicationInfoObject.getInstance();

    /**
     * The %d receives currentIdx + 1 in set(), so the unit at index 0 is shown as unit 1.
     */
    protected static final Trans KEY = new Trans("KEY",
            "ID der Übersetzungseinheit %d:");

    private static final Trans YOUR_TRANSLATION = new Trans("YOUR_TRANSLATION",
            "Ihre Übersetzung nach %s:");

    private static final Trans UNSAVED_TRANSLATIONS = new Trans(
            "UNSAVED_TRANSLATIONS", " Ungespeicherte Übersetzungen: ");

    /**
     * The key of each navigation, confirmation, SAVE and MENU Trans also serves as that button's
     * action command, and actionPerformed matches on it.
     */
    private static final Trans SWITCH_NEXT = new Trans("SWITCH_NEXT",
            ">> weiter >>");

    /**
     * getButtonPanel uses only the first character of the translated mnemonic text.
     */
    private static final Trans SWITCH_NEXT_MNEMONIC = new Trans(
            "SWITCH_NEXT_MNEMONIC", "W");

    private static final Trans SWITCH_NEXT_TT = new Trans("SWITCH_NEXT_TT",
            "Weiter zur nächsten Übersetzung (etwaige Änderungen verwerfen)");

    private static final Trans SWITCH_BACK = new Trans("SWITCH_BACK",
            "<< zurück <<");

    private static final Trans SWITCH_BACK_MNEMONIC = new Trans(
            "SWITCH_BACK_MNEMONIC", "Z");

    private static final Trans SWITCH_BACK_TT = new Trans("SWITCH_BACK_TT",
            "Zurück zur letzten Übersetzung (etwaige Änderungen verwerfen)");

    private static final Trans DEFAULT = new Trans("DEFAULT", "Standardwert");

    private static final Trans DONE = new Trans("DONE",
            ">> Übersetzen (sicher) >>");

    private static final Trans DONE_MNEMONIC = new Trans("DONE_MNEMONIC", "s");

    private static final Trans DONE_TT = new Trans("DONE_TT",
            "Übersetzen als sicher und weiter zur nächsten Übersetzung");

    private static final Trans DONE_INSECURE = new Trans("DONE_INSECURE",
            ">> Übersetzen (unsicher) >>");

    private static final Trans DONE_INSECURE_MNEMONIC = new Trans(
            "DONE_INSECURE_MNEMONIC", "u");

    private static final Trans DONE_INSECURE_TT = new Trans("DONE_INSECURE_TT",
            "Übersetzen mit Status unsicher und weiter zur nächsten Übersetzung");

    private static final Trans MENU = new Trans("MENU", "Hauptmenü");

    private static final Trans SAVE = new Trans("SAVE", "Speichern");

    private static final Trans SAVE_ERROR = new Trans("SAVE_ERROR",
            "Fehler beim Speichern der Übersetzungen");

    private static final Trans CATEGORY = new Trans("CATEGORY", "Kategorie");

    private static final Trans SOURCE_LANGUAGE = new Trans("SOURCE_LANGUAGE",
            "Quellsprache");

    private static final Trans TARGET_LANGUAGE = new Trans("TARGET_LANGUAGE",
            "Zielsprache");

    private static final Trans STATUS = new Trans("STATUS", "Status");

    private static final Trans SAVED = new Trans("SAVED", "gespeichert");

    private static final Trans UNSAVED = new Trans("UNSAVED", "ungespeichert");

    /**
     * The translations which were modified but not yet saved
     */
    public final Set<Translation> unsavedTranslations = new HashSet<>(5);

    /**
     * The target language list of translation units
     */
    protected Translation[] toDataArray;

    /**
     * The source language list of translation units
     */
    protected Translation[] fromDataArray;

    /**
     * Backing cache for getDataArray: each locale's array is built on its first request, and every
     * later caller gets that same array instance.
     */
    final Map<Locale, Translation[]> dataMap = new HashMap<>();

    /**
     * The index of {@link #toDataArray} where the currently displayed
     * translation unit is stored; firstly -1, updated each time
     * {@link #next()} or {@link #last()} is called.
     */
    protected int currentIdx = -1;

    /**
     * Used only to switch back to the overview panel in toMenu.
     */
    private final Translator translator;

    /**
     * Maps a complete source text to its target text. prepareData and addTranslation fill it, and
     * set() reads it to prefill untranslated units.
     */
    private final Map<String, String> autoTranslationMap = new HashMap<>();

    private JLabel toDescriptionLabel;

    private final JLabel keyLabel = new JLabel();

    private final JLabel keyLabelLeft = new JLabel();

    private final Font trFont = new Font("Arial", Font.BOLD, 14);

    private final JTextArea toArea = new JTextArea();

    /**
     * Stays null when Trans.ALL is empty, so set() checks it before filling the default tab.
     */
    private JTextArea defaultArea;

    /**
     * One read-only area per locale in the cache, keyed so that set() can fill each area with that
     * locale's text for the current unit.
     */
    private final Map<Locale, JTextArea> fromAreas = new HashMap<>();

    private final JLabel unsavedInfoLabel = new JLabel();

    private final JLabel stateLabel = new JLabel();

    private final JButton saveButton = new JButton();

    private final JButton menuButton = new JButton();

    /**
     * The currently set target Locale
     */
    protected Locale toLanguage;

    /**
     * The currently set source Locale
     */
    protected Locale fromLanguage;

    /**
     * Used as both the preferred and the actual size of the panel.
     */
    private static final Dimension size = new Dimension(900, 650);

    /**
     * Built with this panel before the data is prepared. Navigation loops until its checkValid()
     * returns true, and it refreshes the progress bar and level box after each change.
     */
    private final TranslationPanelFilter filter;

    /**
     * Created lazily by getJProgressBar.
     */
    private JProgressBar progressBar;

    private JLabel categoryLabel;

    /**
     * Creates a panel showing the components to translate a single text from
     * source Language to target language
     *
     * @param from       the source language
     * @param to         the target language
     * @param translator the Translator main class
     */
    public TranslationPanel(Locale from, Locale to, Translator translator) {
        this.toLanguage = to;
        this.fromLanguage = from;
        this.translator = translator;
        // The filter must exist before initGUI, because initGUI adds its panel and getJProgressBar
        // calls filter.updateProgressBar().
        this.filter = new TranslationPanelFilter(this);
        // Runs before initGUI so that toDataArray, fromDataArray and the auto-translation map are
        // filled before any GUI or filter call during setup could read them.
        prepareData();
        initGUI();
        this.setPreferredSize(size);
        this.setSize(size);
    }

    /**
     *
     * Set the List of translation units mapping, when called the first time for
     * a specific language.The returned list has the same array indices as the
     * arrays of all other languages
     *
     * @param l the language access
     * @return an array of the translation units for a language, the array index
     *         represents the ordering of the translation units
     *
     */
    private Translation[] getDataArray(Locale l) {
        // A locale's array is built only once, so later calls return the same instance.
        Translation[] arr = dataMap.get(l);
        if (arr != null)
            return arr;
        // Requires a cache entry for l; on a null map, data.size() throws a NullPointerException.
        Map<String, Translation> data = Translator.languageToTranslationsCache
                .get(l);
        arr = new Translation[data.size()];
        int i = 0;
        // The array order is the key iteration order of the cached map. set() checks that source
        // and target unique keys match at each index.
        for (String key : data.keySet()) {
            arr[i] = data.get(key);
            i++;
        }
        // Cached so that set() can index every locale with currentIdx without rebuilding.
        dataMap.put(l, arr);
        return arr;
    }

    private void prepareData() {

        Map<String, Translation> fromData = Translator.languageToTranslationsCache
                .get(fromLanguage);

        Map<String, Translation> toData = Translator.languageToTranslationsCache
                .get(toLanguage);

        // The two locales must hold equally many units, or construction fails with
        // IllegalArgumentException before any GUI is built.
        if (toData.size() != fromData.size())
            throw new IllegalArgumentException("target language "
                    + toLanguage + " has " + toData.size()
                    + " resources, while source language " + fromLanguage
                    + " has " + fromData.size() + ", but they must have same amount");

        // initialize the arrays by calling once the getDataArray method
        // the other arrays will be initialized in the loop, so first only
        // get the first two

        toDataArray = getDataArray(toLanguage);
        // The source and target arrays are fetched first and kept in fields, and the loop below
        // then creates arrays for every other cached locale.
        fromDataArray = getDataArray(fromLanguage);

        for (Locale l : Translator.languageToTranslationsCache.keySet())
            getDataArray(l);

        // Seeds autoTranslationMap only from units where both the target and the source state are
        // above NOT_TRANSLATED.
        for (String key : toData.keySet()) {

            Translation totr = toData.get(key);

            if (totr == null)
                continue;

            // if the translated text is above the NOT_TRANSLATED level
            if (totr.getState().getLevel() > TranslationState.NOT_TRANSLATED
                    .getLevel()) {
                // A text whose trimmed length is below 5 is skipped. For example, a two-letter
                // label never seeds the map, because short texts would match too widely as
                // substrings in set().
                String totrStr = totr.getTranslation();
                // ignore if not long enough
                if (totrStr.trim().length() < 5)
                    continue;

                Translation fromtr = fromData.get(key);

                if (fromtr == null)
                    continue;

                // if the source text is above the NOT_TRANSLATED level
                if (fromtr.getState().getLevel() > TranslationState.NOT_TRANSLATED
                        .getLevel()) {

                    String fromtrStr = fromtr.getTranslation();

                    // ignore if not long enough
                    if (fromtrStr.trim().length() < 5)
                        continue;

                    // When two units have the same source text, the later one in iteration order
                    // overwrites the earlier pair.
                    autoTranslationMap.put(fromtrStr, totrStr);
                }
            }

        }
    }

    /**
     * Initialize the GUI elements
     */
    public void initGUI() {
        // A single column fills the full width. Each add call below targets one of the seven rows
        // in turn.
        double[] cols = {TableLayout.FILL};
        // The source and target panels share the remaining height, and all other rows take their
        // preferred height. The add calls below must keep this row order.
        double[] rows = {TableLayout.PREFERRED, TableLayout.FILL, TableLayout.FILL, TableLayout.PREFERRED,
                TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED};

        this.setLayout(new TableLayout(new double[][]{cols, rows}));

        this.setOpaque(true);
        this.setBackground(Color.white);

        add(getInfoTable(), "0,0");
        add(getFromPanel(), "0,1");
        add(getToPanel(), "0,2");
        add(getButtonPanel(), "0,3");
        add(filter.getFilterPanel(), "0,4");
        add(getJProgressBar(), "0,5");
        add(getSavePanel(), "0,6");
    }

    /**
     * Return the JProgressBar which represents the amount of fully translated
     * translation units
     *
     * @return the progress bar
     */
    protected JProgressBar getJProgressBar() {
        // Created once. Later calls return the same bar, so the filter and the layout share it.
        if (progressBar == null) {
            progressBar = new JProgressBar();
            progressBar.setBorder(BorderFactory.createLineBorder(Color.black));
            progressBar.setOpaque(true);
            progressBar.setBorderPainted(true);
            progressBar.setStringPainted(true);
            // progressBar is assigned before this call, so a call back into this getter returns
            // the existing bar instead of building a second one.
            filter.updateProgressBar();
        }
        return progressBar;

    }

    private JPanel getInfoTable() {

        // Created here rather than as field initializers because updateToDescriptionLabel needs
        // toDescriptionLabel to exist before the table is assembled.
        toDescriptionLabel = new JLabel();
        categoryLabel = new JLabel();

        updateToDescriptionLabel();

        JLabel fromLabel = new JLabel(Translator.getRepresentationStr(
                fromLanguage, Translator.languageToTranslationsCache));

        // Passes ten labels in caption/value order. createInfoTable puts each pair on one row, so
        // the order here fixes the order of the rows.
        return createInfoTable(new JLabel(CATEGORY.getTranslation() + ":"),
                categoryLabel, new JLabel(SOURCE_LANGUAGE.getTranslation()
                        + ":"), fromLabel, new JLabel(TARGET_LANGUAGE
                        .getTranslation() + ":"), toDescriptionLabel,
                keyLabelLeft, keyLabel, new JLabel(STATUS.getTranslation()
                        + ":"), stateLabel);
    }

    private JTabbedPane getFromPanel() {
        // Display names are computed in the user's language, both for sorting and for tab titles.
        Locale userLang = AIO.getCurrentLanguage();
        JTabbedPane fromPanel = new JTabbedPane();
        // alphabetical ordering of the locales by checking the display name,
        // also put an "_" before them if they are no from languages
        Map<String, Locale> locales = new TreeMap<>();
        for (Locale loc : Translator.languageToTranslationsCache.keySet()) {
            String s = loc.getDisplayName(userLang);
            if (loc != fromLanguage)
                s = "_" + s;
            locales.put(s, loc);
        }
        for (String str : locales.keySet()) {
            JTextArea fromArea = createArea();
            Locale loc = locales.get(str);
            fromPanel.addTab(loc.getDisplayName(userLang), new JScrollPane(
                    fromArea));
            // Keyed by locale so that set() can fill the matching tab for each cached locale.
            fromAreas.put(loc, fromArea);
        }
        // only create a default area if we have designated defaults
        if (!Trans.ALL.isEmpty()) {
            // The extra tab shows the default text from Trans.ALL for the current unit's class and
            // key.
            defaultArea = createArea();
            fromPanel.addTab(DEFAULT.getTranslation(), new JScrollPane(
                    defaultArea));
        }
        return fromPanel;
    }

    /**
     * Create a source language text area with default settings
     *
     * @return the component
     */
    private JTextArea createArea() {
        // Source areas are read-only and gray, with the same bold font as the editable target
        // area, so the texts can be compared directly.
        JTextArea area = new JTextArea();
        area.setLineWrap(true);
        area.setColumns(50);
        area.setRows(5);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setBackground(Color.LIGHT_GRAY);
        area.setFont(trFont);
        return area;
    }

    private JPanel getToPanel() {
        JPanel toPanel = new JPanel();
        toPanel.setLayout(new BoxLayout(toPanel, BoxLayout.Y_AXIS));
        String langName = toLanguage.getDisplayName(AIO.getCurrentLanguage());
        JLabel label = new JLabel(YOUR_TRANSLATION.getTranslation(langName));
        label.setForeground(Color.blue);
        label.setFont(new Font("", Font.BOLD, 14));
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setHorizontalTextPosition(SwingConstants.LEFT);
        toPanel.add(label);
        // Unlike the source areas, toArea stays editable. translate() reads the user's text from
        // it.
        toPanel.add(new JScrollPane(toArea));
        toArea.setLineWrap(true);
        toArea.setColumns(50);
        toArea.setRows(5);
        toArea.setWrapStyleWord(true);
        toArea.setFont(trFont);
        return toPanel;
    }

    private JPanel getButtonPanel() {

        JButton next = new JButton(SWITCH_NEXT.getTranslation());
        next.setActionCommand(SWITCH_NEXT.getKey());
        next.addActionListener(this);
        next.setToolTipText(SWITCH_NEXT_TT.getTranslation());

        JButton last = new JButton(SWITCH_BACK.getTranslation());
        next.setMnemonic(SWITCH_NEXT_MNEMONIC.getTranslation().charAt(0));
        last.setMnemonic(SWITCH_BACK_MNEMONIC.getTranslation().charAt(0));
        last.setToolTipText(SWITCH_BACK_TT.getTranslation());
        last.setActionCommand(SWITCH_BACK.getKey());
        last.addActionListener(this);

        JButton done = new JButton(DONE.getTranslation());
        done.setMnemonic(DONE_MNEMONIC.getTranslation().charAt(0));
        done.setToolTipText(DONE_TT.getTranslation());
        done.setActionCommand(DONE.getKey());
        done.addActionListener(this);

        JButton insecure = new JButton(DONE_INSECURE.getTranslation());
        insecure.setMnemonic(DONE_INSECURE_MNEMONIC.getTranslation().charAt(0));
        insecure.setToolTipText(DONE_INSECURE_TT.getTranslation());
        insecure.setActionCommand(DONE_INSECURE.getKey());
        insecure.addActionListener(this);

        JPanel buttonPanel = new JPanel();

        // The buttons are laid out left to right as back, insecure, secure, next.
        buttonPanel.add(last);
        buttonPanel.add(insecure);
        buttonPanel.add(done);
        buttonPanel.add(next);
        return buttonPanel;
    }

    private JPanel getSavePanel() {
        JPanel savePanel = new JPanel();
        saveButton.setText(SAVE.getTranslation());
        // Stays disabled until addTranslation queues a unit, and save() disables it again after a
        // successful write.
        saveButton.setEnabled(false);
        saveButton.setActionCommand(SAVE.getKey());
        saveButton.addActionListener(this);
        savePanel.setLayout(new BorderLayout());
        menuButton.setText(MENU.getTranslation());
        menuButton.setActionCommand(MENU.getKey());
        menuButton.addActionListener(this);
        unsavedInfoLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        unsavedInfoLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        unsavedInfoLabel.setForeground(Color.red);
        // Main menu on the left, the unsaved summary in the middle and Save on the right.
        savePanel.add(menuButton, BorderLayout.WEST);
        savePanel.add(unsavedInfoLabel, BorderLayout.CENTER);
        savePanel.add(saveButton, BorderLayout.EAST);
        return savePanel;

    }

    private void updateToDescriptionLabel() {
        // Recomputed from the cache on every call. addTranslation calls it after each change, so
        // the label reflects the cache at that moment.
        toDescriptionLabel.setText(Translator.getRepresentationStr(toLanguage,
                Translator.languageToTranslationsCache));
    }

    private static final Trans NOTHING_IN_FILTER = new Trans(
            "NOTHING_IN_FILTER",
            "Innerhalb der Filterkriterien wurden keine Übersetzungseinheiten gefunden!");

    /**
     * Jump to the next translation unit which corresponds to all filter
     * criteria, give a feedback if no such
     *
     */
    public void next() {
        // Searches forward with wrap-around until filter.checkValid() returns true. Example: with
        // 4 units and currentIdx 3, the next candidate is 0. On coming back to the starting index,
        // a message is shown, currentIdx stays there and set() is not called. Before the first
        // unit is shown (-1), one round from 0 to the end comes back to -1.
        int begin = currentIdx;
        do {
            // The index moves before the filter is asked, so the current unit itself is checked
            // last, only after a full round.
            currentIdx++;

            if (currentIdx > (toDataArray.length - 1)) {
                currentIdx = begin < 0 ? begin : 0;
            }
            if (currentIdx == begin) {
                JOptionPane.showMessageDialog(this, NOTHING_IN_FILTER.getTranslation());
                return;
            }
        } while (!filter.checkValid());
        set();
    }

    /**
     * Jump to the last translation unit which corresponds to all filter
     * criteria, give a feedback if no such
     *
     */
    public void last() {
        // Mirror of next(). Example: from index 0 the next candidate is length - 1. From -1 one
        // round from length - 1 down to 0 comes back to -1.
        int begin = currentIdx;
        do {

            currentIdx--;
            if (currentIdx < 0)
                currentIdx = currentIdx < begin ? toDataArray.length - 1 : begin;
            if (currentIdx == begin) {
                JOptionPane.showMessageDialog(this, NOTHING_IN_FILTER.getTranslation());
                return;
            }
        } while (!filter.checkValid());
        set();
    }

    /**
     * Category for each unique key, read once when the panel is created. Units with no entry are
     * shown as UNKNOWN in set().
     */
    private final Map<String, TranslationUnitCategory> catMap = LanguageResources
            .getInstance()
            .getCategoriesMap();

    /**
     * Set the information corresponding to the currently selected translation
     * unit to all GUI components: source language description, source text,
     * target language description, target text
     */
    public void set() {

        // Expects currentIdx to be a valid index; it is only called after next() or last() has
        // found a unit.
        Translation to = toDataArray[currentIdx];
        Translation from = fromDataArray[currentIdx];

        String uniqueKey = from.getUniqueKey();

        // Units are aligned by array position only, so this check stops the display when the two
        // locales disagree on the unit at this index.
        if (!to.getUniqueKey().equals(uniqueKey)) {
            throw new IllegalStateException("keys on index " + currentIdx
                    + " not identical, from:" + from.getUniqueKey() + ", to:"
                    + to.getUniqueKey());
        }

        TranslationUnitCategory cat = catMap.get(uniqueKey);

        if (cat == null)
            cat = TranslationUnitCategory.UNKNOWN;

        String trans = to.getTranslation();

        categoryLabel.setText(cat.getUserName().getTranslation());
        // A null target text is shown as an empty area. The auto-fill below may still replace it.
        toArea.setText(trans != null ? trans : "");
        keyLabel.setText(from.getUniqueKey());
        keyLabelLeft.setText(KEY.getTranslation(currentIdx + 1));
        updateStateLabel();
        // Focus moves to the target area so the user can type the translation at once.
        toArea.requestFocus();

        // Fills every locale's tab, including the source and target, from that locale's array at
        // the same index.
        for (Locale loc : Translator.languageToTranslationsCache.keySet()) {
            Translation fromLoc = getDataArray(loc)[currentIdx];
            String fromtr = fromLoc.getTranslation();
            fromAreas.get(loc).setText(fromtr);
        }

        if (defaultArea != null) {
            // Looks up the default by the target unit's definition class and key, and shows an
            // empty string when none exists.
            String s = getDefaultTrans(to.getDefinitionClass(), to.getKey());

            if (s == null)
                s = "";

            defaultArea.setText(s);
        }

        // only update the trans area with a translation prediction
        // if the translation is not yet started
        String fromtr = from.getTranslation();

        // Auto-fill applies only to NOT_TRANSLATED units. Any other state keeps the stored target
        // text in the area.
        if (to.getState() != TranslationState.NOT_TRANSLATED)
            return;

        // An exact match of the whole source text is used as the full prediction.
        String autoTrans = autoTranslationMap.get(fromtr);

        if (autoTrans != null)
            toArea.setText(autoTrans);
        else {
            // Otherwise each known source text found inside this one is replaced by its
            // translation, in map iteration order. For example, with "Open file" mapped to "Datei
            // öffnen", the source "Open file now" becomes "Datei öffnen now".
            for (String key : autoTranslationMap.keySet()) {
                int beg = fromtr.indexOf(key);
                if (beg != -1)
                    fromtr = fromtr.replace(key,
                            autoTranslationMap.get(key));
            }
            toArea.setText(fromtr);
            // The prefilled text is selected, so typing replaces it completely, while the keyboard
            // can still keep parts of it.
            toArea.select(0, toArea.getText().length());
        }

    }

    /**
     * Returns null when either the class or the key has no default.
     */
    private String getDefaultTrans(Class<?> definitionClass, String key) {
        Map<String, String> clMap = getDefaultTranslationMap().get(
                definitionClass);
        if (clMap == null)
            return null;

        return clMap.get(key);
    }

    private Map<Class<?>, Map<String, String>> defaultTranslationMap = null;

    /**
     * Built on first use from Trans.ALL and not rebuilt afterwards.
     */
    private Map<Class<?>, Map<String, String>> getDefaultTranslationMap() {

        if (defaultTranslationMap == null) {
            defaultTranslationMap = new HashMap<>();
            for (Trans t : Trans.ALL) {
                Class<?> cl = t.getDefinitionClass();
                // Groups defaults by definition class first, so equal keys from different classes
                // do not collide.
                Map<String, String> clMap = defaultTranslationMap.computeIfAbsent(cl, k -> new HashMap<>());
                clMap.put(t.getKey(), t.getDefaultTranslation());
            }
        }
        return defaultTranslationMap;
    }

    private void updateStateLabel() {
        Translation to = toDataArray[currentIdx];

        // Combines the state's text with the saved flag, for example "<state>, gespeichert" with
        // the default texts.
        stateLabel.setText(to.getState().toString()
                + ", "
                + (to.isSaved() ? SAVED.getTranslation() : UNSAVED
                .getTranslation()));
    }

    private JPanel createInfoTable(JLabel... labels) {
        // Labels come in caption/value pairs. An odd count is rounded up to an even number of
        // rows.
        int rowCount = labels.length;
        if (rowCount % 2 == 1)
            rowCount++;

        JPanel p = new JPanel();

        double[] cols = {TableLayout.PREFERRED, 10, TableLayout.FILL};
        // Even rows hold the label pairs at preferred height, and odd rows are 5-pixel gaps. For
        // ten labels, the pairs sit on rows 0, 2, 4, 6 and 8, with gaps on rows 1, 3, 5, 7 and 9.
        double[] rows = new double[rowCount];
        for (int i = 0; i < rows.length; i += 2) {
            rows[i] = TableLayout.PREFERRED;
            rows[i + 1] = 5;
        }

        p.setLayout(new TableLayout(new double[][]{cols, rows}));

        int r = 0;
        while (r < rowCount) {
            // The caption goes in column 0 and the value in column 2, after the 10-pixel spacer
            // column.
            p.add(labels[r], "0," + r);
            p.add(labels[r + 1], "2," + r);
            r += 2;
        }

        return p;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Each action command is a Trans key set in getButtonPanel or getSavePanel.
        String ac = e.getActionCommand();
        if (ac.equals(SAVE.getKey())) {
            save();
        } else if (ac.equals(MENU.getKey())) {
            toMenu();
        } else if (ac.equals(SWITCH_NEXT.getKey())) {
            next();
        } else if (ac.equals(SWITCH_BACK.getKey())) {
            last();
        } else {
            // Commands that match none of the keys fall through and do nothing.
            boolean done = ac.equals(DONE.getKey());
            boolean insecure = ac.equals(DONE_INSECURE.getKey());
            if (done || insecure) {
                translate(insecure);
            }
        }
    }

    private void translate(boolean insecure) {

        // Reads the unit at currentIdx, the one that set() last displayed.
        Translation to = toDataArray[currentIdx];

        String newText = toArea.getText();

        String oldText = to.getTranslation();

        TranslationState oldState = to.getState();
        TranslationState newState;
        if (insecure)
            newState = TranslationState.INSECURE;
        else
            newState = TranslationState.TRANSLATED;

        // Uses equals, so a null old text counts as a text change, since the area never returns
        // null.
        boolean stateChange = !newState.equals(oldState);
        boolean textChange = !newText.equals(oldText);

        // Placeholders are compared only when the text changed. A change of state alone needs no
        // check.
        if (textChange) {
            String srcText = getSrcText();
            // When the user declines the mismatch dialog, the method returns without updating the
            // unit and without advancing.
            if (srcText != null)
                if (!checkPlaceholders(srcText, newText))
                    return;
        }

        // When neither the text nor the state changed, the unit is not queued or logged again.
        if (stateChange || textChange) {

            to.setTranslation(newText);
            to.setState(newState);

            // create log info
            StringBuilder trInfo = new StringBuilder("Translation performed, " +
                    "state:" + newState.toString());
            if (stateChange)
                trInfo.append(", oldState:").append(oldState.toString());
            if (textChange)
                trInfo.append(", oldText:'").append(oldText)
                        .append("', newText:'").append(newText)
                        .append("'");

            log.info(trInfo.toString());
            to.setTranslation(newText);
            // addTranslation runs after the new text is set, because it copies that text into the
            // auto-translation map.
            addTranslation(to, fromDataArray[currentIdx]);

        }
        // Advances even when nothing changed, so confirming an unchanged unit just moves on to the
        // next one.
        next();
    }

    private String getSrcText() {
        // A null source unit yields null, and translate() then skips the placeholder check.
        Translation from = fromDataArray[currentIdx];
        if (from == null)
            return null;

        return from.getTranslation();
    }

    private boolean checkPlaceholders(String srcText, String newText) {
        // The comparison is ordered. "%d of %s" against "%s von %d" yields [%d, %s] and [%s, %d],
        // which count as a mismatch even though the same placeholders appear.
        String[] phOld = getPlaceholders(srcText);
        String[] phNew = getPlaceholders(newText);

        boolean same = true;

        // Lists of different lengths always mismatch, for example when the translation drops a %s.
        if (phOld.length == phNew.length) {
            for (int i = 0; i < phOld.length; i++) {
                String o = phOld[i];
                String n = phNew[i];
                if (!o.equals(n)) {
                    same = false;
                    break;
                }
            }
        } else
            same = false;

        if (!same) {
            String msg = PLACEHOLDER_MSG.getTranslation(Arrays.toString(phOld),
                    Arrays.toString(phNew));
            int option = JOptionPane.showConfirmDialog(this, msg,
                    PLACEHOLDER_MSG_TITLE.getTranslation(),
                    JOptionPane.YES_NO_OPTION);

            // Closing the dialog or choosing No both return false.
            return option == JOptionPane.YES_OPTION;
        }

        return true;

    }

    private static final Trans PLACEHOLDER_MSG_TITLE = new Trans(
            "PLACEHOLDER_MSG_TITLE", "Formatfehler");

    private static final Trans PLACEHOLDER_MSG = new Trans(
            "PLACEHOLDER_MSG",
            "Formatfehler: Die Platzhalter für formatierte Angaben stimmen zwischen Quellsprachentext und Ihrer Übersetzung nicht überein:\n"
                    + "Quelle:%s\n"
                    + "Übersetzung:%s\n"
                    + "Das kann später in IDA Fehler erzeugen.\n"
                    + "Wollen Sie trotzdem speichern und forfahren (nicht empfohlen)?");

    /**
     * A placeholder found by getPlaceholders ends at the first of these characters after a '%'.
     */
    private static final Set<Character> convChars = new HashSet<>();

    static {
        convChars.add('b');
        convChars.add('B');
        convChars.add('h');
        convChars.add('H');
        convChars.add('s');
        convChars.add('S');
        convChars.add('c');
        convChars.add('C');
        convChars.add('d');
        convChars.add('o');
        convChars.add('x');
        convChars.add('X');
        convChars.add('e');
        convChars.add('E');
        convChars.add('f');
        convChars.add('g');
        convChars.add('G');
        convChars.add('a');
        convChars.add('A');
        convChars.add('T');
        convChars.add('t');
        convChars.add('n');
    }

    private String[] getPlaceholders(String text) {

        List<String> l = new ArrayList<>(1);

        int beg = -1;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            // A placeholder runs from its '%' to the first character in convChars, both included,
            // so flags and widths stay in it. For example, "%-10.2f" and "%1$s" are kept whole. A
            // '%' with no such character after it is dropped.
            if (beg != -1) {
                if (convChars.contains(c)) {
                    l.add(text.substring(beg, i + 1));
                    beg = -1;
                }
            } else {
                if (c == '%')
                    beg = i;
            }
        }

        // Returns an empty array when the text has no '%'.
        return l.toArray(new String[0]);
    }

    private void toMenu() {
        // Leaving is refused silently while anything is unsaved. The menu button is also disabled
        // in that state.
        if (!unsavedTranslations.isEmpty())
            return;
        log.debug("Back to main menu");
        translator.showOverviewPanel();
    }

    /**
     * This method should be called every time a unit translation is finished to
     * add the translation to the list of unsaved translations and mark the
     * target translation as unsaved.
     * <p>
     * Furthermore adds the translation to an auto-translation map to serve
     * auto-translation of fast-forward units.
     *
     * @param to   the target translation which was modified
     * @param from the corresponding source translation which was not modified
     */
    private void addTranslation(Translation to, Translation from) {

        // The flag stays false until the writer succeeds, and updateStateLabel then shows the
        // result.
        to.setSaved(false);
        unsavedTranslations.add(to);
        // Disabled so the user cannot leave with queued changes. save() re-enables it after a
        // successful write.
        menuButton.setEnabled(false);
        String ftr = from.getTranslation();
        String totr = to.getTranslation();

        // The rule here is stricter than in prepareData: both texts must be longer than 5
        // characters, with no trimming.
        if (ftr.length() > 5 && totr.length() > 5) {
            autoTranslationMap.put(ftr, totr);
        }
        // Afterwards the labels, the filter level box and the progress bar are refreshed to match
        // the new counts.
        saveButton.setEnabled(true);
        updateUnsavedInfoLabel();
        updateToDescriptionLabel();
        filter.updateLevelBoxModel();
        filter.updateProgressBar();
    }

    /**
     * Save all at the moment unsaved translations to the equivalent resource
     * files and mark the unit translation as saved
     */
    public void save() {

        // Does nothing when no unit is queued, so repeated clicks are harmless.
        if (unsavedTranslations.isEmpty())
            return;

        // create a log info.
        Map<TranslationState, Integer> stateMap = new HashMap<>();

        // Counts the queued units per state only for the log message. For example, two secure and
        // one insecure unit give a map with counts 2 and 1.
        for (Translation t : unsavedTranslations) {
            TranslationState ts = t.getState();

            Integer count = stateMap.get(ts);

            if (count == null)
                count = 0;

            count++;

            stateMap.put(ts, count);
        }

        log.info("Save " + unsavedTranslations.size() + " translations:"
                + stateMap.toString());

        try {
            new LanguageResourceWriter().writeTranslationsToResourceFiles(
                    unsavedTranslations, true, false, false);

            // The queue is cleared only after the write succeeds.
            unsavedTranslations.clear();
            saveButton.setEnabled(false);
            updateUnsavedInfoLabel();
            updateStateLabel();
            menuButton.setEnabled(true);
        } catch (IOException e) {
            log.error("Error when trying to save language resources", e);
            AMS.error(SAVE_ERROR.getTranslation(), e);
        }

    }

    private void updateUnsavedInfoLabel() {

        // An empty label means nothing is pending.
        if (unsavedTranslations.isEmpty()) {
            unsavedInfoLabel.setText("");
            return;
        }

        StringBuilder sb = new StringBuilder(
                UNSAVED_TRANSLATIONS.getTranslation());

        // Counts come from Translator.countTranslationStates rather than from the loop in save().
        Map<TranslationState, Integer> countMap = Translator
                .countTranslationStates(unsavedTranslations);

        int i = 0;
        for (TranslationState st : countMap.keySet()) {

            Integer count = countMap.get(st);

            // States with no count are skipped in the text.
            if (count == null || count == 0)
                continue;
            sb.append(count).append(" ").append(st.toString());
            i++;
            // A comma separates entries, and the entry counted last in the map gets none.
            if (i != countMap.size()) {
                sb.append(",");
            }
        }

        unsavedInfoLabel.setText(sb.toString());
    }

}

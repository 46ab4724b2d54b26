/*
 * Builds the start screen where a user picks a source language in a combo box and a target
 * language in a list, both filled from the locales in Translator.languageToTranslationsCache. It
 * preselects as target the language that scores the most untranslated points. The last list entry
 * is a marker that opens a modal dialog of JVM locales not yet present; a choice there is added to
 * the cache and selected. Start parses both tags and replaces the translator frame's content with
 * a TranslationPanel. The bottom button either sends results back or categorizes units, depending
 * on translator.isTUChangeChecker().
 */
package tf.translator;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

import tf.base.AMS;
import tf.base.ApplicationInfoObject;
import tf.base.LanguageResources;
import tf.base.Trans;
import tf.base.TranslationUnitCategory;
import tf.tools.SendBack;
import tf.translator.categorizer.TUnitCategorizer;

public class LanguageOverviewPanel extends JPanel implements ActionListener
{
	private static final ApplicationInfoObject AIO                     = ApplicationInfoObject.getInstance();
	/**
	 * Its translated text is also the marker entry at the end of the target list, so selections
	 * are matched against this text.
	 */
	protected static final Trans               NEW_LANGUAGE            = new Trans("NEW_LANGUAGE", "Neue Sprache");
	private static final Trans                 FROM                    = new Trans("FROM", "Von Sprache:");
	private static final Trans                 TO                      = new Trans("TO", "Nach Sprache");
	private static final Trans                 START                   = new Trans("START", "Start");
	private static final Trans                 INIT_EXCEPTION          = new Trans("INIT_EXCEPTION", "Fehler bei Initialisierung des Übersetzungsprozesses");
	private static final Trans                 CHOOSE_NEW_LANGUAGE     = new Trans("CHOOSE_NEW_LANGUAGE", "Neue Sprache wählen");
	private static final Trans                 CREATE_NEW_LANGUAGE     = new Trans("CREATE_NEW_LANGUAGE", "Neue Sprache anlegen");
	private static final Trans                 TITLE                   = new Trans("TITLE", "%s Sprachmanager");
	private static final Trans                 EXPLAIN                 = new Trans("EXPLAIN", "Wählen Sie bitte, von welcher Sprache (Quellsprache) aus\nSie in welche Sprache (Zielsprache) übersetzen wollen.");
	private static final Trans                 CATEGORIZE              = new Trans("CATEGORIZE", "Spracheinträge kategorisieren (%d unbekannt)");
	private static final Trans                 SEND                    = new Trans("SEND", "versenden");
	private static final Logger                log                     = Logger.getLogger(LanguageOverviewPanel.class);
	private final Translator                   translator;
	private static final long                  serialVersionUID        = 1L;
	private final JList<String>               to;
	private final JComboBox<String>            from;
	private final JButton                      start;
	private JButton                            catButton;

	public LanguageOverviewPanel(Translator translator)
	{
		this.translator = translator;
		setOpaque(true);
		setBackground(Color.yellow);

		int rowCount = 6; // title, explanation, from, to, start, send/categorize

		// +2 for the filler rows at top and bottom
	    double rows[] = new double[rowCount*2 + 2];
	    rows[0] = TableLayout.FILL;
	    // Content rows land on odd indices 1 to 11, each followed by a 5-pixel gap; with 14
	    // entries the loop stops at i=11, leaving index 13 for the bottom filler.
	    for(int i = 1; i < rows.length - 2; i+=2) {
	    	rows[i] = TableLayout.PREFERRED;
	    	rows[i+1] = 5;
	    }
	    rows[rows.length - 1] =  TableLayout.FILL;

		// Column 1 holds labels and column 3 the fields, and a constraint such as "1,row,3,row"
		// spans both across the 5-pixel gap in column 2.
		double cols[] = {TableLayout.FILL, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, TableLayout.FILL};
	    TableLayout layout = new TableLayout(new double[][] {cols, rows});
	    setLayout(layout);

		to = new JList<>();
		to.setCellRenderer(new TranslatorLocaleListCellRenderer(Translator.languageToTranslationsCache));
		to.getSelectionModel().addListSelectionListener(e -> {
			// a mouse click also reports its adjusting steps; only the final choice counts
			if(!e.getValueIsAdjusting())
				toChange();
		});
		from = new JComboBox<>();
		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
		// The empty first entry lets the user clear the source, which the FROM handler answers by
		// disabling the target list.
		model.addElement("");
		for(Locale l : Translator.languageToTranslationsCache.keySet())
			model.addElement(l.toLanguageTag());
		from.setModel(model);
		from.setRenderer(new TranslatorLocaleListCellRenderer(Translator.languageToTranslationsCache));
		Locale userLang = AIO.getCurrentLanguage();
		Locale lowestLang = getLowestTranslatedLanguage();
		Locale fromLanguage, toLanguage;
		// In every branch the target is the least translated language; only the source changes,
		// and it falls back to the default language when the user's own language is that target.
		if(userLang == AIO.getDefaultLanguage())
		{
			fromLanguage = userLang;
			toLanguage = lowestLang;
		}
		else if(userLang == lowestLang)
		{
			fromLanguage = AIO.getDefaultLanguage();
			toLanguage = lowestLang;
		}
		else
		{
			fromLanguage = userLang;
			toLanguage = lowestLang;
		}
		model.setSelectedItem(fromLanguage == null ? null : fromLanguage.toLanguageTag());
		// The target list must be filled before the preselection below, or setSelectedValue would
		// find no matching entry.
		initToComboBox();
		// Registered after the preselection, so setting the initial source does not run the FROM
		// handler.
		from.addActionListener(this);
		from.setActionCommand(FROM.getKey());
		JLabel fromLabel = new JLabel(FROM.getTranslation());
		JLabel toLabel = new JLabel(TO.getTranslation());
		// This selection already fires the list listener and so toChange, before the start button
		// exists.
		to.setSelectedValue(toLanguage.toLanguageTag(), true);
		JLabel title = new JLabel(TITLE.getTranslation(Translator.SOFTWARE_SHORT.getTranslation()));

		title.setFont(new Font("Verdana", Font.BOLD, 16));
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setHorizontalTextPosition(SwingConstants.CENTER);

		JLabel explain = new JLabel(toHTML(EXPLAIN.getTranslation()));
		explain.setFont(new Font("Verdana", Font.BOLD, 10));

		// Rows advance by 2 to skip the gap rows, matching the odd indices set up above.
		int row = 1;
		add(title, "1,"+row+",3,"+row);
		row+=2;
		add(explain, "1,"+row+",3,"+row);
		row+=2;
		add(fromLabel, "1,"+row);
		add(from,      "3,"+row);
		row+=2;

		toLabel.setVerticalAlignment(SwingConstants.TOP);
		toLabel.setVerticalTextPosition(SwingConstants.TOP);

		add(toLabel,   "1,"+row);

		int elem = to.getModel().getSize();
		to.setVisibleRowCount(6);
		// Overrides the preferred height with 20 pixels per entry; five locales plus the empty
		// entry and the marker give 7 × 20 = 140.
		int height = elem * 20;
		layout.setRow(row, height);
		JScrollPane sp = new JScrollPane(to);
		add(sp,  "3,"+row);
		row+=2;
		start = new JButton(START.getTranslation());
		start.setActionCommand(START.getKey());
		add(start, "1,"+row+",3,"+row);
		start.addActionListener(this);
		row+=2;
		JButton b;
		if(!translator.isTUChangeChecker())
		{
			b = new JButton(SEND.getTranslation());
			b.setActionCommand(SEND.getKey());
		}
		else
		{
			catButton = new JButton();
			// Called only after catButton is assigned, since the method writes its text.
			updateUnknownCategoryCount();
			catButton.setActionCommand(CATEGORIZE.getKey());
			b = catButton;
		}
		if(b != null)
		{
			b.addActionListener(this);
			add(b, "1,"+row+",3,"+row);
		}
	}

	/**
	 * Unknown count is all resources minus categorized ones; 120 resources with 100 categories
	 * shows 20. A negative count means stray category keys, which are logged, and the label shows
	 * 0. Only usable when catButton exists, which the constructor ensures only for a
	 * change-checking translator.
	 */
	public void updateUnknownCategoryCount()
	{
		LanguageResources lr = LanguageResources.getInstance();
		int all = lr.getAllResources().size();
		int categorized = lr.getCategoriesMap().size();
		int rest = all - categorized;
		if(rest < 0)
		{
			log.warn("wrong calculated amount of missing language categories:" + rest);
			removeUnusedCategories(lr.getAllResources(), lr.getCategoriesMap());
		}
		catButton.setText(CATEGORIZE.getTranslation(Math.max(rest, 0)));
	}

	// only logs category entries without a matching resource, nothing is removed
	private void removeUnusedCategories(Set<Translation> all, Map<String, TranslationUnitCategory> cats)
	{
		Set<String> allStr = new HashSet<>();
		for(Translation tr : all)
			allStr.add(tr.getUniqueKey());

		if(allStr.size() != all.size())
		{
			new Object();
		}
		// Each category key with no resource of the same unique key gets a warning.
		for(String s : cats.keySet())
			if(!allStr.contains(s))
			{
				log.warn("unused cat entry:" + s);
			}
	}

	/**
	 * JLabel renders HTML text, so each newline becomes a line break; EXPLAIN thus shows on two
	 * lines.
	 */
	public static String toHTML(String s)
	{
		return "<html>"+s.replace("\n", "<br/>")+"</html>";
	}


	/**
	 * Because highestPoints starts at 0 and ties use >=, a language is chosen even with 0 points,
	 * and ties go to the last one in key order; null results only from an empty cache.
	 */
	private Locale getLowestTranslatedLanguage() {
		int highestPoints = 0;
		Locale lowestLang = null;
		for(Locale l : Translator.languageToTranslationsCache.keySet())
		{
			// some points in relation to the untranslated phrases
			// one insecure phrase has the 2/3-sh weight of an untranslated phrase
			// one phrase where the source was updated still has 1/3-rd points
			int points = getAmountOfUntranslated(l);

			if(points >= highestPoints)
			{
				highestPoints = points;
				lowestLang = l;
			}
		}
		return lowestLang;
	}

	/**
	 * Two untranslated units, one insecure and three with changed source give 3+3+2+1+1+1 = 11; a
	 * locale missing from the cache scores 0.
	 */
	public static int getAmountOfUntranslated(Locale l)
	{
		int points = 0;
		Map<String, Translation> map = Translator.languageToTranslationsCache.get(l);
		if(map == null)
			return 0;

		for(Translation t : map.values())
		{
			TranslationState st = t.getState();
			if(st == TranslationState.NOT_TRANSLATED)
				points += 3;
			else if(st == TranslationState.UNKNOWN)
				points += 3;
			else if(st == TranslationState.INSECURE)
				points += 2;
			else if(st == TranslationState.SOURCE_CHANGED)
				points += 1;
		}
		return points;
	}

	/**
	 * Rebuilds the target list with an empty entry, one tag per cached locale, then the marker
	 * last; replacing the model drops any selection.
	 */
	public void initToComboBox() {
		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
		model.addElement("");
		for(Locale l : Translator.languageToTranslationsCache.keySet())
			model.addElement(l.toLanguageTag());
		model.addElement(NEW_LANGUAGE.getTranslation());
		to.setModel(model);
	}

	private void toChange()
	{
		Object toLoc = to.getSelectedValue();
		Object fromLoc = from.getSelectedItem();

		// String.valueOf turns a missing selection into "null", which never matches the marker.
		String toSel = String.valueOf(toLoc);
		boolean newLang = toSel.equals(NEW_LANGUAGE.getTranslation());
		if(newLang)
		{
			newLanguage(String.valueOf(fromLoc));
		}
	    // toChange can run from the constructor before start is assigned, hence the null check;
	    // start is enabled for any source item, even the empty one, since the click handler does
	    // the real validation.
	    if(start != null)
	    	start.setEnabled(fromLoc != null);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Commands are the Trans keys set on each component, so dispatch compares against
		// getKey().
		String ac = e.getActionCommand();
		String toLoc = to.getSelectedValue();
		Object fromLoc = from.getSelectedItem();
		if(ac.equals(START.getKey()))
		{
			// Nothing starts without a real source and target language; the empty and "new
			// language" entries are rejected.
			if(toLoc == null || fromLoc == null || !isLocaleStr(toLoc) || !isLocaleStr(String.valueOf(fromLoc))) return;

			try
			{
			    // Both strings come from toLanguageTag, so forLanguageTag turns them back into the
			    // same locales.
			    start(Locale.forLanguageTag(String.valueOf(fromLoc)), Locale.forLanguageTag(toLoc));
			}
			catch (Exception e1)
			{
				// Any failure while building the translation view is both logged and shown to the
				// user.
				log.error(INIT_EXCEPTION.getTranslationLog(), e1);
				AMS.error(INIT_EXCEPTION.getTranslation(), e1);
			}
		}
		else if(ac.equals(FROM.getKey()))
		{
			String fromSel = String.valueOf(fromLoc);
			to.setEnabled(!fromSel.isEmpty());
		}
		else if(ac.equals(TO.getKey()))
			toChange();
		else if(ac.equals(SEND.getKey()))
			new SendBack(translator).send();
		else if(ac.equals(CATEGORIZE.getKey()))
		{
			LanguageResources lr = LanguageResources.getInstance();
			TUnitCategorizer.categorize(translator, lr.getAllResources());
		}
	}

	/**
	 * Rejects null, the empty filler entry and the new-language marker.
	 */
	static boolean isLocaleStr(String localeStr)
	{
		return localeStr != null && !localeStr.isEmpty() && !localeStr.equals(NEW_LANGUAGE.getTranslation());
	}

	private void newLanguage(String sourceLanguage)
	{
			Locale[] locales = Locale.getAvailableLocales();
			// A TreeMap keyed by display name sorts the choices alphabetically; locales sharing a
			// display name collapse to the last one put.
			Map<String, Locale> choiceMap = new TreeMap<>();
			Set<Locale> present = Translator.languageToTranslationsCache.keySet();
			nl:
			for(Locale loc : locales)
			{
				if(present.contains(loc)) // ignore locales we already have
					continue nl;

				choiceMap.put(loc.getDisplayName(), loc);
			}
			String[] choiceArr = new String[choiceMap.size()];
			int i = 0;
			for(String choice : choiceMap.keySet())
				choiceArr[i++] = choice;

			// The dialog is modal and shown in its constructor, so getChoice is read only after
			// the user closes it.
			String choice = new NewLanguageDialog(choiceArr).getChoice();
			if(choice == null)
				return;
			Locale newLanguageLocale = null;
			for(String l : choiceMap.keySet())
			{
				if(l.equals(choice)) {
					newLanguageLocale = choiceMap.get(choice);
					break;
				}
			}

			if(newLanguageLocale != null)
			{
				// The cache is updated first so the rebuilt list, drawn from its keys, can show
				// the new locale; selecting it runs toChange again, but a tag is not the marker,
				// so no second dialog opens.
				Translator.updateLanguageFromDefaultLanguage(newLanguageLocale, Translator.languageToTranslationsCache);
				initToComboBox();
				to.setSelectedValue(newLanguageLocale.toLanguageTag(), true);
			}
	}

	/**
	 * Closing the window without OK leaves choice null, which newLanguage treats as a cancel.
	 */
	private static class NewLanguageDialog extends JDialog
	{
		private static final long serialVersionUID = 1L;
		private String choice;

		public NewLanguageDialog(String[] choices)
		{
			setTitle(CREATE_NEW_LANGUAGE.getTranslation());
			JLabel msgLabel = new JLabel(CHOOSE_NEW_LANGUAGE.getTranslation());
			JPanel cp = new JPanel();
			cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));
			cp.add(msgLabel);
			JComboBox<String> newLangBox = new JComboBox<>();
			DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
			for(String l : choices)
				model.addElement(l);
			newLangBox.setModel(model);
			cp.add(newLangBox);
			JButton ok = new JButton(CREATE_LANGUAGE.getTranslation());
			cp.add(ok);
			ok.addActionListener(e ->
			{
				choice = String.valueOf(newLangBox.getItemAt(newLangBox.getSelectedIndex()));
				// A blank choice also counts as no choice.
				if(choice != null && choice.trim().isEmpty())
					choice = null;
				dispose();
			});

			setContentPane(cp);
			pack();
			Translator.centerWindow(this);
			// Modality is set before setVisible so that setVisible blocks until dispose.
			setModal(true);
			setVisible(true);
		}

		public String getChoice()
		{
			return choice;
		}
	}

	private static final Trans CREATE_LANGUAGE = new Trans("CREATE_LANGUAGE", "Sprache anlegen");

	@SuppressWarnings("deprecation")
	private void start(Locale fromLoc, Locale toLoc) {
		log.debug("Start translation from "+fromLoc.toString()+" to "+toLoc.toString());
		TranslationPanel tPanel = new TranslationPanel(
				fromLoc,
				toLoc,
				translator);
    translator.setTranslationPanel(tPanel);
    tPanel.setOpaque(true);
    tPanel.setBackground(Color.white);
    tPanel.getPreferredSize();
    translator.setContentPane(tPanel);
    tPanel.next();
    translator.pack();
    translator.centerFrame();
	}
}

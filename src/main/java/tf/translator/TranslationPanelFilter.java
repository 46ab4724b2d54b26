/*
 * Builds the filter controls of a TranslationPanel and decides whether the entry at the panel's
 * current index passes them. getFilterPanel creates the search field, the case, source, target and
 * key check boxes, the status combo box and one check box per category. checkValid reads these
 * widgets, so getFilterPanel has to run first. countMap holds per-state counts for the combo box
 * renderer, while countMapCats holds the same counts limited to the ticked categories and feeds
 * the progress bar. Ticking or unticking a category box clears the cached category set, recounts
 * and redraws the progress bar.
 */
package tf.translator;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import tf.base.LanguageResources;
import tf.base.Trans;
import tf.base.TranslationUnitCategory;

public class TranslationPanelFilter {
	
	private static final Trans FILTER = new Trans("FILTER", "Filter");
	private static final Trans STATUS_FILTER = new Trans("STATUS_FILTER",       "Status <= ");
	private static final Trans STATUS_FILTER_TT = new Trans("STATUS_FILTER_TT",  "Statusfilter: Übersetzungen mit einem Statuswert größer dem gewählten werden übersprungen");
	private static final Trans SEARCH = new Trans("SEARCH", "Suchtext");
	private static final Trans SEARCH_TT = new Trans("SEARCH_TT", "Suchtext für Filter nach Vorkommnis in Schlüssel, Quell- oder Zielsprache");
	private static final Trans SOURCE = new Trans("SOURCE", "Q");
	private static final Trans SOURCE_TT = new Trans("SOURCE_TT", "Soll in der Quellsprache gesucht werden?");
	private static final Trans TARGET = new Trans("TARGET", "Z");
	private static final Trans TARGET_TT = new Trans("TARGET_TT", "Soll in der Zielsprache gesucht werden?");
	private static final Trans CATEGORIES = new Trans("CATEGORIES", "Kategorien: ");
	private static final Trans PROGRESS = new Trans("PROGRESS", "Fortschritt: %d von %d übersetzt in den gewählten Kategorien (%s)");
	private static final Trans NONE = new Trans("NONE", "keine");
	
	public static final Trans CASE_SENSITIVE = new Trans("CASE_SENSITIVE", "Gk");
	public static final Trans CASE_SENSITIVE_TT = new Trans("CASE_SENSITIVE_TT", "Soll der Filter zwischen Groß/Kleinschreibung unterscheiden?");
	protected static final Trans KEY_SEARCH = new Trans("KEY_SEARCH", "S");
	public static final Trans KEY_SEARCH_TT = new Trans("KEY_SEARCH_TT", "Soll im Schlüssel gesucht werden?");

	private final TranslationPanel panel;
	private JComboBox<TranslationState> statusFilterBox;
	/**
	 * Counts per TranslationState over all target-language translations; the combo box renderer
	 * reads it and updateLevelBoxModel refills it.
	 */
	protected Map<TranslationState, Integer> countMap;
	/**
	 * The same counts restricted to the chosen categories; updateProgressBar rebuilds it through
	 * updateChosenCatMap while it is still null.
	 */
	protected Map<TranslationState, Integer> countMapCats;
	private JCheckBox csBox;
	private JCheckBox sourceBox;
	private JCheckBox targetBox;
	private JCheckBox keyBox;
	/**
	 * Fetched once when the filter is created; keys without an entry are treated as the UNKNOWN
	 * category.
	 */
	private final Map<String, TranslationUnitCategory> catMap = LanguageResources.getInstance().getCategoriesMap();
	
	public TranslationPanelFilter(TranslationPanel panel) {
		this.panel = panel;
	}

	/**
	 * Applies the filters in the order status, category, search text, and returns false at the
	 * first that rejects. The status check passes when the target state's level is at most the
	 * chosen one: with SOURCE_CHANGED (4) chosen, NOT_TRANSLATED (1) passes and TRANSLATED (5) is
	 * skipped. An empty search accepts everything that passed the first two checks. Otherwise the
	 * search is a substring match in the target text, the source text or the key, each only when
	 * its box is ticked.
	 */
	protected boolean checkValid() {
		boolean caseSensitive = csBox.isSelected();
		// status
		Integer filterLevel = getFilterLevel();
		Translation to = panel.toDataArray[panel.currentIdx];
		String search = this.searchField.getText();
		// Lowercasing both the search and the texts makes contains() ignore case when the case box
		// is unticked.
		if(!caseSensitive) {
			search = search.toLowerCase();
		}
		boolean ok = to.getState().getLevel() <= filterLevel;
		if(!ok) {
			return false;
		}
		
		Translation from = panel.fromDataArray[panel.currentIdx];

		// category
		TranslationUnitCategory cat = catMap.get(from.getUniqueKey());
		if(cat == null) {
			cat = TranslationUnitCategory.UNKNOWN;
		}
		if(!getChosenCategories().contains(cat)) {
			return false;
		}
		
		// search text
		if(search.isEmpty()) {
			return true;
		}
		
		String toTr = to.getTranslation();
		String fromTr = from.getTranslation();
		// Null translation texts stay null and never match below.
		if(!caseSensitive) {
			if(toTr != null) {
				toTr = toTr.toLowerCase();
			}
			if(fromTr != null) {
				fromTr = fromTr.toLowerCase();
			}
		}
		if(this.targetBox.isSelected() && toTr != null && toTr.contains(search)) {
			return true;
		}
		
		if(this.sourceBox.isSelected() && fromTr != null && fromTr.contains(search)) {
			return true;
		}

		if(keyBox.isSelected()) {
			String uk = to.getUniqueKey();
			if(!caseSensitive) {
				uk = uk.toLowerCase();
			}
			return uk.contains(search);
		}
		
		// Reached when the search is non-empty and no ticked field contains it.
		return false;
	}

	/**
	 * Relies on the combo box having a selection, which updateLevelBoxModel always sets.
	 */
	private int getFilterLevel() {
		return ((TranslationState)statusFilterBox.getSelectedItem()).getLevel();
	}

	private final Map<TranslationUnitCategory, JCheckBox> categoryFilterBoxMap = new HashMap<>();
	private JTextField searchField;
	/**
	 * Cached set of ticked categories; null means getChosenCategories must rebuild it from the
	 * boxes.
	 */
	Set<TranslationUnitCategory> chosenCategories;
	
	public JPanel createCategoryFilterPanel() {
		JPanel categoryFilterPanel = new JPanel();
		// The TreeMap keeps the category columns in the categories' natural order.
		Map<TranslationUnitCategory, Integer> catAmountMap = new TreeMap<TranslationUnitCategory, Integer>();
		LanguageResources lr = LanguageResources.getInstance();
		Set<Translation> all = lr.getAllResources();
		Map<String, TranslationUnitCategory> catMap = lr.getCategoriesMap();
		// Counts every resource per category, falling back to UNKNOWN as checkValid does; each
		// count is shown beside its box.
		for (Translation t : all) {
			TranslationUnitCategory cat = catMap.get(t.getUniqueKey());
			if(cat == null) {
				cat = TranslationUnitCategory.UNKNOWN;
			}
			Integer count = catAmountMap.get(cat);
			if(count == null) {
				count = 1;
			} else {
				count++;
			}
			catAmountMap.put(cat, count);
		}
		
		int cs = catAmountMap.size();
		// One leading label column, one column per category and a trailing FILL column; for
		// example, 3 categories give 5 columns, with the boxes in columns 1 to 3.
		double[] cols = new double[cs + 2]; // label, cats, fill
		Arrays.fill(cols, TableLayout.PREFERRED);
		cols[cols.length-1] = TableLayout.FILL;
		double[] rows = new double[] {TableLayout.PREFERRED};
		categoryFilterPanel.setLayout(new TableLayout(new double[][] {cols, rows}));
		categoryFilterPanel.add(new JLabel(CATEGORIES.getTranslation()), "0,0");
		
		int col=1;
		for (TranslationUnitCategory cat : catAmountMap.keySet()) {
			int amount = catAmountMap.get(cat);
			JPanel cfp = createCatFilterPanel(cat, amount);
			categoryFilterPanel.add(cfp, col + ",0");
			col++;
		}
		return categoryFilterPanel;
	}

	private JPanel createCatFilterPanel(TranslationUnitCategory cat, int amount) {
		JPanel cfp = new JPanel();
		JLabel nameLabel = new JLabel(cat.getUserName().getTranslation() + " (" + amount + ")");
		JCheckBox box = new JCheckBox();
		// Every category starts ticked, so at first no entry is hidden by category.
		box.setSelected(true);
		cfp.add(nameLabel, BorderLayout.WEST);
		cfp.add(box, BorderLayout.CENTER);
		this.categoryFilterBoxMap.put(cat, box);
		// The cached set is cleared before the progress bar is redrawn, so the bar reflects the
		// new tick state.
		box.addActionListener(e-> {
			updateChosenCatMap();
			updateProgressBar();
		});
		return cfp;
	}

	private void updateChosenCatMap() {
		// Setting null forces getChosenCategories to rebuild from the boxes before the recount.
		this.chosenCategories = null;
		Collection<Translation> toData = Translator.languageToTranslationsCache.get(panel.toLanguage).values();
		this.countMapCats = Translator.countTranslationStates(toData, getChosenCategories());
	}

	/**
	 * Shows each state as its level, display text and number of target entries from countMap, with
	 * 0 for states that have no entries.
	 */
	private class TranslationStateListCellRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			if(value instanceof TranslationState) {
				TranslationState st = (TranslationState) value;
				
				Integer count = countMap.get(st);
				if(count == null) {
					count = 0;
				}
					
				value = st.getLevel() + ": " + st.getUserRepresentation() + " (" + count + ")";
			}
			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}
	}

	protected void updateLevelBoxModel() {
		// Read before removeAllElements so the previous choice can be restored after the model is
		// rebuilt.
		TranslationState initialFilterSelection = (TranslationState) statusFilterBox.getSelectedItem();
		@SuppressWarnings("unchecked")
		DefaultComboBoxModel<TranslationState> model = (DefaultComboBoxModel<TranslationState>) statusFilterBox.getModel();
		model.removeAllElements();
		Map<Integer, TranslationState> sortMap = new TreeMap<>();
		for (TranslationState st : TranslationState.values()) {
			sortMap.put(st.getLevel(), st);
		}
		
		Collection<Translation> toData = Translator.languageToTranslationsCache.get(panel.toLanguage).values();
		this.countMap = Translator.countTranslationStates(toData);
		
		Set<TranslationUnitCategory> chosenCats = getChosenCategories();
		// countMapCats is refreshed here only while at least one category is chosen.
		if(chosenCats != null && !chosenCats.isEmpty()) {
			this.countMapCats = Translator.countTranslationStates(toData, getChosenCategories());
		}

		Map<Integer,TranslationState> levelMap = new TreeMap<>();
		for (TranslationState st : TranslationState.values()) {
			levelMap.put(st.getLevel(), st);
		}

		// Ends as the lowest level holding at least one target entry, and stays 1 if all counts
		// are zero; for example, with no entries at levels 1 and 2 but some INSECURE ones, it is
		// 3.
		int firstValueLevel = 1;
		for (Integer level : levelMap.keySet()) {
			TranslationState st = levelMap.get(level);
			Integer count = countMap.get(st);
			if(count != null && count > 0) {
				firstValueLevel = level;
				break;
			}
		}
		
		// With no previous selection, SOURCE_CHANGED is the default.
		if(initialFilterSelection == null) {
			initialFilterSelection = TranslationState.SOURCE_CHANGED;
		}
		// keep the previous selection unless it lies below the first level with entries
		if(firstValueLevel > initialFilterSelection.getLevel()) {
			initialFilterSelection = levelMap.get(firstValueLevel);
		}

		// Levels below firstValueLevel are left out, so the list starts at the first level with
		// entries. Since firstValueLevel is at most 7, the list is never empty.
		for (Integer level : sortMap.keySet()) {
			if(level >= firstValueLevel) {
				model.addElement(sortMap.get(level));
			}
		}
		
		model.setSelectedItem(initialFilterSelection);
	}

	/**
	 * Columns: the label at 0, a 5-pixel gap at 1, the search field filling column 2, then label
	 * and check box pairs for case, source, target and key in columns 3 to 10.
	 */
	protected JPanel getFilterPanel() {
		statusFilterBox = new JComboBox<TranslationState>();
		statusFilterBox.setRenderer(new TranslationStateListCellRenderer());
		statusFilterBox.setToolTipText(STATUS_FILTER_TT.getTranslation());
		
		// Needs statusFilterBox and its renderer to exist, because it fills and selects in that
		// box's model.
		updateLevelBoxModel();
		
		double[] cols = new double[] {
				TableLayout.PREFERRED, 
				5, 
				TableLayout.FILL,
				TableLayout.PREFERRED, 
				TableLayout.PREFERRED,
				TableLayout.PREFERRED, 
				TableLayout.PREFERRED,
				TableLayout.PREFERRED, 
				TableLayout.PREFERRED,
				TableLayout.PREFERRED, 
				TableLayout.PREFERRED,
		};
		double[] rows = new double[] {TableLayout.PREFERRED};
		JPanel textFilterPanel = new JPanel(new TableLayout(new double[][] {cols, rows}));

		searchField = new JTextField();
		JLabel searchLabel = new JLabel(SEARCH.getTranslation());
		String tt = SEARCH_TT.getTranslation();
		searchLabel.setToolTipText(tt);
		searchField.setToolTipText(tt);
		
		JLabel csLabel = new JLabel(CASE_SENSITIVE.getTranslation());
		String csTT = CASE_SENSITIVE_TT.getTranslation();
		csLabel.setToolTipText(csTT);
		csBox = new JCheckBox();
		// All four boxes start ticked, giving a case-sensitive search over source, target and key.
		csBox.setSelected(true);
		csBox.setToolTipText(csTT);
		
		JLabel sourceLabel = new JLabel(SOURCE.getTranslation());
		String sourceTT = SOURCE_TT.getTranslation();
		sourceLabel.setToolTipText(sourceTT);
		sourceBox = new JCheckBox();
		sourceBox.setSelected(true);
		sourceBox.setToolTipText(sourceTT);
		
		JLabel targetLabel = new JLabel(TARGET.getTranslation());
		String targetTT = TARGET_TT.getTranslation();
		targetLabel.setToolTipText(targetTT);
		targetBox = new JCheckBox();
		targetBox.setSelected(true);
		targetBox.setToolTipText(targetTT);

		JLabel keyLabel = new JLabel(KEY_SEARCH.getTranslation());
		String keyTT = KEY_SEARCH_TT.getTranslation();
		keyLabel.setToolTipText(keyTT);
		keyBox = new JCheckBox();
		keyBox.setSelected(true);
		keyBox.setToolTipText(keyTT);
		
		textFilterPanel.add(searchLabel, "0,0");
		textFilterPanel.add(searchField, "2,0");
		textFilterPanel.add(csLabel, "3,0");
		textFilterPanel.add(csBox,   "4,0");
		textFilterPanel.add(sourceLabel, "5,0");
		textFilterPanel.add(sourceBox, "6,0");
		textFilterPanel.add(targetLabel, "7,0");
		textFilterPanel.add(targetBox, "8,0");
		textFilterPanel.add(keyLabel, "9,0");
		textFilterPanel.add(keyBox, "10,0");
		
		JPanel statusFilterPanel = new JPanel(new BorderLayout());
		JLabel statusFilterLabel = new JLabel();
		statusFilterLabel.setText(STATUS_FILTER.getTranslation());
		statusFilterLabel.setToolTipText(STATUS_FILTER_TT.getTranslation());
		statusFilterPanel.add(statusFilterLabel, BorderLayout.WEST);
		statusFilterPanel.add(statusFilterBox, BorderLayout.CENTER);
		
		JPanel filterPanel = new JPanel();
		filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.Y_AXIS));
		filterPanel.add(textFilterPanel);
		filterPanel.add(statusFilterPanel);
		filterPanel.add(createCategoryFilterPanel());
		filterPanel.setBorder(BorderFactory.createTitledBorder(FILTER.getTranslation()));
		return filterPanel;
	}

	/**
	 * Built lazily from the ticked boxes and cached until updateChosenCatMap resets it. The
	 * TreeSet gives a stable order in the progress text.
	 */
	private Set<TranslationUnitCategory> getChosenCategories() {
		if(this.chosenCategories == null) {
			this.chosenCategories = new TreeSet<>();
			for (TranslationUnitCategory c : this.categoryFilterBoxMap.keySet()) {
				if(this.categoryFilterBoxMap.get(c).isSelected()) {
					this.chosenCategories.add(c);
				}
			}
		}
		
		return this.chosenCategories;
	}
	


	/**
	 * Counts INSECURE and TRANSLATED entries as done and entries of every state as all; for
	 * example, 30 of 40 gives a ratio of 0.75 and a bar value of 75. The text lists the chosen
	 * categories.
	 */
	protected void updateProgressBar() {
		if(countMapCats == null) {
			updateChosenCatMap();
		}
		
		Set<TranslationUnitCategory> cats = getChosenCategories();
		int done = 0;
		int all = 0;
		for (TranslationState st : countMapCats.keySet()) {
			Integer count = countMapCats.get(st);
			if(count == null || count == 0) {
				continue;
			}
			all += count;
			switch (st) {
			case INSECURE:
			case TRANSLATED:
				done += count;
				break;
			default:
				break;
			}
		}
		
		float pg = (float)done / all;
		// With no entries, 0/0 gives NaN, so the ratio is forced to 0.
		if(done == 0 && all == 0) {
			pg = 0;
		}
		
		JProgressBar progressBar = panel.getJProgressBar();
		progressBar.setValue((int)(pg * 100.0f));

		
		Color c = ColorCalculator.calcColor(pg);
		progressBar.setBackground(c);
		progressBar.setForeground(c.darker());
		
		StringBuilder catsStr = new StringBuilder();
		for (TranslationUnitCategory cat : cats) {
			catsStr.append(cat.getUserName().getTranslation() + ", ");
		}
		
		String cs = catsStr.toString();
		// Drops the trailing separator; an empty list shows the NONE text instead.
		if(cs.endsWith(", ")) {
			cs = cs.substring(0, cs.length()-2);
		}
		
		if(cs.isEmpty()) {
			cs = NONE.getTranslation();
		}
		
		String text = PROGRESS.getTranslation(done, all, cs);
		progressBar.setString(text);
	}

}

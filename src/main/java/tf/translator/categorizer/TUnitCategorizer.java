/*
 * Window in which the user assigns categories to translation units. The first constructor builds
 * the table and control panels, selects the first uncategorized row and applies the filter. A
 * category button stores its category for every selected row in `assigned`, the map of unsaved
 * choices, and moves the selection on. Lookups check `assigned` before the saved map, and the
 * table model and CategoryFilter both call back into getCategory, so unsaved choices show at once.
 * save() writes both maps to the categories file, moves the unsaved entries into the saved map and
 * tells the owning Translator to recount unknown categories.
 */
package tf.translator.categorizer;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

import tf.base.AMS;
import tf.base.LanguageResources;
import tf.base.Trans;
import tf.base.TranslationUnitCategory;
import tf.io.CategoriesPropertyWriter;
import tf.translator.Translation;
import tf.translator.TranslationPanelFilter;
import tf.translator.Translator;

public class TUnitCategorizer extends JFrame implements ActionListener {

	private static final Logger log = Logger.getLogger(TUnitCategorizer.class);

	private static final long serialVersionUID = 1L;

	private static final Trans CATEGORIZER_TITLE = new Trans("CATEGORIZER_TITLE", "Kategorisierung der Übersetzungseinheiten");

	private static final Trans SAVE = new Trans("SAVE", "speichern");
	private static final Trans SAVE_INFO = new Trans("SAVE_INFO", "Es gibt %d ungespeicherte Änderungen");
	private static final Trans SAVE_ERROR = new Trans("SAVE_ERROR", "Fehler beim Speichern der Kategorien");

	private static final Trans NUMBER = new Trans("NUMBER", "Nr.");
	private static final Trans KEY = new Trans("ID", "ID-Schlüssel");
	private static final Trans CATEGORY = new Trans("CATEGORY", "Zugewiesene Kategorie");

	private static final Trans DEFAULT_TRANS = new Trans("DEFAULT_TRANS", "Standardtext");

	private static final Trans FILTER = new Trans("FILTER", "Filter:");
	private static final Trans APPLY_FILTER = new Trans("APPLY_FILTER", "Filter anwenden");

	private static final Trans SEARCH = new Trans("SEARCH", "Suchtext");
	private static final Trans SEARCH_TT = new Trans("SEARCH_TT", "Suchtext für Filter nach Vorkommnis in Schlüssel oder Text");
	private JTextField searchField;

	private static final Trans FILTER_BY_LANG = new Trans("FILTER_BY_LANG", "Text");
	private static final Trans FILTER_BY_LANG_TT = new Trans("FILTER_BY_LANG_TT", "Soll nach Sprachtext gefiltert werden?");

	private static final Trans ASSIGNED_SEARCH = new Trans("ASSIGNED_SEARCH", "Kategorie");
	private static final Trans ASSIGNED_SEARCH_TT = new Trans("ASSIGNED_SEARCH_TT", "Sollen Zeilen mit zugewiesenen Kategorien angezeigt werden?");

	
	protected static final Trans KEY_SEARCH = new Trans("KEY_SEARCH", "ID");
	
	private JLabel filterResultLabel;
	
	private static final Trans FILTER_RESULT = new Trans("FILTER_RESULT", "%d/%d");
	
	private final List<Translation> allDefaultTranslations;
	/**
	 * Keys are unique keys of translation units. An entry here shadows catMap for the same key
	 * until save() moves it over. Its size is the unsaved-change count shown beside the save
	 * button.
	 */
	private final Map<String, TranslationUnitCategory> assigned = new HashMap<>(); // alle neu zugewiesenen Übersetzungskategorien

	
	private TUnitTable table;
	protected TUnitTableModel model;
	
	private JPanel categoriesPanel, filterPanel, savePanel, controlPanel;
	
	private JButton saveButton;
	private JLabel saveLabel;
	
	private JCheckBox csBox, langBox, keyBox, assignedBox;
	
	/**
	 * Filled by getCategorizePanel; actionPerformed looks button commands up in this array.
	 */
	private TranslationUnitCategory[] actionCategories;
	private Translator translator;

	/**
	 * Order matters: the table and control panel must exist before selectNextUnknown and
	 * applyFilter, which read the table, the search field and the check boxes.
	 */
	public TUnitCategorizer(Translator owner, Set<Translation> allTranslations) {
		this(new LinkedList<Translation>(allTranslations));
		
		this.translator = owner;
		
		JPanel cont = new JPanel(new BorderLayout());
		
		cont.add(new JScrollPane(getTUnitTable()), BorderLayout.CENTER);
		cont.add(getControlPanel(), BorderLayout.SOUTH);
		
		setContentPane(cont);
		setSize(1000, 800);
		Translator.centerWindow(this);
		
		selectNextUnknown();
		applyFilter();
		
		// If every unit already has a category, the default filter hides all rows; ticking the
		// category box shows them instead of an empty table.
		if (table.getRowCount() == 0) {
			assignedBox.setSelected(true);
			applyFilter();
		}
		
		setVisible(true);
	}

	/**
	 * Only stores the list and sets the title; table, panels and translator stay null until the
	 * other constructor or the lazy getters create them.
	 */
	public TUnitCategorizer(LinkedList<Translation> uc) {
		super(CATEGORIZER_TITLE.getTranslation());
		this.allDefaultTranslations = uc;
	}
	
	public JPanel getControlPanel() {
		if (controlPanel == null) {
			controlPanel = new JPanel();
			controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
			controlPanel.add(getCategorizePanel());
			controlPanel.add(getFilterPanel());
			controlPanel.add(getSavePanel());
		}
		return controlPanel;
	}

	private Component getSavePanel() {
		if (savePanel == null) {
			savePanel = new JPanel(new BorderLayout());
			saveButton = new JButton(SAVE.getTranslation());
			saveLabel = new JLabel();
			saveLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			saveLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
			saveLabel.setForeground(Color.RED);

			// Runs after the button and label exist, because it sets both from the size of
			// `assigned`.
			updateSavePanel();

			saveButton.addActionListener(e -> save());

			savePanel.add(saveLabel, BorderLayout.CENTER);
			savePanel.add(saveButton, BorderLayout.EAST);
		}
		return savePanel;
	}

	private Component getFilterPanel() {
		if (filterPanel == null) {

			// Thirteen columns: label, a 5-pixel gap, the search field taking all spare width,
			// then preferred-size cells for the four label/box pairs, the apply button and the
			// result label at index 12.
			double[] cols = { TableLayout.PREFERRED, 5.0, TableLayout.FILL, //
					TableLayout.PREFERRED, TableLayout.PREFERRED, //
					TableLayout.PREFERRED, TableLayout.PREFERRED, //
					TableLayout.PREFERRED, TableLayout.PREFERRED, //
					TableLayout.PREFERRED, TableLayout.PREFERRED, //
					TableLayout.PREFERRED, TableLayout.PREFERRED };
			double[] rows = { TableLayout.PREFERRED };
			
			filterPanel = new JPanel(new TableLayout(new double[][] { cols, rows }));
			
			filterPanel.setBorder(BorderFactory.createTitledBorder(TUnitCategorizer.FILTER.getTranslation()));

			searchField = new JTextField();

			JLabel searchLabel = new JLabel(TUnitCategorizer.SEARCH.getTranslation());
			String tt = TUnitCategorizer.SEARCH_TT.getTranslation();
			searchLabel.setToolTipText(tt);
			searchField.setToolTipText(tt);

			JButton applyFilterButton = new JButton(TUnitCategorizer.APPLY_FILTER.getTranslation());
			
			applyFilterButton.addActionListener(e -> applyFilter());
			
			JLabel csLabel = new JLabel(TranslationPanelFilter.CASE_SENSITIVE.getTranslation());
			
			String csTT = TranslationPanelFilter.CASE_SENSITIVE_TT.getTranslation();
			csLabel.setToolTipText(csTT);
			csBox = new JCheckBox();
			// Default filter: case-sensitive, searching both text and key, with assigned rows
			// hidden.
			csBox.setSelected(true);
			csBox.setToolTipText(csTT);
			
			JLabel langLabel = new JLabel(TUnitCategorizer.FILTER_BY_LANG.getTranslation());
			
			String langTT = TUnitCategorizer.FILTER_BY_LANG_TT.getTranslation();
			langLabel.setToolTipText(langTT);
			langBox = new JCheckBox();
			langBox.setSelected(true);
			langBox.setToolTipText(langTT);
			
			JLabel keyLabel = new JLabel(TUnitCategorizer.KEY_SEARCH.getTranslation());
			
			String keyTT = TranslationPanelFilter.KEY_SEARCH_TT.getTranslation();
			keyLabel.setToolTipText(keyTT);
			keyBox = new JCheckBox();
			keyBox.setSelected(true);
			keyBox.setToolTipText(keyTT);
			
			JLabel assignedLabel = new JLabel(TUnitCategorizer.ASSIGNED_SEARCH.getTranslation());
			
			String assignedTT = TUnitCategorizer.ASSIGNED_SEARCH_TT.getTranslation();
			assignedLabel.setToolTipText(assignedTT);
			assignedBox = new JCheckBox();
			assignedBox.setSelected(false);
			assignedBox.setToolTipText(assignedTT);
			
			filterPanel.add(searchLabel, "0,0");
			filterPanel.add(searchField, "2,0");
			filterPanel.add(csLabel, "3,0");
			filterPanel.add(csBox, "4,0");
			filterPanel.add(langLabel, "5,0");
			filterPanel.add(langBox, "6,0");
			filterPanel.add(keyLabel, "7,0");
			filterPanel.add(keyBox, "8,0");
			filterPanel.add(assignedLabel, "9,0");
			filterPanel.add(assignedBox, "10,0");
			filterPanel.add(applyFilterButton, "11,0");
			
			filterResultLabel = new JLabel();
			filterPanel.add(filterResultLabel, "12,0");
			
		}
		return filterPanel;
	}

	public JPanel getCategorizePanel() {
		if (categoriesPanel == null) {

			// One equal-width column per known category: TableLayout shares the row's width
			// equally among FILL columns.
			actionCategories = TranslationUnitCategory.getAllKnown();
			int anz = actionCategories.length;
			double[] cols = new double[anz];
			Arrays.fill(cols, TableLayout.FILL);
			double[] rows = { TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED };
			categoriesPanel = new JPanel(new TableLayout(new double[][] { cols, rows }));
			
			for (int i = 0; i < anz; i++) {
				TranslationUnitCategory cat = actionCategories[i];
				JButton b = new JButton(cat.getUserName().getTranslation());

				b.addActionListener(this);
				// The category name becomes the action command that actionPerformed matches.
				b.setActionCommand(cat.getName());

				categoriesPanel.add(b, i + ",0");
			}
		}
		return categoriesPanel;
	}

	/**
	 * Puts saved entries first and unsaved ones second, so an unsaved choice wins for a key
	 * present in both. The TreeMap hands the writer the keys in sorted order.
	 */
	protected void save() {

		Map<String, TranslationUnitCategory> all = new TreeMap<>();
		all.putAll(catMap);
		all.putAll(assigned);

		File f = LanguageResources.getInstance().getCategoriesPropertiesFile();

		// After a write failure the user is told and the choices stay unsaved.
		try {
			CategoriesPropertyWriter.writeCategories(f, all);
		} catch (IOException e) {
			log.error("", e);
			AMS.error(SAVE_ERROR.getTranslation(), e);
			return;
		}

		// Reached only after a successful write; the unsaved choices become saved ones and the
		// counter resets to zero.
		catMap.putAll(assigned);
		assigned.clear();
		updateSavePanel();
		applyFilter();

		// If the refiltered table is empty, for example because every match is now assigned and
		// hidden, the search text is dropped to show the remaining rows.
		if (table.getRowCount() == 0) {
			searchField.setText(null);
			applyFilter();
		}

		updateOwner();
	}

	private void updateOwner() {
		translator.getLanguageOverviewPanel().updateUnknownCategoryCount();
	}

	/**
	 * Builds a new filter from the current widget state each time. Clearing the selection first
	 * makes selectNextUnknown start from view row 0. The result label shows visible over total
	 * rows, for example 12/340.
	 */
	private void applyFilter() {
		
		CategoryFilter f = new CategoryFilter(this, searchField.getText(), csBox.isSelected(), langBox.isSelected(), keyBox.isSelected(), assignedBox.isSelected());
		
		table.sorter.setRowFilter(f);
		table.clearSelection();
		selectNextUnknown();
		
		filterResultLabel.setText(FILTER_RESULT.getTranslation(table.getRowCount(), model.getRowCount()));
		table.repaint();
	}

	private void updateSavePanel() {
		// With nothing unsaved the label is blank and the button is disabled.
		if (assigned.isEmpty()) {
			saveLabel.setText(null);
		} else {
			saveLabel.setText(SAVE_INFO.getTranslation(assigned.size()));
		}
		saveButton.setEnabled(!assigned.isEmpty());
	}

	public static List<String> getTUnitTableColumnNames() {
		List<String> l = new ArrayList<String>(4);
		l.add(NUMBER.getTranslation());
		l.add(KEY.getTranslation());
		l.add(DEFAULT_TRANS.getTranslation());
		l.add(CATEGORY.getTranslation());
		return l;
	}
	
	/**
	 * Field initializers run before either constructor body, so this map is set up before the
	 * table can ask for categories. save() also writes into this map.
	 */
	private final Map<String, TranslationUnitCategory> catMap = LanguageResources.getInstance().getCategoriesMap();
	
	/**
	 * Takes a view row, which differs from the model row under sorting or filtering; returns null
	 * when the row has no model counterpart or no translation.
	 */
	public TranslationUnitCategory getCategory(int viewIdx) {
		int modelIdx = table.convertRowIndexToModel(viewIdx);
		if(modelIdx == -1) return null;
		Translation t = model.getRow(modelIdx);
		if(t == null) return null;
		return getCategory(t);
	}
	
	/**
	 * Unsaved choice first, then the saved one; null when the key is in neither map.
	 */
	private TranslationUnitCategory getCategory(String key) {
		TranslationUnitCategory cat = assigned.get(key);
		if (cat == null) {
			cat = catMap.get(key);
		}
		return cat;
	}
	
	protected TranslationUnitCategory getCategory(Translation t) {
		return getCategory(t.getUniqueKey());
	}

	/**
	 * Moves forward from the selected row, wrapping at the end, to the first row whose category is
	 * null or UNKNOWN. GENERAL is only a seed to enter the loop. begin records the first row
	 * checked; reaching it again ends a full cycle with nothing found, and that row is selected.
	 * Example: three rows, row 1 selected, all assigned: rows 2, 0 and 1 are checked, then row 2
	 * is selected.
	 */
	private void selectNextUnknown() {

		if(table.getRowCount() == 0) return;
		
		int rowSel = table.getSelectedRow();

		int begin = -1;
		TranslationUnitCategory cat = TranslationUnitCategory.GENERAL;
		while (cat != null && cat != TranslationUnitCategory.UNKNOWN) {
			rowSel++;

			if (rowSel >= table.getRowCount())rowSel = 0;

			if(begin != -1 && rowSel == begin)break;
			
			cat = getCategory(rowSel);
			
			if(begin == -1)begin = rowSel;
		}

		table.getSelectionModel().setSelectionInterval(rowSel, rowSel);
	}

	private void setCategory(TranslationUnitCategory tuc) {

		// Does nothing when no row is selected.
		int[] selView = table.getSelectedRows();
		if(selView == null || selView.length == 0)return;
		
		// All view indices are converted before anything is stored, since model.getRow needs model
		// indices.
		int[] selModel = new int[selView.length];
		for(int i = 0; i < selView.length; i++) {
			selModel[i] = table.convertRowIndexToModel(selView[i]);
		}
		
		int as = assigned.size();
		for (int modelIdx : selModel) {
			Translation t = model.getRow(modelIdx);
			// Assigning a category to an already assigned key replaces it without raising the
			// unsaved count. The filter is not reapplied, so newly assigned rows stay visible
			// until the next applyFilter.
			assigned.put(t.getUniqueKey(), tuc);
		}
		
		updateSavePanel();
		selectNextUnknown();
		
		int nas = assigned.size();

		// The finish message appears only when this call added new keys and the unsaved count has
		// reached the number of units the window was opened with.
		if (as != nas) {
			if (nas == allDefaultTranslations.size()) JOptionPane.showMessageDialog(this, FINISH_MESSAGE);
		}

		table.repaint();
	}

	

	private static final Trans FINISH_MESSAGE = new Trans("FINISH_MESSAGE", "Alle neuen Übersetzungseinheiten sind zugewiesen.\n Speichern nicht vergessen!");

	
	@Override
	public void actionPerformed(ActionEvent e) {
		String ac = e.getActionCommand();

		// A command that matches no category is ignored.
		for (TranslationUnitCategory tuc : actionCategories) {
			if (tuc.getName().equals(ac)) {
				setCategory(tuc);
				return;
			}
		}
	}

	/**
	 * Model and table are created together on first call; the model gets the same list as
	 * allDefaultTranslations.
	 */
	public TUnitTable getTUnitTable() {
		if (table == null) {
			model = new TUnitTableModel(this, allDefaultTranslations, TUnitCategorizer.getTUnitTableColumnNames());
			table = new TUnitTable(model);
		}
		return table;
	}

	/**
	 * The constructor shows the window itself, so nothing is kept here.
	 */
	public static void categorize(Translator owner, Set<Translation> uc) {
		new TUnitCategorizer(owner, uc);
		
	}


}

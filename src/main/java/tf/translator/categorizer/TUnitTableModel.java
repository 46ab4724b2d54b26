/*
 * Read-only model over the translation units. It yields a 1-based row number, the unique key, the
 * translation text, and the category's display name or the "none" text. The category comes from
 * the categorizer, unsaved choices first.
 */
package tf.translator.categorizer;

import java.util.List;

import tf.base.Trans;
import tf.base.TranslationUnitCategory;
import tf.translator.RowTableModel;
import tf.translator.Translation;

public class TUnitTableModel extends RowTableModel<Translation> {

	private static final Trans NONE = new Trans("NONE", "Keine");
	private final TUnitCategorizer categorizer;

	protected TUnitTableModel(TUnitCategorizer categorizer, List<Translation> modelData, List<String> columnNames) {
		super(modelData, columnNames);
		this.categorizer = categorizer;
	}

	private static final long serialVersionUID = 1L;

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {

		// Numbered from the model index, so a unit keeps its number when the view is sorted or
		// filtered; model row 0 shows 1.
		if (columnIndex == 0)
			return rowIndex + 1;

		Translation t = this.getRow(rowIndex);

		if (t == null) {
			return null;
		}

		switch (columnIndex) {
		case 1:
			return t.getUniqueKey();
		case 2:
			return t.getTranslation();
		case 3:
			TranslationUnitCategory cat = categorizer.getCategory(t);
			return cat != null ? cat.getUserName().getTranslation() : NONE.getTranslation();
		}
		return null;
	}

}

package tf.translator;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model with one object a row and fixed column names; subclasses give the cell values.
 */
public abstract class RowTableModel<T> extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final List<T> modelData;

	private final List<String> columnNames;

	protected RowTableModel(List<T> modelData, List<String> columnNames) {
		this.modelData = modelData;
		this.columnNames = columnNames;
	}

	public T getRow(int row) {
		return modelData.get(row);
	}

	@Override
	public int getRowCount() {
		return modelData.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.size();
	}

	@Override
	public String getColumnName(int column) {
		return columnNames.get(column);
	}
}

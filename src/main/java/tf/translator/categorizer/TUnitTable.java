/*
 * Table for the categorizer whose TableRowSorter is where the categorizer installs each new
 * CategoryFilter. The constructor sets widths for the number, key, text and category columns and
 * sorts row numbers as integers.
 */
package tf.translator.categorizer;

import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

public class TUnitTable extends JTable {

	private static final long serialVersionUID = 1L;

	protected final TableRowSorter<TUnitTableModel> sorter;

	public TUnitTable(TUnitTableModel model) {
		super(model);
		
		sorter = new TableRowSorter<>(model);
		setRowSorter(sorter);

		getColumnModel().getColumn(0).setMaxWidth(40);
		getColumnModel().getColumn(1).setPreferredWidth(200);
		getColumnModel().getColumn(2).setPreferredWidth(500);
		getColumnModel().getColumn(3).setPreferredWidth(100);

		// Orders the Integer row numbers from TUnitTableModel numerically, so 2 sorts before 10.
		sorter.setComparator(0, new IntegerComparator());
	}

	private final DefaultTableCellRenderer def = new DefaultTableCellRenderer();

	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {

		// Falls back to a plain default renderer when the superclass returns none.
		TableCellRenderer tcr = super.getCellRenderer(row, column);

		if (tcr == null)
			tcr = def;

		return tcr;
	}
	
	/**
	 * Vergleicht Integer-Objekte miteinander
	 */
	public static class IntegerComparator implements Comparator<Integer>{
		
		@Override
		public int compare(Integer i1, Integer i2) {
			return i1.compareTo(i2);
		}
	}
}

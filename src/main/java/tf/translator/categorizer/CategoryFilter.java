/*
 * Decides which translation units the categorizer table shows. A row whose unit already has a
 * category other than UNKNOWN is hidden unless category rows were requested. When search text is
 * given and text or key search is on, the rest must also contain that text in their translation or
 * unique key. Categories come from the categorizer, so unsaved choices count as assigned.
 */
package tf.translator.categorizer;

import javax.swing.RowFilter;

import tf.base.TranslationUnitCategory;
import tf.translator.Translation;

public class CategoryFilter extends RowFilter<TUnitTableModel, Integer> {
	private String searchText;
	private final boolean cs, textSearch, idSearch, showCats;
	private final TUnitCategorizer categorizer;

	public CategoryFilter(TUnitCategorizer categorizer, String searchText, boolean cs, boolean textSearch, boolean idSearch, boolean showCats) {
		this.categorizer = categorizer;
		this.searchText = searchText;
		this.cs = cs;
		this.textSearch = textSearch;
		this.idSearch = idSearch;
		this.showCats = showCats;
		// Lowercasing the search text once here means check() only has to lowercase each row value
		// when matching is case-insensitive. No search text (null) shows every row.
		if(!cs && searchText != null) this.searchText = searchText.toLowerCase(); 
	}
	
	@Override
	public boolean include(Entry<? extends TUnitTableModel, ? extends Integer> entry) {
		Integer id = entry.getIdentifier();
		// The sorter's entry identifier is the model row index, so it can go straight to getRow.
		Translation t = categorizer.model.getRow(id);
		
		TranslationUnitCategory cat = categorizer.getCategory(t);
		boolean assigned = !(cat == null || cat == TranslationUnitCategory.UNKNOWN);
		
		// The category check runs before the search, so with showCats off an assigned row stays
		// hidden even when it matches the text.
		if(!showCats && assigned) return false;
		if(searchText == null || searchText.isEmpty() || !(textSearch || idSearch)) return true;
		
		boolean found = false;
		if(textSearch) if(check(t.getTranslation())) found = true;
		// The key is only searched when the text did not already match, so a row is never tested
		// twice.
		if(!found && idSearch) if(check(t.getUniqueKey())) found = true;
		return found;
	}
	
	private boolean check(String t) {
		if(!cs) t = t.toLowerCase();
		return t.contains(searchText);
	}

}

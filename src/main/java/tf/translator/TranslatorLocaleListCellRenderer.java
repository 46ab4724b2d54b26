/*
 * Renders each locale list entry as the summary line from Translator.getRepresentationStr,
 * computed from the translation data given to the constructor. Values may be Locale objects or
 * language-tag strings; any other string is shown as it is.
 */
package tf.translator;

import java.awt.Component;
import java.util.Locale;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class TranslatorLocaleListCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * The renderer keeps a reference to the caller's map, so later changes to it show up on the
     * next repaint.
     */
    private final Map<Locale, Map<String, Translation>> allData;

    public TranslatorLocaleListCellRenderer(Map<Locale, Map<String, Translation>> allData) {
        this.allData = allData;
    }

    /**
     * A String is treated as a locale only if LanguageOverviewPanel.isLocaleStr accepts it; it is
     * then parsed as a language tag such as "de-DE".
     */
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        Locale loc = null;
        if (value instanceof Locale) {
            loc = (Locale) value;
        } else if (value instanceof String) {// fallback
            String str = value.toString();
            if (LanguageOverviewPanel.isLocaleStr(str)) {
                loc = Locale.forLanguageTag(value.toString());
            } else {
                return super.getListCellRendererComponent(list, str, index, isSelected, cellHasFocus);
            }
        }

        value = Translator.getRepresentationStr(loc, this.allData);
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }

}

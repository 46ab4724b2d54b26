/*
 * Joins several parts into one translatable text: TranslatableElement parts are translated in the
 * requested locale, other parts are appended as their string form, with null giving "null".
 */
package tf.base;

import java.util.Locale;

/**
 * Multiple Translatables werden zusammengesetzt.
 * 
 * in getTranslation wird die Sprache an die MUltiple Translatables weitergereicht
 * 
 */
public class CTrans extends AbstractTranslatableElement {

	private final Object[] objects;

	public CTrans(Object... objects) {
		// The array is kept as passed, so later changes to it appear in translations but not in an
		// already cached key.
		this.objects = objects;
	}

	@Override
	public String getTranslation(Locale loc) {
		StringBuilder sb = new StringBuilder();
		for (Object obj : objects) {
			if (obj instanceof TranslatableElement) {
				TranslatableElement te = (TranslatableElement) obj;
				sb.append(te.getTranslation(loc));
			} else {
				sb.append(obj);
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return getTranslation();
	}

	private String key = null;

	@Override
	public String getKey() {
		if (key == null) {
			StringBuilder sb = new StringBuilder();
			for (Object obj : objects) {
				if (obj instanceof TranslatableElement) {
					TranslatableElement te = (TranslatableElement) obj;
					sb.append(te.getKey());
				} else {
					sb.append(obj);
				}
				sb.append(",");
			}
			// Drops the trailing comma, e.g. parts (element with key A, 5) give "A,5"; with no
			// parts, substring(0, -1) throws StringIndexOutOfBoundsException.
			key = sb.substring(0, sb.length() - 1);
		}
		return key;
	}

}

/*
 * Holds the display texts of the TranslationState constants, one Trans per state. TranslationState
 * passes each one to its constructor and reads it through getTranslation.
 */
package tf.translator;

import tf.base.Trans;

public interface TranslationStateTranslatables {
	public static final Trans NOT_TRANSLATED = new Trans("NOT_TRANSLATED", "nicht übersetzt");
	public static final Trans UNKNOWN = new Trans("UNKNOWN", "unbekannt");
	public static final Trans INSECURE = new Trans("INSECURE", "unsicher");
	public static final Trans SOURCE_CHANGED = new Trans("SOURCE_CHANGED", "Standard verändert");
	public static final Trans TRANSLATED = new Trans("TRANSLATED", "übersetzt");
	public static final Trans DEFAULT = new Trans("DEFAULT", "Standard");
	public static final Trans REMOVED = new Trans("REMOVED", "entfernt");
}

/*
 * Contract for a keyed element that yields its translated text, with or without a given locale,
 * plus a form meant for logs.
 */
package tf.base;

import java.util.Locale;

public interface TranslatableElement {

    public String getTranslation();

    public String getKey();

    public String toString();

    public String getTranslation(Locale locale);

    public String getTranslationLog();
}

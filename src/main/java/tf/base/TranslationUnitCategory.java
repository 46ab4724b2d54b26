/*
 * Keeps a global registry of named translation-unit categories: every constructed category adds
 * itself to a static map under its name, and lookups and array snapshots read that map. The two
 * built-in categories UNKNOWN and GENERAL are registered when the class initializes, and others
 * can be added later. Categories sort by the default text of their display name.
 */
package tf.base;

import java.util.HashMap;
import java.util.Map;

public final class TranslationUnitCategory
        implements Comparable<TranslationUnitCategory> {

    /**
     * Must stay above the built-in categories: static fields initialize in textual order, and
     * their constructors write into this map.
     */
    private static final Map<String, TranslationUnitCategory> all = new HashMap<>();

    private static final Trans UNKNOWN_TR = new Trans(
            "UNKNOWN_TR", "Unbekannt");

    public static final TranslationUnitCategory UNKNOWN = new TranslationUnitCategory(
            "UNKNOWN", UNKNOWN_TR);

    private static final Trans GENERAL_TR = new Trans(
            "GENERAL_TR", "Allgemein");

    public static final TranslationUnitCategory GENERAL = new TranslationUnitCategory(
            "GENERAL", GENERAL_TR);

    private final String name;

    private final Trans userName;

    /**
     * Returns null for a name that was never registered.
     */
    public static TranslationUnitCategory getCategoryByName(String name) {
        return all.get(name);
    }

    /**
     * Names are unique across the whole registry; reusing one, including UNKNOWN or GENERAL,
     * throws before anything is stored.
     */
    public TranslationUnitCategory(String name, Trans trans) {
        if (all.containsKey(name)) {
            throw new IllegalArgumentException(
                    "a translation unit with the name '" + name
                            + "' is already present. Choose another name!");
        }
        this.name = name;
        this.userName = trans;
        all.put(name, this);
    }

    public String getName() {
        return name;
    }

    public Trans getUserName() {
        return userName;
    }

    /**
     * Sized one less than the registry because UNKNOWN is always present and skipped; the order
     * follows HashMap iteration, not any sort.
     */
    public static TranslationUnitCategory[] getAllKnown() {
        TranslationUnitCategory[] arr = new TranslationUnitCategory[all.size() - 1];
        int i = 0;
        for (final String key : all.keySet()) {
            if (key.equals(UNKNOWN.getName())) {
                continue;
            }
            arr[i] = all.get(key);
            i = i + 1;
        }
        return arr;
    }

    /**
     * Skips both built-ins, so with UNKNOWN, GENERAL and one added category X registered the
     * result is exactly [X].
     */
    public static TranslationUnitCategory[] getAllSpecials() {
        TranslationUnitCategory[] arr = new TranslationUnitCategory[all.size()
                - 2];
        int i = 0;
        for (final String key : all.keySet()) {
            if (key.equals(UNKNOWN.getName())) {
                continue;
            }
            if (key.equals(GENERAL.getName())) {
                continue;
            }
            arr[i] = all.get(key);
            i = i + 1;
        }
        return arr;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Orders by the default translation of the display name, not by the internal name.
     */
    @Override
    public int compareTo(TranslationUnitCategory o) {
        return getUserName().getDefaultTranslation()
                .compareTo(o.getUserName().getDefaultTranslation());
    }
}

/*
 * Removes translations whose keys no longer exist in code from the resource files. A synchronizer
 * supplied by a subclass loads all classes and configs to fill Trans.ALL. The stored translations
 * of every locale are then checked class by class, and entries of missing classes or unknown keys
 * are marked REMOVED, collected and written out in one call. All work happens in the constructor.
 */
package tf.tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import tf.base.ApplicationInfoObject;
import tf.base.LanguageResources;
import tf.base.Trans;
import tf.translator.LanguageResourceWriter;
import tf.translator.Translation;
import tf.translator.TranslationState;

/**
 * when translations were removed from code, this
 * should help to remove these from the trProperties-files
 */
public abstract class UnusedLanguageResourceDeleter {

    private static final Logger log = Logger
            .getLogger(UnusedLanguageResourceDeleter.class);

    private static final ApplicationInfoObject AIO = ApplicationInfoObject
            .getInstance();

    /**
     * Static and shared by every instance; nothing in this class clears them.
     */
    private static final List<Translation> toRemove = new ArrayList<>();

    private static final Set<String> inCode = new HashSet<>();

    public UnusedLanguageResourceDeleter() throws IOException {
        LanguageResources.readAll = true;
        // Called from the constructor, so a subclass's implementation runs before that subclass's
        // own fields are initialized.
        CodeConfigSynchronizer cc = getCodeConfigSynchronizer();
        // read, get translation keys
        cc.run();
        // all keys present in code
        for (Trans tr : Trans.ALL) {
            inCode.add(tr.getUniqueKey());
        }

        // Nested by locale, then class name, then key, as the loops below walk it.
        Map<Locale, Map<String, Map<String, Translation>>> data = LanguageResources
                .getInstance().getData();
        for (Locale l : data.keySet()) {
            Map<String, Map<String, Translation>> languageMap = data.get(l);
            for (String fullClassName : languageMap.keySet()) {
                checkForClass(l, fullClassName, languageMap);
            }
        }

        // write
        if (toRemove.isEmpty()) {
            log.info("Nothing to delete");
            return;
        }
        log.info(toRemove.size()
                + " resources found that are not present in code. Start deletion...");
        // gather them in one set
        Set<Translation> toRemoveSet = new HashSet<>(
                toRemove.size());
        toRemoveSet.addAll(toRemove);
        if (!toRemoveSet.isEmpty()) {
            new LanguageResourceWriter().writeTranslationsToResourceFiles(
                    toRemoveSet, true, false, false);
        }
    }

    protected abstract CodeConfigSynchronizer getCodeConfigSynchronizer();

    private void checkForClass(Locale l, String className,
            Map<String, Map<String, Translation>> languageMap) {

        // get values per class name
        Collection<Translation> classValues = languageMap.get(className)
                .values();

        try {
            // Class.forName both tests that the class exists and initializes it. For example,
            // stored entries under a deleted class "tf.old.Gone" go to checkForNotExistingClass,
            // and all of them are marked removed.
            Class.forName(className);
            // class exists, but its methods might not
            checkForExistingClass(l, classValues);
        } catch (ClassNotFoundException e) {
            checkForNotExistingClass(l, className, classValues);
        }
    }

    private void checkForNotExistingClass(Locale l, String className,
            Collection<Translation> classValues) {
        // remove class and all its methods
        log.info("detected not existing class in language " + l.toString()
                + " with " + classValues.size() + " entries:" + className);
        for (Translation t : classValues) {
            t.setState(TranslationState.REMOVED);
            toRemove.add(t);
        }
    }

    /**
     * An entry is kept only if its unique key is among those collected from Trans.ALL; every other
     * entry is marked REMOVED and queued.
     */
    private void checkForExistingClass(Locale l,
            Collection<Translation> classValues) {
        for (Translation t : classValues) {
            String uk = t.getUniqueKey();
            if (inCode.contains(uk)) {
                continue;
            }
            log.info("detected not existing resource in language " + l.toString()
                    + ":" + uk);
            t.setState(TranslationState.REMOVED);
            toRemove.add(t);
        }
    }
}

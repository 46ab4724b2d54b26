package example;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import tf.base.ApplicationInfoObject;
import tf.base.LanguageResources;
import tf.base.Trans;
import tf.tools.CodeConfigSynchronizer;
import tf.tools.UnusedLanguageResourceDeleter;

/**
 * The part of a program whose texts are translated: it keeps the language resources in the
 * folder given as argument in step with its code (the packages tf and example) and shows one of
 * its own texts in the current language.
 */
public class SyncLanguageResources {

    private static final Trans SYNCHRONIZED = new Trans("SYNCHRONIZED", "Sprachressourcen in %s abgeglichen");

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        ApplicationInfoObject aio = ApplicationInfoObject.getInstance();
        aio.setLanguageResourceDirectory(dir);
        aio.setCurrentLanguage(new Locale(Locale.getDefault().getLanguage()));
        LanguageResources.readAll = true;
        LanguageResources.initialize();

        new UnusedLanguageResourceDeleter() {
            @Override
            protected CodeConfigSynchronizer getCodeConfigSynchronizer() {
                return new CodeConfigSynchronizer(false) {
                    @Override
                    protected String[] getBasePackages() {
                        return new String[] { "example" };
                    }

                    @Override
                    public void readConfigs() {
                    }
                };
            }
        };
        System.out.println(SYNCHRONIZED.getTranslation(dir.getAbsolutePath()));
    }
}

/*
 * Reads and writes Java properties files as UTF-8 text. Reading reports every failure by logging
 * and returning null instead of throwing. Writing creates missing parent folders and lets IO
 * failures reach the caller.
 */
package tf.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertyIO {

    private static final Logger log = Logger.getLogger(PropertyIO.class);

    public static final Character PRIMARY_KEY_SEPARATOR = '=';

    public static final Character SECONDARY_KEY_SEPARATOR = '_';

    /**
     * Returns null when the file is missing (logged only at info level), unreadable or malformed,
     * so callers must handle null, as CategoriesPropertyReader does.
     */
    public Properties readPropertyFile(File trFile) {
        // note: Properties also has a load() method for non-utf 8 files
        Properties trProperties = new Properties();
        // Try-with-resources closes both the reader and the stream, the reader first.
        try (FileInputStream fis = new FileInputStream(trFile)) {
            try (InputStreamReader isr = new InputStreamReader(fis,
                    StandardCharsets.UTF_8)) {
                trProperties.load(isr);
                return trProperties;
            }
        } catch (FileNotFoundException e) {
            log.info("file not found: '" + trFile.getAbsolutePath() + "'");
        } catch (UnsupportedEncodingException e) {
            log.error("unsupported encoding: '" + trFile.getAbsolutePath() + "'",
                    e);
        } catch (IOException e) {
            log.warn(
                    "problem loading property file '" + trFile.getAbsolutePath()
                            + "' ; skip it!",
                    e);
        }
        return null;
    }

    public void writePropertyFile(File targetFile, Properties props)
            throws IOException {
        SortedProperties tmp = new SortedProperties();
        // The copy's store writes the file, so the caller's Properties object is left untouched.
        tmp.putAll(props);
        // Properties has a store method but this one doesnt write UTF8 for non-
        // latin chars
        File path = targetFile.getParentFile();
        // A failed mkdirs is only logged; opening the stream below then throws
        // FileNotFoundException, which the caller receives as IOException.
        if (path != null && !path.exists()) {
            if (!path.mkdirs()) {
                log.warn("cannot perform mkdirs on path "
                        + path.getAbsolutePath());
            }
        }
        try (FileOutputStream fos = new FileOutputStream(targetFile)) {
            try (OutputStreamWriter osw = new OutputStreamWriter(fos,
                    StandardCharsets.UTF_8)) {
                try (BufferedWriter bw = new BufferedWriter(osw)) {
                    tmp.store(bw);
                }
            }
        }
    }
}

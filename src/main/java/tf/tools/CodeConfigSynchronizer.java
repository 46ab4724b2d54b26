/*
 * Builds a complete in-memory set of language resources and hands it to the resource writer. It
 * scans the class path for class names under tf and the packages a subclass supplies, then loads
 * each class so its static initializers run and create their Trans constants. After that, the
 * subclass adds keys from configuration. Class names come from jar entries or from recursive
 * directory listings, depending on the URL protocol. write runs after read, and its result lands
 * in changes.
 */
package tf.tools;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

import tf.base.AMS;
import tf.base.LanguageResources;
import tf.base.Trans;
import tf.translator.LanguageResourceWriter;

/**
 * this class temporarily loads all classes to read the language resources
 * and then writes the resources to the properties configs
 */
public abstract class CodeConfigSynchronizer {

    private static final Logger log = Logger
            .getLogger(CodeConfigSynchronizer.class);

    /**
     * Message templates taking one %s argument, filled with the encoding, jar path or URI that
     * failed.
     */
    private static final Trans UNSUPPORTED_ENCODING = new Trans(
            "UNSUPPORTED_ENCODING",
            "Die Kodierung %s wird nicht vom URLDecoder nicht unterstützt");

    private static final Trans CANNOT_OPEN_JAR = new Trans("CANNOT_OPEN_JAR",
            "Die JAR-Datei %s kann nicht geöffnet werden");

    private static final Trans CANNOT_CLOSE_JAR_FILE = new Trans(
            "CANNOT_CLOSE_JAR_FILE",
            "Die JAR-Datei %s kann nicht geschlossen werden");

    private static final Trans PACKAGE_URI_SYNTAX_EXCEPTION = new Trans(
            "PACKAGE_URI_SYNTAX_EXCEPTION",
            "Die Paket-URI %s hat eine unbekannte Syntax");

    /**
     * Runs at once, so a subclass's getBasePackages and readConfigs are called before that
     * subclass's own field initializers and constructor body have executed.
     */
    public CodeConfigSynchronizer() {
        this(true);
    }

    /**
     * @param run true if run() should be called automatically; can be deactivated to call
     * run() later
     */
    public CodeConfigSynchronizer(boolean run) {
        // Set before run so the flag is already on while classes load and configs are read.
        LanguageResources.readAll = true;
        if (run) {
            run();
        }
    }

    /**
     * check if changes appeared in resources
     */
    public boolean changes = false;

    /**
     * write is still called when read stops early because class names could not be gathered.
     */
    public void run() {
        read();
        changes = write();
    }

    /**
    * read code and configs to get all language resource keys
    * these keys are on heap only, not written to property files etc.
    *
    */
    public void read() {
        // read class names
        if (!readClasses()) {
            return;
        }
        // Taken right after class loading so the later difference isolates what readConfigs added.
        // For example, 120 entries after loading and 135 after configs log 15 additional ones.
        int codeLr = Trans.ALL.size();
        log.debug("loaded " + codeLr + " language resources from code");

        // read configs
        readConfigs();
        int additional = Trans.ALL.size() - codeLr;
        log.debug("loaded " + additional
                + " language resources from configuration");
    }

    /**
     * write the resources from heap to resource files.
     */
    protected boolean write() {
        // Writes the whole Trans.ALL collection; the returned flag becomes changes.
        return new LanguageResourceWriter().writeTransListToResourceFiles(
                Trans.ALL, isRemoveNotPresent());
    }

    /**
     * should obsolete resources be removed?
     */
    protected boolean isRemoveNotPresent() {
        // Subclasses can return false to keep resources that are no longer in code.
        return true;
    }

    /**
     * A TreeSet keeps the names sorted and free of duplicates across packages. Any exception from
     * one package aborts the whole scan with null, while a package that yields null is just
     * skipped.
     */
    public Set<String> readClassNames() {
        Set<String> packageNames = getPackageNamesToRead();
        Set<String> classNames = new TreeSet<>();
        for (String packageName : packageNames) {
            Set<String> packageClassNames;
            try {
                packageClassNames = getClassNamesFromPackage(packageName);
            } catch (Exception e) {
                log.error(
                        "unknown error when reading class names of package '"
                                + packageName + "'",
                        e);
                return null;
            }
            if (packageClassNames != null) {
                classNames.addAll(packageClassNames);
            }
        }
        log.debug("scanned " + classNames.size() + " class names");
        return classNames;
    }

    protected boolean readClasses() {
        Set<String> classNames = readClassNames();
        if (classNames == null) {
            return false;
        }
        log.debug("reading classes from " + classNames.size() + " class names");
        for (final String cl : classNames) {
            try {
                // Class.forName with default initialization runs static initializers; a class that
                // is not found is logged and the loop goes on.
                Class.forName(cl);
            } catch (ClassNotFoundException e) {
                log.error("", e);
            }
        }
        return true;
    }

    /**
     * prepare all package names that are read during synchronization!
     *
     * package "tf" is always included
     */
    private Set<String> getPackageNamesToRead() {

        String[] basePackages = getBasePackages();
        // A set, so "tf" listed by a subclass is read only once.
        Set<String> packagesToRead = new HashSet<>(
                Arrays.asList(basePackages));
        // always read "tf"
        packagesToRead.add("tf");
        return packagesToRead;
    }

    /**
     * returns names of packages that should be scanned for classes to read
     */
    protected abstract String[] getBasePackages();

    /**
     * read configs parameters in order to get missing help keys etc. may differ in diff implementations
     */
    public abstract void readConfigs();

    /**
     * Package names become resource paths, so "tf.base" becomes "tf/base". getResources returns
     * one URL per class path root holding that path, so a package split across a folder and a jar
     * is read from both. An IO error returns null, which readClassNames skips.
     */
    public Set<String> getClassNamesFromPackage(String packageName) {
        ClassLoader classLoader = Thread.currentThread()
                .getContextClassLoader();
        Set<String> names = new HashSet<>();

        // resource paths use slashes
        packageName = packageName.replace(".", "/");
        Enumeration<URL> packageURLs;
        try {
            packageURLs = classLoader.getResources(packageName);
        } catch (IOException e1) {
            log.error("cannot read resources for package " + packageName, e1);
            return null;
        }
        if (packageURLs == null) {
            // The fallback for a null enumeration resolves one URL through this class instead of
            // the class loader.
            URL packageURL = getClass().getResource(packageName);
            if (packageURL == null) {
                log.warn("null resource url returned for package "
                        + packageName);
                return null;
            }
            Set<String> subNames = readURL(packageURL, packageName);
            if (subNames != null) {
                names.addAll(subNames);
            }
        } else {
            while (packageURLs.hasMoreElements()) {
                URL packageURL = packageURLs.nextElement();
                Set<String> subnames = readURL(packageURL, packageName);
                if (subnames != null) {
                    names.addAll(subnames);
                }
            }
        }
        return names;
    }

    /**
     * Returns the fully qualified names of the classes found under one package URL, or null when
     * the URL cannot be decoded, opened or parsed; those errors are both logged and reported
     * through AMS.
     */
    public Set<String> readURL(URL packageURL, String packageName) {
        Set<String> names = new HashSet<>();
        log.debug("start reading translation resources from '"
                + packageURL.toString() + "' (package name:" + packageName + ")");

        String fileSystemName;

        if (packageURL.getProtocol().equals("jar")) {
            JarFile jf;
            Enumeration<JarEntry> jarEntries;
            // content inside the jar
            String encoding = "UTF-8";
            try {
                // Decoding undoes percent escapes such as %20. For example, a file part
                // "file:/opt/app/lib.jar!/tf" yields "/opt/app/lib.jar" once the prefix and the
                // part from "!" are cut off.
                fileSystemName = URLDecoder.decode(packageURL.getFile(), encoding);
            } catch (UnsupportedEncodingException e) {
                log.error(UNSUPPORTED_ENCODING.getTranslationLog(encoding), e);
                AMS.error(UNSUPPORTED_ENCODING.getTranslation(encoding), e);
                return null;
            }

            // strip the "file:" prefix and everything from "!" on to get the jar path
            fileSystemName = fileSystemName.substring(5, fileSystemName.indexOf("!"));

            try {
                jf = new JarFile(fileSystemName);
            } catch (IOException e) {
                log.error(CANNOT_OPEN_JAR.getTranslationLog(fileSystemName), e);
                AMS.error(CANNOT_OPEN_JAR.getTranslation(fileSystemName), e);
                return null;
            }
            jarEntries = jf.entries();
            // The finally block closes the jar whether the scan finishes or throws.
            try {
                while (jarEntries.hasMoreElements()) {
                    JarEntry jarEntry = jarEntries.nextElement();
                    String entryName = jarEntry.getName();
                    if (!jarEntry.isDirectory()) {
                        // Jar entry names use slashes, matching the slash form of packageName;
                        // the "/" keeps sibling packages with the same prefix out.
                        if (entryName.startsWith(packageName + "/")) {
                            if (entryName.endsWith(".class")) {
                                int beg = packageName.length();
                                int end = entryName.lastIndexOf('.');
                                try {
                                    // For example, "tf/base/Trans.class" becomes "tf.base.Trans",
                                    // and a nested class entry "tf/base/A$B.class" becomes
                                    // "tf.base.A$B", the binary name Class.forName expects. beg
                                    // only feeds the log message.
                                    entryName = entryName.substring(0, end).replace('/', '.');
                                }
                                // for unknown reasons this can fail...
                                catch (StringIndexOutOfBoundsException e) {
                                    log.error("substring problem: " + beg + "-"
                                            + end + " of '" + entryName + "'", e);
                                }
                                names.add(entryName);
                            }
                        }
                    }
                }
            } finally {
                try {
                    jf.close();
                } catch (IOException e) {
                    log.warn(CANNOT_CLOSE_JAR_FILE.getTranslationLog(fileSystemName), e);
                    AMS.warn(CANNOT_CLOSE_JAR_FILE.getTranslation(fileSystemName), e);
                }
            }
        } else {
            URI uri;
            try {
                // Going through URI decodes percent escapes in getPath, e.g.
                // "file:/home/u/My%20Dir/tf" gives "/home/u/My Dir/tf".
                uri = new URI(packageURL.toString());
            } catch (URISyntaxException e) {
                log.warn(PACKAGE_URI_SYNTAX_EXCEPTION.getTranslationLog(packageURL.toString()), e);
                AMS.warn(PACKAGE_URI_SYNTAX_EXCEPTION.getTranslation(packageURL.toString()), e);
                return null;
            }
            fileSystemName = uri.getPath();
            File folder = new File(fileSystemName);
            // The slash path turns back into a dotted prefix ending in a dot, e.g. "tf." for
            // package tf.
            addClassNames(names, packageName.replace('/', '.') + ".", folder);
        }
        log.debug("scanned class path from base package '" + packageName + "':"
                + names.size() + "; scan base in file system:" + fileSystemName);
        return names;
    }

    /**
     * Walks the folder depth first, extending the dotted prefix by each subfolder name; for
     * example, prefix "tf." and file base/Trans.class add "tf.base.Trans". The six characters
     * removed are ".class". listFiles returns null for a missing or unreadable folder, which adds
     * nothing.
     */
    public void addClassNames(Set<String> names, String packageName,
            File folder) {
        File[] fileList = folder.listFiles();
        if (fileList != null) {
            for (File actual : fileList) {
                if (actual.isDirectory()) {
                    addClassNames(names, packageName + actual.getName() + ".",
                            actual);
                } else {
                    String entryName = actual.getName();
                    if (entryName.endsWith(".class")) {
                        entryName = entryName.substring(0,
                                entryName.length() - 6);
                        names.add(packageName + entryName);
                    }
                }
            }
        }
    }
}

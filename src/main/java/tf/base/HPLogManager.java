package tf.base;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Legt Logdateien an und haengt sie als FileAppender an den Root-Logger.
 * 
 */
public class HPLogManager {

	final private static Logger log = Logger.getLogger(HPLogManager.class);

	// verhindert, dass in einem Verzeichnis zu viele hp-logs gelagert werden
	private final static int MAX_LOG_FILES = 50;
	/**
	 * Once the folder holds 50 or more log files the oldest are deleted down to 30 before the new
	 * file is made, e.g. 52 log files delete the 22 oldest.
	 */
	private final static int MIN_LOG_FILES = 30;

	private final static Trans COULD_NOT_CREATE_LOG_FILE = new Trans("COULD_NOT_CREATE_LOG_FILE",
			"Logdatei '%s' konnte nicht angelegt werden");

	/**
	 * kk is the hour from 1 to 24, so midnight is written as 24.
	 */
	private final static DateFormat logTimeFormat = new SimpleDateFormat("yyyy.MM.dd_kk-mm-ss");

	public final static PatternLayout fileLayout = new PatternLayout("%d{ISO8601} %-5p [%t] %c: %m%n");

	/**
	 * erzeugt einen neuen Appender, dessen Dateiname Datum und Uhrzeit enthaelt
	 * 
	 * @param ldir
	 *            ist das Verzeichnis, wo die Logdatei angelegt wird
	 * @param name
	 *            ist als erstes Teil des Logdateinamens
	 */
	public static FileAppender createFileLogger(File ldir, String name) {
		return createFileLogger(ldir, name, null, true);
	}

	/**
	 * schaut ob Appender schon da ist, wenn nein, wird neuer Appender erzeugt
	 * 
	 * Wenn appender da, wird seine Datei umbenannt und ein neuer Appender auf die Datei zurück gegeben
	 * 
	 * @param ldir
	 *            ist das Verzeichnis, wo die Logdatei angelegt wird
	 * @param name
	 *            ist als erstes Teil des Logdateinamens
	 * @param appenderToContinue
	 *            kann ein vorhandener Appender sein
	 * @param addDateTime
	 *            haengt Datum und Uhrzeit an den Dateinamen an
	 */
	public static FileAppender createFileLogger(File ldir, String name, FileAppender appenderToContinue,
			boolean addDateTime) {

		// ldir gibts noch nicht
		if (!ldir.exists()) {
			if (!ldir.mkdirs()) {
				log.warn("could not perform mkdirs on " + ldir.getAbsolutePath());
			}
		}
		// ldir gibts schon -> aufräumen, wenn MAX_LOG_FILES erreicht sind
		else {
			File[] oldLogs = ldir.listFiles(f -> f.isFile() && f.getName().endsWith(".log"));
			if (oldLogs != null && oldLogs.length >= MAX_LOG_FILES) {
				// Anzahl der zu löschenden Dateien
				int numberToDelete = oldLogs.length - MIN_LOG_FILES;
				log.debug("Delete " + numberToDelete + " old log files");
				// Deletes the oldest first; subfolders and other files are not counted and stay.
				Arrays.sort(oldLogs, Comparator.comparingLong(File::lastModified));
				for (int i = 0; i < numberToDelete; i++) {
					File oldLog = oldLogs[i];
					// war kein Erfolg!
					if (!oldLog.delete()) {
						log.warn("Could not delete old log file " + oldLog.getAbsolutePath());
					}
				}
			}
		}

		// The name is trimmed and lowercased, e.g. "Server " with date gives server_<date
		// time>.log.
		StringBuilder fileName = new StringBuilder(name.trim().toLowerCase());
		if (addDateTime) {
			fileName.append("_");
			fileName.append(getDateTime());
		}
		fileName.append(".log");

		File lf = new File(ldir.getAbsolutePath() + File.separatorChar + fileName.toString());

		boolean createNew = false;

		if (appenderToContinue == null) {
			createNew = true;
		} else {
			// The appender is detached and closed before renaming, so no open handle blocks the
			// move.
			File oldFile = new File(appenderToContinue.getFile());

			// diesen appender entfernen
			Logger.getRootLogger().removeAppender(appenderToContinue);
			appenderToContinue.close();

			if (oldFile.exists()) {
				// zum neuen Namen umbenennen, wenn nicht schon richtig benannt
				if (!oldFile.equals(lf)) {
					if (oldFile.renameTo(lf)) {
						log.info("Moved log file from '" + oldFile.getAbsolutePath() + "' to '"
								+ lf.getAbsolutePath() + "'");
					} else {
						// war kein Erfolg! einen neuen anlegen
						createNew = true;
					}
				}
			} else {
				createNew = true;
			}
		}
		// If the file already exists only a warning is logged; the appender below still opens it.
		if (createNew) {
			// nun ist keine Datei mehr geöffnet - kann refreshed werden
			try {
				if (!lf.createNewFile()) {
					log.warn("could not create log file under '" + lf.getAbsolutePath() + "'");
				}
				if (appenderToContinue == null) {
					log.info("Created new file logger in " + lf.getAbsolutePath());
				}
			} catch (IOException e1) {
				log.error(COULD_NOT_CREATE_LOG_FILE.getTranslationLog(lf.getAbsolutePath()), e1);
				AMS.error(COULD_NOT_CREATE_LOG_FILE.getTranslation(lf.getAbsolutePath()), e1);
			}
		}

		try {
			// Append mode keeps the content of a continued or existing file.
			FileAppender fa = new FileAppender(fileLayout, lf.getAbsolutePath(), true);
			// name setzen, dann findet man ihn später wieder
			fa.setName(name);
			log.debug("File logger loaded:" + lf.getAbsolutePath());
			Logger.getRootLogger().addAppender(fa);

			return fa;
		} catch (IOException e) {
			log.warn("File logger couldn't be started", e);
			// Callers get null when the file cannot be opened.
			return null;
		}

	}

	public static String getDateTime() {
		return logTimeFormat.format(new Date());
	}

}

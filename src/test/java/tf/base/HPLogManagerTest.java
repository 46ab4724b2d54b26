/*
 * Tests the file appenders HPLogManager creates: how a log file is named, how a crowded log folder
 * is trimmed, and how a first log is continued in the file of a second one. Each test takes its
 * appender off the root logger again, so it does not go on writing into the temporary folder after
 * the test.
 */
package tf.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HPLogManagerTest {

    @Test
    void namesTheFileAfterTheLoggerAndTheTime(@TempDir File dir) {
        // The logger name "Server " is lower-cased and loses its trailing blank, then gets the
        // date and time, giving server_YYYY.MM.DD_hh-mm-ss.log.
        FileAppender appender = HPLogManager.createFileLogger(dir, "Server ");
        String name = new File(appender.getFile()).getName();
        assertTrue(name.matches("server_\\d{4}\\.\\d{2}\\.\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.log"), name);
        Logger.getRootLogger().removeAppender(appender);
    }

    @Test
    void cutsAFullFolderTo30Files(@TempDir File dir) throws Exception {
        // Fifty logs one minute apart, where old0 is the oldest and old49 the newest.
        for (int i = 0; i < 50; i++) {
            File old = new File(dir, "old" + i + ".log");
            old.createNewFile();
            old.setLastModified(1_000_000_000_000L + i * 60_000L);
        }
        // A file that is not a log and a subfolder, both of which must survive the trimming.
        new File(dir, "notes.txt").createNewFile();
        new File(dir, "archive").mkdir();
        Logger.getRootLogger().removeAppender(HPLogManager.createFileLogger(dir, "translator"));
        // The new log is not one of the 30 kept: 30 old logs, the new translator log, notes.txt
        // and archive make 33 entries.
        assertEquals(33, dir.list().length);
        // the 20 oldest logs go, the other files stay
        for (int i = 0; i < 50; i++) {
            assertEquals(i >= 20, new File(dir, "old" + i + ".log").exists(), "old" + i);
        }
        assertTrue(new File(dir, "notes.txt").exists() && new File(dir, "archive").exists());
    }

    @Test
    void movesAContinuedAppendersFile(@TempDir File dir) throws Exception {
        FileAppender first = HPLogManager.createFileLogger(dir, "start", null, false);
        Logger.getLogger(HPLogManagerTest.class).info("first line");
        // Continuing the first appender moves start.log to user.log, keeping what was logged so
        // far.
        FileAppender second = HPLogManager.createFileLogger(dir, "user", first, false);
        Logger.getRootLogger().removeAppender(second);
        // Closed before the file is read, so its output is on disk.
        second.close();

        assertFalse(new File(dir, "start.log").exists());
        assertTrue(Files.readString(new File(dir, "user.log").toPath()).contains("first line"));
    }
}

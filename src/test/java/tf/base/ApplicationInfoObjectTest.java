/*
 * Tests the ApplicationInfoObject that getInstance returns. It checks that property listeners hear
 * only changes of value, and where the language resource directory is found when none is set.
 */
package tf.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationInfoObjectTest {

    private final ApplicationInfoObject aio = ApplicationInfoObject.getInstance();

    @Test
    void listenersHearOnlyRealChanges() {
        List<PropertyChangeEvent> events = new ArrayList<>();
        aio.addPropertyChangeListener(events::add);
        aio.setProperty("mode", "a");
        // Repeats the current value, so the three calls give only two events, and the second event
        // carries "a" to "b".
        aio.setProperty("mode", "a");
        aio.setProperty("mode", "b");
        assertEquals(2, events.size());
        assertEquals("a", events.get(1).getOldValue());
        assertEquals("b", events.get(1).getNewValue());
    }

    @Test
    void searchesTheResourcesBelowTheExecutionFolder(@TempDir File dir) throws Exception {
        // Asked before any directory or execution folder is set in this test, so the getter must
        // throw.
        assertThrows(IllegalStateException.class, aio::getLanguageResourceDirectory);

        // The .tr file lies in the language folder deu, but the directory returned is
        // languageResources, the folder above it.
        File below = new File(dir, "Translator/config/languageResources");
        new File(below, "deu").mkdirs();
        new File(below, "deu/deu_x.y.tr").createNewFile();
        aio.setExecutionDir(new File(dir, "Translator"));
        assertEquals(below, aio.getLanguageResourceDirectory());

        // Once the directory is reset to null, this folder beside the execution folder is the one
        // found, although the earlier one still exists. The files are compared as absolute files
        // so only the location counts, not the path's form.
        File ida = new File(dir, "IDA/target/installed/config/languageResources");
        ida.mkdirs();
        new File(ida, "deu_x.y.tr").createNewFile();
        aio.setLanguageResourceDirectory(null);
        assertEquals(ida.getAbsoluteFile(), aio.getLanguageResourceDirectory().getAbsoluteFile());
    }
}

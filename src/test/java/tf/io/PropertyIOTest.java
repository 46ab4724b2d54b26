/*
 * Round-trips a .tr file through PropertyIO. Keys and values holding separators, comment signs, a
 * leading blank, a newline, a backslash and non-Latin letters must read back equal, written one
 * sorted line per entry in UTF-8.
 */
package tf.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyIOTest {

    @Test
    void writtenTrFileReadsBackSortedWithItsSpecialCharacters(@TempDir File dir) throws Exception {
        Properties props = new Properties();
        props.setProperty("Zeta.KEY", "TRANSLATED-Größe: äöü ß € 漢字");
        props.setProperty("Alpha.A=B:C", "DEFAULT-a=b:c #!");
        props.setProperty("Mid. KEY", " leading blank\nsecond line\\end");
        // The deu folder is not created here, so writePropertyFile has to make it.
        File file = new File(dir, "deu/deu_x.y.tr");

        new PropertyIO().writePropertyFile(file, props);

        assertEquals(props, new PropertyIO().readPropertyFile(file));
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // The newline in a value is written escaped, so three entries give exactly three lines.
        assertEquals(3, lines.size());
        assertEquals(List.of("Alpha", "Mid", "Zeta"),
                lines.stream().map(l -> l.substring(0, l.indexOf('.'))).collect(Collectors.toList()));
        // Letters outside Latin-1 appear as they are in the UTF-8 file, not as escapes.
        assertEquals("Zeta.KEY=TRANSLATED-Größe: äöü ß € 漢字", lines.get(2));
    }
}

package ida.folders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the Zipper of the larger program this tool was taken from, which is not available
 * here: packs files into a zip with java.util.zip.
 */
public class Zipper {

    /**
     * Writes each file into the zip under its file name; false when there is nothing to pack.
     */
    public static boolean packFiles(File zip, List<Object> files) throws IOException {
        if (files.isEmpty()) {
            return false;
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Object o : files) {
                File f = (File) o;
                out.putNextEntry(new ZipEntry(f.getName()));
                Files.copy(f.toPath(), out);
                out.closeEntry();
            }
        }
        return true;
    }
}

package tf.io;

import java.io.IOException;
import java.io.Writer;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Properties that are stored sorted by key and as plain text: letters outside Latin-1 are written
 * as they are, not as \\uXXXX escapes, so the writer's encoding decides how they are kept.
 */
public class SortedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /**
     * Writes one line "key=value" an entry, without comments, in a form that
     * {@link Properties#load(java.io.Reader)} reads back to the same keys and values.
     */
    public void store(Writer writer) throws IOException {
        for (String key : new TreeSet<>(stringPropertyNames())) {
            writer.write(escape(key, true));
            writer.write(PropertyIO.PRIMARY_KEY_SEPARATOR);
            writer.write(escape(getProperty(key), false));
            writer.write('\n');
        }
        writer.flush();
    }

    /**
     * Escapes what load would read otherwise: backslashes and control characters everywhere,
     * blanks, separators and comment signs in a key, and a blank at the start of a value.
     */
    private static String escape(String s, boolean key) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\\':
                sb.append("\\\\");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            case '\f':
                sb.append("\\f");
                break;
            case ' ':
                sb.append(key || i == 0 ? "\\ " : " ");
                break;
            case '=':
            case ':':
            case '#':
            case '!':
                if (key) {
                    sb.append('\\');
                }
                sb.append(c);
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}

package tf.translator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Finds showing windows and components, presses buttons and answers option panes the way a user
 * would, from the test thread.
 */
final class Gui {

    private Gui() {
    }

    /**
     * Waits up to ten seconds for a showing component of the type that passes the test, below root
     * or, with root null, in any showing window.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<? super T> test) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            T found = edt(() -> {
                for (Window w : root == null ? Window.getWindows() : new Window[0]) {
                    T t = search(w, type, test);
                    if (t != null) {
                        return t;
                    }
                }
                return root == null ? null : search(root, type, test);
            });
            if (found != null) {
                return found;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no showing " + type.getSimpleName());
            }
            pause(50);
        }
    }

    private static <T extends Component> T search(Component c, Class<T> type, Predicate<? super T> test) {
        if (!c.isShowing()) {
            return null;
        }
        if (type.isInstance(c) && test.test(type.cast(c))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T t = search(child, type, test);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Runs a program's main as the user starts it, answers its folder chooser with the folder and
     * its language dialog with the language it offers first.
     */
    static void start(Runnable main, File dir) {
        Thread t = new Thread(main);
        t.setDaemon(true);
        t.start();
        JFileChooser chooser = find(null, JFileChooser.class, c -> true);
        edt(() -> {
            chooser.setSelectedFile(dir);
            chooser.approveSelection();
        });
        click(button(null, "OK"));
    }

    /**
     * Starts the translation from the default language into English in the translator's overview.
     */
    static TranslationPanel startEnglish(Translator translator) {
        JList<?> to = find(translator, JList.class, l -> true);
        edt(() -> to.setSelectedValue("en", true));
        click(button(translator, "Start"));
        return find(translator, TranslationPanel.class, p -> true);
    }

    static JButton button(Container root, String text) {
        return find(root, JButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Clicks on the event thread and returns once the click is handled or waits in a modal
     * dialog that it opened.
     */
    static void click(AbstractButton b) {
        SwingUtilities.invokeLater(b::doClick);
        edt(() -> {
        });
    }

    /**
     * Answers the showing option pane with the option and returns its message.
     */
    static String answer(int option) {
        JOptionPane pane = find(null, JOptionPane.class, p -> true);
        String message = String.valueOf(pane.getMessage());
        edt(() -> pane.setValue(option));
        return message;
    }

    static void edt(Runnable r) {
        edt(() -> {
            r.run();
            return null;
        });
    }

    static <T> T edt(Supplier<T> s) {
        AtomicReference<T> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> result.set(s.get()));
        } catch (InterruptedException | InvocationTargetException e) {
            throw new AssertionError(e);
        }
        return result.get();
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void write(File dir, String path, String content) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), content, StandardCharsets.UTF_8);
    }

    static String read(File dir, String path) throws IOException {
        return Files.readString(new File(dir, path).toPath(), StandardCharsets.UTF_8);
    }
}

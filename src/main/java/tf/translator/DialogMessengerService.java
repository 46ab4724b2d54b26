/*
 * Shows each message in a modal JOptionPane whose icon kind and translated title match the level.
 * Each one-argument method passes a null exception to its two-argument form, and all three
 * two-argument forms end in show, so the text is built the same way for every level.
 */
package tf.translator;

import javax.swing.JOptionPane;

import tf.base.ApplicationMessengerService;
import tf.base.Trans;

/**
 * Shows each message reported through AMS in a message dialog of the matching kind, with the
 * exception's message under the text when there is one.
 */
public class DialogMessengerService implements ApplicationMessengerService {

    /**
     * The titles are translated anew each time a dialog opens, since show calls getTranslation
     * then, so they follow whatever language is current at that moment.
     */
    private static final Trans INFO = new Trans("INFO", "Hinweis");
    private static final Trans WARNING = new Trans("WARNING", "Warnung");
    private static final Trans ERROR = new Trans("ERROR", "Fehler");

    @Override
    public void info(String msg) {
        info(msg, null);
    }

    @Override
    public void info(String msg, Throwable e) {
        show(msg, e, INFO, JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    public void warn(String msg) {
        warn(msg, null);
    }

    @Override
    public void warn(String msg, Throwable e) {
        show(msg, e, WARNING, JOptionPane.WARNING_MESSAGE);
    }

    @Override
    public void error(String msg) {
        error(msg, null);
    }

    @Override
    public void error(String msg, Throwable e) {
        show(msg, e, ERROR, JOptionPane.ERROR_MESSAGE);
    }

    private static void show(String msg, Throwable e, Trans title, int type) {
        // Only msg shows when there is no exception or its message is null. For example, msg "Save
        // failed" with an exception whose message is "disk full" gives the two lines "Save failed"
        // and "disk full".
        String text = (e == null || e.getMessage() == null) ? msg : msg + "\n" + e.getMessage();
        JOptionPane.showMessageDialog(null, text, title.getTranslation(), type);
    }
}

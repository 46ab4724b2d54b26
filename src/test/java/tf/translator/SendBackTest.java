/*
 * Checks that saved translations are sent back by mail, using a GreenMail SMTP server that runs
 * inside the test. The one-time setup starts the translator in a temporary home folder, translates
 * x.y.Main.CLOSE into English, saves it and returns to the main menu. Both tests share that
 * translator and its saved files. Before each test the mail system properties are pointed at the
 * server. One test sends from the overview's button and unpacks the attached zip, and the other
 * drives its own SendBack and closes the dialog instead of sending.
 */
package tf.translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import tf.tools.SendBack;

/**
 * Sending the saved translations back from the overview, to an SMTP server inside the test.
 */
class SendBackTest {

    /**
     * Uses a dynamic port, so the real port is only known from the running server, which is why
     * pointAtTheServer reads it.
     */
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @TempDir
    static File dir;

    private static Translator translator;

    @BeforeAll
    static void translateAndSave() throws Exception {
        // Moves user.home into the temporary folder, so anything the translator keeps under the
        // home directory stays inside the test.
        System.setProperty("user.home", dir.getPath());
        // The German file is the source with DEFAULT entries; the English one starts as INSECURE
        // so that the translation below changes its state.
        Gui.write(dir, "languageResources/deu/deu_x.y.tr", "Main.CLOSE=DEFAULT-Schließen\n");
        Gui.write(dir, "languageResources/eng/eng_x.y.tr", "Main.CLOSE=INSECURE-Closing\n");
        Gui.write(dir, "languageResources/categories.properties", "SPECIAL_CATEGORY.GUI=Oberfläche\n");
        Gui.start(() -> Translator.main(new String[0]), new File(dir, "languageResources"));
        translator = Gui.find(null, Translator.class, t -> true);
        Gui.startEnglish(translator);
        JTextArea target = Gui.find(translator, JTextArea.class, JTextArea::isEditable);
        Gui.edt(() -> target.setText("Close"));
        Gui.click(Gui.button(translator, ">> Übersetzen (sicher) >>"));
        // Confirms with OK the option pane that comes up after the secure translation, before
        // saving.
        Gui.answer(JOptionPane.OK_OPTION);
        Gui.click(Gui.button(translator, "Speichern"));
        // Goes back to the overview, which holds the "versenden" button that openSendDialog
        // clicks.
        Gui.click(Gui.button(translator, "Hauptmenü"));
    }

    @BeforeEach
    void pointAtTheServer() {
        // AutomaticMailer builds its session from System.getProperties(), so these two properties
        // decide where the mail goes.
        System.setProperty("mail.smtp.host", "localhost");
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
    }

    private static JTextArea openSendDialog() {
        // The click is queued with invokeLater so this thread is not held while the send dialog is
        // up; the search then waits for a text area whose top-level window is a JDialog.
        SwingUtilities.invokeLater(Gui.button(translator, "versenden")::doClick);
        return Gui.find(null, JTextArea.class, a -> a.getTopLevelAncestor() instanceof JDialog);
    }

    @Test
    void sendsTheSavedTranslationsByMail() throws Exception {
        JTextArea text = openSendDialog();
        Gui.edt(() -> text.setText("Name: Tester"));
        Gui.click(Gui.button(text.getTopLevelAncestor(), "Absenden"));
        // Gui.answer closes the option pane with OK and returns its message, which must be the
        // translated success text.
        assertEquals(SendBack.SUCCESS_MESSAGE.getTranslation(), Gui.answer(JOptionPane.OK_OPTION));

        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals(SendBack.EMAIL, mails[0].getAllRecipients()[0].toString());
        assertEquals(SendBack.SUBJECT.getTranslation(), mails[0].getSubject());
        // The mailer adds the text part first and then one part per attachment, so part 0 is the
        // user's text and part 1 is the zip.
        MimeMultipart content = (MimeMultipart) mails[0].getContent();
        assertEquals("Name: Tester", content.getBodyPart(0).getContent());
        Map<String, String> zip = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(content.getBodyPart(1).getInputStream())) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                // Zip entries carry only the file name, so the map keys are bare names such as
                // eng_x.y.tr.
                zip.put(e.getName(), new String(in.readAllBytes(), "UTF-8"));
            }
        }
        // The English file now holds the secured "Close", while the German source is packed
        // unchanged.
        assertEquals("Main.CLOSE=TRANSLATED-Close\n", zip.get("eng_x.y.tr"));
        assertEquals("Main.CLOSE=DEFAULT-Schließen\n", zip.get("deu_x.y.tr"));
        assertTrue(zip.containsKey("categories.properties"));
    }

    /**
     * Calls send on the given SendBack instead of the overview button, so the test can reuse one
     * instance across two dialogs.
     */
    private static JTextArea openSendDialog(SendBack sendBack) {
        SwingUtilities.invokeLater(sendBack::send);
        return Gui.find(null, JTextArea.class, a -> a.getTopLevelAncestor() instanceof JDialog);
    }

    @Test
    void closingTheDialogSendsNothingEvenAfterAnEarlierSend() throws Exception {
        SendBack sendBack = new SendBack(translator);
        // The first send goes out with the dialog's text left as it is.
        Gui.click(Gui.button(openSendDialog(sendBack).getTopLevelAncestor(), "Absenden"));
        Gui.answer(JOptionPane.OK_OPTION);

        JTextArea text = openSendDialog(sendBack);
        Window dialog = (Window) text.getTopLevelAncestor();
        // Closes the second dialog the way the window's close button would, instead of pressing
        // "Absenden".
        Gui.edt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        // An empty task handed to Gui.edt after the close event, before the dialog and the mail
        // count are checked.
        Gui.edt(() -> {
        });
        assertFalse(Gui.edt(dialog::isShowing));
        // Still one mail means the closed dialog added none after the earlier send from this
        // SendBack.
        assertEquals(1, smtp.getReceivedMessages().length);
    }
}

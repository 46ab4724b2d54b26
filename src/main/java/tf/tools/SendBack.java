/*
 * Packs the language resource files into a zip in a temporary folder under the user's default
 * directory, asks the user in a modal dialog for contact details and remarks, and mails the zip.
 * The dialog sets two fields, the entered text and whether to send automatically, which send reads
 * right after it. The mailer is chosen from that flag.
 */
package tf.tools;

import ida.folders.Zipper;
import ida.mail.AutomaticMailer;
import ida.mail.ClientMailer;
import ida.mail.IDAMailer;

import java.awt.Frame;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileSystemView;

import org.apache.log4j.Logger;

import tf.base.ApplicationInfoObject;
import tf.base.LanguageResources;
import tf.base.Trans;
import tf.translator.Translator;

/**
 *
 * supports sending language resources back after they were edited with
 * the help of the translation tool
 *
 * may send automatically or via own mail client
 *
 */
public class SendBack {

    private static final Logger log = Logger.getLogger(SendBack.class);

    /**
     * Used both as the recipient and inside the SEND_INFO text, so both change together.
     */
    public static final String EMAIL = "translations@mailhost.example";

    public static final Trans SUBJECT = new Trans("SUBJECT", "IDA-Übersetzung");

    public static final Trans ERROR_ZIP = new Trans("ERROR_ZIP",
            "Fehler beim Verpacken der Übersetzungsdateien");

    public static final Trans SEND_BUTTON = new Trans("SEND_BUTTON",
            "Absenden");

    public static final Trans AUTOMATIC = new Trans("AUTOMATIC",
            "Automatisch versenden");

    public static final Trans MAIL_CLIENT = new Trans("MAIL_CLIENT",
            "Eigener Mailclient");

    public static final Trans ERROR_SEND = new Trans("ERROR_SEND",
            "Fehler beim Senden");

    public static final Trans TEXT_INITIAL = new Trans("TEXT_INITIAL",
            "Name:\nE-Mail Adresse:\nBemerkungen:");

    /**
     * The %d is filled with the number of gathered files.
     */
    public static final Trans SEND_INFO = new Trans("SEND_INFO",
            "%d Dateien wurden zur Versendung an " + EMAIL
                    + " vorbereitet.\nBitte geben Sie Ihre Kontaktdaten "
                    + "an (Namen, eMailadresse "
                    + "etc.).\nSie können hier auch Informationen zu der "
                    + "Übersetzung selbst angeben.\nVielen Dank für Ihre Mitarbeit!");

    public static final Trans SUCCESS_MESSAGE = new Trans("SUCCESS_MESSAGE",
            "Übersetzungsdaten erfolgreich übertragen!");

    public static final Trans ATTACH_ME_NOTICE = new Trans("ATTACH_ME_NOTICE",
            "!!!!WICHTIG!!!!\n Bitte hängen Sie folgende Datei(en) an, bevor "
                    + "Sie diese Mail abschicken:");

    /**
     * kk gives hours 1 to 24, and the pattern holds no colon or slash, so the result can be part
     * of a file name.
     */
    private static final DateFormat timeFormat = new SimpleDateFormat(
            "yyyy.MM.dd_kk-mm-ss");

    private final Frame owner;

    public SendBack(Frame owner) {
        this.owner = owner;
    }

    /**
     * Returns false when packing fails or the dialog is not confirmed with the send button; a
     * failure while mailing is only logged and still returns true.
     */
    public boolean send() {
        List<Object> aList = gatherAttachments();
        // The folder is created when missing, and the time stamp in the zip name keeps packs made
        // in different seconds from overwriting each other.
        File dir = new File(FileSystemView.getFileSystemView().getDefaultDirectory().getAbsolutePath() + File.separator + "IDATemp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String dateStr = timeFormat.format(new Date());
        File zip = new File(dir.getAbsolutePath() + File.separator
                + "IDATranslatedData" + dateStr + ".zip");
        try {
            if (!Zipper.packFiles(zip, aList)) {
                return false;
            }
        } catch (IOException e) {
            log.error(ERROR_ZIP.getTranslation(), e);
            return false;
        }
        // Must come before the mailer is chosen, since it sets text and auto.
        askText(aList.size());
        if (text == null) {
            return false;
        }

        // ClientMailer gets the notice text asking the user to attach the listed files.
        IDAMailer o = auto ? new AutomaticMailer() : new ClientMailer(ATTACH_ME_NOTICE.getTranslation());
        try {
            o.mail(EMAIL, text, SUBJECT.getTranslation(), new File[] { zip });
            // Only the automatic path shows a success message.
            if (auto) {
                JOptionPane.showMessageDialog(owner,
                        SUCCESS_MESSAGE.getTranslation());
            }
        } catch (Exception e) {
            log.error(ERROR_SEND.getTranslation(), e);
        }
        return true;
    }

    /**
     * Returns an empty list when no resource folder is set or it does not exist; the zip is then
     * packed from that empty list.
     */
    private List<Object> gatherAttachments() {
        ApplicationInfoObject aio = ApplicationInfoObject.getInstance();
        File dir = aio.getLanguageResourceDirectory();
        List<Object> list = new ArrayList<>();
        if (dir != null && dir.exists()) {
            // The .tr files are taken as LanguageResources reads them, from the folder and its
            // three-letter language subfolders; other files only directly from the folder.
            list.addAll(LanguageResources.getTrFiles(dir));
            for (File f : dir.listFiles(new SendBackFileFilter())) {
                // Skips files getTrFiles already returned, so top-level .tr files are not attached
                // twice.
                if (!list.contains(f)) {
                    list.add(f);
                }
            }
        }
        return list;
    }

    private static class SendBackFileFilter implements FileFilter {

        /**
         * pick only *.tr and *.properties
         */
        public boolean accept(File f) {
            if (f.isDirectory()) {
                return false;
            }
            // Lower-casing first makes the match ignore case, so "DE.TR" and "app.Properties"
            // pass, while folders never do.
            String n = f.getName().toLowerCase();
            // tr
            if (n.endsWith(".tr")) {
                return true;
            }
            // or properties
            return n.endsWith(".properties");
        }
    }

    /**
     * Null means the last dialog was cancelled; otherwise it holds the text the user confirmed.
     */
    private String text = null;

    /**
     * True selects AutomaticMailer; set from the dialog's checkbox.
     */
    private boolean auto = true;

    /**
     * setVisible blocks because the dialog is modal, until the send button disposes it or the
     * window is closed. The button disables the text area as a marker, so an enabled area
     * afterwards means the user closed the dialog without sending.
     */
    private void askText(int fileAmount) {
        // No text from an earlier send stays when this dialog is cancelled.
        text = null;
        JDialog d = new JDialog(owner, true);
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(
                new JLabel(toHTML(SEND_INFO.getTranslation(fileAmount))));
        JCheckBox useClient = new JCheckBox(MAIL_CLIENT.getTranslation());
        useClient.setSelected(false);
        JButton okButton = new JButton(SEND_BUTTON.getTranslation());
        JTextArea area = new JTextArea(TEXT_INITIAL.getTranslation());
        panel.add(new JScrollPane(area));
        panel.add(useClient);
        panel.add(okButton);
        d.setModal(true);
        d.setContentPane(panel);
        d.setSize(600, 400);
        Translator.centerWindow(d);
        okButton.addActionListener(e -> {
            area.setEnabled(false);
            d.dispose();
        });

        d.setVisible(true);
        // set text only when the user hit the send button
        if (!area.isEnabled()) {
            text = area.getText();
        }
        // Updated even when the dialog was cancelled.
        auto = !useClient.isSelected();
    }

    private String toHTML(String translation) {
        // JLabel renders HTML, and line breaks become <br/>, e.g. "a\nb" gives
        // "<html>a<br/>b</html>".
        return "<html>" + translation
                .replace("\n", "<br/>") + "</html>";
    }
}

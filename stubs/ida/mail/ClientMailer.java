package ida.mail;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the client mailer of the larger program this tool was taken from, which is not
 * available here: opens the user's own mail program with a mailto: URI. Such a URI cannot attach
 * files, so the body starts with the notice and the paths of the attachments.
 */
public class ClientMailer implements IDAMailer {

    private final String notice;

    public ClientMailer(String notice) {
        this.notice = notice;
    }

    @Override
    public void mail(String to, String text, String subject, File[] attachments) throws Exception {
        StringBuilder body = new StringBuilder(notice).append('\n');
        for (File f : attachments) {
            body.append(f.getAbsolutePath()).append('\n');
        }
        body.append('\n').append(text);
        Desktop.getDesktop().mail(new URI("mailto:" + to + "?subject=" + encode(subject) + "&body=" + encode(body.toString())));
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}

package ida.mail;

import java.io.File;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * Stand-in for the automatic mailer of the larger program this tool was taken from, which is not
 * available here: sends the mail by SMTP through Jakarta Mail. The session takes its settings
 * from the system properties (mail.smtp.host, mail.smtp.port, ...).
 */
public class AutomaticMailer implements IDAMailer {

    @Override
    public void mail(String to, String text, String subject, File[] attachments) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
        message.setFrom();
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject, "UTF-8");
        MimeMultipart content = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        body.setText(text, "UTF-8");
        content.addBodyPart(body);
        for (File f : attachments) {
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.attachFile(f);
            content.addBodyPart(attachment);
        }
        message.setContent(content);
        Transport.send(message);
    }
}

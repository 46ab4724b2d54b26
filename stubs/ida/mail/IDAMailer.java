package ida.mail;

import java.io.File;

/**
 * Stand-in for the mailer interface of the larger program this tool was taken from, which is not
 * available here.
 */
public interface IDAMailer {

    void mail(String to, String text, String subject, File[] attachments) throws Exception;
}

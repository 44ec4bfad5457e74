/*
 * Builds one email with JavaMail and sends it over SMTP. The caller sets up a mailer through the
 * constructor and setters: credentials, recipients, subject, body, text or HTML mode, file
 * attachments and images. It then calls go. go assembles a multipart with the file attachments
 * first, then the images, then the body, connects with user and password authentication and sends
 * the message. It returns true or false and leaves a description of the failing step in error. The
 * attachment and image lists are never cleared by go, so calling it again sends them again.
 */
package main;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;

public class iomail {

    /**
     * Holds a stage marker while go runs. The catch blocks in go prefix it with a numbered tag, or
     * append to it, so the text shows which step failed.
     */
    public String error = "";
    protected String email_user = "";
    protected String email_password = "";
    public String from = "";
    public String to = "";
    private String host = "203.0.113.10";
    private int puerto = 587;
    public String subject = "no subject";
    public String body;
    /**
     * 0 sends the body as plain text and 1 as UTF-8 HTML. Any other value leaves the body part
     * without content.
     */
    protected int mtype = 0;
    protected entorno env;
    ArrayList<String> imagenes = new ArrayList<>();
    protected ArrayList<String> af = new ArrayList<>();
    protected String enabletls = "";

    /**
     * Host and port are replaced only when the environment's SMTP server is not blank. The port
     * goes through toint, so text that is not a number becomes 0. The TLS flag is copied either
     * way.
     */
    public iomail(entorno env) {
        this.env = env;
        if (env != null) {
            String tmp = env.inf.smtp_server.trim();
            if (!tmp.isEmpty()) {
                host = tmp;
                puerto = iocomun.toint(env.inf.smtp_port);
            }
            enabletls = env.inf.enabletls;

        }
    }

    public void setHost(String h, int port) {
        host = h;
        puerto = port;
    }

    public void setEnableTls(String xx) {
        enabletls = xx;
    }

    public String getHostPuerto() {
        return host + ":" + puerto;
    }

    public void isTxt() {
        mtype = 0;
    }

    public void isHtml() {
        mtype = 1;
    }

    /**
     * Also sets from to the user. go then sends from the bare address, unless from is changed
     * afterwards to a display name.
     */
    public void setuser(String user, String pass) {
        email_user = user;
        from = user;
        email_password = pass;
    }

    public void addimage(String file, String alias) {
        if (alias.isEmpty()) {
            alias = file;
        }
        // Stored as "file,alias". go splits the entry on commas and uses the first two pieces, so
        // neither value may contain a comma.
        imagenes.add(file + "," + alias);
    }

    private String getLastPart(String filename) {
        // Splitting drops trailing empty strings, so "a/b/c.png" gives "c.png" and "a/b/" gives
        // "b".
        String[] xx = filename.split("[/]");

        return xx[(xx.length - 1)];
    }

    public boolean go() {

        String strans = "smtp";
        // Port 465 uses the "smtps" protocol, which connects over SSL from the start. Every other
        // port uses plain "smtp", and the property names below follow that protocol name.
        if (puerto == 465) {
            strans = "smtps";
        }

        if (email_user.isEmpty() || email_password.isEmpty()) {
            error = "iomail: No user and password";
            return false;
        }

        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", strans);
        // STARTTLS is turned on only when the flag is exactly "yes"; the server's certificate and
        // host name are checked against the Java trust store.
        if (enabletls.equals("yes")) {
            props.put("mail." + strans + ".starttls.enable", "true");// TLS
            props.put("mail." + strans + ".ssl.checkserveridentity", "true");
        }
        props.put("mail." + strans + ".auth", "true");

        Session mailSession = Session.getInstance(props, null);
        MimeMultipart multipart = new MimeMultipart();

        try {

            // Fails early with NoSuchProviderException, handled as error "(2)", when the
            // configured protocol has no provider. The transport actually used is fetched again
            // before sending.
            Transport transport = mailSession.getTransport();

            try {
                // Attach files to mail
                if (af.size() > 0) {
                    for (int i = 0; i < af.size(); i++) {
                        String filename = af.get(i);
                        MimeBodyPart attachmentBodyPart = new MimeBodyPart();

                        DataSource source = new FileDataSource(filename);
                        attachmentBodyPart.setDataHandler(new DataHandler(source));
                        // Only the displayed file name loses the temporary-directory prefix. The
                        // data source still reads the full path.
                        if (env != null) {
                            // en este caso filename tiene el path completo
                            filename = filename.replace(env.getTmpDir(), "");
                        }

                        attachmentBodyPart.setFileName(filename);

                        multipart.addBodyPart(attachmentBodyPart);

                    }
                }
            } catch (MessagingException e) {
                error = "(4)" + e.getMessage();
                return false;

            }

            if (imagenes.size() > 0) {
                // Image PART
                for (int x = 0; x < imagenes.size(); x++) {
                    try {
                        String xx[] = imagenes.get(x).split(",");
                        String filename = xx[0];
                        String alias = xx[1];
                        MimeBodyPart messageBodyPart = new MimeBodyPart();

                        File file = new File(filename);
                        InputStream imageStream = new FileInputStream(file);
                        // Each image is read fully into memory and labeled image/png whatever its
                        // real format. Every image gets the same Content-ID "<image>", and its
                        // displayed name is the last path piece of the alias.
                        DataSource fds = new ByteArrayDataSource(
                                IOUtils.toByteArray(imageStream), "image/png");
                        imageStream.close();

                        messageBodyPart.setDataHandler(new DataHandler(fds));
                        messageBodyPart.setHeader("Content-ID", "<image>");
                        messageBodyPart.setFileName(
                                this.getLastPart(alias));

                        multipart.addBodyPart(messageBodyPart);
                    } catch (Exception e) {
                        error = "(3)" + e.getMessage();
                        return false;

                    }
                }

            }
            // Body message
            try {
                MimeMessage message = new MimeMessage(mailSession);

                message.setSubject(subject);
                // When from differs from the login, it becomes the personal display name shown
                // with the login address.
                if (email_user.equals(from)) {
                    message.setFrom(new InternetAddress(email_user));
                } else {
                    message.setFrom(new InternetAddress(email_user, from));
                }
                // Support for more emails
                String tmp[] = to.split("[;]");

                for (int x = 0; x < tmp.length; x++) {
                    // Recipients come from to split on ';', with spaces trimmed. An invalid
                    // address throws and is reported as error "(1)".
                    message.addRecipient(Message.RecipientType.TO, new InternetAddress(tmp[x].trim()));
                }
                // Text part to mail
                BodyPart messageBodyPart = new MimeBodyPart();
                if (mtype == 0) {
                    messageBodyPart.setText(body);
                }
                if (mtype == 1) {
                    messageBodyPart.setContent(body, "text/html; charset=utf-8");
                }

                // Store all texts
                multipart.addBodyPart(messageBodyPart);

                // add text to message sent
                message.setContent(multipart);

                transport = mailSession.getTransport(strans);

                if (transport != null) {
                    // Set before connecting, so that a connect failure leaves this context, with
                    // the password masked, ahead of the "(1)" message added by the catch.
                    error = "Apertura de puerto: host=" + host + ", port=" + puerto + ",emal_user=" + email_user
                            + ",pass=***";

                    transport.connect(host, puerto, email_user, email_password);
                    error = "Envio";
                    transport.sendMessage(message, message.getRecipients(Message.RecipientType.TO));
                    error = "";
                    transport.close();
                    return true;
                }

            } catch (Exception e) {
                error += "(1)" + e.getMessage();
                return false;

            }

        } catch (NoSuchProviderException e) {
            error = "(2)" + e.getMessage();
            return false;
        }

        // Reached only when getTransport returned null. The host, port and user are appended to
        // any text already in error, with the password masked.
        if (!error.isEmpty()) {
            error += " host:" + host + ", port:" + puerto + ", user:" + email_user + ", p:***";
        }
        return false;

    }

    // method to send multiples attach to mail
    public void addAttach(String filename) {
        af.add(filename);
    }

}

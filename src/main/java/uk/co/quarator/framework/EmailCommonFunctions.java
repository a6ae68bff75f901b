/*
 * Builds and sends HTML and plain mail through JavaMail, configured from a properties file on the
 * classpath. A setup call (setEmailProps, directly or through setProps, setDefaultProps or a
 * constructor) loads the file, copies the SMTP and proxy keys into the JVM-wide system properties,
 * and builds the authenticating Session and sender fields that every send method reads. The
 * distribution setters or the constructors fill the To, Cc and default lists that sendEmail,
 * sendNonTemplateEmail and sendAttachmentsEmail use, while sendEmailNotification and
 * sendEmailWithAttachments take their own recipients. The setup and send methods log failures
 * instead of throwing, and three send methods then mail the error text to the default list.
 */
package uk.co.quarator.framework;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.URLDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class EmailCommonFunctions {

	private Session session;
	private String fromemail;
	private String fromgroupname;
	private String subject;
	/**
	 * Filled by splitting comma-separated properties, or passed in directly; entries are trimmed
	 * only when addresses are built from them.
	 */
	private List<String> toList;
	private List<String> ccList;
	private URL templateFile;
	private HashMap<String, String> content;
	private String username;
	private String password;
	/**
	 * Recipients of sendErrorEmail, set only by the two distribution setters, which the
	 * default-mode constructors and setProps reach.
	 */
	private List<String> defaultEmailList;

	private Logger logger = Logger.getLogger(BBCCommonFunctions.class.getName());

	public EmailCommonFunctions() {

	}

	/**
	 * setDistributionProps itself calls setEmailProps again, so calling it alone is enough for
	 * full setup.
	 */
	public void setProps(String propFileName) {
		try {
			setEmailProps(propFileName);
			// The below method setDistributionProps is to set the all the
			// required info
			// like to email,cc email
			setDistributionProps(propFileName);
		} catch (Exception e) {
			logger.error("Error occurred: ", e);
		}

	}

	/**
	 * Same order as setProps, but every recipient list comes from the defaultEmail key.
	 */
	public void setDefaultProps(String propFileName) {
		try {
			setEmailProps(propFileName);
			setDistributionDefaultProps(propFileName);
		} catch (Exception e) {
			logger.error("Error occurred: ", e);
		}

	}

	public void setEmailProps(String propFileName) {

		try {
			Properties props = new Properties();
			// The name is resolved through the class loader, so it is a classpath resource path,
			// not a file path. A missing resource gives a null stream, load throws, and the error
			// is only logged, leaving props empty.
			InputStream mailstream = getClass().getClassLoader()
					.getResourceAsStream(propFileName);
			try {
				props.load(mailstream);
				mailstream.close();
			} catch (Exception e) {
				logger.error("Error occurred: ", e);
			}

			Properties properties = System.getProperties();
			// With props empty the host value is null and setProperty throws NullPointerException,
			// so the outer catch logs it and no session is built. These keys go into the JVM-wide
			// system properties, so every Session created from them sees them.
			properties.setProperty("mail.smtp.host",
					props.getProperty("mail.smtp.host"));
			// Optional keys are copied only when present and non-empty, so a key that an earlier
			// file put into the system properties stays in force when a later file leaves it
			// blank.
			if ((props.getProperty("mail.smtp.auth") != null)
					&& (!props.getProperty("mail.smtp.auth").isEmpty())) {
				properties.put("mail.smtp.auth",
						props.getProperty("mail.smtp.auth"));
			}

			if ((props.getProperty("proxySet") != null)
					&& (!props.getProperty("proxySet").isEmpty())) {
				properties.put("proxySet", props.getProperty("proxySet"));
			}

			if ((props.getProperty("http.proxyHost") != null)
					&& (!props.getProperty("http.proxyHost").isEmpty())) {
				properties.put("http.proxyHost",
						props.getProperty("http.proxyHost"));
			}

			if ((props.getProperty("http.proxyPort") != null)
					&& (!props.getProperty("http.proxyPort").isEmpty())) {
				properties.put("http.proxyPort",
						props.getProperty("http.proxyPort"));
			}

			if ((props.getProperty("mail.smtp.ehlo") != null)
					&& (!props.getProperty("mail.smtp.ehlo").isEmpty())) {
				properties.put("mail.smtp.ehlo",
						props.getProperty("mail.smtp.ehlo"));
			}
			fromgroupname = props.getProperty("fromgroupname");
			fromemail = props.getProperty("fromemail");
			username = props.getProperty("username");
			password = props.getProperty("password");

			// Each instance gets its own session, so it authenticates with its own username and
			// password.
			session = Session.getInstance(properties,
					new Authenticator() {
						// Runs when the transport authenticates and reads the username and
						// password fields at that time, so a later setEmailProps on this instance
						// changes the credentials used.
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(username, password);
						}
					});
			this.setSession(session);
			this.setFromgroupname(fromgroupname);
			this.setFromemail(fromemail);

		} catch (Exception e) {
			logger.error("Error occurred: ", e);
		}

	}

	public void setDistributionProps(String propFileName) {
		try {
			setEmailProps(propFileName);
			Properties props = new Properties();
			InputStream mailstream = getClass().getClassLoader()
					.getResourceAsStream(propFileName);
			try {
				props.load(mailstream);
				mailstream.close();
			} catch (Exception e) {
				logger.error("Error occurred: ", e);
			}
			toList = Arrays.asList(props.getProperty("toemail").split("\\,"));
			ccList = Arrays.asList(props.getProperty("ccemail").split("\\,"));
			defaultEmailList = Arrays.asList(props.getProperty("defaultEmail")
					.split("\\,"));
		} catch (Exception e) {
			logger.error("Error occurred: ", e);
		}
	}

	public void setDistributionDefaultProps(String propFileName) {
		try {
			setEmailProps(propFileName);
			Properties props = new Properties();
			InputStream mailstream = getClass().getClassLoader()
					.getResourceAsStream(propFileName);
			try {
				props.load(mailstream);
				mailstream.close();
			} catch (Exception e) {
				logger.error("Error occurred: ", e);
			}
			// In default mode the defaultEmail addresses appear as both To and Cc, and the same
			// list also receives the error mails.
			toList = Arrays.asList(props.getProperty("defaultEmail").split(
					"\\,"));
			ccList = Arrays.asList(props.getProperty("defaultEmail")
					.split("\\,"));
			defaultEmailList = Arrays.asList(props.getProperty("defaultEmail")
					.split("\\,"));
		} catch (Exception e) {
			logger.error("Error occurred: ", e);
		}
	}

	/**
	 * The template is looked up on the classpath only, and kept as its URL, so it may sit inside a
	 * jar. A missing resource makes getResource return null, and the constructor throws
	 * NullPointerException. When defaultEmail is false, toemail is stored as the same list object,
	 * ccemail must not be null, and defaultEmailList is left unset.
	 */
	public EmailCommonFunctions(String propFileName,
			HashMap<String, String> content, String templateFile,
			String subject, ArrayList<String> toemail, String ccemail,
			boolean defaultEmail) {

		URL template = Objects.requireNonNull(EmailCommonFunctions.class
				.getClassLoader().getResource(templateFile));
		if (defaultEmail) {
			setDefaultProps(propFileName);
		} else {
			setEmailProps(propFileName);
			toList = toemail;
			ccList = Arrays.asList(ccemail.split("\\,"));
		}
		this.subject = subject;
		this.templateFile = template;
		this.content = content;

	}

	/**
	 * The template may be a filesystem path, URL-encoded or not, or a classpath resource name, and
	 * recipients come from setProps or setDefaultProps.
	 */
	public EmailCommonFunctions(String propFileName,
			HashMap<String, String> content, String templateFile,
			String subject, boolean defaultEmail) {

		URL template = null;
		try {
			// The name is URL-decoded first, so "mail%20body.html" becomes "mail body.html" and
			// any "+" becomes a space, and the decoded path is tried as a file. If no such file
			// exists, the undecoded name is looked up on the classpath. A missing resource throws
			// NullPointerException, which this IOException catch does not handle, so it escapes
			// the constructor.
			File file = new File(URLDecoder.decode(templateFile, "UTF-8"));
			template = file.toURI().toURL();
			if (file == null || !file.exists()) {
				template = Objects.requireNonNull(EmailCommonFunctions.class
						.getClassLoader().getResource(templateFile));
			}
		} catch (IOException e) {
			logger.error("Error occurred: ", e);
		}
		if (defaultEmail) {
			setDefaultProps(propFileName);
		} else {
			setProps(propFileName);
		}
		this.subject = subject;
		this.templateFile = template;
		this.content = content;

	}

	/**
	 * Holds this instance's lock, so concurrent sends on one instance do not interleave. It needs
	 * toList, ccList, subject, the template and the session set first. An address that fails to
	 * parse throws, the error is logged and nothing is sent; failures here are not forwarded to
	 * sendErrorEmail.
	 */
	public synchronized void sendEmail() {

		try {

			MimeMessage message = new MimeMessage(session);

			// Set To: header field of the header.
			InternetAddress[] toAddress = new InternetAddress[toList.size()];
			Iterator<String> toListIterator = toList.iterator();
			int counter = 0;

			logger.info("Sending Email TO Recipients: " + toList);

			while (toListIterator.hasNext()) {
				String email = toListIterator.next().trim();
				toAddress[counter] = new InternetAddress(email);
				counter++;
			}

			InternetAddress[] ccAddress = new InternetAddress[ccList.size()];
			Iterator<String> ccListIterator = ccList.iterator();
			counter = 0;

			logger.info("Sending Email CC Recipients: " + ccList);

			while (ccListIterator.hasNext()) {
				String email = ccListIterator.next().trim();
				ccAddress[counter] = new InternetAddress(email);
				counter++;
			}

			message.setFrom(new InternetAddress(fromemail, fromgroupname));
			message.setRecipients(Message.RecipientType.TO, toAddress);
			message.setRecipients(Message.RecipientType.CC, ccAddress);

			// Set Subject: header field
			message.setSubject(subject);

			MimeMultipart multipart = new MimeMultipart();

			// This mail has 2 part, the BODY and the embedded image
			MimeBodyPart messageBodyPart = new MimeBodyPart();

			// templateFile is a URL, so its string form, such as "file:/opt/t.html", is not an
			// existing path, and readContentFromFile reads it through the URL instead.
			String htmlText = readEmailFromHtml(templateFile.toString(),
					content);

			messageBodyPart.setContent(htmlText, "text/html");

			// add it
			multipart.addBodyPart(messageBodyPart);

			// second part (the image)
			messageBodyPart = new MimeBodyPart();
			// The logo is attached as a second part with Content-ID <image>, so the template shows
			// it through src="cid:image". It is read through its URL, so it may sit inside a jar.
			DataSource logoSource = new URLDataSource(EmailCommonFunctions.class
					.getClassLoader().getResource("templates/bbclogo.png"));

			messageBodyPart.setDataHandler(new DataHandler(logoSource));
			messageBodyPart.setHeader("Content-ID", "<image>");

			// add image to the multipart
			multipart.addBodyPart(messageBodyPart);

			// put everything together
			message.setContent(multipart);

			// Send message
			Transport.send(message);
			logger.info("Email sent successfully");

		} catch (Exception e) {
			logger.error("Error occurred: ", e);
		}
	}

	/**
	 * Same headers as sendEmail, but the given body goes out as one text/html content with no
	 * template, substitution or logo.
	 */
	public synchronized void sendNonTemplateEmail(String body) {

		try {
			MimeMessage message = new MimeMessage(session);

			// Set To: header field of the header.
			InternetAddress[] toAddress = new InternetAddress[toList.size()];
			Iterator<String> toListIterator = toList.iterator();
			int counter = 0;

			while (toListIterator.hasNext()) {
				String email = toListIterator.next().trim();
				toAddress[counter] = new InternetAddress(email);
				counter++;
			}

			InternetAddress[] ccAddress = new InternetAddress[ccList.size()];
			Iterator<String> ccListIterator = ccList.iterator();
			counter = 0;
			while (ccListIterator.hasNext()) {
				String email = ccListIterator.next().trim();
				ccAddress[counter] = new InternetAddress(email);
				counter++;
			}

			message.setFrom(new InternetAddress(fromemail, fromgroupname));
			message.setRecipients(Message.RecipientType.TO, toAddress);
			message.setRecipients(Message.RecipientType.CC, ccAddress);

			// Set Subject: header field
			message.setSubject(subject);

			message.setContent(body, "text/html");

			// Send message
			Transport.send(message);
			logger.info("Email sent successfully");

		} catch (Exception e) {
			logger.error("Error occurred: ", e);
		}
	}

	/**
	 * Replaces every occurrence of each trimmed key with its trimmed value by plain text
	 * replacement, with no placeholder syntax. With key "{name}" and value " Ann ", each "{name}"
	 * becomes "Ann". HashMap order is unspecified, so if one value contains another key, the
	 * result depends on that order.
	 */
	public String readEmailFromHtml(String filePath,
			HashMap<String, String> input) throws IOException {
		String msg = readContentFromFile(filePath);
		// If there are inputs to be substituted in html,
		// We need to loop through the map and replace them
		if (input != null) {
			final Set<Map.Entry<String, String>> entries = input.entrySet();
			for (Map.Entry<String, String> entry : entries) {
				msg = msg.replace(entry.getKey().trim(), entry.getValue()
						.trim());
			}
			return msg;
		} else {
			return msg;
		}
	}

	/**
	 * Uses the given subject and lists rather than the fields, so only the session and sender need
	 * setting up. On failure it logs only the exception text and mails the exception message to
	 * defaultEmailList.
	 */
	public void sendEmailNotification(String subject, String body,
			List<String> to, List<String> cc) {

		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(fromemail, fromgroupname));

			int counter = 0;
			// Set To: header field of the header.
			InternetAddress[] recipientAddress = new InternetAddress[to.size()];
			Iterator<String> listIterator = to.iterator();

			while (listIterator.hasNext()) {
				recipientAddress[counter++] = new InternetAddress(listIterator
						.next().trim());
			}
			message.setRecipients(Message.RecipientType.TO, recipientAddress);

			counter = 0;
			recipientAddress = new InternetAddress[cc.size()];
			listIterator = cc.iterator();
			while (listIterator.hasNext()) {
				recipientAddress[counter++] = new InternetAddress(listIterator
						.next().trim());
			}

			message.setRecipients(Message.RecipientType.CC, recipientAddress);

			// Set Subject: header field
			message.setSubject(subject);
			message.setContent(body, "text/html");

			// Send message
			Transport.send(message);

		} catch (Exception e) {
			logger.error("Error occurred: " + e.toString());
			sendErrorEmail(e.getMessage());
		}
	}

	/**
	 * Reads a file path, or else a URL such as a template's, in the platform default charset.
	 * Every line, including the last, ends with line.separator whatever the file used.
	 */
	public String readContentFromFile(String fileName) throws IOException {

		StringBuffer contents = new StringBuffer();

		// An existing path is read as a file. Anything else must parse as a URL, or a
		// MalformedURLException, which is an IOException, goes to the caller.
		BufferedReader reader = new BufferedReader(new File(fileName).exists() ? new FileReader(fileName)
				: new InputStreamReader(new URL(fileName).openStream()));
		String line = null;
		while ((line = reader.readLine()) != null) {
			contents.append(line);
			contents.append(System.getProperty("line.separator"));
		}
		reader.close();

		return contents.toString();
	}

	/**
	 * The body is built from the template as in sendEmail, and sendAlways decides whether the mail
	 * goes out when no attachment was added.
	 */
	public synchronized void sendAttachmentsEmail(Vector<String> filepath,
			boolean sendAlways) {
		try {
			MimeMessage message = new MimeMessage(session);

			// Set To: header field of the header.
			InternetAddress[] toAddress = new InternetAddress[toList.size()];
			Iterator<String> toListIterator = toList.iterator();
			int counter = 0;

			logger.info("Sending Email TO Recipients: " + toList);

			while (toListIterator.hasNext()) {
				String email = toListIterator.next().trim();
				toAddress[counter] = new InternetAddress(email);
				counter++;
			}

			InternetAddress[] ccAddress = new InternetAddress[ccList.size()];
			Iterator<String> ccListIterator = ccList.iterator();
			counter = 0;

			logger.info("Sending Email CC Recipients: " + ccList);

			while (ccListIterator.hasNext()) {
				String email = ccListIterator.next().trim();
				ccAddress[counter] = new InternetAddress(email);
				counter++;
			}

			message.setFrom(new InternetAddress(fromemail, fromgroupname));
			message.setRecipients(Message.RecipientType.TO, toAddress);
			message.setRecipients(Message.RecipientType.CC, ccAddress);

			// Set Subject: header field
			message.setSubject(subject);

			MimeMultipart multipart = new MimeMultipart();

			// This mail has 2 part, the BODY and the embedded image
			MimeBodyPart messageBodyPart = new MimeBodyPart();

			String htmlText = readEmailFromHtml(templateFile.toString(),
					content);

			messageBodyPart.setContent(htmlText, "text/html");

			// add it
			multipart.addBodyPart(messageBodyPart);

			// second part (the image)
			messageBodyPart = new MimeBodyPart();
			DataSource logoSource = new URLDataSource(EmailCommonFunctions.class
					.getClassLoader().getResource("templates/bbclogo.png"));

			messageBodyPart.setDataHandler(new DataHandler(logoSource));
			messageBodyPart.setHeader("Content-ID", "<image>");

			// add image to the multipart
			multipart.addBodyPart(messageBodyPart);

			// Put parts in message
			message.setContent(multipart);

			// Add file
			boolean filepresent = false;
			// Each path that exists with a length above zero becomes a part named after the file,
			// and missing or empty files are skipped with an info log. For paths "a.csv" (0 bytes)
			// and "b.csv" (120 bytes), only b.csv is attached and filepresent becomes true.
			for (int i = 0; i < filepath.size(); i++) {
				messageBodyPart = new MimeBodyPart();

				File file = new File(filepath.get(i));
				if (file.exists()) {
					double bytes = file.length();

					if (bytes > 0) {
						DataSource source = new FileDataSource(
								filepath.get(i));
						messageBodyPart.setDataHandler(new DataHandler(
								source));
						messageBodyPart.setFileName(file.getName());
						multipart.addBodyPart(messageBodyPart);

						// Put parts in message
						message.setContent(multipart);

						filepresent = true;

						logger.info("File found: " + filepath.get(i));
					} else {
						logger.info("No file found: " + filepath.get(i));
					}

				} else {
					logger.info("No file found!");
				}
			}
			// Send message
			// If the sendAlways flag is true, it will always send email
			// If false, it will only send, when there is any attachment
			if (sendAlways) {
				Transport.send(message);
				logger.info("Email sent successfully");
				return;
			} else {
				// For cases, where it doesn't need to be sent always (When
				// attachments
				// need to be present in email)
				if (filepresent) {
					Transport.send(message);
					logger.info("Email sent successfully");
					return;
				} else {
					logger.info("No attachment files found. Cannot send email!");
					return;
				}
			}
		} catch (Exception e) {
			logger.error("Error occurred: ", e);
			sendErrorEmail(e.getMessage());
		}
	}

	/**
	 * The body goes in as a plain text part, and attachments are chosen by the same existence and
	 * size test as in sendAttachmentsEmail. The given lists are the recipients.
	 */
	public void sendEmailWithAttachments(String subject, String body,
			List<String> toemailList, List<String> ccemailList,
			Vector<String> filepath) {

		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(fromemail, fromgroupname));

			int counter = 0;
			// Set To: header field of the header.
			InternetAddress[] recipientAddress = new InternetAddress[toemailList
					.size()];
			Iterator<String> listIterator = toemailList.iterator();

			while (listIterator.hasNext()) {
				recipientAddress[counter++] = new InternetAddress(listIterator
						.next().trim());
			}

			message.setRecipients(Message.RecipientType.TO, recipientAddress);

			counter = 0;
			recipientAddress = new InternetAddress[ccemailList.size()];
			listIterator = ccemailList.iterator();
			while (listIterator.hasNext()) {
				recipientAddress[counter++] = new InternetAddress(listIterator
						.next().trim());
			}

			message.setRecipients(Message.RecipientType.CC, recipientAddress);

			// Set Subject: header field
			message.setSubject(subject);

			MimeMultipart multipart = new MimeMultipart();

			// Create the message part
			BodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setText(body);

			multipart.addBodyPart(messageBodyPart);

			// Add file
			boolean filepresent = false;
			for (int i = 0; i < filepath.size(); i++) {
				messageBodyPart = new MimeBodyPart();

				File file = new File(filepath.get(i));
				if (file.exists()) {
					double bytes = file.length();

					if (bytes > 0) {
						DataSource source = new FileDataSource(
								filepath.get(i));
						messageBodyPart.setDataHandler(new DataHandler(
								source));
						messageBodyPart.setFileName(file.getName());
						multipart.addBodyPart(messageBodyPart);

						// Put parts in message
						message.setContent(multipart);

						filepresent = true;

					} else {
						logger.info("No file found: " + filepath.get(i));
					}

				} else {
					logger.info("No file found!");
				}
			}

			// Send message
			if (filepresent) {
				// The multipart is set on the message only when a part was added. With no
				// attachment nothing is sent and nothing is logged about it.
				Transport.send(message);
				logger.info("Email sent successfully");
			}

		} catch (Exception e) {
			logger.error("Error occurred: ", e);
			sendErrorEmail(e.getMessage());
		}
	}

	/**
	 * Mails the error text as HTML to defaultEmailList only, with a fixed subject. After the
	 * seven-argument constructor with defaultEmail false that list is unset, so the
	 * NullPointerException is caught and logged. Failures here are only logged, so an error never
	 * triggers another error mail.
	 */
	public void sendErrorEmail(String error) {

		try {

			InternetAddress[] recipientAddress = new InternetAddress[defaultEmailList
					.size()];
			Iterator<String> listIterator = defaultEmailList.iterator();
			int counter = 0;
			while (listIterator.hasNext()) {
				recipientAddress[counter++] = new InternetAddress(listIterator
						.next().trim());
			}

			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(fromemail, fromgroupname));
			message.setRecipients(Message.RecipientType.TO, recipientAddress);

			// Set Subject: header field
			message.setSubject("Error sending email for SAP Import and Organisational data load");

			message.setContent(error, "text/html");
			// Send message
			Transport.send(message);

		} catch (Exception e) {
			logger.error("Error occurred: ", e);
		}
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public String getFromemail() {
		return fromemail;
	}

	public void setFromemail(String fromemail) {
		this.fromemail = fromemail;
	}

	public String getFromgroupname() {
		return fromgroupname;
	}

	public void setFromgroupname(String fromgroupname) {
		this.fromgroupname = fromgroupname;
	}

}

package uk.co.quarator.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * EmailCommonFunctions' mail jobs, sent with the test mail.properties to GreenMail.
 */
public class EmailCommonFunctionsTest {

	static {
		System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
	}

	@Rule
	public GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final List<String> TO = Arrays.asList("to1@example.com", " to2@example.com");
	static final List<String> CC = Arrays.asList("cc@example.com");

	/** The messages in one recipient's mailbox. */
	MimeMessage[] inbox(String address) throws Exception {
		GreenMailUser user = greenMail.getManagers().getUserManager().getUserByEmail(address);
		List<MimeMessage> messages = new ArrayList<MimeMessage>();
		if (user != null) {
			for (StoredMessage stored : greenMail.getManagers().getImapHostManager().getInbox(user).getMessages()) {
				messages.add(stored.getMimeMessage());
			}
		}
		return messages.toArray(new MimeMessage[0]);
	}

	/**
	 * GreenMail, unlike a real SMTP server, shares this JVM and asks for JavaMail's default
	 * session without an Authenticator, which the mailer's default session refuses. Each mailer
	 * keeps the session it was built with, so the shared default is cleared around its build.
	 */
	static void clearDefaultSession() throws Exception {
		Field field = Session.class.getDeclaredField("defaultSession");
		field.setAccessible(true);
		field.set(null, null);
	}

	EmailCommonFunctions mailer(boolean defaultEmail) throws Exception {
		HashMap<String, String> content = new HashMap<String, String>();
		content.put(" {name} ", " Ann ");
		clearDefaultSession();
		EmailCommonFunctions mailer = new EmailCommonFunctions("mail.properties", content, "templates/notice.html", "Notice", defaultEmail);
		clearDefaultSession();
		return mailer;
	}

	String file(String name, String content) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f.getPath();
	}

	@Test
	public void settingsFillTheLists() throws Exception {
		EmailCommonFunctions mailer = mailer(false);
		mailer.sendNonTemplateEmail("<b>hello</b>");
		MimeMessage sent = inbox("to1@example.com")[0];
		assertEquals("Notice", sent.getSubject());
		assertTrue(sent.getContentType().startsWith("text/html"));
		assertEquals("<b>hello</b>", sent.getContent());
		assertEquals(2, sent.getRecipients(Message.RecipientType.TO).length);
		assertEquals("Notice", inbox("to2@example.com")[0].getSubject());
		assertEquals("Notice", inbox("cc@example.com")[0].getSubject());
		mailer.sendErrorEmail("boom");
		assertEquals(1, inbox("admin@example.com").length);
		mailer(true).sendNonTemplateEmail("to the default list");
		assertEquals(3, inbox("admin@example.com").length);
		assertEquals(1, inbox("to1@example.com").length);
	}

	@Test
	public void sendEmailFillsTheTemplateAndAddsTheLogo() throws Exception {
		mailer(false).sendEmail();
		MimeMessage sent = inbox("cc@example.com")[0];
		assertEquals("cc@example.com", sent.getRecipients(Message.RecipientType.CC)[0].toString());
		MimeMultipart parts = (MimeMultipart) sent.getContent();
		assertTrue(((String) parts.getBodyPart(0).getContent()).contains("Dear Ann, your Ann report"));
		assertEquals("<image>", parts.getBodyPart(1).getHeader("Content-ID")[0]);
		assertEquals(1, inbox("to2@example.com").length);
	}

	@Test
	public void sendAttachmentsEmailNeedsAFileUnlessSentAlways() throws Exception {
		EmailCommonFunctions mailer = mailer(false);
		Vector<String> none = new Vector<String>(Arrays.asList(file("empty.csv", ""), tmp.getRoot() + "/missing.csv"));
		mailer.sendAttachmentsEmail(none, false);
		assertEquals(0, greenMail.getReceivedMessages().length);
		mailer.sendAttachmentsEmail(new Vector<String>(Arrays.asList(file("data.csv", "a,b"))), false);
		MimeMultipart parts = (MimeMultipart) inbox("to1@example.com")[0].getContent();
		assertEquals("data.csv", parts.getBodyPart(2).getFileName());
		mailer.sendAttachmentsEmail(none, true);
		assertEquals(2, inbox("to1@example.com").length);
	}

	@Test
	public void sendEmailNotificationReportsAFailureToTheDefaultList() throws Exception {
		EmailCommonFunctions mailer = mailer(false);
		mailer.sendEmailNotification("Loaded", "<p>done</p>", TO, CC);
		assertEquals("Loaded", inbox("to2@example.com")[0].getSubject());
		assertEquals(1, inbox("cc@example.com").length);
		mailer.sendEmailNotification("Loaded", "<p>done</p>", Arrays.asList("not an address"), CC);
		assertEquals(1, inbox("cc@example.com").length);
		assertEquals("Error sending email for SAP Import and Organisational data load", inbox("admin@example.com")[0].getSubject());
	}

	@Test
	public void sendEmailWithAttachmentsSendsPlainTextAndTheFile() throws Exception {
		EmailCommonFunctions mailer = mailer(false);
		mailer.sendEmailWithAttachments("Files", "see attached", TO, CC, new Vector<String>(Arrays.asList(tmp.getRoot() + "/missing.csv")));
		assertEquals(0, greenMail.getReceivedMessages().length);
		mailer.sendEmailWithAttachments("Files", "see attached", TO, CC, new Vector<String>(Arrays.asList(file("data.csv", "a,b"))));
		MimeMultipart parts = (MimeMultipart) inbox("to1@example.com")[0].getContent();
		assertTrue(parts.getBodyPart(0).isMimeType("text/plain"));
		assertEquals("see attached", parts.getBodyPart(0).getContent());
		assertEquals("data.csv", parts.getBodyPart(1).getFileName());
	}
}

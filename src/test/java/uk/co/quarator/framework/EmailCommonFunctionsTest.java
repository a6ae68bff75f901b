package uk.co.quarator.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Before;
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
		// Runs once when the class loads, so the system property mail.smtp.port already names
		// GreenMail's test SMTP port when the first mailer sends.
		System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
	}

	/**
	 * As a rule it starts a fresh server for each test, so every inbox count begins at zero.
	 */
	@Rule
	public GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP);

	/**
	 * Gives each test its own folder, which is removed afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final List<String> TO = Arrays.asList("to1@example.com", " to2@example.com");
	static final List<String> CC = Arrays.asList("cc@example.com");

	/** The messages in one recipient's mailbox. */
	MimeMessage[] inbox(String address) throws Exception {
		// An address that has received nothing has no user, and then an empty array comes back, so
		// tests can assert a count of zero instead of failing on a lookup.
		GreenMailUser user = greenMail.getManagers().getUserManager().getUserByEmail(address);
		List<MimeMessage> messages = new ArrayList<MimeMessage>();
		if (user != null) {
			for (StoredMessage stored : greenMail.getManagers().getImapHostManager().getInbox(user).getMessages()) {
				messages.add(stored.getMimeMessage());
			}
		}
		return messages.toArray(new MimeMessage[0]);
	}

	/** The login that mail.properties names. */
	@Before
	public void knowTheLogin() {
		greenMail.setUser("jobs@example.com", "jobs", "secret");
	}

	/**
	 * Both the placeholder key and its value carry spaces. The later check for "Dear Ann," shows
	 * that both are trimmed before the template is filled. When defaultEmail is true, the mail
	 * goes to the default list instead of the configured To and Cc lists.
	 */
	EmailCommonFunctions mailer(boolean defaultEmail) throws Exception {
		HashMap<String, String> content = new HashMap<String, String>();
		content.put(" {name} ", " Ann ");
		return new EmailCommonFunctions("mail.properties", content, "templates/notice.html", "Notice", defaultEmail);
	}

	/**
	 * Writes UTF-8 content into a new file in the test's folder and returns its path for use as an
	 * attachment.
	 */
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
	public void eachMailerSignsInWithItsOwnLogin() throws Exception {
		// Loading other settings through a separate instance must not change the login a later
		// mailer signs in with. The send below arrives only if that mailer still uses its own
		// settings.
		new EmailCommonFunctions().setEmailProps("wrong-login-mail.properties");
		mailer(false).sendNonTemplateEmail("signed in");
		assertEquals(1, inbox("to1@example.com").length);
	}

	@Test
	public void sendEmailFillsTheTemplateAndAddsTheLogo() throws Exception {
		// sendEmail fills the template from the content map and builds a multipart body: part 0 is
		// the filled HTML and part 1 is the inline logo with Content-ID <image>. The expected text
		// has the placeholder twice, and both are replaced.
		mailer(false).sendEmail();
		MimeMessage sent = inbox("cc@example.com")[0];
		assertEquals("cc@example.com", sent.getRecipients(Message.RecipientType.CC)[0].toString());
		MimeMultipart parts = (MimeMultipart) sent.getContent();
		assertTrue(((String) parts.getBodyPart(0).getContent()).contains("Dear Ann, your Ann report"));
		assertEquals("<image>", parts.getBodyPart(1).getHeader("Content-ID")[0]);
		assertEquals(1, inbox("to2@example.com").length);
	}

	/** Loads this project's classes and resources, mail.properties and the template from one jar. */
	ClassLoader packaged() throws Exception {
		File jar = tmp.newFile("framework.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (Class<?> type : new Class<?>[] { EmailCommonFunctions.class, getClass() }) {
				// A code source here is a classes folder. Every regular file under it is copied
				// with a forward-slash name relative to that folder, which is the form jar entries
				// use.
				Path root = Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI());
				// The cast lets the stream's iterator method serve as an Iterable, so a for-each
				// loop can walk the stream.
				for (Path f : (Iterable<Path>) Files.walk(root).filter(Files::isRegularFile)::iterator) {
					out.putNextEntry(new JarEntry(root.relativize(f).toString().replace(File.separatorChar, '/')));
					Files.copy(f, out);
				}
			}
		}
		// Classes under uk.co.quarator. are taken from the jar first, not from the parent, so
		// EmailCommonFunctions reads its resources through jar URLs. Every other class still comes
		// from the parent loader.
		return new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith("uk.co.quarator.")) {
					return super.loadClass(name, resolve);
				}
				// findLoadedClass under the class-loading lock stops the same class from being
				// defined twice.
				synchronized (getClassLoadingLock(name)) {
					Class<?> type = findLoadedClass(name);
					return type != null ? type : findClass(name);
				}
			}
			// Looks in the jar before the parent, the reverse of the usual order, so
			// mail.properties, the template and the logo are read from the jar.
			public URL getResource(String name) {
				URL url = findResource(name);
				return url != null ? url : super.getResource(name);
			}
		};
	}

	@Test
	public void sendEmailReadsTemplateAndLogoFromAJar() throws Exception {
		// The jar's class is a different type from the EmailCommonFunctions this test compiled
		// against, so it is built and called through reflection.
		Class<?> type = packaged().loadClass(EmailCommonFunctions.class.getName());
		HashMap<String, String> content = new HashMap<String, String>();
		content.put("{name}", "Ann");
		type.getMethod("sendEmail").invoke(type.getConstructor(String.class, HashMap.class, String.class, String.class, boolean.class)
				.newInstance("mail.properties", content, "templates/notice.html", "Packaged", false));
		MimeMultipart parts = (MimeMultipart) inbox("to1@example.com")[0].getContent();
		assertTrue(((String) parts.getBodyPart(0).getContent()).contains("Dear Ann"));
		// An image/png second part shows that the logo was read from inside the jar.
		assertTrue(parts.getBodyPart(1).isMimeType("image/png"));
	}

	@Test
	public void sendAttachmentsEmailNeedsAFileUnlessSentAlways() throws Exception {
		EmailCommonFunctions mailer = mailer(false);
		// An empty file and a missing file both count as no attachment, so with false nothing is
		// sent.
		Vector<String> none = new Vector<String>(Arrays.asList(file("empty.csv", ""), tmp.getRoot() + "/missing.csv"));
		mailer.sendAttachmentsEmail(none, false);
		assertEquals(0, greenMail.getReceivedMessages().length);
		mailer.sendAttachmentsEmail(new Vector<String>(Arrays.asList(file("data.csv", "a,b"))), false);
		MimeMultipart parts = (MimeMultipart) inbox("to1@example.com")[0].getContent();
		// The attachment is at index 2, after the two parts that sendEmail also builds.
		assertEquals("data.csv", parts.getBodyPart(2).getFileName());
		// true sends even when no file is usable, which makes the second message for to1.
		mailer.sendAttachmentsEmail(none, true);
		assertEquals(2, inbox("to1@example.com").length);
	}

	@Test
	public void sendEmailNotificationReportsAFailureToTheDefaultList() throws Exception {
		EmailCommonFunctions mailer = mailer(false);
		// A good send reaches the given lists once.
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
		// A missing attachment means nothing is sent at all.
		mailer.sendEmailWithAttachments("Files", "see attached", TO, CC, new Vector<String>(Arrays.asList(tmp.getRoot() + "/missing.csv")));
		assertEquals(0, greenMail.getReceivedMessages().length);
		mailer.sendEmailWithAttachments("Files", "see attached", TO, CC, new Vector<String>(Arrays.asList(file("data.csv", "a,b"))));
		MimeMultipart parts = (MimeMultipart) inbox("to1@example.com")[0].getContent();
		// This job sends plain text in part 0 and the file in part 1, with no logo part.
		assertTrue(parts.getBodyPart(0).isMimeType("text/plain"));
		assertEquals("see attached", parts.getBodyPart(0).getContent());
		assertEquals("data.csv", parts.getBodyPart(1).getFileName());
	}
}

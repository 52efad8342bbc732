/*
 * Sends mail through Mailer to an in-process GreenMail SMTP server, started fresh on a free local
 * port for each test, and then reads back what the server received. Each mail has one To and one
 * Cc address, so the server stores two copies and the tests inspect the first. The body comes back
 * as the first part of a multipart message, and an inline image, when given, as the second part.
 */
package com.adventnet.mycomputer.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailerTest {

	private GreenMail smtp;

	@BeforeEach
	void startSmtp() throws Exception {
		int port;
		// Binding port 0 and closing it at once yields a port the OS reported free; the SMTP
		// server then binds it, and the same port is published as the mail.smtp.port system
		// property.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("mail.smtp.port", String.valueOf(port));
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
	}

	@AfterEach
	void stopSmtp() {
		smtp.stop();
	}

	private Mailer mailer(String subject) {
		Mailer mailer = new Mailer();
		mailer.setSmtpServerName("127.0.0.1");
		mailer.setFromAddress("gateway@example.com");
		mailer.setToAddresses("to@example.com");
		mailer.setCcAddresses("cc@example.com");
		mailer.setSubject(subject);
		return mailer;
	}

	private MimeMessage onlyMessage() {
		// Waits up to five seconds for both copies before they are counted.
		smtp.waitForIncomingEmail(5000, 2);
		MimeMessage[] messages = smtp.getReceivedMessages();
		assertEquals(2, messages.length); // one copy for the To and one for the Cc
		return messages[0];
	}

	@Test
	void plainTextMailReachesTheServer() throws Exception {
		Mailer mailer = mailer("Meeting invitation");
		mailer.setLanguage("ENGLISH");
		// The body holds a non-ASCII character, so the assertion also checks that it survives
		// sending unchanged; no image path or content ID is given.
		mailer.send("Join the meeting 214010315 \u00e0 10h", null, null);

		MimeMessage message = onlyMessage();
		assertEquals("Meeting invitation", message.getSubject());
		assertEquals("gateway@example.com", message.getFrom()[0].toString());
		assertEquals("to@example.com", message.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("cc@example.com", message.getRecipients(Message.RecipientType.CC)[0].toString());
		assertEquals("Join the meeting 214010315 \u00e0 10h", ((MimeMultipart) message.getContent()).getBodyPart(0).getContent());
	}

	@Test
	void htmlMailCarriesItsInlineImage(@TempDir Path dir) throws Exception {
		Path image = Files.write(dir.resolve("header.png"), new byte[] {1, 2, 3});
		mailer("Welcome").send("<img src=\"cid:header\">", image.toString(), "header");

		MimeMultipart parts = (MimeMultipart) onlyMessage().getContent();
		assertEquals("<img src=\"cid:header\">", parts.getBodyPart(0).getContent());
		BodyPart inline = parts.getBodyPart(1);
		// The third send argument becomes the part's Content-ID in angle brackets, which the HTML
		// refers to as cid:header.
		assertEquals("<header>", inline.getHeader("Content-ID")[0]);
		assertEquals(Part.INLINE, inline.getDisposition());
		assertArrayEquals(new byte[] {1, 2, 3}, inline.getInputStream().readAllBytes());
	}

	@Test
	void sendWithoutSmtpServerFails() {
		// A Mailer with no SMTP server name must throw IllegalStateException instead of trying to
		// send.
		assertThrows(IllegalStateException.class, () -> new Mailer().send("text", null, null));
	}
}

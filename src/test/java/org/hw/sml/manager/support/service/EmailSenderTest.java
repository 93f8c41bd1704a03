/*
 * Sends mail through an EmailSender that BeanHelper builds from a bean property, into a GreenMail
 * SMTP server on a free local port. One test sends an HTML body with a file attachment to one
 * valid and one invalid address and checks that a single message arrives. The other checks that
 * when no receiver is valid, nothing is sent and the returned id is empty.
 */
package org.hw.sml.manager.support.service;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.hw.sml.support.ioc.BeanHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class EmailSenderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GreenMail greenMail;
	private EmailSender sender;

	@Before
	public void start() throws Exception {
		// Binding port 0 asks the OS for a free port, which is released again so GreenMail can
		// take it.
		java.net.ServerSocket s = new java.net.ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		greenMail.start();
		Properties p = new Properties();
		// The bean is declared as its class plus p- properties; auth is off because the test
		// server needs no login.
		p.setProperty("bean-emailSender", "class=" + EmailSender.class.getName() + ";p-hostServer=127.0.0.1;p-port=" + port
				+ ";p-from=robot@sml.test;p-fromName=robot;p-auth=false");
		BeanHelper.start(p);
		sender = BeanHelper.getBean(EmailSender.class);
	}

	@After
	public void stop() {
		BeanHelper.stop();
		greenMail.stop();
	}

	@Test
	public void sendsAnHtmlMailWithAnAttachment() throws Exception {
		File report = tmp.newFile("report.csv");
		java.nio.file.Files.write(report.toPath(), "a,b".getBytes());
		String id = sender.send("日报", "ops@sml.test,bad-address", "<b>done</b>", Arrays.asList(report.getPath()));
		assertNotEquals("", id);
		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("日报", mails[0].getSubject());
		MimeMultipart mp = (MimeMultipart) mails[0].getContent();
		// Part 0 is the HTML body, and part 1 is the attachment named after the file.
		assertEquals("report.csv", mp.getBodyPart(1).getFileName());
	}

	@Test
	public void noValidReceiverSendsNothing() throws Exception {
		assertEquals("", sender.send("s", "nobody", "m", Collections.<String>emptyList()));
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}

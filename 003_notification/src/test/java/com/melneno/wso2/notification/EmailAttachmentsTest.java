/*
 * Runs EmailAttachments against a GreenMail SMTP server that the rule starts on a free port before
 * each test and stops after it, so each test begins with nothing received. mail builds a message
 * context with the SMTP host and port, the addresses, the subject, an HTML body and an
 * ATTACHMENTS_REQUEST holding Attachment elements inside square brackets, then returns mediate's
 * result. The tests check what GreenMail received: one message per address, with the body part
 * followed by the attachments in request order, or nothing at all when an attachment does not
 * decode or there is no address.
 */
package com.melneno.wso2.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;
import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * EmailAttachments against GreenMail, an SMTP server started on localhost.
 */
public class EmailAttachmentsTest {

	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());

	private boolean mail(String toAddress, String attachments) throws Exception {
		ConfigurationContext configurationContext = ConfigurationContextFactory.createEmptyConfigurationContext();
		SynapseConfiguration synapseConfiguration = new SynapseConfiguration();
		MessageContext context = new Axis2MessageContext(configurationContext.createMessageContext(), synapseConfiguration,
				new Axis2SynapseEnvironment(configurationContext, synapseConfiguration));
		context.setProperty("mail.smtp.host", "localhost");
		// getPort returns an int, so the port is set as an Integer rather than a string.
		context.setProperty("mail.smtp.port", greenMail.getSmtp().getPort());
		context.setProperty("toAddress", toAddress);
		context.setProperty("fromAddress", "noreply@example.edu");
		context.setProperty("subject", "Report");
		context.setProperty("message", "<p>See attached</p>");
		context.setProperty("format", "text/html");
		context.setProperty("ATTACHMENTS_REQUEST", "[" + attachments + "]");
		return new EmailAttachments().mediate(context);
	}

	private static String attachment(String fileName, String binaryData) {
		// fileName and binaryData are concatenated without escaping, so values passed here must
		// not contain XML markup characters.
		return "<Attachment><fileName>" + fileName + "</fileName><binaryData>" + binaryData + "</binaryData></Attachment>";
	}

	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static void assertAttachment(BodyPart part, String fileName, String content) throws Exception {
		assertEquals(fileName, part.getFileName());
		// The part's decoded bytes are compared with the UTF-8 bytes of the text, so the
		// attachment must come back exactly as it was encoded.
		assertArrayEquals(content.getBytes(StandardCharsets.UTF_8), part.getInputStream().readAllBytes());
	}

	@Test
	public void mailReachesEachAddressWithItsAttachments() throws Exception {
		// The two addresses go in one comma-separated string, and each recipient's inbox must end
		// up holding exactly one message.
		assertTrue(mail("a@one.example,b@two.example", "<Attachments>" + attachment("a.txt", base64("alpha"))
				+ attachment("b.csv", base64("1,2")) + "</Attachments>"));
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(2, received.length);
		for (String address : new String[] { "a@one.example", "b@two.example" }) {
			assertEquals(1, greenMail.getManagers().getImapHostManager()
					.getInbox(greenMail.getUserManager().getUserByEmail(address)).getMessageCount());
		}
		MimeMultipart multipart = (MimeMultipart) received[0].getContent();
		// Three parts are expected: the HTML message first, then a.txt and b.csv in the order of
		// the request.
		assertEquals(3, multipart.getCount());
		assertTrue(multipart.getBodyPart(0).isMimeType("text/html"));
		assertAttachment(multipart.getBodyPart(1), "a.txt", "alpha");
		assertAttachment(multipart.getBodyPart(2), "b.csv", "1,2");
	}

	@Test
	public void attachmentThatIsNotBase64StopsTheMail() throws Exception {
		// The middle attachment is not valid base64, and the test expects false and no mail at
		// all, not a mail carrying only the two good attachments.
		assertFalse(mail("a@example.edu", "<Attachments>" + attachment("a.txt", base64("alpha"))
				+ attachment("bad.bin", "not base64!") + attachment("c.txt", base64("gamma")) + "</Attachments>"));
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	public void noAddressSendsNothing() throws Exception {
		// A null toAddress with an empty Attachments element must return false and leave the
		// server with nothing received.
		assertFalse(mail(null, "<Attachments/>"));
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}

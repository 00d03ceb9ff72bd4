/*
 * Synapse mediator that sends one email per message, built from message-context properties: SMTP
 * settings with fallbacks, comma-separated recipients, sender, subject, body text and its MIME
 * type, and an XML attachment list. mediate calls sendMailWithAttachment, which builds the
 * session, adds the body as the first MIME part, unmarshals the attachment XML into Attachments,
 * and adds one Base64-decoded part per Attachment before sending. If anything throws while the
 * mail is built or sent, mediate returns false.
 */
package com.melneno.wso2.notification;

import com.melneno.wso2.notification.model.Attachments;

import java.io.StringReader;
import java.util.Base64;
import java.util.Date;
import java.util.Objects;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

public class EmailAttachments extends AbstractMediator {
	private static final Log log = LogFactory.getLog(EmailAttachments.class);
	private String host;
	private String port;
	private String userName;
	private String password;

	/**
	 * Returns false when sending fails, which stops the mediation flow; the failure is printed to
	 * stdout.
	 */
	@Override
	public boolean mediate(MessageContext context) {

		// A required property that is absent makes toString throw NullPointerException, which the
		// last branch catches. All three branches print the same output and return false.
		try {
			sendMailWithAttachment(context);
			System.out.println("message sent");
		} catch (AddressException e) {
			e.printStackTrace();
			System.out.println("message not sent");
			System.out.println(e.toString());
			return false;
		} catch (MessagingException e) {
			e.printStackTrace();
			System.out.println("message not sent");
			System.out.println(e.toString());
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("message not sent");
			System.out.println(e.toString());
			return false;
		}

		// This is reached only after Transport.send returns without throwing, so the flow
		// continues.
		return true;
	}

	private void sendMailWithAttachment(MessageContext messageContext) throws AddressException, MessagingException {

		// Objects.toString with a null default keeps an absent property as null, and that null
		// selects the fallback values set below.
		String smtpHost = Objects.toString(messageContext.getProperty("mail.smtp.host"), null);
		String smtpPort = Objects.toString(messageContext.getProperty("mail.smtp.port"), null);
		String smtpUser = Objects.toString(messageContext.getProperty("mail.smtp.user"), null);
		String smtpPassword = Objects.toString(messageContext.getProperty("mail.smtp.password"), null);

		Properties properties = new Properties();

		if (null!=smtpHost){
			properties.put("mail.smtp.host",smtpHost);
		}else{
			// Each fallback applies on its own, so a context that gives only a host still uses
			// port 25.
			properties.put("mail.smtp.host", "smtp.mailhost.example");
		}
		if (null!=smtpPort){
			properties.put("mail.smtp.port",smtpPort);
		}else{
			properties.put("mail.smtp.port", "25");
		}
		if (null!=smtpUser){
			properties.put("mail.user",smtpUser);
		}else{
			// A missing user or password becomes an empty string rather than being left out.
			properties.put("mail.user", "");
		}
		if (null!=smtpPassword){
			properties.put("mail.password",smtpPassword);
		}else{
			properties.put("mail.password", "");
		}

		properties.put("mail.smtp.auth", "false");
		properties.put("mail.smtp.starttls.enable", "true");

		String toAddress = messageContext.getProperty("toAddress").toString();
		String[] toAddressArray = toAddress.split(",");
		InternetAddress toAddresses[] = new InternetAddress[toAddressArray.length];
		int cntr = 0;

		for (String addr : toAddressArray) {
			toAddresses[cntr] = new InternetAddress(addr);
			cntr++;
		}
		String fromAddress = messageContext.getProperty("fromAddress").toString();
		String subject = messageContext.getProperty("subject").toString();
		String message = messageContext.getProperty("message").toString();
		// format is the MIME type passed to setContent for the body, for example text/plain or
		// text/html.
		String format = messageContext.getProperty("format").toString();

		// Once the brackets are stripped, this text must be XML with an Attachments root element.
		String xml = messageContext.getProperty("ATTACHMENTS_REQUEST").toString();

		// Remove square brackets from the attachments payload
		xml = xml.replace("[", "").replace("]", "");

		log.info("toAddress: "+toAddress);
		log.info("fromAddress: "+fromAddress);
		log.info("subject: "+subject);
		log.info("message: "+message);
		log.info("attachments: "+xml);
		Session session = Session.getInstance(properties);
		Message msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(fromAddress));
		msg.setRecipients(Message.RecipientType.TO, toAddresses);
		msg.setSubject(subject);
		msg.setSentDate(new Date());

		MimeBodyPart messageBodyPart = new MimeBodyPart();
		// The body part is added first, so it stays ahead of every attachment in the multipart.
		messageBodyPart.setContent(message, format);
		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(messageBodyPart);

		
		// Any attachment parse or decode error is logged and rethrown, so the mail is not sent
		// without its attachments.
		try {
			StringReader sr = new StringReader(xml);
			log.info("sr:::::"+sr.toString());
			JAXBContext jaxbContext = JAXBContext.newInstance(Attachments.class);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			XMLInputFactory inputFactory = XMLInputFactory.newFactory();
			// Both switches are set before createXMLStreamReader because the factory applies them
			// only to readers it creates afterward.
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(sr);
			// Malformed XML or a root element other than Attachments throws here, and the catch
			// below handles it.
			Attachments attachments = (Attachments) unmarshaller.unmarshal(xmlReader); 
			log.info("Attachments size: "+attachments.getAttachment().size());
			
			// For example, an Attachment with fileName notes.txt and binaryData aGk= yields a
			// two-byte part named notes.txt. An empty Attachments element gives no parts, and the
			// mail goes out with the body only.
			for (int i = 0; i < attachments.getAttachment().size(); i++) {
				String fileName = attachments.getAttachment().get(i).getFileName();
				String binaryData = attachments.getAttachment().get(i).getBinaryData();
				log.info("FileName: "+fileName);
				log.info("Binary Data: "+binaryData);

				MimeBodyPart attachPart = new MimeBodyPart();
				
				// binaryData must be plain Base64; line breaks or other characters outside the
				// alphabet throw IllegalArgumentException, and the mail is not sent.
				byte[] dataBytes = Base64.getDecoder().decode(binaryData);

				log.info("decoded: "+new String(dataBytes));
				
				// Every part is typed application/octet-stream, whatever the file name suggests.
				DataSource ds = new ByteArrayDataSource(dataBytes, "application/octet-stream");

				attachPart.setDataHandler(new DataHandler(ds));
				attachPart.setFileName(fileName);
				multipart.addBodyPart(attachPart);
			}
		}catch(Exception e) {
			e.printStackTrace();
			log.error(e);
			// Wrapping the error in MessagingException fits the method's throws clause and sends
			// the failure to mediate's MessagingException branch.
			throw new MessagingException("Attachments could not be added", e);
		}
		// Transport.send opens the connection using the session properties built above.
		msg.setContent(multipart);
		Transport.send(msg);
	}

	/**
	 * These accessors only read and set the fields; sendMailWithAttachment takes its SMTP settings
	 * from the message context instead.
	 */
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}

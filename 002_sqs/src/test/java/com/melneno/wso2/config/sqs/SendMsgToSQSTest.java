/*
 * Runs SendMsgToSQS against an ElasticMQ server that is started once for the class on a free
 * localhost port, and reads the results through a separate SDK client pointed at the same
 * endpoint. send builds a fresh message context with the credentials, region, queue service URL,
 * queue name, body and group ID as properties, then returns mediate's result. The tests then
 * receive from the queues to see whether the body arrived and, for a FIFO queue, whether the group
 * came through. send also asserts that mediate leaves the SDK reaper's count of registered clients
 * unchanged.
 */
package com.melneno.wso2.config.sqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.http.IdleConnectionReaper;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;

/**
 * SendMsgToSQS against ElasticMQ, an SQS-compatible server started on localhost.
 */
public class SendMsgToSQSTest {

	private static SQSRestServer server;
	private static String queueServiceUrl;
	private static AmazonSQS sqs;

	@BeforeClass
	public static void startElasticMQ() {
		// withDynamicPort picks a free port, so the actual port is read from the started server
		// before the endpoint is built.
		server = SQSRestServerBuilder.withInterface("localhost").withDynamicPort().start();
		String endpoint = "http://localhost:" + server.waitUntilStarted().localAddress().getPort();
		// The mediator is given this base together with the queue name rather than a full queue
		// URL.
		queueServiceUrl = endpoint + "/000000000000/";
		// Static credentials and an explicit endpoint keep this client from searching the
		// environment for credentials or region.
		sqs = AmazonSQSClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("x", "x")))
				.withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1")).build();
	}

	@AfterClass
	public static void stopElasticMQ() {
		server.stopAndWait();
	}

	private static boolean send(String queueName, String message, String messageGroupId) throws Exception {
		ConfigurationContext configurationContext = ConfigurationContextFactory.createEmptyConfigurationContext();
		SynapseConfiguration synapseConfiguration = new SynapseConfiguration();
		MessageContext context = new Axis2MessageContext(configurationContext.createMessageContext(), synapseConfiguration,
				new Axis2SynapseEnvironment(configurationContext, synapseConfiguration));
		context.setProperty("ACCESS_KEY", "x");
		context.setProperty("SECRET_ACCESS_KEY", "x");
		context.setProperty("REGION", "us-east-1");
		context.setProperty("QUEUE_SERVICE_URL", queueServiceUrl);
		context.setProperty("queueName", queueName);
		context.setProperty("message", message);
		context.setProperty("messageGroupId", messageGroupId);
		// The SDK's reaper holds the connection pool of each client that is not shut down.
		Method openClients = IdleConnectionReaper.class.getDeclaredMethod("size");
		// size is private and static, so it is made accessible and invoked with a null target;
		// reading it before and after mediate shows a client left open as one more entry.
		openClients.setAccessible(true);
		Object clients = openClients.invoke(null);
		boolean sent = new SendMsgToSQS().mediate(context);
		assertEquals("the mediator's client is shut down", clients, openClients.invoke(null));
		return sent;
	}

	private static List<Message> receive(String queueUrl) {
		// Waiting up to one second for up to ten messages gives the server time to deliver and
		// would also reveal a duplicate send; the All attributes are needed for MessageGroupId to
		// come back.
		return sqs.receiveMessage(new ReceiveMessageRequest(queueUrl).withAttributeNames("All")
				.withMaxNumberOfMessages(10).withWaitTimeSeconds(1)).getMessages();
	}

	@Test
	public void standardQueueReceivesTheMessage() throws Exception {
		String queueUrl = sqs.createQueue("orders").getQueueUrl();
		assertTrue(send("orders", "order 42", null));
		List<Message> messages = receive(queueUrl);
		assertEquals(1, messages.size());
		assertEquals("order 42", messages.get(0).getBody());
	}

	@Test
	public void fifoQueueReceivesTheMessageInItsGroup() throws Exception {
		// SQS requires a FIFO queue's name to end in .fifo and the FifoQueue attribute to be set
		// when the queue is created.
		String queueUrl = sqs.createQueue(new CreateQueueRequest("orders.fifo").addAttributesEntry("FifoQueue", "true"))
				.getQueueUrl();
		// Messages to a FIFO queue need a group ID, which send passes as messageGroupId.
		assertTrue(send("orders.fifo", "order 43", "customer-7"));
		List<Message> messages = receive(queueUrl);
		assertEquals(1, messages.size());
		assertEquals("order 43", messages.get(0).getBody());
		assertEquals("customer-7", messages.get(0).getAttributes().get("MessageGroupId"));
	}

	@Test
	public void missingQueueStopsTheSequence() throws Exception {
		sqs.createQueue("audit");
		// No queue named missing exists, so mediate must return false; every queue on the server
		// is then read to confirm the body was not sent anywhere else.
		assertFalse(send("missing", "order 44", null));
		for (String queueUrl : sqs.listQueues().getQueueUrls()) {
			for (Message message : receive(queueUrl)) {
				assertNotEquals("order 44", message.getBody());
			}
		}
	}
}

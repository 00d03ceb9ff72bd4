/*
 * Sends one message to an Amazon SQS queue from a Synapse mediation flow, taking the credentials,
 * region, queue location, body and group id from message-context properties. The queue URL is the
 * base service URL plus the queue name, and names containing ".fifo" get the extra FIFO fields.
 * The result of the send is logged, and the return value reports whether it succeeded.
 */
package com.melneno.wso2.config.sqs;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;

import java.security.SecureRandom;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

public class SendMsgToSQS extends AbstractMediator { 
	private static final Log log = LogFactory.getLog(SendMsgToSQS.class); 
	/**
	 * Each property is cast to String, so a value of another type throws ClassCastException before
	 * any AWS call is made.
	 */
	public boolean mediate(MessageContext context) { 

		String AWS_Access_Key_Id = (String)context.getProperty("ACCESS_KEY");
		String AWS_Secret_Access_Key = (String)context.getProperty("SECRET_ACCESS_KEY");
		String REGION = (String)context.getProperty("REGION");
		String QueueServiceURL = (String)context.getProperty("QUEUE_SERVICE_URL");
		String queueName = (String)context.getProperty("queueName");
		String message = (String)context.getProperty("message");
		String messageGroupId = (String)context.getProperty("messageGroupId");

		log.debug("AWS_Access_Key_Id from class mediator: " + AWS_Access_Key_Id);
		// The secret is logged as null when it is absent and as four asterisks otherwise.
		log.debug("AWS_Secret_Access_Key from class mediator: " + (AWS_Secret_Access_Key == null ? null : "****"));
		log.debug("QueueServiceURL from class mediator: " + QueueServiceURL);
		log.debug("Region: " + REGION);
		log.debug("queueName from class mediator: " + queueName);
		log.debug("message from class mediator: " + message);
		log.debug("messageGroupId from class mediator: " + messageGroupId);

		BasicAWSCredentials awsCreds = new BasicAWSCredentials(AWS_Access_Key_Id, AWS_Secret_Access_Key);
		// A new client is built on every call, using the credentials and region of this message,
		// and shut down when the call ends.
		AmazonSQS sqs = AmazonSQSClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(awsCreds))
				.withRegion(REGION)
				.build();

		log.debug("===========================================");
		log.debug("Getting Started with Amazon SQS");
		log.debug("===========================================\n");

		try {

			// This is plain concatenation, so the base URL must end with a separator: "base/" plus
			// "orders.fifo" gives "base/orders.fifo".
			String myQueueUrl = QueueServiceURL + queueName;
			SendMessageRequest sendMessageRequest = new SendMessageRequest(myQueueUrl, message);
			
			// FIFO queues need a group id and a deduplication id
			if (queueName.contains(".fifo")) {
				sendMessageRequest.setMessageGroupId(messageGroupId);
				long sysTime = System.currentTimeMillis();
				SecureRandom random = new SecureRandom();
				int num = random.nextInt(100000);
				// The id is the random number (0 to 99999) followed by the epoch milliseconds, for
				// example 42 and 1700000000000 give "421700000000000", so a resend of the same
				// body still gets a new id.
				sendMessageRequest.setMessageDeduplicationId(num+Long.toString(sysTime));
			}
						
			SendMessageResult sendMessageResult = sqs.sendMessage(sendMessageRequest);
			// SQS returns a sequence number only for FIFO queues, so for standard queues this is
			// null and the log line shows "null".
			String sequenceNumber = sendMessageResult.getSequenceNumber();
			String messageId = sendMessageResult.getMessageId();
			log.info("SendMessage succeed with messageId " + messageId + ", sequence number " + sequenceNumber + "\n");

		} catch (AmazonServiceException ase) {
			log.error("Caught an AmazonServiceException, which means your request made it "
					+ "to Amazon SQS, but was rejected with an error response" + " for some reason.");
			log.error("Queue Name:       " + queueName);
			log.error("Error Message:    " + ase.getMessage());
			log.error("HTTP Status Code: " + ase.getStatusCode());
			log.error("AWS Error Code:   " + ase.getErrorCode());
			log.error("Error Type:       " + ase.getErrorType());
			log.error("Request ID:       " + ase.getRequestId());
			ase.printStackTrace();
			return false;
		} catch (AmazonClientException ace) {
			log.error("Caught an AmazonClientException, which means the client encountered "
					+ "a serious internal problem while trying to communicate with SQS, such "
					+ "as not being able to access the network.");
			log.error("Queue Name:    " + queueName);
			log.error("Error Message: " + ace.getMessage());
			ace.printStackTrace();
			return false;
		} finally {
			// Runs after success and after both failure returns, so the client is released on
			// every path.
			sqs.shutdown();
		}
		// A failed send returns false above, which stops the mediation flow.
		return true; 
	}
}

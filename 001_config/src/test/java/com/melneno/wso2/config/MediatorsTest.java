/*
 * Checks two mediators on messages built by TestMessages. With DedupAQMessagesMediator, the flags
 * depend on which pidm values the same instance has already seen; with APIServiceLogMediator, the
 * test checks the service log it sets from the SYNAPSE_REST_API property.
 */
package com.melneno.wso2.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.apache.commons.logging.LogFactory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.junit.Test;

public class MediatorsTest {

	/**
	 * Every message is an AQ message of institution UNI; only pidm and integration vary, and each
	 * call to mediate must return true.
	 */
	private MessageContext mediate(DedupAQMessagesMediator mediator, String pidm, String integration) throws Exception {
		MessageContext context = TestMessages.newMessage("ObjectIdentifier", "AQ", "pidm", pidm,
				"institution", "UNI", "integration", integration);
		assertTrue(mediator.mediate(context));
		return context;
	}

	@Test
	public void repeatedPidmIsFlaggedPerInstitutionAndIntegration() throws Exception {
		DedupAQMessagesMediator mediator = new DedupAQMessagesMediator();
		mediator.init(TestMessages.environment);
		mediate(mediator, "101", "ADMISSIONS");
		mediate(mediator, "102", "ADMISSIONS");
		// On the third message, 101 has been seen before under UNI and ADMISSIONS, so its flag is
		// Y, while 102 carries N; each flag is a property named after its pidm.
		MessageContext third = mediate(mediator, "101", "ADMISSIONS");
		assertEquals("Y", third.getProperty("101"));
		assertEquals("N", third.getProperty("102"));
		// The same pidm under FINANCE counts as new, so the history is kept per institution and
		// integration.
		assertEquals("N", mediate(mediator, "101", "FINANCE").getProperty("101"));
	}

	@Test
	public void apiServiceLogIsNamedAfterTheApi() throws Exception {
		MessageContext context = TestMessages.newMessage("SYNAPSE_REST_API", "OrdersAPI");
		assertTrue(new APIServiceLogMediator().mediate(context));
		// The expected log is the one named API_LOGGER. followed by the API name, here OrdersAPI.
		assertSame(LogFactory.getLog("API_LOGGER.OrdersAPI"), ((Axis2MessageContext) context).getServiceLog());
	}
}

/*
 * Builds message contexts the way the engine hands them to mediators. All of them share one empty
 * Axis2 configuration context, one SynapseConfiguration and one Synapse environment, which are
 * created once when the class loads. Tests pass environment to init and call newMessage once for
 * each message.
 */
package com.melneno.wso2.config;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.SynapseEnvironment;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;

/**
 * Messages as the engine hands them to a mediator: an Axis2MessageContext in a Synapse environment.
 */
final class TestMessages {
	static ConfigurationContext configurationContext;
	static SynapseConfiguration synapseConfiguration = new SynapseConfiguration();
	static SynapseEnvironment environment;

	static {
		// A static initializer cannot throw checked exceptions, so a failure here is rethrown
		// unchecked and the class fails to load.
		try {
			configurationContext = ConfigurationContextFactory.createEmptyConfigurationContext();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		environment = new Axis2SynapseEnvironment(configurationContext, synapseConfiguration);
	}

	static MessageContext newMessage(String... properties) throws Exception {
		MessageContext context = new Axis2MessageContext(configurationContext.createMessageContext(),
				synapseConfiguration, environment);
		// Arguments are read as name, value pairs: newMessage("a", "1", "b", "2") sets a=1 and
		// b=2, while an odd count throws ArrayIndexOutOfBoundsException when it reaches the last
		// name.
		for (int i = 0; i < properties.length; i += 2) {
			context.setProperty(properties[i], properties[i + 1]);
		}
		return context;
	}
}

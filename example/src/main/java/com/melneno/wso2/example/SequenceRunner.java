/*
 * Hosts a Synapse sequence outside the server so that mediators can be tried by hand. One empty
 * Axis2 configuration context, one SynapseConfiguration and one environment are shared by the
 * sequence and every message. SequenceMediatorFactory builds the sequence from the file's XML,
 * init runs before the first input line and destroy after standard input ends, so state that
 * mediators set up in init carries across all lines. Each line becomes a new message with an empty
 * SOAP 1.1 envelope, and its properties are printed sorted by name.
 */
package com.melneno.wso2.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.config.xml.SequenceMediatorFactory;
import org.apache.synapse.core.SynapseEnvironment;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;
import org.apache.synapse.mediators.base.SequenceMediator;

/**
 * Does the host's part for the example: reads the sequence file named by the first argument, calls
 * init once, then mediates one message for each line of standard input, whose
 * <code>key=value</code> pairs, separated by <code>;</code>, become its properties. Prints mediate's
 * result and every property of the message.
 */
public class SequenceRunner {

	public static void main(String[] args) throws Exception {
		ConfigurationContext configurationContext = ConfigurationContextFactory.createEmptyConfigurationContext();
		SynapseConfiguration synapseConfiguration = new SynapseConfiguration();
		SynapseEnvironment environment = new Axis2SynapseEnvironment(configurationContext, synapseConfiguration);
		OMElement xml = AXIOMUtil.stringToOM(Files.readString(Path.of(args[0])));
		// createMediator returns a Mediator, so the cast throws ClassCastException if the file's
		// root element builds some other mediator type; the empty Properties give the factory no
		// extra settings.
		SequenceMediator sequence = (SequenceMediator) new SequenceMediatorFactory().createMediator(xml, new Properties());
		sequence.init(environment);

		BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line = lines.readLine(); line != null; line = lines.readLine()) {
			org.apache.axis2.context.MessageContext axis2Context = configurationContext.createMessageContext();
			// A freshly created Axis2 context has no envelope, so each message gets an empty
			// default SOAP 1.1 envelope.
			axis2Context.setEnvelope(OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope());
			MessageContext context = new Axis2MessageContext(axis2Context, synapseConfiguration, environment);
			for (String pair : line.split(";")) {
				// eq > 0 skips pairs that have no = or that start with it, so an empty key is
				// never set; the key is trimmed but the value is kept as written, so a=b=c sets a
				// to b=c, and an empty line yields a message with no properties.
				int eq = pair.indexOf('=');
				if (eq > 0) {
					context.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1));
				}
			}
			System.out.println("mediate: " + sequence.mediate(context));
			// The keys are copied into a TreeSet to print them in sorted order, and each key is
			// cast because getProperty takes a String.
			for (Object key : new TreeSet<Object>(context.getPropertyKeySet())) {
				System.out.println("  " + key + " = " + context.getProperty((String) key));
			}
		}
		sequence.destroy();
	}
}

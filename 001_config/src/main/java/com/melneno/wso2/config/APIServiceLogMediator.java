package com.melneno.wso2.config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * Mediator that sets a separate service logger for each API. The logger
 * is named API_LOGGER.&lt;api name&gt;, so API related information is only
 * written to a separate log if appenders are attached to that logger.
 */
public class APIServiceLogMediator extends AbstractMediator {
    
    /**
     * Returns true so the message always continues down the sequence, whatever the logger lookup
     * does.
     */
    public boolean mediate(MessageContext context) {
        this.setServiceLogger(context);   // sets the per-API service logger
        return true;
    }
    
    /**
     * Get the API name, construct the logger name, and set into the axis message context
     * the logger to be used for the service log file
     * 
     * @param context
     * @return always false
     */
    public boolean setServiceLogger(MessageContext context) {
        // If the property is absent the logger is named API_LOGGER.null, so every such message
        // shares one log.
        String apiName = (String) context.getProperty("SYNAPSE_REST_API");
        Log serviceLog = LogFactory.getLog("API_LOGGER." + apiName);
        ((Axis2MessageContext) context).setServiceLog(serviceLog);
        // The return value is ignored by mediate; it only sets the logger as a side effect.
        return false;
    }

}

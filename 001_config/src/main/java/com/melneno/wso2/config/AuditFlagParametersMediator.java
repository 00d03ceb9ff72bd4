package com.melneno.wso2.config;

import com.melneno.wso2.config.model.Config;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;

import org.apache.synapse.ManagedLifecycle;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.SynapseEnvironment;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * Mediator for Loading the audit flags of an institution. Uses ConfigDao to load
 * them, which in turn uses a JNDI datasource to retrieve configuration. This class
 * supports Caching.<br/>
 * <br/>
 * <h4>Usage</h4> To load the audit flags, the mediator needs the parameter
 * <code>INSTITUTION</code> to be set on the message context.
 */
public class AuditFlagParametersMediator extends AbstractMediator implements ManagedLifecycle {

	/**
	 * Property name read from the message context; each Config row's key becomes another property
	 * name.
	 */
	public static String INSTITUTION_PROP = "INSTITUTION";

	/**
	 * Built in init; mediate before init would throw NullPointerException, which is caught and
	 * returns false.
	 */
	public Cache<String, List<Config>> configCache;
	
	/**
	 * Load the audit flags for the given <code>INSTITUTION</code>
	 * 
	 * @param context
	 *            The Current Mediation Context.
	 */
	public boolean mediate(MessageContext context) {
		long start = System.currentTimeMillis();
		String institution = (String) context.getProperty(INSTITUTION_PROP);
		try {
			// Returns null when the lookup fails, which stops the sequence like any other error.
			List<Config> configs = this.getConfig(institution);
			if (configs == null) {
				return false;
			}
			if (!configs.isEmpty()) {
				for (Config config : configs) {
					// Each flag overwrites any existing property of the same name on the context.
					context.setProperty(config.getKey(), config.getValue());
				}
			}
		} catch (Exception e) {
			log.error("Error While Querying Properties for institute " + institution, e);
			// Returning false stops the mediation sequence for this message.
			return false;
		}
		long end = System.currentTimeMillis();
		log.info("Time Taken for Querying for institute:" + institution + ":" + (end - start));
		return true;
	}

	public void init(SynapseEnvironment synapseEnvironment) {
		log.info("AuditFlagParametersMediator:init");
		try {
			// A naming failure here is only logged; ConfigDao retries the lookup on first use.
			ConfigDao.initDataSource(ConfigDao.JNDI_NAME);
		} catch (NamingException e) {
			log.error("AuditFlagParametersMediator:init:::Error While initializing DataSource", e);
			e.printStackTrace();
		}
		// Entries live ten minutes, so a changed audit flag can take up to ten minutes to show; at
		// most 150 institutions are held.
		configCache = CacheBuilder.newBuilder().concurrencyLevel(300).maximumSize(150)
				.expireAfterWrite(10, TimeUnit.MINUTES).build();
	}

	public void destroy() {
		log.info("AuditFlagParametersMediator:destroy");
	}

	/**
	 * Retrieve the audit flags for the given institution, from the Config
	 * DataSource and return in a List of Config Objects. It has support for
	 * caching the values in memory.
	 * 
	 * @param pinstitution
	 * @return the audit flags, or null on error
	 */
	public List<Config> getConfig(String pinstitution) {
		// A null institution gives the key "null-auditflag", cached like any other.
		String key = pinstitution + "-" + "auditflag";
		try {
			List<Config> configs = configCache.getIfPresent(key);
			if (configs == null) {
				log.debug("Cache Not Hit. Querying Properties for institution: " + pinstitution);
				configs = ConfigDao.getAuditFlag(pinstitution);
				// An empty list is cached too, so an institution with no rows is not queried again
				// until expiry.
				configCache.put(key, configs);
			} else {
				log.debug("Cache Hit for: " + key);
			}
			log.debug("Config Properties Returned:" + configs);
			return configs;
		} catch (Exception e) {
			log.error("Error While Querying Properties for institution" + pinstitution, e);
			return null;
		}
	}

}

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
 * Mediator for Loading Parameters. Uses ConfigDao to load parameters, which in
 * turn uses a JNDI datasource to retrieve configuration. This class supports
 * Caching.<br/>
 * <br/>
 * <h4>Usage</h4> To load parameters, the framework needs two parameters
 * <code>INTEGRATION</code> and <code>INSTITUTION</code>. Therefore this mediator
 * needs to be called with these two parameters set on the message context.
 */
public class ConfigParametersMediator extends AbstractMediator implements ManagedLifecycle {
	
	/**
	 * Both properties must be set; missing ones become "null" in the cache key and query.
	 */
	public static String INTEGRATION_PROP = "INTEGRATION";
	public static String INSTITUTION_PROP = "INSTITUTION";

	public Cache<String, List<Config>> configCache;
	
	/**
	 * Load Configuration Parameters for the given <code>INTEGRATION</code> and
	 * <code>INSTITUTION</code>
	 * 
	 * @param context
	 *            The Current Mediation Context.
	 */
	public boolean mediate(MessageContext context) {
		long start = System.currentTimeMillis();
		String integration = (String) context.getProperty(INTEGRATION_PROP);
		String institution = (String) context.getProperty(INSTITUTION_PROP);
		log.debug("Querying Properties for " + integration + " - " + institution);
		try {
			List<Config> configs = this.getConfig(institution,
					integration);
			if (configs == null) {
				return false;
			}
			if (!configs.isEmpty()) {
				for (Config config : configs) {
					context.setProperty(config.getKey(), config.getValue());
				}
			}
		} catch (Exception e) {
			log.error("Error While Querying Properties " + integration + " - " + institution, e);
			return false;
		}
		long end = System.currentTimeMillis();
		log.info("Time Taken for Querying:" + integration + " - " + institution + ":" + (end - start));
		return true;
	}

	public void init(SynapseEnvironment synapseEnvironment) {
		log.info("ConfigParametersMediator:init");
		try {
			ConfigDao.initDataSource(ConfigDao.JNDI_NAME);
		} catch (NamingException e) {
			log.error("ConfigParametersMediator:init:::Error While initializing DataSource", e);
			e.printStackTrace();
		}
		// Two-minute expiry: a changed config row reaches messages within at most two minutes.
		configCache = CacheBuilder.newBuilder().concurrencyLevel(300).maximumSize(150)
				.expireAfterWrite(2, TimeUnit.MINUTES).build();
	}

	public void destroy() {
		log.info("ConfigParametersMediator:destroy");
	}

	/**
	 * Retrieve Config Values for the given institute, integration from the Config
	 * DataSource and return in a List of Config Objects. It has support for
	 * caching the values in memory.
	 * 
	 * @param pinstitution
	 * @param integration
	 * @return the config values, or null on error
	 */
	public List<Config> getConfig(String pinstitution, String integration) {
		// Key "inst-intg"; an institution containing "-" can collide with another pair, e.g.
		// "a-b"+"c" and "a"+"b-c".
		String key = pinstitution + "-" + integration;
		try {
			List<Config> configs = configCache.getIfPresent(key);
			if (configs == null) {
				log.debug("Cache Not Hit. Querying Properties for " + integration + " - " + pinstitution);
				configs = ConfigDao.getConfig(pinstitution, integration);
				// Empty results are cached as well, avoiding repeated queries for unknown pairs.
				configCache.put(key, configs);
			} else {
				log.debug("Cache Hit for: " + key);
			}



			log.debug("Config Properties Returned:" + configs);
			return configs;
		} catch (Exception e) {
			log.error("Error While Querying Properties " + integration + " - "
					+ pinstitution, e);
			return null;
		}
	}

}

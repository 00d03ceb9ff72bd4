package com.melneno.wso2.config;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.synapse.ManagedLifecycle;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.SynapseEnvironment;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * Mediator that keeps the PIDMs seen per institution and integration in an
 * in-memory cache and sets a Y/N flag property for each cached PIDM.<br/>
 * <br/>
 * <h4>Usage</h4> The mediator reads the properties <code>ObjectIdentifier</code>,
 * <code>pidm</code>, <code>institution</code> and <code>integration</code>
 * from the message context.
 */
public class DedupAQMessagesMediator extends AbstractMediator implements ManagedLifecycle {
	
	public static String OBJECT_IDENTIFIER = "ObjectIdentifier";
	public static String PIDM = "pidm";
	public static String INSTITUTION = "institution";
	public static String INTEGRATION = "integration";

	/**
	 * One map per institution and integration, mapping each PIDM to "Y" or "N".
	 */
	public Cache<String, ConcurrentHashMap<String, String>> dedupConfigCache;
	
	/**
	 * Set the cached PIDM flags for the given <code>integration</code> and
	 * <code>institution</code> as properties.
	 * 
	 * @param context
	 *            The Current Mediation Context.
	 */
	public boolean mediate(MessageContext context) {
		long start = System.currentTimeMillis();
		String objectIdentifier = (String) context.getProperty(OBJECT_IDENTIFIER);
		String pidm = (String) context.getProperty(PIDM);
		String institution = (String) context.getProperty(INSTITUTION);
		String integration = (String) context.getProperty(INTEGRATION);
		
		log.info("Querying PIDMs for " + integration + " - " + institution);
		try {
			ConcurrentHashMap<String, String> configs = this.getConfig(objectIdentifier,pidm,institution,integration);
			// configs is dereferenced before the null check below, so a null result throws and
			// returns false.
			log.info("----Printing cached data-----"+configs.toString());
			if (configs != null && !configs.isEmpty()) {
				for (Map.Entry<String, String> entryconfig : configs.entrySet()) {
					log.info("----Setting pidm key---- "+entryconfig.getKey()+" ----Setting pidm value---- "+entryconfig.getValue());
					// Every cached PIDM is set as a property, not only the current one.
					context.setProperty(entryconfig.getKey(), entryconfig.getValue());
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
		log.info("DedupAQMessagesMediator:init");
		// Entries expire one minute after the last put; each call re-puts the map, so an active
		// key keeps renewing.
		dedupConfigCache = CacheBuilder.newBuilder().concurrencyLevel(80).maximumSize(160)
				.expireAfterWrite(1, TimeUnit.MINUTES).build();
	}

	public void destroy() {
		log.info("DedupAQMessagesMediator:destroy");
	}

	/**
	 * Look up the PIDM flags cached for the given institute and integration,
	 * add the given Pidm if it is not cached yet and return them in a
	 * ConcurrentHashMap.
	 * 
	 * @param objectIdentifier
	 * @param pidm
	 * @param pinstitution
	 * @param integration
	 * @return the cached PIDM flags, or null on error
	 */
	public synchronized ConcurrentHashMap<String, String> getConfig(String objectIdentifier,String pidm,String pinstitution, String integration) {
		//Construct a Cache keys -  using instituition and integration
		String key = pinstitution + "-" + integration;
		log.info("Key is: " +key);
		
	     final Thread currentThread = Thread.currentThread();

	        log.info("Executing thread : " + currentThread.getName() + " pidm===>" + pidm);
	        log.info("id of the thread is " + currentThread.getId() +" pidm===>" + pidm);
		try {
			log.info("----Inside Get Config-----");
			ConcurrentHashMap<String, String> configs = dedupConfigCache.getIfPresent(key);
			// An existing but empty map is treated as a miss and replaced by a new map.
			if (configs!=null  && !configs.isEmpty()) {
				/*Check if cache has pidm + status Y or N
				 */
				log.info("Cache Not Empty for pidm "+ pidm);
				// "Y" means this PIDM was already in the map; the flag is stored, so a repeated
				// PIDM turns to "Y".
				String existsOrNot = (configs.containsKey(pidm)) ? "Y" : "N";
				log.info("Cache for pidm: " + pidm + " has flag value " + existsOrNot );
				// The flag is written into the shared cached map, visible to all threads using the
				// same key.
				configs.put(pidm, existsOrNot);
			} else {
				//Nothing cached yet: start a new map with this pidm flagged as not seen
				log.info("Cache Not Hit. Querying Properties for " + integration + " - " + pinstitution + " with object identifier " + objectIdentifier + " and pidm " + pidm);
						
				configs = new ConcurrentHashMap<String, String>();
                                // The first PIDM seen for a key is always flagged "N"; getConfig is
                                // synchronized, so two threads cannot each create a map here.
                                configs.putIfAbsent(pidm, "N");
			} 
			  log.info("Adding Configs to Cache.");
                        // Re-putting even on a hit resets the one-minute expiry for this key.
                        dedupConfigCache.put(key, configs);

			return configs;
		} catch (Exception e) {
			// Only the cause is logged, which may be null and lose the original stack trace.
			log.info("Error While Querying Properties :::getConfig::: "+ integration + " - "+ pinstitution + " and pidm: " + pidm, e.getCause());
			return null;
		}
	}

}

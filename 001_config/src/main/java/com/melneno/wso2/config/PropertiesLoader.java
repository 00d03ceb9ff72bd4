/*
 * Loads one institution's configuration for one integration into a map. Callers set institution
 * and integrationName through the setters first; loadProperties then passes them to
 * ConfigDao.getConfig and copies each Config key/value into a new HashMap. Any exception is logged
 * and yields null, while no matching rows yield an empty map.
 */
package com.melneno.wso2.config;

import com.melneno.wso2.config.model.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertiesLoader {
	
	private static final Log log = LogFactory.getLog(PropertiesLoader.class);
	
	private String institution, integrationName;

	public Map<String, String> loadProperties() {
		Map<String, String> configMap;
		try {
			List<Config> configs = ConfigDao.getConfig(institution, integrationName);
			if (configs == null)
				return null;
			configMap = new HashMap<String, String>();
			for (Config config : configs) {
				// When a key appears in more than one row, the map keeps the value from the last
				// row read.
				configMap.put(config.getKey(), config.getValue());
			}
		} catch (Exception e) {
			log.error("Error While Loading Properties", e);
			return null;
		}
		return configMap;
	}

	public String getInstitution() {
		return institution;
	}

	public void setInstitution(String institution) {
		this.institution = institution;
	}

	public String getIntegrationName() {
		return integrationName;
	}

	public void setIntegrationName(String integrationName) {
		this.integrationName = integrationName;
	}

}

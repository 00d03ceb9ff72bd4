package com.melneno.wso2.config.model;

/**
 * One configuration entry: a key and its value, as read from the dvu tables.
 */
public class Config {
	protected String key;
	protected String value;

	/**
	 * Neither argument is checked, so a null key or value is kept as given.
	 */
	public Config(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}

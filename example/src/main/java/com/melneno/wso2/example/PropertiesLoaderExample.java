package com.melneno.wso2.example;

import com.melneno.wso2.config.PropertiesLoader;

/**
 * A caller of PropertiesLoader: prints the active properties of the institution and integration
 * given as the two arguments.
 */
public class PropertiesLoaderExample {

	/**
	 * Needs two arguments; with fewer, args[0] or args[1] throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) {
		PropertiesLoader loader = new PropertiesLoader();
		loader.setInstitution(args[0]);
		loader.setIntegrationName(args[1]);
		System.out.println(loader.loadProperties());
	}
}

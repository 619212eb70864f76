package com.sysatia.db;

import java.util.Hashtable;

/**
 * Description:DB config
 * <p>
 */
public class ConnectionPoolConfig {
	/**
	 * current id datasource name and source loaded into datasource pool
	 */
	public static Hashtable<String, Object> connectionPool = new Hashtable<String, Object>();

	
	
	
}

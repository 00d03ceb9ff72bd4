/*
 * Reads configuration rows from a MySQL schema through a JNDI DataSource kept in one static field.
 * getConfig and getAuditFlag each open a new connection through getConnectionFromDatasource, which
 * asks getDataSource for that DataSource. getDataSource runs initDataSource lazily while the field
 * is still null, so the mediators' own init calls only fill it earlier. Both queries turn each
 * row's two columns into a Config key/value pair, and both return an empty list when no row
 * matches.
 */
package com.melneno.wso2.config;

import com.melneno.wso2.config.model.Config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigDao {
	
	private static final Log log = LogFactory.getLog(ConfigDao.class);

	final public static String JNDI_NAME="jdbc/DVG_WSO2_MYSQL";

	/**
	 * Written by initDataSource and read by getDataSource; because it is static, a single lookup
	 * serves every caller of this class.
	 */
	private static DataSource DATA_SOURCE;

	/**
	 * Retrieve Config Values for the given institution and integration, from the Config
	 * DataSource and return in a List of Config Objects.
	 * 
	 * @param pinstitution
	 * @param integration
	 * @return
	 * @throws Exception
	 */
	public static List<Config> getConfig(String pinstitution, String integration)
			throws Exception {
		List<Config> configs = new ArrayList<Config>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info(":: Querying :: integration:" + integration + " - institution:" + pinstitution);
			conn = getConnectionFromDatasource(JNDI_NAME);

			// Only active rows (STATUS 'A') are returned. The integration is bound to the first
			// placeholder and the institution to the second, so swapping the setString calls would
			// swap the two filters.
			stmt = conn.prepareStatement("SELECT `KEY`,`VALUE` FROM `dvu`.`config` WHERE (INTG_NAME = ? AND INSTITUTION = ?) AND (STATUS='A')");
			stmt.setString(1, integration);
			stmt.setString(2, pinstitution);
			rs = stmt.executeQuery();
			while (rs.next()) {
				configs.add(new Config(rs.getString(1), rs.getString(2)));
			}
		} catch (Exception e) {
			// The failure is logged and then rethrown, so the caller gets the exception instead of
			// a partly filled list.
			log.error("Error While retrieving the Config Objects:" + e, e);
			throw e;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.error("Error While Clossing Connection:" + e, e);
				}
			}
		}
		return configs;
	}
	

	
public static List<Config> getAuditFlag(String pinstitution)
		throws Exception {
		List<Config> configs = new ArrayList<Config>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info(":: Querying :: to get audit flag for institution:" + pinstitution);
			conn = getConnectionFromDatasource(JNDI_NAME);

			// Unlike getConfig, this query has no STATUS filter. Every integration row for the
			// institution becomes a Config whose key is the integration name and whose value is
			// its audit_entry.
			stmt = conn.prepareStatement("SELECT integration,audit_entry FROM `dvu`.`integration` WHERE INSTITUTION = ? ");
			stmt.setString(1, pinstitution);
			rs = stmt.executeQuery();
			while (rs.next()) {
				configs.add(new Config(rs.getString(1), rs.getString(2)));
			}
		} catch (Exception e) {
			log.error("Error While retrieving the Config Objects:" + e, e);
			throw e;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.error("Error While Clossing Connection:" + e, e);
				}
			}
		}
		return configs;
	}


	private static Connection getConnectionFromDatasource(String jndiName)
			throws SQLException {
		Connection connection = null;
		try {
			log.info(":: Inside getConnectionFromDatasource ::");
			DataSource ds = getDataSource();
			connection = ds.getConnection();
		} catch (SQLException e) {
			log.error("Error while getting db connection: ", e);
			throw e;
		}
		return connection;
	}

	static DataSource getDataSource() {
		// The null check runs outside any lock, but initDataSource is synchronized. A
		// NamingException here is only logged, so the caller receives DATA_SOURCE as it stands,
		// and it stays null until some lookup succeeds.
		if (DATA_SOURCE == null) {
			try {
				DATA_SOURCE = initDataSource(JNDI_NAME);
			} catch (NamingException e) {
				log.error("getDataSource:::Error while Initializing DataSource: ", e);
			}
		}
		return DATA_SOURCE;
	}

	static synchronized DataSource initDataSource(String jndiName)
			throws NamingException {
		try {
			log.info(":: Inside initDataSource ::");
			// The initial context factory is set explicitly to the Carbon JNDI URL context
			// factory, so that factory resolves the lookup of jndiName.
			Hashtable environment = new Hashtable();
			environment.put("java.naming.factory.initial",
					"org.wso2.micro.tomcat.jndi.CarbonJavaURLContextFactory");
			Context initContext = new InitialContext(environment);

			DATA_SOURCE = (DataSource) initContext.lookup(jndiName);
		} catch (NamingException e) {
			log.error("Error while getting DataSource: ", e);
			throw e;
		}
		return DATA_SOURCE;
	}
}

package org.wso2.micro.tomcat.jndi;

import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Stand-in for the integration server's JNDI datasource, not the server's own class. Its context
 * answers a lookup of any name with a MariaDB DataSource, without a pool, for the JDBC URL in the
 * system property <code>jndi.datasource.url</code>, by default the dvu database on localhost.
 */
public class CarbonJavaURLContextFactory implements InitialContextFactory {

	public static final String URL_PROPERTY = "jndi.datasource.url";
	public static final String DEFAULT_URL = "jdbc:mariadb://localhost:3306/dvu?user=dvu&password=dvu";

	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		return new InitialContext(true) {
			@Override
			public Object lookup(String name) throws NamingException {
				try {
					return new MariaDbDataSource(System.getProperty(URL_PROPERTY, DEFAULT_URL));
				} catch (SQLException e) {
					NamingException ne = new NamingException("No datasource for " + name);
					ne.setRootCause(e);
					throw ne;
				}
			}
		};
	}
}

/*
 * Checks the mediators and the loader that read the dvu config and integration tables, using rows
 * that writeRows puts into a live MariaDB database reached through the JNDI context factory. Each
 * mediator test builds its mediator, calls init with the shared environment from TestMessages,
 * then calls mediate on a message that carries INSTITUTION and INTEGRATION properties, and asserts
 * which properties mediate added. The TEST_UNI and TEST_OTHER rows are written once for the whole
 * class. The test that points the URL property at a refused login restores the datasource in its
 * finally block, so tests run after it still reach the database.
 */
package com.melneno.wso2.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.synapse.MessageContext;
import org.junit.BeforeClass;
import org.junit.Test;
import org.wso2.micro.tomcat.jndi.CarbonJavaURLContextFactory;

/**
 * The jobs that read the dvu tables, on rows written here, through the JNDI datasource stand-in.
 */
public class DvuTablesTest {

	/**
	 * Deletes before inserting, so a rerun against the same database starts from the same rows
	 * instead of adding duplicates to rows left by an earlier run.
	 */
	@BeforeClass
	public static void writeRows() throws Exception {
		try (Connection conn = ConfigDao.getDataSource().getConnection(); Statement stmt = conn.createStatement()) {
			stmt.executeUpdate("DELETE FROM `dvu`.`config` WHERE INSTITUTION IN ('TEST_UNI', 'TEST_OTHER')");
			stmt.executeUpdate("DELETE FROM `dvu`.`integration` WHERE INSTITUTION IN ('TEST_UNI', 'TEST_OTHER')");
			// Of the three ADMISSIONS rows, the one with STATUS 'I' is the one the tests expect to
			// be left out, and the single FINANCE row gives PropertiesLoader a one-entry result.
			stmt.executeUpdate("INSERT INTO `dvu`.`config` (INTG_NAME, INSTITUTION, `KEY`, `VALUE`, STATUS) VALUES "
					+ "('ADMISSIONS', 'TEST_UNI', 'endpoint', 'http://localhost/adm', 'A'), "
					+ "('ADMISSIONS', 'TEST_UNI', 'batchSize', '50', 'A'), "
					+ "('ADMISSIONS', 'TEST_UNI', 'retired', 'x', 'I'), "
					+ "('FINANCE', 'TEST_UNI', 'ledger', 'GL', 'A')");
			// The audit_entry values are what the audit mediator is expected to copy, one property
			// per integration name; the TEST_OTHER row checks that another institution's flags are
			// not copied.
			stmt.executeUpdate("INSERT INTO `dvu`.`integration` (INSTITUTION, integration, audit_entry) VALUES "
					+ "('TEST_UNI', 'ADMISSIONS', 'Y'), ('TEST_UNI', 'FINANCE', 'N'), ('TEST_OTHER', 'PAYROLL', 'Y')");
		}
	}

	@Test
	public void configParametersAreTheActiveRowsAndStayCached() throws Exception {
		ConfigParametersMediator mediator = new ConfigParametersMediator();
		mediator.init(TestMessages.environment);
		MessageContext context = TestMessages.newMessage("INSTITUTION", "TEST_UNI", "INTEGRATION", "ADMISSIONS");
		assertTrue(mediator.mediate(context));
		assertEquals("http://localhost/adm", context.getProperty("endpoint"));
		assertEquals("50", context.getProperty("batchSize"));
		// retired has STATUS 'I' and ledger belongs to FINANCE, so mediate should set neither.
		assertNull(context.getProperty("retired"));
		assertNull(context.getProperty("ledger"));

		// The batchSize row is changed in the database after the first mediate, and the same
		// mediator still sets 50 on the next message, so the values are held from the first read
		// rather than queried per message.
		try (Connection conn = ConfigDao.getDataSource().getConnection(); Statement stmt = conn.createStatement()) {
			stmt.executeUpdate("UPDATE `dvu`.`config` SET `VALUE` = '99' WHERE INSTITUTION = 'TEST_UNI' AND `KEY` = 'batchSize'");
		}
		context = TestMessages.newMessage("INSTITUTION", "TEST_UNI", "INTEGRATION", "ADMISSIONS");
		assertTrue(mediator.mediate(context));
		assertEquals("50", context.getProperty("batchSize"));
		mediator.destroy();
	}

	@Test
	public void auditFlagsAreThoseOfTheInstitution() throws Exception {
		AuditFlagParametersMediator mediator = new AuditFlagParametersMediator();
		mediator.init(TestMessages.environment);
		MessageContext context = TestMessages.newMessage("INSTITUTION", "TEST_UNI");
		assertTrue(mediator.mediate(context));
		assertEquals("Y", context.getProperty("ADMISSIONS"));
		assertEquals("N", context.getProperty("FINANCE"));
		assertNull(context.getProperty("PAYROLL"));
	}

	@Test
	public void propertiesLoaderReturnsTheActiveRows() {
		PropertiesLoader loader = new PropertiesLoader();
		loader.setInstitution("TEST_UNI");
		loader.setIntegrationName("FINANCE");
		assertEquals(Map.of("ledger", "GL"), loader.loadProperties());
		// An institution with no rows must give an empty map, not null, or the isEmpty call would
		// throw.
		loader.setInstitution("TEST_NONE");
		assertTrue(loader.loadProperties().isEmpty());
	}

	@Test
	public void institutionWithoutRowsSetsNothing() throws Exception {
		ConfigParametersMediator config = new ConfigParametersMediator();
		AuditFlagParametersMediator audit = new AuditFlagParametersMediator();
		config.init(TestMessages.environment);
		audit.init(TestMessages.environment);
		MessageContext context = TestMessages.newMessage("INSTITUTION", "TEST_NONE", "INTEGRATION", "ADMISSIONS");
		// The keys are copied so that the comparison is made against the message as it was before
		// mediate, not against a view that could change along with it.
		Set<Object> before = new HashSet<Object>(context.getPropertyKeySet());
		assertTrue(config.mediate(context));
		assertTrue(audit.mediate(context));
		assertEquals(before, context.getPropertyKeySet());
	}

	@Test
	public void unreachableDatabaseStopsTheSequence() throws Exception {
		// The property is set before init so that these mediators get a datasource whose login is
		// refused; each mediate must then return false, which stops the sequence.
		System.setProperty(CarbonJavaURLContextFactory.URL_PROPERTY, "jdbc:mariadb://localhost:3306/dvu?user=nobody&password=none");
		try {
			ConfigParametersMediator config = new ConfigParametersMediator();
			AuditFlagParametersMediator audit = new AuditFlagParametersMediator();
			config.init(TestMessages.environment);
			audit.init(TestMessages.environment);
			MessageContext context = TestMessages.newMessage("INSTITUTION", "TEST_UNI", "INTEGRATION", "ADMISSIONS");
			assertFalse(config.mediate(context));
			assertFalse(audit.mediate(context));
		} finally {
			System.clearProperty(CarbonJavaURLContextFactory.URL_PROPERTY);
			// Clearing the property is not enough on its own: initDataSource is run again with
			// JNDI_NAME so that the default URL's datasource is looked up anew for the tests that
			// follow.
			ConfigDao.initDataSource(ConfigDao.JNDI_NAME);
		}
	}
}

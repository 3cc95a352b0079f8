/*
 * Tests GpDao against the live database named in config.properties, using report_nms_erp rows of
 * period TEST02. Each test opens a connection first, then deletes the TEST02 rows and closes it
 * afterwards.
 */
package com.dalritra.pg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalritra.pg.main.PropertiesUtils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GpDaoTest {
	
	private static final String INSERT = "insert into report_nms_erp "
			+ "(cmcc_prov_prvd_id, period, stat_code, amount, report_type_code) values (?, ?, ?, ?, ?)";
	
	private final GpDao gpDao = new GpDao();
	
	@Before
	public void connect() throws Exception {
		PropertiesUtils.init();
		gpDao.getConnection(PropertiesUtils.getProperty("url"), PropertiesUtils.getProperty("username"),
				PropertiesUtils.getProperty("password"));
	}
	
	@After
	public void cleanUp() {
		// The delete goes through insert, which runs any parameterized statement once for each
		// parameter row.
		gpDao.insert("delete from report_nms_erp where period = ?", Arrays.asList(Arrays.<Object>asList("TEST02")));
		gpDao.close();
	}
	
	@Test
	public void insertKeepsRows() throws Exception {
		assertTrue(gpDao.insert(INSERT, Arrays.asList(Arrays.<Object>asList("300", "TEST02", "E1", 5, "B01"))));
		// getSTAT returns each row as its first four columns joined by '|', leaving out
		// report_type_code.
		assertEquals(Arrays.asList("300|TEST02|E1|5"), readBackOnNewConnection());
	}
	
	@Test
	public void insertRollsBackWholeBatchWhenOneRowFails() throws Exception {
		// The second row's amount is a string, so the batch fails and insert returns false; the
		// first row must be gone too.
		assertFalse(gpDao.insert(INSERT, Arrays.asList(
				Arrays.<Object>asList("300", "TEST02", "E1", 5, "B01"),
				Arrays.<Object>asList("301", "TEST02", "E2", "not a number", "B01"))));
		assertEquals(0, readBackOnNewConnection().size());
	}
	
	@Test(expected = SQLException.class)
	public void getSTATThrowsWhenQueryFails() throws Exception {
		gpDao.getSTAT("TEST02", "B01", "missing");
	}
	
	/**
	 * Reading on a fresh connection shows only committed rows, not work still pending on the old
	 * one.
	 */
	private List<String> readBackOnNewConnection() throws Exception {
		gpDao.close();
		connect();
		return gpDao.getSTAT("TEST02", "B01", "erp");
	}
	
}

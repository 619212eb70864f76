/*
 * Checks the results Db is expected to give on H2 in-memory databases: how it picks a data source,
 * and what update, insert and select return on success and on failure. Each test builds its own
 * database through dbWithItems under a distinct name, so tables do not collide across tests. The
 * system data source registered through the static loadSystemDs is shared state.
 */
package com.sysatia.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class DbTest {

	/** A Db whose current data source is a fresh H2 database with a table item(id, name). */
	private static Db dbWithItems(String id) {
		Db db = new Db();
		db.addDs(id, Example.h2(id));
		db.useId(id);
		assertTrue(db.update("create table item(id bigint auto_increment primary key, name varchar(20))"));
		return db;
	}

	@Test
	void registersAndChoosesDataSources() throws Exception {
		DataSource first = Example.h2("systemFirst");
		Db.loadSystemDs(first);
		Db.loadSystemDs(Example.h2("systemSecond"));
		Db db = new Db();
		// The second loadSystemDs call does not replace the first: a new Db is expected to default
		// to the first registered system source.
		assertSame(first, db.getDs());

		DataSource other = Example.h2("other");
		db.addDs("other", other);
		db.useId("other");
		assertSame(other, db.getDs());
		try (Connection con = db.getConnection()) {
			assertTrue(con.isValid(1));
		}

		assertThrows(IllegalArgumentException.class, () -> db.useId(null));
		assertThrows(IllegalArgumentException.class, () -> db.useId(""));
		// An unregistered id is accepted here and only fails later: getConnection throws a
		// NullPointerException, while update, insert and select report the failure as false, 0 and
		// null.
		db.useId("missing");
		assertThrows(NullPointerException.class, db::getConnection);
		assertFalse(db.update("select 1"));
		assertFalse(db.update(new String[] { "select 1" }));
		assertEquals(0L, db.insert("select 1"));
		assertNull(db.select("select 1"));
	}

	@Test
	void updateRunsOneStatement() {
		Db db = dbWithItems("update");
		assertTrue(db.update("insert into item(name) values('a')"));
		// A failing statement yields false rather than an exception, and the earlier row stays, so
		// the count is 1.
		assertFalse(db.update("insert into nothing values(1)"));
		assertEquals(1, db.select("select * from item").size());
	}

	@Test
	void updateRunsAllStatementsInOneTransaction() {
		Db db = dbWithItems("batch");
		assertTrue(db.update(new String[] { "insert into item(name) values('a')", "insert into item(name) values('b')" }));
		// The second array fails on its missing table, so its insert of 'c' must be undone too;
		// only 'a' and 'b' remain, giving 2 rows.
		assertFalse(db.update(new String[] { "insert into item(name) values('c')", "insert into nothing values(1)" }));
		assertEquals(2, db.select("select * from item").size());
	}

	@Test
	void insertReturnsGeneratedKey() {
		Db db = dbWithItems("insert");
		// Keys count up from 1 in the auto_increment column, and a failed insert returns 0.
		assertEquals(1L, db.insert("insert into item(name) values('a')"));
		assertEquals(2L, db.insert("insert into item(name) values('b')"));
		assertEquals(0L, db.insert("insert into nothing values(1)"));
	}

	@Test
	void selectReturnsRowsAsStrings() {
		Db db = dbWithItems("select");
		db.update("insert into item(name) values(null)");
		Map<String, Object> row = new HashMap<String, Object>();
		// Rows come back keyed by H2's upper-cased column names, each value as a string and a SQL
		// null as an empty string.
		row.put("ID", "1");
		row.put("NAME", "");
		assertEquals(Collections.singletonList(row), db.select("select * from item"));
		// A failed query returns null, not an empty list.
		assertNull(db.select("select * from nothing"));
	}
}

/*
 * Shows Db end to end. A new Db first works on the system data source, creating, filling and
 * reading table item. After useId it switches to the second source, where it creates and reads its
 * own table note.
 */
package com.sysatia.db;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Runs each job of Db on two H2 in-memory data sources.
 */
public class Example {

	public static void main(String[] args) {
		Db.loadSystemDs(h2("system"));
		Db db = new Db();
		db.addDs("second", h2("second"));

		System.out.println("update: " + db.update("create table item(id bigint auto_increment primary key, name varchar(20))"));
		System.out.println("update in one transaction: " + db.update(new String[] {
				"insert into item(name) values('first')", "insert into item(name) values(null)" }));
		System.out.println("insert, generated key: " + db.insert("insert into item(name) values('third')"));
		System.out.println("select: " + db.select("select * from item"));

		db.useId("second");
		System.out.println("update on second: " + db.update("create table note(text varchar(20))"));
		System.out.println("select on second: " + db.select("select * from note"));
	}

	static JdbcDataSource h2(String name) {
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps each named in-memory database alive after its last connection
		// closes, so tables persist between separate Db calls.
		ds.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
		return ds;
	}
}

/*
 * Db acts as a DataSource that forwards connection requests to one of several data sources held in
 * the shared static ConnectionPoolConfig map, keyed by an id that defaults to "system".
 * loadSystemDs and addDs register sources, useId picks which key this instance reads, and
 * getConnection looks that key up on every call. update, insert and select each open a fresh
 * connection through getConnection, run raw SQL on a Statement and close everything in finally.
 * They log errors and report failure through their return value (false, 0 or null) instead of
 * throwing.
 */
package com.sysatia.db;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Db implements DataSource{
	private Log log = LogFactory.getLog(Db.class);
	/**
	 * Key that getDs looks up in the shared pool map; starts as "system" and changes only through
	 * useId.
	 */
	private String currentDsid;
	PrintWriter logWriter = new PrintWriter(System.err);
	private int loginTimeout = 100; 
	
	public Db() {
		super();
		currentDsid = "system";
	}
	
	/**
	 * load system datasource(no dsid)
	 * @param ds datasource 
	 */
	public static void loadSystemDs(DataSource ds) {
		// Registers only if no "system" entry exists yet, so a later call never replaces the first
		// system source; addDs, by contrast, overwrites any entry with the same id.
		if (ConnectionPoolConfig.connectionPool.get("system") == null) {
			ConnectionPoolConfig.connectionPool.put("system", ds);
		}
	}
	
	public void addDs(String id,DataSource ds){
		ConnectionPoolConfig.connectionPool.put(id, ds);
	}
	
	/**
	 * set the current datasource for transation via id(dsid=system/1/2/3)
	 * @param id
	 */
	public void useId(String id) {
		if (id == null || id.length() == 0) {
			throw new IllegalArgumentException();
		}
		// The id isn't checked against the pool here; an unknown id shows up later as null from
		// getDs.
		currentDsid = id;
	}
	
	/**
	 * get current datasource
	 * @return
	 */
	public DataSource getDs() {
		// The lookup runs on every call, so sources added to the shared map after useId are still
		// found.
		return (DataSource)ConnectionPoolConfig.connectionPool.get(currentDsid);
	}
	
	public Connection getConnection() throws SQLException {
		Connection conn = null;
		try {
			DataSource ds = getDs();
			if (ds == null) {
				// A missing source surfaces as NullPointerException, which the SQLException catch
				// below doesn't intercept, so it reaches the caller unlogged.
				throw new NullPointerException();
			}
			conn = ds.getConnection();
		} catch (SQLException ex) {
			log.error(ex);
			throw ex;
		}
		return conn;
	}


	@Override
	public Connection getConnection(String username, String password)
			throws SQLException {
		return null;
	}


	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return this.logWriter;
	}


	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		this.logWriter = out;
		
	}


	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}


	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}
	
	
	/**
	 * Executes all statements in one transaction, rolling back on failure.
	 * @param strSql sql statements
	 * @return
	 */
	public boolean update(String[] strSql) {
		Connection con = null;
		Statement stmt = null;
		boolean blnResult = true;

		try {
			con = this.getConnection();
			// With autocommit off, all statements form one transaction; with three statements
			// where the second fails, none is committed because the finally block rolls back.
			con.setAutoCommit(false);
			stmt = con.createStatement();
			for (int i = 0; i < strSql.length; i++) {
				stmt.execute(strSql[i]);
			}
			con.commit();
		} catch (SQLException e) {
			blnResult = false;
			log.error(e);
		} catch (Exception e) {
			blnResult = false;
			log.error(e);
		} finally {
			try {
				// blnResult is false here only when a statement or the commit failed, so a
				// successful batch is never rolled back.
				if (!blnResult) {
					con.rollback();
				}
				// Autocommit is switched back on before the connection is closed, leaving it in
				// its default mode.
				con.setAutoCommit(true);
			} catch (Exception e1) {
				blnResult = false;
				log.error(e1);
			}finally{
				try {
					if (stmt != null) {
						stmt.close();
					}
					con.close();
				} catch (Exception e) {
					blnResult = false;
					log.error(e);
				}
			}
		}
		return blnResult;
	}
	
	
	/**
	 * 
	 * @param strSql  sql
	 * @return
	 */
	public boolean update(String strSql) {

		Connection con = null;
		Statement stmt = null;
		boolean blnResult = true;

		try {
			con = this.getConnection();
			stmt = con.createStatement();
			// Runs under the connection's default autocommit, so this statement is not grouped
			// with any other.
			stmt.execute(strSql);
		} catch (SQLException e) {
			log.error(e);
			blnResult = false;
		} catch (Exception e) {
			log.error(e);
			blnResult = false;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				con.close();
			} catch (Exception e) {
				log.error(e);
				blnResult = false;
			}
		}
		return blnResult;
	}
	
	/**
	 * Executes an insert and returns the generated key, or 0 on failure.
	 * @param strSql
	 * @return
	 */
	public Long insert(String strSql) {	
		
		Connection con = null;
		Statement stmt = null;
		// 0 doubles as the failure value, and it also stays 0 when the driver returns no
		// generated-key row.
		Long id = 0L;
		
		try {
			con = this.getConnection();
			stmt = con.createStatement();
			stmt.executeUpdate(strSql, Statement.RETURN_GENERATED_KEYS);

			ResultSet rs = stmt.getGeneratedKeys();
			if (rs.next()) {
				// Only the first column of the first key row is read; in a multi-row insert, the
				// later keys are dropped.
				id = rs.getLong(1);
			}
			
			rs.close();
			
		} catch (SQLException e) {
			log.error(e);
			id = 0L;
		} catch (Exception e) {
			log.error(e);
			id = 0L;
		} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
					con.close();
				} catch (Exception e) {
					log.error(e);
				}
		}
		return id;
	}
	
	/**
	 * 
	 * @param strSql sql
	 * @return rows, or null on failure
	 */
	public List<Map<String, Object>> select(String strSql) {
		
		Connection con = null;
		Statement stmt = null;
		Vector<Map<String, Object>> vec = new Vector<Map<String, Object>>();
		ResultSet objRS = null;
		
		try {
			con = this.getConnection(); 
			stmt = con.createStatement();
			objRS = stmt.executeQuery(strSql);
			
			ResultSetMetaData meta = objRS.getMetaData();

			while (objRS.next()) {
				// One map per row, keyed by column name; columns that share a name overwrite each
				// other in the map.
				HashMap<String, Object> hash = new HashMap<String, Object>();

				for (int i = 1; i <= meta.getColumnCount(); i++) {
					// Every value is read as a string and SQL NULL becomes "", so callers get no
					// numeric types and can't tell NULL from an empty string.
					String value = objRS.getString(meta.getColumnName(i));
					if (value == null) {
						value = "";
					}

					hash.put(meta.getColumnName(i), value);
				}

				vec.add(hash);
			}

		} catch (SQLException e) {
			log.error(e);
			// null, not an empty list, signals failure; an empty list means the query succeeded
			// with no rows.
			vec = null;
		} catch (Exception e) {
			log.error(e);
			vec = null;
		} finally {
			try {
				if (objRS != null) {
					objRS.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (Exception e) {
				log.error(e);
			}
		}
		return vec;
	}

	/**
	 * The timeout is only stored and returned here; getConnection doesn't pass it to the
	 * underlying source.
	 */
	public int getLoginTimeout() {
		return loginTimeout;
	}

	@Override
	public void setLoginTimeout(int loginTimeout) {
		this.loginTimeout = loginTimeout;
		
	}
	
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return null;
	}
	
}

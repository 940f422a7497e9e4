/*
 * Wraps another JDBC Driver and passes connection, URL acceptance, property and version calls
 * straight to it, so callers see the wrapped driver's behaviour through this class. The delegate
 * must be non-null, since each forwarding method dereferences it.
 */
package com.velronia.syncrify.jdbc;

import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Acts as a JDBC proxy driver
 */
public class DelegatingDriver implements Driver {
	
	private Driver delegate;

	public DelegatingDriver(Driver driver) {
		delegate = driver;
	}

	public int getMajorVersion() {
		return delegate.getMajorVersion();
	}

	public boolean acceptsURL(String url) throws SQLException {
		return delegate.acceptsURL(url);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		return delegate.connect(url, info);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	throws SQLException {
		return delegate.getPropertyInfo(url, info);
	}

	/**
	 * Does not consult the delegate; it always throws, so no parent logger is available through
	 * this wrapper.
	 */
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException(StringDecoder.decode(""));
	}

	@Override
	public boolean jdbcCompliant() {
		return this.delegate.jdbcCompliant();
	}

	@Override
	public int getMinorVersion() {
		return this.delegate.getMinorVersion();
	}
}

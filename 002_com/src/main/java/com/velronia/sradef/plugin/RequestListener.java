package com.velronia.sradef.plugin;

import com.velronia.sradef.records.Snapshot;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

public interface RequestListener {
	public void onRequest(String resourceUrl, boolean isSlave, Connection con, HttpServletRequest request) throws SQLException;
	public void onResponse(String resourceUrl, boolean isSlave, Connection con, HttpServletRequest request) throws SQLException;
	public void onTransfer(Connection con, HttpServletRequest request, Snapshot source, Snapshot destination, String sourceTable, String sourceKey, String destTable,
							String destConditionClause, String sourceConditionClause);
}

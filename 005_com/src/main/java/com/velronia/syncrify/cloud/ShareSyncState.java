package com.velronia.syncrify.cloud;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * The sync state of one cloud share: a record of each uploaded file (table CFILES) in its folder (table CFOLDERS),
 * kept in the share's own embedded database below the configuration folder. After a run the records are written
 * to a snapshot file that is uploaded with the share.
 */
public class ShareSyncState {
	public enum FileActions {
		Unknown, New, Updated, Deleted
	}

	/** The share database's tables, created when the database is first opened. */
	static final String[] TABLES = {
			"CREATE TABLE CFOLDERS (FOLDERID INT GENERATED ALWAYS AS IDENTITY PRIMARY KEY, RELPATH VARCHAR(4000) NOT NULL)",
			"CREATE TABLE CFILES (FILENAME VARCHAR(1000) NOT NULL, FOLDERID INT NOT NULL, ACTION VARCHAR(16), UPLOADED_ON TIMESTAMP,"
					+ " LMD BIGINT, SIZE BIGINT, MD5 VARCHAR(64), PRIMARY KEY (FILENAME, FOLDERID))" };

	private final String profileName;
	private Connection connection;
	private File snapshotFile;

	public ShareSyncState(String profileName) {
		this.profileName = profileName;
	}

	public static String getActionName(FileActions action) {
		return action.name();
	}

	File getDatabaseFolder() {
		return new File(new File(StaticConfig.getInstance().getConfigFolder(), "cloudstate"), profileName);
	}

	private Connection open() throws SQLException {
		if (connection != null)
			return connection;
		File folder = getDatabaseFolder();
		boolean exists = folder.exists();
		folder.getParentFile().mkdirs();
		connection = DriverManager.getConnection("jdbc:derby:" + folder.getAbsolutePath() + ";create=true");
		if (!exists) {
			try (Statement st = connection.createStatement()) {
				for (String sql : TABLES)
					st.executeUpdate(sql);
			}
		}
		return connection;
	}

	/**
	 * Opens (and on first use creates) the share's database.
	 * @return false if it cannot be opened
	 */
	public boolean start() {
		try {
			open();
			return true;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, profileName + ": " + e.getMessage());
			return false;
		} finally {
			cleanup();
		}
	}

	private Integer findFolder(String relPath, boolean create) throws SQLException {
		try (PreparedStatement ps = open().prepareStatement("SELECT FOLDERID FROM CFOLDERS WHERE RELPATH = ?")) {
			ps.setString(1, relPath);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					return rs.getInt(1);
			}
		}
		if (!create)
			return null;
		try (PreparedStatement ps = connection.prepareStatement("INSERT INTO CFOLDERS (RELPATH) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, relPath);
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	/**
	 * Records an uploaded file of the folder relPath, replacing its earlier record.
	 */
	public void updateRecord(String relPath, String fileName, FileActions action, long lmd, long size, String md5) {
		try {
			Integer folderId = findFolder(relPath, true);
			removeRecord(folderId, fileName);
			try (PreparedStatement ps = connection.prepareStatement(
					"INSERT INTO CFILES (FILENAME, FOLDERID, ACTION, UPLOADED_ON, LMD, SIZE, MD5) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
				ps.setString(1, fileName);
				ps.setInt(2, folderId);
				ps.setString(3, getActionName(action));
				ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
				ps.setLong(5, lmd);
				ps.setLong(6, size);
				ps.setString(7, md5);
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, profileName + ": " + e.getMessage());
		}
	}

	/**
	 * The records of the files of the folder relPath.
	 */
	public List<ExCFILES> listRecords(String relPath) {
		List<ExCFILES> list = new ArrayList<ExCFILES>();
		try {
			Integer folderId = findFolder(relPath, false);
			if (folderId == null)
				return list;
			try (PreparedStatement ps = connection.prepareStatement(
					"SELECT FILENAME, ACTION, UPLOADED_ON, LMD, SIZE, MD5 FROM CFILES WHERE FOLDERID = ?")) {
				ps.setInt(1, folderId);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						list.add(toRecord(rs, folderId));
				}
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, profileName + ": " + e.getMessage());
		}
		return list;
	}

	private ExCFILES toRecord(ResultSet rs, int folderId) throws SQLException {
		ExCFILES r = new ExCFILES(connection);
		r.setFILENAME(rs.getString(1));
		r.setFOLDERID(folderId);
		r.setACTION(rs.getString(2));
		r.setUPLOADED_ON(rs.getTimestamp(3));
		r.setLMD(rs.getLong(4));
		r.setSIZE(rs.getLong(5));
		r.setMD5(rs.getString(6));
		r.setClean();
		return r;
	}

	public void removeRecord(String relPath, String fileName) {
		try {
			Integer folderId = findFolder(relPath, false);
			if (folderId != null)
				removeRecord(folderId, fileName);
		} catch (SQLException e) {
			LoggingFW.log(40000, this, profileName + ": " + e.getMessage());
		}
	}

	private void removeRecord(int folderId, String fileName) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement("DELETE FROM CFILES WHERE FOLDERID = ? AND FILENAME = ?")) {
			ps.setInt(1, folderId);
			ps.setString(2, fileName);
			ps.executeUpdate();
		}
	}

	/**
	 * Writes every file record, one CSV line each, to a temporary snapshot file.
	 * @return the file, or null if the records cannot be read or written
	 */
	public File getSnapshotFile() {
		try {
			snapshotFile = File.createTempFile("snapshot", ".csv");
			try (PrintWriter pw = new PrintWriter(snapshotFile, "UTF-8");
					Statement st = open().createStatement();
					ResultSet rs = st.executeQuery("SELECT FILENAME, ACTION, UPLOADED_ON, LMD, SIZE, MD5, FOLDERID FROM CFILES")) {
				while (rs.next())
					pw.println(toRecord(rs, rs.getInt(7)).saveToCSV());
			}
			return snapshotFile;
		} catch (IOException | SQLException e) {
			LoggingFW.log(40000, this, profileName + ": " + e.getMessage());
			if (snapshotFile != null)
				snapshotFile.delete();
			return null;
		}
	}

	/**
	 * Closes the share's database.
	 */
	public void cleanup() {
		if (connection == null)
			return;
		try {
			connection.close();
		} catch (SQLException e) {
			LoggingFW.log(30000, this, profileName + ": " + e.getMessage());
		}
		connection = null;
	}
}

/*
 * Holds classpath paths for the client's GIF and PNG images and builds ImageViews from them. Each
 * constant is a path starting with a slash, which the JavaFX Image constructor looks up on the
 * classpath when the string is not a full URL. loadImageView turns such a path into a view and
 * falls back to a blank view when loading fails.
 */
package com.velronia.syncrify.client.fx;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class Icons {

	/**
	 * These are plain strings, not loaded images; nothing is read until a caller passes one to
	 * loadImageView or an Image constructor.
	 */
	public final static String fileIcon16 = "/images/file_16.gif";
	public final static String blockDiffIcon = "/images/blockDiff.gif";
	public final static String postScriptIcon = "/images/postScript.gif";
	public final static String logo16Icon = "/images/logo16.png";
	public final static String newIcon = "/images/new.gif";
	public final static String sysInfoIcon = "/images/sysinfo.png";
	public final static String bareMetalIcon = "/images/bareMetal.gif";
	public final static String logo32Icon = "/images/logo32.png";
	public final static String helpIcon = "/images/help.gif";
	public final static String lockIcon = "/images/lock.gif";
	public final static String unregisterIcon = "/images/unregister.png";
	public final static String closeWindowIcon = "/images/closeWindow.png";
	public final static String restoreOneFileIcon = "/images/restoreOneFile.gif";
	/**
	 * Same path as restoreOneFileIcon, so replacing that image file changes the picture under both
	 * names.
	 */
	public final static String restoreOneFileAltIcon = "/images/restoreOneFile.gif";
	public final static String exchangeIcon = "/images/exchange.gif";
	public final static String folderOpen16Icon = "/images/folder_open_16.gif";
	/**
	 * Save32d and Save32 differ only by the letter d, and the capital S must match the resource
	 * name exactly, since lookups inside a JAR are case-sensitive.
	 */
	public final static String save32dIcon = "/images/Save32d.png";
	public final static String connParamsIcon = "/images/connParams.png";
	public final static String preScriptIcon = "/images/preScript.gif";
	public final static String loginIcon = "/images/login.png";
	public final static String saveIcon = "/images/save.gif";
	public final static String backupIcon = "/images/backup.gif";
	public final static String profileIcon = "/images/profile.gif";
	public final static String schedulerIcon = "/images/scheduler.gif";
	public final static String includeFolderIcon = "/images/includeFolder.png";
	public final static String excludeFolderIcon = "/images/excludeFolder.png";
	public final static String exitIcon = "/images/exit.gif";
	public final static String browseIcon = "/images/browse.gif";
	public final static String pluginIcon = "/images/plugin.gif";
	public final static String selectFilesIcon = "/images/selectFiles.png";
	public final static String registerIcon = "/images/register.png";
	public final static String includeFileIcon = "/images/includeFile.png";
	public final static String tickWIcon = "/images/tickw.gif";
	public final static String settingsIcon = "/images/settings.png";
	public final static String logo256Icon = "/images/logo256.png";
	public final static String testIcon = "/images/test.gif";
	public final static String deleteProfileIcon = "/images/deleteProfile.gif";
	public final static String new16Icon = "/images/new16.gif";
	public final static String reportIcon = "/images/report.gif";
	public final static String btnExitIcon = "/images/btnExit.gif";
	public final static String logo64Icon = "/images/logo64.png";
	public final static String searchIcon = "/images/search.gif";
	public final static String logo128Icon = "/images/logo128.png";
	public final static String restoreOlderVersionsIcon = "/images/restoreOlderVersions.gif";
	public final static String tickIcon = "/images/tick.gif";
	public final static String save32Icon = "/images/Save32.png";
	public final static String exploreIcon = "/images/explore.gif";
	/**
	 * Same path as pluginIcon, so the small variant shows the same image.
	 */
	public final static String pluginSmallIcon = "/images/plugin.gif";
	public final static String backup32Icon = "/images/backup32.png";
	public final static String deleteScheduleIcon = "/images/deleteSchedule.gif";
	public final static String backupSelectedIcon = "/images/backupSelected.gif";
	public final static String exit16Icon = "/images/exit16.gif";
	public final static String seedingIcon = "/images/seeding.gif";
	public final static String advancedIcon = "/images/advanced.gif";
	public final static String filterIcon = "/images/filter.gif";
	public final static String excludeFileIcon = "/images/excludeFile.png";
	public final static String mysqlIcon = "/images/mysql.gif";
	public final static String restoreIcon = "/images/restore.gif";
	/**
	 * Same path as helpIcon.
	 */
	public final static String helpAltIcon = "/images/help.gif";
	public final static String modifyPluginIcon = "/images/modifyPlugin.gif";
	/**
	 * Same path as lockIcon.
	 */
	public final static String lockAltIcon = "/images/lock.gif";
	public final static String resetIcon = "/images/reset.gif";
	public final static String crossIcon = "/images/cross.gif";
	public final static String securityIcon = "/images/security.png";
	public final static String folderClosed16Icon = "/images/folder_closed_16.gif";
	public final static String httpProxyIcon = "/images/httpProxy.gif";
	public final static String mssqlIcon = "/images/mssql.gif";
	
	/**
	 * Returns a new ImageView on every call, so one view is not placed in two nodes at once.
	 */
	public static ImageView loadImageView( String name ){
		try {
			// The Image constructor throws for a null or unusable argument (NullPointerException
			// or IllegalArgumentException); any exception is caught and an ImageView with no image
			// is returned, so a bad path gives a blank icon instead of an error.
			ImageView iv = new ImageView( new Image(name) );
			return iv;
		} catch (Exception e) {
			ImageView ret = new ImageView();
			return ret;
		}
	}

}

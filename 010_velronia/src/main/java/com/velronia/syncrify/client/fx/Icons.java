/*
 * Holds the classpath paths of the application's images as string constants and offers one helper
 * that turns such a path into a JavaFX ImageView. The constants are plain strings, so nothing is
 * loaded or cached until loadImage is called. Each call to loadImage builds a new Image and a new
 * ImageView.
 */
package com.velronia.syncrify.client.fx;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * This class exposes the icons used throughout the application as constants.
 * The paths point to the images stored under {@code /images}.
 */
public class Icons {
    /**
     * Each path starts with a slash and has no URL scheme, so JavaFX Image resolves it as a
     * resource from the classpath root; a path that does not resolve makes the Image constructor
     * throw.
     */
    public static final String TICK_WHITE_ICON = "/images/tickw.gif";
    public static final String NEW_ICON = "/images/new.gif";
    public static final String EXCHANGE_ICON = "/images/exchange.gif";
    /**
     * The logo constants differ only in the number in the file name, and that number matches the
     * suffix of the constant name.
     */
    public static final String LOGO_ICON_128 = "/images/logo128.png";
    public static final String EXIT_ICON = "/images/exit.gif";
    public static final String SAVE_DISABLED_ICON = "/images/Save32d.png";
    public static final String CLOSE_WINDOW_ICON = "/images/closeWindow.png";
    public static final String RESTORE_ICON = "/images/restore.gif";
    public static final String FILTER_ICON = "/images/filter.gif";
    public static final String LOGO_ICON_256 = "/images/logo256.png";
    public static final String RESET_ICON = "/images/reset.gif";
    public static final String ADVANCED_ICON = "/images/advanced.gif";
    public static final String LOCK_ICON = "/images/lock.gif";
    public static final String EXCLUDE_FOLDER_ICON = "/images/excludeFolder.png";
    public static final String REGISTER_ICON = "/images/register.png";
    public static final String HTTP_PROXY_ICON = "/images/httpProxy.gif";
    public static final String BACKUP_ICON = "/images/backup.gif";
    public static final String RESTORE_ONE_FILE_ICON = "/images/restoreOneFile.gif";
    public static final String LOGO_ICON_64 = "/images/logo64.png";
    public static final String PLUGIN_ICON = "/images/plugin.gif";
    public static final String SAVE_ICON = "/images/save.gif";
    public static final String EXCLUDE_FILE_ICON = "/images/excludeFile.png";
    public static final String SELECT_FILES_ICON = "/images/selectFiles.png";
    public static final String DELETE_SCHEDULE_ICON = "/images/deleteSchedule.gif";
    public static final String SECURITY_ICON = "/images/security.png";
    /**
     * Same path as LOCK_ICON, so both constants load the same file; editing one leaves the other
     * as it is.
     */
    public static final String LOCK_ICON_2 = "/images/lock.gif";
    public static final String LOGO_ICON_32 = "/images/logo32.png";
    public static final String MSSQL_ICON = "/images/mssql.gif";
    public static final String PROFILE_ICON = "/images/profile.gif";
    public static final String BACKUP_ICON_32 = "/images/backup32.png";
    /**
     * Same path as PLUGIN_ICON, so both constants load the same file.
     */
    public static final String PLUGIN_ICON_2 = "/images/plugin.gif";
    public static final String SYSINFO_ICON = "/images/sysinfo.png";
    public static final String SETTINGS_ICON = "/images/settings.png";
    public static final String BACKUP_SELECTED_ICON = "/images/backupSelected.gif";
    public static final String INCLUDE_FOLDER_ICON = "/images/includeFolder.png";
    public static final String PRE_SCRIPT_ICON = "/images/preScript.gif";
    public static final String TEST_ICON = "/images/test.gif";
    public static final String LOGIN_ICON = "/images/login.png";
    public static final String BROWSE_ICON = "/images/browse.gif";
    public static final String CONN_PARAMS_ICON = "/images/connParams.png";
    /**
     * Same path as RESTORE_ONE_FILE_ICON, so both constants load the same file.
     */
    public static final String RESTORE_ONE_FILE_ICON_2 = "/images/restoreOneFile.gif";
    public static final String EXIT_ICON_16 = "/images/exit16.gif";
    public static final String MYSQL_ICON = "/images/mysql.gif";
    public static final String HELP_ICON = "/images/help.gif";
    public static final String CROSS_ICON = "/images/cross.gif";
    public static final String EXPLORE_ICON = "/images/explore.gif";
    public static final String SEEDING_ICON = "/images/seeding.gif";
    public static final String INCLUDE_FILE_ICON = "/images/includeFile.png";
    public static final String SAVE_ICON_32 = "/images/Save32.png";
    public static final String TICK_ICON = "/images/tick.gif";
    public static final String RESTORE_OLDER_VERSIONS_ICON = "/images/restoreOlderVersions.gif";
    public static final String BLOCK_DIFF_ICON = "/images/blockDiff.gif";
    public static final String MODIFY_PLUGIN_ICON = "/images/modifyPlugin.gif";
    public static final String DELETE_PROFILE_ICON = "/images/deleteProfile.gif";
    public static final String POST_SCRIPT_ICON = "/images/postScript.gif";
    public static final String BTN_EXIT_ICON = "/images/btnExit.gif";
    public static final String NEW_ICON_16 = "/images/new16.gif";
    public static final String SEARCH_ICON = "/images/search.gif";
    /**
     * FileNode.getIcon builds its file icon from this same path written out literally, so changing
     * this constant does not change the icons in the tree.
     */
    public static final String FILE_ICON_16 = "/images/file_16.gif";
    public static final String FOLDER_CLOSED_ICON_16 = "/images/folder_closed_16.gif";    
    public static final String BARE_METAL_ICON = "/images/bareMetal.gif";
    public static final String LOGO_ICON_16 = "/images/logo16.png";		
    /**
     * Same path as HELP_ICON, so both constants load the same file.
     */
    public static final String HELP_ICON_ALT = "/images/help.gif";
    public static final String REPORT_ICON = "/images/report.gif";
    public static final String UNREGISTER_ICON = "/images/unregister.png";
    public static final String SCHEDULER_ICON = "/images/scheduler.gif";
    /**
     * FileNode.getIcon also writes this path out literally for directory nodes, so changing this
     * constant does not change the icons in the tree.
     */
    public static final String FOLDER_OPEN_ICON_16 = "/images/folder_open_16.gif";
    
    
    
    /**
     * Builds and returns an instance of the {@code ImageView} using the path
     * string passed to the method.
     * @param path The path to the resource such as /images/icon.png
     * @return An instance of the {@code ImageView}, or an empty
     * {@code ImageView} if the image cannot be loaded
     */
    public static ImageView loadImage(String path) {
        try {
            // Image built from a URL alone loads synchronously, so the image has been read by the
            // time the ImageView is returned.
            return new ImageView(new Image(path));
        } catch (Exception e) {
            // A null or unresolvable path ends here: the caller gets an ImageView with no image
            // instead of an exception, so the control simply shows no graphic.
            return new ImageView();
        }
    }


}

/*
 * Startup runs in a fixed order: main restores runtime files from copies, loads system properties
 * and schedules their reload, creates the singleton, starts the database, copies files into the
 * data folder, registers service handlers, runs the configured startup Runnables, starts Tomcat
 * with up to five attempts, upgrades the schema, installs a shutdown hook and, in host-based mode,
 * loads templates. The server settings come from an anonymous ServerConfig built lazily by
 * getTcConfig, whose getters read AppConfig, StaticConfig or system properties again on every
 * call. The server field is shared by startServer, restartTomcat and stopTomcat. justTc is a
 * shorter path that skips the database, folders, schema upgrade and shutdown hook, and can exit
 * the JVM when Tomcat fails to start.
 */
package com.velronia.sradef;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AppConfig2;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.fileio.FileInfoReport;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.embedded.AccessRecord;
import com.velronia.embedded.ServerConfig;
import com.velronia.embedded.TomcatServer;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.draft.Item;
import com.velronia.sradef.db.DerbyServerControl;
import com.velronia.sradef.filter.SynCsrfPreventionFilter;
import com.velronia.sradef.servlet.helper.ServiceRouter;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.util.DatabaseSchemaUpgrader;
import com.velronia.sradef.util.AccessRecordRegistry;
import com.velronia.sradef.util.PatchInstaller;
import com.velronia.sradef.util.ServerLifecycle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;

import unnamed.StringDecoder;

/**
 * Main entry class of the application. Prepares folders and configuration,
 * starts the embedded database and the embedded Tomcat server and registers a
 * shutdown hook.
 */
public class BootLoader {

    /**
     * getInstance checks and assigns this without synchronization; justTc overwrites it with an
     * instance built by the boolean constructor, which does not touch ServerLifecycle.
     */
    private static BootLoader instance = null;

    /**
     * Each startServer attempt replaces this, so restartTomcat and stopTomcat act on the most
     * recently created server, even if that attempt failed; it is null until the first attempt.
     */
    private TomcatServer server;
    /**
     * Built on first use by getTcConfig unless setTCConfig supplied one before that; the same
     * object is handed to every new TomcatServer.
     */
    private ServerConfig tcConfig;

    /**
     * Calling getInstance creates the ServerLifecycle singleton as a side effect of building the
     * loader; the returned object is not kept.
     */
    public BootLoader() {
        // Start ServerLifeCycle
        ServerLifecycle.getInstance();
    }

    private static final String EMPTY = "";

    /**
     * Order matters: runtime folders and properties are prepared before anything reads
     * configuration, startup objects run before Tomcat starts, and the schema upgrade runs only
     * after startTomcat returns, whether or not the server came up, since its result is not
     * checked here.
     */
    public static void main(String[] args) {

        // Creates runtime folder if it missing
        BootLoader.prepareRuntimeFolders();

        // Load all system properties
        loadSystemProperties();

        BootLoader bl = BootLoader.getInstance();

        // Start the embedded database
        LoggingFW.log(20000, EMPTY, StringDecoder.decode(""));

        // Called only for its side effect of creating the database control singleton; the returned
        // object is not stored.
        DerbyServerControl.getInstance();

        // Log the server directory
        LoggingFW.log(20000, EMPTY, new StringBuilder(StringDecoder.decode(""))
                .append(new File(StringDecoder.decode("")).getAbsoluteFile().getParent())
                .toString());

        // Prepare data folder
        BootLoader.prepareDataFolder();

        // Register all service handlers
        ServiceRouter.getInstance();

        // Run all startup objects
        bl.runStartupObjects();

        // Start Tomcat
        bl.startTomcat();

        // Upgrade the database schema, if necessary
        DatabaseSchemaUpgrader dbm = new DatabaseSchemaUpgrader();
        // A failed upgrade is logged with level 40000 and startup continues, so the shutdown hook
        // and templates are still set up.
        try {
            dbm.upgradeSchema();
        } catch (VelroniaException e) {
            LoggingFW.log(40000, bl, new StringBuilder(StringDecoder.decode(""))
                    .append(e.getMessage())
                    .toString(),
                    e);
        }

        // Add Shutdown hook
        bl.addShutdownHook2();

        // Load templates (host based only)
        if (StaticConfig.getInstance().isHostBased()) {
            LoggingFW.log(20000, bl, StringDecoder.decode(""));
            TemplateRegistry.loadTemplates();
        } else {
            LoggingFW.log(20000, bl, StringDecoder.decode(""));
        }

        System.out.println(StringDecoder.decode(""));
    }

    /**
     * Each getter of the returned object reads configuration at call time and keeps no state of
     * its own, so two calls can return different values if the settings changed in between.
     */
    private ServerConfig buildTcConfig() {

        return new ServerConfig() {
            @Override
            public int getPort() {
                // 43222 is passed as the default value for the HTTP port setting.
                return AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 43222);
            }

            @Override
            public boolean isAjpEnabled() {
                return AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""));
            }

            @Override
            public int getAjpPort() {
                // The AJP port is looked up only when the AJP flag is on; with the flag off the
                // method reports 0.
                if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) {
                    // If enabled, assume 6061
                    return AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 6061);
                } else {
                    return 0;
                }

            }

            @Override
            public String getWebappDir() {
                // String.valueOf turns a null web root into the text "null" instead of throwing; a
                // fixed suffix is appended and the result is resolved against the working
                // directory.
                String str = new StringBuilder(String.valueOf(StaticConfig.getInstance().getWebRootDir(true)))
                        .append(StringDecoder.decode(""))
                        .toString();
                return new File(str).getAbsolutePath();

            }

            @Override
            public List<AccessRecord> getAccessRecords() {

                // A new list holding exactly one AccessRecord is created on every call; that
                // record's getters read system properties when called, suffix and pattern default
                // to the empty string, and the header is always null.
                List<AccessRecord> list = new ArrayList();

                list.add(new AccessRecord() {

                    @Override
                    public String getSuffix() {
                        return System.getProperty(StringDecoder.decode(""), EMPTY);
                    }

                    @Override
                    public String getPattern() {
                        return System.getProperty(StringDecoder.decode(""), EMPTY);
                    }

                    @Override
                    public String getHeader() {
                        return null;
                    }

                    @Override
                    public String getFormat() {
                        return System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
                    }

                    @Override
                    public String getDirectory() {
                        return System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
                    }
                });

                // Register the records so they can be looked up later
                AccessRecordRegistry.getInstance().register(list);

                // The caller receives the same list object that was just registered.
                return list;
            }

            @Override
            public Filter getFilter() {
                // A new filter instance is created on each call.
                return new SynCsrfPreventionFilter();
            }

            @Override
            public String getValveClassName() {
                return StaticConfig.getInstance().getValveClassName();
            }
        };

    }

    /**
     * Creates the data folder if needed and copies files into it.
     *
     */
    private static void prepareDataFolder() {
        // getDataFolder must return a non-null string; an empty one means no data folder, and the
        // method returns at once.
        String folder = StaticConfig.getInstance().getDataFolder();
        if (folder.isEmpty()) {
            return;
        }

        File df = new File(folder);
        if (!df.exists()) {
            df.mkdirs();
        }

        // The result of mkdirs is not checked, so this second exists test is what detects a failed
        // creation; the folder path is then logged at level 30000 and nothing is copied.
        if (!df.exists()) {
            LoggingFW.log(30000, EMPTY, new StringBuilder(StringDecoder.decode(""))
                    .append(folder)
                    .toString());
            return;
        }

        File wr = new File("");
        // The source must be an existing directory, otherwise the method returns without copying
        // or logging anything.
        if (!wr.isDirectory() || !wr.exists()) {

            return;
        }

        // The target subfolder inside the data folder is created if missing, again without
        // checking the mkdirs result.
        File rf = new File(folder, "");
        if (!rf.exists()) {
            rf.mkdirs();
        }

        try {

            // copyFiles returns how many files it copied; with 0 nothing is logged, while with 3
            // the logged message starts with "3" and ends with the target path.
            int cnt = FileUtils.copyFiles(wr, rf, null, false);
            if (cnt == 0) {
                return;
            }

            LoggingFW.log(20000, EMPTY, new StringBuilder(String.valueOf(cnt))
                    .append(StringDecoder.decode(""))
                    .append(rf.getAbsolutePath())
                    .toString());
        } catch (IOException e) {
            // The IOException is logged with the target path and its message and is not rethrown,
            // so main goes on to register the service handlers.
            LoggingFW.log(40000, EMPTY, new StringBuilder(StringDecoder.decode(""))
                    .append(rf.getAbsolutePath())
                    .append(StringDecoder.decode(""))
                    .append(e.getMessage())
                    .toString());
        }

    }

    /**
     * Reads a host entry from the system properties and registers it with the
     * service router.
     */
    private void registerHostEntry() {

        // Any Throwable from reading, parsing or registering is caught and logged with its class
        // name and message, so a bad host entry does not stop startup.
        try {
            String hb = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            // Unless the property matches the expected value, ignoring case, nothing is
            // registered.
            if (!hb.equalsIgnoreCase(StringDecoder.decode(""))) {
                return;
            }

            // FileUtils.resolveDefault is evaluated even when the property is set, because Java
            // evaluates arguments before the call.
            String defName = System.getProperty(StringDecoder.decode(""), FileUtils.resolveDefault(StringDecoder.decode("")));
            // 2 is passed as the fallback number for the parsed property.
            int year = FileUtils.parseIntOrDefault(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), 2);

            // The registered Item carries the name as text, the parsed number as value and an
            // empty label.
            Item i = new Item();
            i.setText(defName);
            i.setValue(year);
            i.setLabel(EMPTY);

            ServiceRouter.getInstance().register(i);

        } catch (Throwable e) {
            LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(""))
                    .append(e.getClass().getName())
                    .append(StringDecoder.decode(""))
                    .append(e.getMessage())
                    .toString()
            );
        }
    }

    /**
     * A config set through setTCConfig before the first call is kept; otherwise one is built here,
     * without synchronization.
     */
    private ServerConfig getTcConfig() {
        if (tcConfig == null) {
            tcConfig = buildTcConfig();
        }
        return tcConfig;
    }

    public static BootLoader getInstance() {
        if (instance == null) {
            instance = new BootLoader();
        }
        return instance;
    }

    /**
     * Each element must be a Runnable or the cast throws; they run in list order on the calling
     * thread, an exception from one stops the loop and leaves this method, and the host entry is
     * registered only after all of them have run.
     */
    private void runStartupObjects() {
        List list = StaticConfig.getInstance().getAllStartupObjects();
        for (int i = 0; i < list.size(); i++) {
            Runnable r = (Runnable) list.get(i);
            r.run();
        }

        // Register host entry
        registerHostEntry();
    }

    public boolean restartTomcat() {
        // Waits 10 000 ms between stopping and starting.
        return restartTomcat(10 * 1000);
    }

    /**
     * Stop Tomcat Server and Restart it after sleeping for millis
     *
     * @param millis time to wait before starting again
     * @return the result of starting the server, or true if stopping failed
     */
    public boolean restartTomcat(long millis) {

        // Only server.stop can reach the catch, since startTomcat handles its failures itself; in
        // that case there is no pause and no new start, and true is returned.
        try {

            server.stop();
            LoggingFW.log(20000, this, StringDecoder.decode(""));

            try {
                // An interrupt ends the pause early, and the restart still goes ahead.
                Thread.sleep(millis);
            } catch (InterruptedException ex) {
            }

            return startTomcat();

        } catch (VelroniaException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
        }

        return true;
    }

    /**
     * The hook runs the cleanup objects in list order, then the scheduler's tasks, then stops
     * Tomcat; an exception in any of these skips the rest and is printed to standard output.
     */
    private void addShutdownHook2() {

        Runnable shutdownTask = new Runnable() {
            // handles for shutdown
            @Override
            public void run() {

                try {

                    // Run all the cleanup objects
                    List list = StaticConfig.getInstance().getAllCleanupObjects();
                    for (int i = 0; i < list.size(); i++) {
                        Runnable r = (Runnable) list.get(i);
                        r.run();
                    }

                    TaskScheduler.getInstance().runTasks(true);
                    stopTomcat();

                } catch (Exception e) {
                    System.out.println(new StringBuilder(StringDecoder.decode(""))
                            .append(e.getMessage())
                            .toString());
                }

                // Placed after the try block, so logging is terminated even when a cleanup step
                // threw.
                LoggingFW.terminate();

                // The patch file runs last, and only when PatchInstaller has been initialized.
                if (PatchInstaller.initialized) {
                    PatchInstaller.runPatchFile();
                }

            }
        };

        LoggingFW.log(10000, this, StringDecoder.decode(""));
        Thread t = new Thread(shutdownTask);
        // The hook thread starts only when the JVM begins shutting down, so nothing in
        // shutdownTask runs at registration time.
        Runtime.getRuntime().addShutdownHook(t);

        LoggingFW.log(10000, this, StringDecoder.decode(""));
    }

    /**
     * Makes one attempt to start the server on the configured ports.
     *
     * @return true if the server started, false otherwise
     */
    private boolean startServer() {

        // All three ports default to 0; when none is positive and the system property exists, the
        // HTTP port is taken from that property instead.
        int port = AppConfig.getInstance().getIntValue("", 0);
        int sPort = AppConfig.getInstance().getIntValue("", 0);
        int ajpPort = AppConfig.getInstance().getIntValue("", 0);
        if (port <= 0 && sPort <= 0 && ajpPort <= 0 && System.getProperty(StringDecoder.decode("")) != null) {
            port = FileUtils.parseIntOrDefault(System.getProperty(StringDecoder.decode("")), 0);
        }

        String hsPort = StringDecoder.decode("");
        // hsPort is used only for the log line: with port 8080 and sPort 8443 it is "8080", a
        // separator, then "8443"; with only one of them positive it is just that number.
        if (port > 0 && sPort > 0) {
            hsPort = new StringBuilder(String.valueOf(port)).append(StringDecoder.decode("")).append(sPort).toString();
        } else if (sPort > 0) {
            hsPort = new StringBuilder().append(sPort).toString();
        } else if (port > 0) {
            hsPort = new StringBuilder().append(port).toString();
        }

        LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode(""))
                .append(hsPort)
                .toString());

        // A new TomcatServer is built on every attempt over the shared config and stored in the
        // server field.
        server = new TomcatServer(getTcConfig());

        // Set the web application directory explicitly
        String webDir = StaticConfig.getInstance().getWebRootDir(true);
        LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode(""))
                .append(webDir)
                .toString());
        // The web root is set on the server directly, besides the config's getWebappDir, which
        // appends a suffix and makes the path absolute.
        server.setWebappDir(webDir);

        // This has default of ""
        try {
            String bindAddress = AppConfig.getInstance().getStringValue("", "");
            // A non-blank bind address that is not local is replaced with an empty one, and a
            // message is logged at level 30000.
            if (bindAddress != null && bindAddress.trim().length() > 0) {
                // Do a local address check If this is not it, then why bother setting the IP
                if (!NetworkUtils.isLocalAddress(bindAddress)) {
                    bindAddress = "";
                    LoggingFW.log(30000, this, "");
                }
            }

            // With no port configured and the property matching the expected value, the bind
            // address is cleared as well.
            if (port <= 0 && sPort <= 0 && ajpPort <= 0 && System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
                bindAddress = EMPTY;
            }

            // Only a VelroniaException from start counts as a failed attempt; other exceptions
            // leave this method.
            server.start(bindAddress, port, sPort, ajpPort);
        } catch (VelroniaException e) {
            return false;
        }

        return true;
    }

    /**
     * Does nothing before the first startServer; any Throwable from stop is logged at level 40000
     * and not rethrown.
     */
    public void stopTomcat() {

        if (server != null) {
            try {
                server.stop();
            } catch (Throwable t) {
                LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(""))
                        .append(t.getMessage())
                        .toString());
            }
        }
    }

    /**
     * Runs before configuration is loaded, so it uses only system properties and does nothing if
     * either of the two is unset; a missing file is restored from its copy, and a failed restore
     * only prints the path.
     */
    private static void prepareRuntimeFolders() {

        if (System.getProperty(StringDecoder.decode("")) == null ||
                System.getProperty(StringDecoder.decode("")) == null) {
            return;
        }

        File f = new File(System.getProperty(StringDecoder.decode("")));
        File fl = new File(f, StringDecoder.decode(""));
        File ser = new File(f, StringDecoder.decode(""));
        File pref = new File(f, StringDecoder.decode(""));
        // This path is relative to the working directory rather than to f, and it is created
        // before being used as the source for restoring pref.
        File config = new File(StringDecoder.decode(""));
        if (!ser.exists() && !FileInfoReport.createChecker().restoreFile(ser, fl)) {
            System.out.println(new StringBuilder(StringDecoder.decode(""))
                    .append(ser)
                    .toString());
        }

        if (!config.exists()) {
            config.mkdirs();
        }

        if (!pref.exists() && !FileInfoReport.createChecker().restoreFile(pref, config)) {
            System.out.println(new StringBuilder(StringDecoder.decode(""))
                    .append(pref)
                    .toString());
        }
    }

    /**
     * Up to five attempts with a 5 000 ms pause after every failure, the last one included, so a
     * server that never starts costs about 25 seconds before the final log and false.
     */
    public boolean startTomcat() {

        for (int i = 0; i < 5; i++) {
            if (startServer()) {
                return true;
            }

            LoggingFW.log(30000, this, StringDecoder.decode(""));
            try {
                Thread.sleep(5 * 1000);
            } catch (InterruptedException ex) {
            }

        }

        LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(""))
                .append(AppConfig.getInstance().getStringValue(StringDecoder.decode("")))
                .toString());
        return false;
    }

    /**
     * Affects only servers built after the call, so it must come before startTomcat to change the
     * first start.
     */
    public void setTCConfig(ServerConfig config) {
        this.tcConfig = config;

    }

    /**
     * The flag is never read; this constructor only skips creating ServerLifecycle.
     */
    public BootLoader(boolean flag) {
        // Do not start ServerLifeCycle
    }

    /**
     * Loads system properties and schedules their reload.
     *
     */
    protected static void loadSystemProperties() {
        // Load all system properties
        AppConfig2 ac = new AppConfig2();
        // Properties are loaded once now, then reloads are scheduled on an AppConfig2 instance
        // that is not kept after this method returns.
        ac.loadConfig();

        ac.scheduleReload();
    }

    /**
     * Replaces any existing singleton, then runs only service registration, startup objects and
     * Tomcat; the args are not read.
     */
    public static void justTc(String[] args) {
        instance = new BootLoader(true);

        // Register all service handlers
        ServiceRouter.getInstance();

        // Run all startup objects
        instance.runStartupObjects();

        // Start Tomcat
        boolean started = instance.startTomcat();
        // When Tomcat did not start and the property matches the expected value, a message is
        // logged at level 50000 and the JVM exits with status 1; otherwise the failure goes
        // unreported here.
        if (!started && System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {

            LoggingFW.log(50000, EMPTY, StringDecoder.decode(""));

            System.exit(1);

        }
    }

}

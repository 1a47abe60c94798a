package unnamed;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.util.AppStrings;
import config.RequestFactory;
import files.FileSystem;
import net.jalvovia.Connector;
import logging.RemoteLogger;
import logging.RollingFileLogger;
import app.services.DeviceInfoProvider;
import app.services.StorageProvider;
import app.services.ZipProvider;
import util.StringUtils;

public class DiagnosticsController implements Callback {
    private final RequestFactory config;

    private boolean enabled;

    private long lastEnabledTime;

    private static LogSink activeLogger;

    public DiagnosticsController(RequestFactory config) {
        this.config = config;
    }

    /**
     * Starts diagnostic logging if it is switched on, and otherwise removes
     * the active remote logger.
     */
    @Override
    public void execute() {

        AppConfig appConfig = AppConfig.getInstance();
        String url = appConfig.getPrivacyKey();

        if (appConfig.isSendReceipts() && enabled == false) {

            if (StringUtils.isNotEmpty(url)) {

                String username = this.buildUsername(appConfig);

                activeLogger = new RemoteLogger(this.config, appConfig.getDeviceId(), AppConfig.hostName, appConfig.getLastUsername(), username, false);
                Log2.addSink(activeLogger, 1);
            } else {
                // Attempt to use a file
                this.startFileLogging(url);
            }

            // Output the version string
            Log2.trace("Version: " + AppStrings.value);
            Log2.trace(DeviceInfoProvider.get().describe());

            Log2.trace(AppConfig.flavor + " variant");

            Log2.info(LocalizedStrings.getString("log.info.diagnosticsStarted"));

            enabled = true;

        } else if (!appConfig.isSendReceipts()) {
            Log2.info(LocalizedStrings.getString("log.info.diagnosticsStopped"));

            if (activeLogger != null) {
                Log2.removeSink(activeLogger);
                activeLogger = null;
            }

            lastEnabledTime = -1;
            enabled = false;
        }

        // Schedule the disable callback if we're switching on
        if (appConfig.isSendReceipts() && StringUtils.isNotEmpty(url) && lastEnabledTime == -1) {
            this.scheduleAutoDisable(appConfig);
        }
    }

    private void startFileLogging(String path) {
        try {
            // Attempt to create the path
            path = ZipProvider.get().resolve(path, "/Logs/");

            // Append the file-name to the path
            path = ZipProvider.get().resolve(path, AppConfig.flavor + "Trace");

            // Configure the logger
            int maxSize = 512000;

            Connector storageConnector = StorageProvider.get();
            FileSystem storage = ZipProvider.get();

            // Add a sink for the logger
            Log2.addSink(this.createFileLogger(storageConnector, storage, path, maxSize), 1);

        } catch (Throwable e) {
            System.out.println("failed to configure memory card logging.  Failed to create root directory: " + path);
        }
    }

    protected RollingFileLogger createFileLogger(Connector storageConnector, FileSystem storage, String path, int size) {
        return new RollingFileLogger(storageConnector, storage, path, size);
    }

    private void scheduleAutoDisable(final AppConfig appConfig) {
        final Timer timer = new Timer();

        lastEnabledTime = System.currentTimeMillis();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (lastEnabledTime > -1) {
                    long now = System.currentTimeMillis();
                    long threshold = (1000 * 60 * 60);

                    if (now - lastEnabledTime >= threshold) {
                        Log2.trace("Diagnostics automatically disabled at: " + now);

                        // Disable the diagnostics
                        appConfig.setSendReceipts(false);
                        appConfig.save();

                        DiagnosticsController.this.execute();

                        // And stop the timer
                        timer.cancel();
                    }
                }
            }
        }, new Date(System.currentTimeMillis()), (1000 * 60) * 5);
    }

    private String buildUsername(AppConfig appConfig) {
        StringBuilder username = new StringBuilder();

        // Build the name from the first account
        List<Account2> list = appConfig.getRoster().getConversationsByType(AccountTypes.typeCount);
        if (list.size() > 0) {
            // Pull out the account name
            Account2 account = list.get(0);
            username.append(account.getUsername());

            username.append("AT");

            // Append the server
            username.append(account.getServer());
        }

        return username.toString();
    }
}

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.logging.query.LogQuery;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.JMXServerController;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the JMX server and the log service on loopback in a temporary folder, logs a few
 * messages and a statistic through a logger, then queries the messages back.
 * Run: java -cp "target/classes:target/lib/*" example/LoggingExample.java
 */
public class LoggingExample {
    public static void main(String[] args) throws Exception {
        File home = Files.createTempDirectory("logging-example").toFile();
        String etc = new File(home, "etc").getPath(), logs = new File(home, "logs").getPath(), stats = new File(home, "stats").getPath();
        new File(etc).mkdirs();

        JMXServerController jmx = new JMXServerController();
        jmx.start(etc);
        LogConfig config = LogConfig.defaultLogConfig(logs, stats);
        config.setLogLevel(Level.FINE);
        StatConfig statConfig = config.getStatConfig();
        statConfig.setStatsEnabled(true);
        jmx.createLogService(config, new File(etc, "arcgis-logsettings.json").getPath(), logs, stats);

        Logger logger = LoggerFactory.getServerLogger(logs, etc, stats);
        logger.stat(StatLogCode.REQUEST_RECEIVED, "maps/World.MapServer");
        logger.stat(StatLogCode.RESPONSE_TIME, "maps/World.MapServer", 12.5);
        Thread.sleep(5500); // the logger sends its statistics on every 5 s boundary
        logger.log(Level.SEVERE, CommonLogCode.SERVICE_NOT_FOUND.params("maps/Rivers"));
        logger.log(Level.INFO, new LogCode.DebugLogCode("Service <maps/World> started & ready."));
        logger.log(Level.DEBUG, new LogCode.DebugLogCode("Not written: below the FINE level."));
        Thread.sleep(1000);

        LogQueryRequest request = new LogQueryRequest();
        request.setLogLevel(Level.DEBUG);
        for (LogMessage m : new LogQuery(request, logs + "/" + IPUtil.getFQLocalHost(), etc).execute().getMessages()) {
            System.out.println(m.getTime() + " " + m.getLevel() + " " + m.getCode() + " " + m.getSource() + ": " + m.getMessage());
        }

        jmx.destroyLogService(etc);
        jmx.stop();
        System.out.println("statistics: " + String.join(", ", new File(stats, "statistics").list()));
    }
}

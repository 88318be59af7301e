package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.logging.impl.LogMessage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the &lt;Msg ...&gt;...&lt;/Msg&gt; records of one log file; a record may span lines.
 */
public class LogReader {
    private static final Pattern RECORD_PATTERN = Pattern.compile("<Msg[\\s>].*?</Msg>", Pattern.DOTALL);

    private final File logFile;

    public LogReader(File logFile) {
        this.logFile = logFile;
    }

    /**
     * True when the file was last written before the given time, so it holds no later record.
     */
    public boolean olderThan(long millis) {
        return logFile.lastModified() < millis;
    }

    /**
     * Returns the file's records that the query matches, newest first.
     */
    public List<LogMessage> getMatchingMessages(LogQuery query) throws IOException {
        List<LogMessage> messages = new ArrayList<LogMessage>();
        Matcher matcher = RECORD_PATTERN.matcher(new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8));
        while (matcher.find()) {
            LogMessage message = LogMessage.fromString(matcher.group());
            if (message != null && query.matches(message)) {
                messages.add(message);
            }
        }
        Collections.sort(messages);
        return messages;
    }
}

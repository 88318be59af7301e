package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.logging.impl.LogMessage;

import java.util.List;

/**
 * One page of a log query: the messages, newest first, their count, and whether more are left.
 */
public class LogQueryResponse {
    private final List<LogMessage> messages;
    private boolean hasMore;
    private int messageCount;

    public LogQueryResponse(List<LogMessage> messages) {
        this.messages = messages;
    }

    public List<LogMessage> getMessages() {
        return messages;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }
}

/*
 * Session entries that VideoActivity reads and rewrites as JSON; the list starts empty, so add
 * works at once.
 */
package com.galtarex.video.clarooh.models;

import java.util.ArrayList;

public class LogSessionList {

    private ArrayList<LogSession> logSessions = new ArrayList<>();

    public ArrayList<LogSession> getLogSessions() {
        return logSessions;
    }

    public void setLogSessions(ArrayList<LogSession> logSessions) {
        this.logSessions = logSessions;
    }
}

/*
 * Routes the SDK's log output through one java.util.logging Logger named
 * "com.unity3d.mediation.logger", held in a shared instance that every static helper reaches
 * through getInstance. Each helper maps to a logging level: debug to FINE, verbose to FINER, info
 * to INFO, warn to WARNING, and the error helpers to SEVERE. logError and logException both go
 * through logErrorWithCause, which appends a stack trace when one is given.
 */
package com.unity3d.mediation.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediationLogger {
    public static MediationLogger instance;
    public Logger logger;

    public MediationLogger() {
        logger = Logger.getLogger("com.unity3d.mediation.logger");
    }

    /**
     * Creates the instance on first use, so callers never construct the logger themselves.
     */
    public static MediationLogger getInstance() {
        if (instance == null) {
            instance = new MediationLogger();
        }
        return instance;
    }

    public static void debug(String msg) {
        getInstance().logger.fine(msg);
    }

    public static void verbose(String msg) {
        getInstance().logger.finer(msg);
    }

    /**
     * A null throwable yields an empty string; otherwise the full trace, including any causes, is
     * printed into an in-memory buffer and returned.
     */
    public static String getStackTraceString(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static void info(String msg){
        getInstance().logger.info(msg);
    }

    /**
     * The level is set on both the logger and the new handler because each filters records
     * separately; each call attaches a further ConsoleHandler to the shared logger.
     */
    public static void enableConsoleLogging(Level logLevel) {
        getInstance().logger.setLevel(logLevel);
        Handler consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(logLevel);
        getInstance().logger.addHandler(consoleHandler);
    }

    public static void logError(@NonNull String msg) {
        logErrorWithCause(msg, null);
    }

    /**
     * A null message becomes empty, and the trace is appended with no separator, so "Load failed"
     * plus an exception logs "Load failed" directly followed by the trace's first line.
     */
    public static void logErrorWithCause(@Nullable String msg, @Nullable Throwable err) {
        msg = msg == null ? "" : msg;
        if (err != null) {
            msg += getStackTraceString(err);
        }
        getInstance().logger.severe(msg);
    }

    public static void logException(@NonNull Throwable err) {
        logErrorWithCause(null, err);
    }

    public static void warn(String msg) {
        getInstance().logger.warning(msg);
    }
}

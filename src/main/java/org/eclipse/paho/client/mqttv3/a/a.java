/*
 * Routes log calls to java.util.logging. Each public method picks a numeric level, from 1 for
 * SEVERE down to 7 for FINEST. If that level is loggable, the method looks up the message id in a
 * resource bundle, formats it with MessageFormat, and logs a LogRecord whose text starts with the
 * stored client id. The bundle and logger setup method has to run first, because every logging
 * call uses the Logger and bundle it stores. The client id can be set at any time and prints as
 * "null" until it is set.
 */
package org.eclipse.paho.client.mqttv3.a;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class a implements b {
    private Logger a = null;
    private ResourceBundle b = null;
    private ResourceBundle c = null;
    private String d = null;
    private String e = null;
    private String f = null;

    @Override
    public final void a(String sourceClassName, String sourceMethodName, String msgId, Object[] inserts) {
        // Level 1, SEVERE.
        a(1, sourceClassName, sourceMethodName, msgId, inserts);
    }

    @Override
    public final boolean a() {
        // Reports whether FINE (level 5) is enabled on the underlying Logger.
        return this.a.isLoggable(a(5));
    }

    @Override
    public final void a(ResourceBundle messageCatalog, String loggerID) {
        this.c = this.b;
        this.e = null;
        this.f = loggerID;
        this.a = Logger.getLogger(this.f);
        this.b = messageCatalog;
        this.c = messageCatalog;
        this.d = this.b.getString("0");
    }

    @Override
    public final void a(String clientID) {
        this.e = clientID;
    }

    @Override
    public final void a(String sourceClassName, String sourceMethodName, String msgId) {
        // Level 2, WARNING, with no inserts.
        a(2, sourceClassName, sourceMethodName, msgId, null);
    }

    @Override
    public final void b(String sourceClassName, String sourceMethodName, String msgId, Object[] inserts) {
        a(2, sourceClassName, sourceMethodName, msgId, inserts);
    }

    /**
     * This variant formats with bundle field b, while the one below uses field c; initialisation
     * sets both fields to the same catalog.
     */
    private void a(int logLevel, String sourceClassName, String sourceMethodName, String msgId, Object[] inserts) {
        Level julLoggerLevel = a(logLevel);
        if (this.a.isLoggable(julLoggerLevel)) {
            a(julLoggerLevel, sourceClassName, sourceMethodName, this.b, msgId, inserts, null);
        }
    }

    @Override
    public final void b(String sourceClassName, String sourceMethodName, String msgId) {
        // Level 5 (FINE) is used by this method and the next two. The third of them also attaches
        // a Throwable.
        a(5, sourceClassName, sourceMethodName, msgId, null, null);
    }

    @Override
    public final void c(String sourceClassName, String sourceMethodName, String msgId, Object[] inserts) {
        a(5, sourceClassName, sourceMethodName, msgId, inserts, null);
    }

    @Override
    public final void a(String sourceClassName, String sourceMethodName, String msgId, Object[] inserts, Throwable throwable) {
        a(5, sourceClassName, sourceMethodName, msgId, inserts, throwable);
    }

    @Override
    public final void c(String sourceClassName, String sourceMethodName, String msgId) {
        // Level 6, FINER.
        a(6, sourceClassName, sourceMethodName, msgId, null, null);
    }

    private void a(int logLevel, String sourceClassName, String sourceMethodName, String msgId, Object[] inserts, Throwable throwable) {
        Level julLoggerLevel = a(logLevel);
        if (this.a.isLoggable(julLoggerLevel)) {
            a(julLoggerLevel, sourceClassName, sourceMethodName, this.c, msgId, inserts, throwable);
        }
    }

    /**
     * If the id is not in the catalog, the id itself becomes the message text.
     */
    private static String b(ResourceBundle messageCatalog, String msgId) {
        String lookupMessageText;
        try {
            lookupMessageText = messageCatalog.getString(msgId);
        } catch (MissingResourceException e) {
            lookupMessageText = msgId;
        }
        return lookupMessageText;
    }

    private void a(Level level, String sourceClassName, String sourceMethodName, ResourceBundle messageCatalog, String msgId, Object[] inserts, Throwable throwable) {
        // Ids containing "=====" are logged verbatim with no lookup or formatting. Otherwise, for
        // example, a catalog entry "Connecting {0}" with inserts ["x"] and client id "c1" produces
        // the record text "c1: Connecting x".
        if (msgId.indexOf("=====") == -1) {
            msgId = MessageFormat.format(b(messageCatalog, msgId), inserts);
        }
        LogRecord logRecord = new LogRecord(level, String.valueOf(this.e) + ": " + msgId);
        logRecord.setSourceClassName(sourceClassName);
        logRecord.setSourceMethodName(sourceMethodName);
        logRecord.setLoggerName(this.f);
        if (throwable != null) {
            logRecord.setThrown(throwable);
        }
        this.a.log(logRecord);
    }

    /**
     * Any value outside 1 to 7 maps to null.
     */
    private static Level a(int logLevel) {
        switch (logLevel) {
            case 1:
                return Level.SEVERE;
            case 2:
                return Level.WARNING;
            case 3:
                return Level.INFO;
            case 4:
                return Level.CONFIG;
            case 5:
                return Level.FINE;
            case 6:
                return Level.FINER;
            case 7:
                return Level.FINEST;
            default:
                return null;
        }
    }
}

/*
 * Builds the logging object by reflection. It loads the named resource bundle and takes the class
 * name from field b, or from the name of class a when b is null. It instantiates that class
 * through its no-argument constructor and initialises it with the bundle and the logger id. Each
 * load or instantiation failure caught in the helper becomes null, which the public method turns
 * into a MissingResourceException.
 */
package org.eclipse.paho.client.mqttv3.a;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class c {
    private static final String a = "org.eclipse.paho.client.mqttv3.a.c";
    private static String b = null;
    private static String c = a.class.getName();

    public static b a(String resourceBundleName, String loggerID) {
        // ResourceBundle.getBundle throws MissingResourceException when the bundle cannot be
        // found, before any class is loaded.
        ResourceBundle logMessageRB = ResourceBundle.getBundle(resourceBundleName);
        String logClassName = b;
        if (logClassName == null) {
            logClassName = c;
        }
        b logger = a(logClassName, logMessageRB, loggerID);
        if (logger == null) {
            throw new MissingResourceException("Error locating the logging class", a, loggerID);
        }
        return logger;
    }

    private static b a(String logClassName, ResourceBundle logMessageRB, String loggerID) {
        b newLogger = null;
        Class<?> rtiClass;
        try {
            rtiClass = Class.forName(logClassName);
        } catch (NoClassDefFoundError e) {
            return null;
        } catch (ClassNotFoundException e2) {
            return null;
        }
        if (rtiClass != null) {
            try {
                // Only the listed exceptions are caught. A loaded class that does not implement b
                // would fail the cast with an uncaught ClassCastException.
                newLogger = (b) rtiClass.newInstance();
            } catch (IllegalAccessException e3) {
                return null;
            } catch (InstantiationException e4) {
                return null;
            } catch (ExceptionInInitializerError e5) {
                return null;
            } catch (SecurityException e6) {
                return null;
            }
            newLogger.a(logMessageRB, loggerID);
        }
        return newLogger;
    }
}

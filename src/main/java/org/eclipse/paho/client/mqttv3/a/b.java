package org.eclipse.paho.client.mqttv3.a;

import java.util.ResourceBundle;

/**
 * The logger interface that a (the java.util.logging logger) implements and c (the factory)
 * returns: numbered message ids looked up in a catalog, with the levels severe, warning, fine and
 * finer.
 */
public interface b {
    void a(String sourceClassName, String sourceMethodName, String msgId, Object[] inserts);

    boolean a();

    void a(ResourceBundle messageCatalog, String loggerID);

    void a(String clientID);

    void a(String sourceClassName, String sourceMethodName, String msgId);

    void b(String sourceClassName, String sourceMethodName, String msgId, Object[] inserts);

    void b(String sourceClassName, String sourceMethodName, String msgId);

    void c(String sourceClassName, String sourceMethodName, String msgId, Object[] inserts);

    void a(String sourceClassName, String sourceMethodName, String msgId, Object[] inserts, Throwable throwable);

    void c(String sourceClassName, String sourceMethodName, String msgId);
}

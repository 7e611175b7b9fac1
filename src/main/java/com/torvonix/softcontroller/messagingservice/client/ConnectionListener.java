/*
 * Declares no methods, so code holding this type can call nothing on it.
 */
package com.torvonix.softcontroller.messagingservice.client;

public interface ConnectionListener {
}

/*
 * Empty interface with no members, so implementing it adds no methods.
 */
package com.torvonix.wifi_setting_transfer;

public interface WifiTransferMarker {
}

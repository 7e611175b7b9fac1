package com.torvonix.mediacast.dlna.control;

import org.cybergarage.upnp.Device;

/**
 * Implemented by AvTransportController, where one call both loads the media and starts it.
 */
public interface TransportAction {

	/**
	 * Play the <C>mediaUri</C> media content on <C>device</C>
	 * 
	 * @param device
	 *            A Dmr device
	 * @param mediaUri
	 * @param metaData
	 * @return true if success, otherwise false
	 */
	boolean play(Device device, String mediaUri, String metaData);

}

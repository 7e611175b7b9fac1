package com.torvonix.softcontroller.messagingservice.model;

/**
 * Parameters of the broker connection and of the current publish/subscribe call, filled by
 * MessagingService and read by ConnectionManager.
 */
public class ConnectionParams {
    public String clientid;
    public String serverurl;
    public String portnumber;
    public boolean cleansession;
    public int connectiontimeout;
    public int keepalive;

    public String topicname;
    public String message;
    public int qos;
    public boolean retain;

    public String willTopic;
    public String willMessage;
    public int willQos;
    public boolean willRetained;
}

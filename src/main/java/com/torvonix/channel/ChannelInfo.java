package com.torvonix.channel;

/**
 * The channel the box reports as playing: name, channel number, service id and logo.
 */
public class ChannelInfo {
    public String serviceId;
    private final String name;
    private final int number;
    private final int logo;

    public ChannelInfo(String name, int number, String serviceId, int logo) {
        this.name = name;
        this.number = number;
        this.serviceId = serviceId;
        this.logo = logo;
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    public int getLogo() {
        return logo;
    }
}

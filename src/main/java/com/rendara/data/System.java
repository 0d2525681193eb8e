package com.rendara.data;

/**
 * System part of a request: sender app id, protocol version, time and sign from genS.
 */
public class System {
    private String from;
    private String version;
    private String time;
    private String sign;

    public void setFrom(String from) {
        this.from = from;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}

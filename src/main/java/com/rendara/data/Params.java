package com.rendara.data;

import com.google.gson.annotations.Since;

/**
 * Request parameters. The Gson version of each call picks the fields sent: 1.0 activation, 1.1
 * and 1.2 login, 1.3 heartbeat and other methods, 1.4 card payment.
 */
public class Params {
    @Since(1.0)
    private String device_id;
    @Since(1.0)
    private String sn;
    @Since(1.2)
    private String client_id;
    @Since(1.2)
    private String password;
    @Since(1.3)
    private String token;
    @Since(1.4)
    private String card_sn;
    @Since(1.4)
    private String card_pwd;

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setCard_sn(String card_sn) {
        this.card_sn = card_sn;
    }

    public void setCard_pwd(String card_pwd) {
        this.card_pwd = card_pwd;
    }
}

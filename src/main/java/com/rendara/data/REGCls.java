package com.rendara.data;

/**
 * Request sent to the back end as JSON: method name, system part and parameters.
 */
public class REGCls {
    private String method;
    private System system;
    private Params params;

    public void setMethod(String method) {
        this.method = method;
    }

    public System getSystem() {
        return system;
    }

    public void setSystem(System system) {
        this.system = system;
    }

    public Params getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params = params;
    }
}

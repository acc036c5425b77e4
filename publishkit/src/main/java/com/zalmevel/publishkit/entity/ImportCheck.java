package com.zalmevel.publishkit.entity;

import java.io.Serializable;

/**
 * An import check, marked with the service and address that made it.
 */
public class ImportCheck implements Serializable {

    private String exeIp;

    private String exeService;

    public String getExeIp() {
        return exeIp;
    }

    public void setExeIp(String exeIp) {
        this.exeIp = exeIp;
    }

    public String getExeService() {
        return exeService;
    }

    public void setExeService(String exeService) {
        this.exeService = exeService;
    }
}

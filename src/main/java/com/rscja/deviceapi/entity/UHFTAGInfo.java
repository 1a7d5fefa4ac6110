/*
 * Holds one inventoried tag's EPC string; it stays null until setEPC is called.
 */
package com.rscja.deviceapi.entity;

/**
 * 标签信息
 * One tag of an inventory.
 */
public class UHFTAGInfo {
    private String epc;

    public String getEPC() {
        return epc;
    }

    public void setEPC(String epc) {
        this.epc = epc;
    }
}

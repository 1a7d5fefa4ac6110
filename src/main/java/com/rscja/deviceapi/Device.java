/*
 * Abstract base for handset modules that holds a power flag, which subclasses set when open and
 * close succeed.
 */
package com.rscja.deviceapi;

/**
 * 模块基类
 * Base of a module on the handset: remembers whether the module is powered.
 */
public abstract class Device {
    /**
     * True between a successful open and the matching free.
     */
    protected boolean powerOn = false;

    protected void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }
}

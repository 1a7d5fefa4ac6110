/*
 * Builds per-module settings that pair the handset model from Build.MODEL with a fixed serial
 * device path. The fingerprint and UHF factories differ only in that path. Instances never change
 * after construction.
 */
package com.rscja.deviceapi;

import android.os.Build;

import com.rscja.deviceapi.exception.ConfigurationException;

/**
 * 模块配置
 * The configuration of one module on this handset: the handset model and the module's serial port.
 */
public class DeviceConfiguration {
    private static final String FINGERPRINT_UART = "/dev/ttyMT1";
    private static final String UHF_UART = "/dev/ttyMT2";

    private final String deviceName;
    private final String uart;

    private DeviceConfiguration(String deviceName, String uart) {
        this.deviceName = deviceName;
        this.uart = uart;
    }

    private static DeviceConfiguration builder(String uart) throws ConfigurationException {
        String model = Build.MODEL;
        // A null or empty model fails with ConfigurationException. RFIDWithUHF's constructor
        // passes this on to its getInstance callers.
        if (model == null || model.isEmpty()) {
            throw new ConfigurationException("unknown handset model");
        }
        return new DeviceConfiguration(model, uart);
    }

    public static DeviceConfiguration builderFingerprintConfiguration() throws ConfigurationException {
        return builder(FINGERPRINT_UART);
    }

    public static DeviceConfiguration builderUHFConfiguration() throws ConfigurationException {
        return builder(UHF_UART);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getUart() {
        return uart;
    }
}

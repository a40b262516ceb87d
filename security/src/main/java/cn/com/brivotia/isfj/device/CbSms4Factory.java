/*
 * Lazily builds one CbSms4Device and returns that same instance on every later call.
 */
package cn.com.brivotia.isfj.device;

import cn.com.brivotia.isfj.device.crypto.CryptoException;
import cn.com.brivotia.isfj.device.sds.CbSms4Device;

/**
 * SMS4 密码卡设备工厂: hands out the one CbSms4Device.
 */
public class CbSms4Factory {
    private static CbSms4Device instance;

    /**
     * Synchronized so that two first calls at once cannot build two devices.
     */
    public static synchronized CbSms4Device getInstance() throws CryptoException {
        if (instance == null)
            instance = new CbSms4Device();
        return instance;
    }
}

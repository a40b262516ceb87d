package cn.com.brivotia.isfj.device;

import cn.com.brivotia.isfj.device.crypto.CryptoException;
import cn.com.brivotia.isfj.device.crypto.ISDSCrypto;
import cn.com.brivotia.stubs.card.SoftCard;

/**
 * 密码卡设备工厂: opens the crypto card once and hands out its device.
 */
public class CardFactory {
    private static ISDSCrypto instance;

    /**
     * Synchronized, so concurrent first calls open the device once. If asDevice throws, instance
     * stays null and the next call tries again.
     */
    public static synchronized ISDSCrypto getInstance() throws CryptoException {
        if (instance == null)
            instance = SoftCard.getInstance().asDevice();
        return instance;
    }
}

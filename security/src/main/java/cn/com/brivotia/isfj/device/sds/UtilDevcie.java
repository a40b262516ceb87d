/*
 * Base class whose helper rejects a null IV when the mode is CBC, ignoring case; other modes pass
 * unchecked.
 */
package cn.com.brivotia.isfj.device.sds;

import cn.com.brivotia.isfj.device.crypto.CryptoException;

public abstract class UtilDevcie {
	protected void checkAlgoAndIV(String algomode, byte[] iv) throws CryptoException {
		if (algomode.equalsIgnoreCase("CBC"))
			if (iv == null)
				throw new CryptoException("crypto:CBC模式IV为空");
	}

}

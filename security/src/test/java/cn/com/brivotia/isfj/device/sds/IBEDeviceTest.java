/*
 * Runs IBEDevice through a full SM9 cycle. One 256-bit master key pair issues user key pairs for
 * two identities, and encryption and signatures must work for the matching identity and be refused
 * for the other. Refusals, including a failed verification, surface as CryptoException rather than
 * as a false result.
 */
package cn.com.brivotia.isfj.device.sds;

import cn.com.brivotia.isfj.device.crypto.CryptoException;
import cn.com.brivotia.isfj.device.ibe.SM9MasterKeyPair;
import cn.com.brivotia.isfj.device.ibe.SM9UserKeyPair;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class IBEDeviceTest {

    /** Master keys, user keys, encrypt/decrypt and sign/verify through IBEDevice. */
    @Test
    void ibeDeviceOperations() throws Exception {
        IBEDevice dev = new IBEDevice();
        SM9MasterKeyPair master = dev.generateMasterKeyPair(256);
        // Each user key pair is derived from both halves of the master key pair plus the identity
        // bytes.
        SM9UserKeyPair alice = dev.generateUserKeyPair(256, master.getPublicKeyInts(), master.getPrivateKeyInts(),
                "alice@example.com".getBytes(StandardCharsets.UTF_8));
        SM9UserKeyPair bob = dev.generateUserKeyPair(256, master.getPublicKeyInts(), master.getPrivateKeyInts(),
                "bob@example.com".getBytes(StandardCharsets.UTF_8));
        byte[] mpk = master.getPublicKey();
        byte[] msg = "Chinese IBE standard".getBytes(StandardCharsets.UTF_8);

        // Encrypted for the first identity under the shared master public key mpk.
        byte[] cipher = dev.sm9Encrypt(mpk, alice.getPublicKey(), msg, null);
        assertArrayEquals(msg, dev.sm9Decrypt(alice.getPublicKey(), alice.getUserKey(), cipher));
        assertThrows(CryptoException.class, () -> dev.sm9Decrypt(bob.getPublicKey(), bob.getUserKey(), cipher));

        byte[] sig = dev.sm9Sign(mpk, alice.getUserKey(), msg, null);
        assertTrue(dev.sm9Verify(mpk, alice.getPublicKey(), msg, sig));
        byte[] altered = msg.clone();
        altered[0] ^= 1;
        // A one-bit change to the message must make verification throw.
        assertThrows(CryptoException.class, () -> dev.sm9Verify(mpk, alice.getPublicKey(), altered, sig));
        assertThrows(CryptoException.class, () -> dev.sm9Verify(mpk, bob.getPublicKey(), msg, sig));
        assertThrows(CryptoException.class, () -> dev.generateMasterKeyPair(128));
    }
}

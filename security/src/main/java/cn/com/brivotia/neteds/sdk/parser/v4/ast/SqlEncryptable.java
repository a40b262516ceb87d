package cn.com.brivotia.neteds.sdk.parser.v4.ast;

import java.util.List;

/**
 * A value side that a column rule applies to: it is encrypted for a column ("TABLE.COLUMN") with
 * an operation ("normal_encrypt", "trapdoor_encrypt") and may carry an HMAC suffix. Literals are
 * rewritten in place; placeholders ('?') only keep the column and operation, for their bound value.
 */
public interface SqlEncryptable {

    /**
     * @return one entry per placeholder under this value, in the order they are written
     */
    List<EncryptableValueObj> getVariantRefs();

    /**
     * The visitor adds one encryptObjects entry per counted placeholder, so this count fixes how
     * bind indexes line up.
     */
    default int getVariantRefCount() {
        return getVariantRefs().size();
    }

    /**
     * columnName may be null, or for an insert row a comma-separated list of paths, one per value.
     */
    void encrypt(String columnName, String operation);

    /**
     * @param identifier the value of the identifier column in bind mode, null when unbound
     */
    void hmac(String columnName, SqlObj identifier);
}

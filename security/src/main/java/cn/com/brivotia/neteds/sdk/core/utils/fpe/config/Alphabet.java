package cn.com.brivotia.neteds.sdk.core.utils.fpe.config;

/**
 * The characters a format-preserving cipher works over; a character's index in
 * availableCharacters() is its numeral and radix() is how many there are.
 */
public interface Alphabet {

    char[] availableCharacters();

    /**
     * Must equal availableCharacters().length, because FpeCipher passes it as the radix while
     * numerals are array indexes.
     */
    Integer radix();
}

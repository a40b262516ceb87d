package cn.com.brivotia.neteds.sdk.core.utils.fpe.config.alphabet;

import cn.com.brivotia.neteds.sdk.core.utils.fpe.config.Alphabet;

/**
 * An alphabet backed by a character array; the radix is the array length.
 */
public class CharArrayAlphabet implements Alphabet {

    char[] characters;

    /**
     * No-arg constructor leaves characters null, so radix() and availableCharacters() need the
     * array set first.
     */
    public CharArrayAlphabet() {
    }

    @Override
    public char[] availableCharacters() {
        // Returns the backing array itself, so changes by the caller alter this alphabet.
        return characters;
    }

    public CharArrayAlphabet(char[] characters) {
        this.characters = characters;
    }

    @Override
    public Integer radix() {
        return characters.length;
    }
}

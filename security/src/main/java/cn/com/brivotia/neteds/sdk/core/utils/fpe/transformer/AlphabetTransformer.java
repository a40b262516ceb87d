package cn.com.brivotia.neteds.sdk.core.utils.fpe.transformer;

import cn.com.brivotia.neteds.sdk.core.utils.fpe.config.Alphabet;

/**
 * Text to numerals and back for one alphabet: each character becomes its index in the alphabet.
 */
public class AlphabetTransformer implements TextToIntTransformer, IntToTextTransformer {

    private final char[] characters;

    public AlphabetTransformer(Alphabet alphabet) {
        this.characters = alphabet.availableCharacters();
    }

    /**
     * @return index of c in the alphabet, or -1 when c is not in it
     */
    public int indexOf(char c) {
        // Linear scan in which the first match wins, so a repeated character always maps to its
        // first index.
        for (int i = 0; i < characters.length; i++) {
            if (characters[i] == c) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int[] transform(String input) {
        int[] out = new int[input.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = indexOf(input.charAt(i));
            // Rejects the character instead of letting -1 through as a numeral.
            if (out[i] < 0) {
                throw new IllegalArgumentException("character not in alphabet: " + input.charAt(i));
            }
        }
        return out;
    }

    @Override
    public String transform(int[] input) {
        char[] out = new char[input.length];
        for (int i = 0; i < out.length; i++) {
            // Example with digits: [1, 0, 3] gives "103". A numeral outside 0 to length-1 throws
            // ArrayIndexOutOfBoundsException.
            out[i] = characters[input[i]];
        }
        return new String(out);
    }
}

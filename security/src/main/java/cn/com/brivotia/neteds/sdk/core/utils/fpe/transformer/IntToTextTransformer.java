package cn.com.brivotia.neteds.sdk.core.utils.fpe.transformer;

/**
 * Inverse of TextToIntTransformer; each int is a character index in the alphabet.
 */
public interface IntToTextTransformer {

    /**
     * @param input values to convert to a String representation
     * @return string representing the values passed as argument.
     */
    String transform(int[] input);
}

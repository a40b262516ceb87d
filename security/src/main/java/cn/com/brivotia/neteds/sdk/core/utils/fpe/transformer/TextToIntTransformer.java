package cn.com.brivotia.neteds.sdk.core.utils.fpe.transformer;

/**
 * Maps each character of the input to an int, the inverse of IntToTextTransformer.
 */
public interface TextToIntTransformer {
    /**
     * @param input string to be converted to an integer array representation
     * @return integer array
     */
    int[] transform(String input);
}

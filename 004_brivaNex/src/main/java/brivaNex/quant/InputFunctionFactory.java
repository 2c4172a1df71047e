package brivaNex.quant;

/**
 * InputFunction Factory - produces the input function object for a modality,
 * or null if the modality is not supported.
 * @see InputFunction
 */
public class InputFunctionFactory {
    
    /**
     * Only "PT" is handled; other modalities give null, and a null modality throws
     * NullPointerException in the switch.
     */
    public static InputFunction getInputFunction(String modality) {
        switch (modality) {
            case "PT":
                return new PETInputFunction();
            default:
                return null;
        }
    }
    
}

package cn.com.brivotia.isfj.device.ibe;

/**
 * Entry to the SM9 engine: initialize() sets up the engine once, then every caller shares it.
 */
public class InfosecIbeSM9 {

    /** The engine, shared by all callers once initialized. */
    public static Ibe ibe;

    /**
     * Synchronized, so concurrent callers create a single Ibe; later calls leave it in place.
     */
    public static synchronized void initialize() {
        if (ibe == null) {
            ibe = new Ibe();
        }
    }
}

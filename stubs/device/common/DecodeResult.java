/*
 * Stand-in for the handheld's scanner SDK (the real one ships with the device and no registry serves
 * it): one decode result, as ScanManager.aDecodeGetResult fills it.
 */
package device.common;

public class DecodeResult {
    public String symName;
    /** The decoded text, given by toString(). */
    public String text;

    public DecodeResult() {
        recycle();
    }

    /** Clears the result for the next read and returns it. */
    public DecodeResult recycle() {
        symName = "";
        text = "";
        return this;
    }

    /** The decoded text. */
    @Override
    public String toString() {
        return text;
    }
}

/*
 * Stand-in for the handheld's scanner SDK (the real one ships with the device and no registry serves
 * it). There is one device: its state is static and shared by every ScanManager. read() stands for
 * the trigger key pressed in front of a label.
 */
package device.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import device.common.DecodeResult;

public class ScanManager {

    private static volatile boolean decodeEnabled = true;
    private static volatile boolean triggerEnabled = true;
    private static volatile boolean triggerOn;
    private static volatile boolean beepEnabled = true;
    private static volatile int resultType;
    private static volatile int triggerMode;
    /** Every symbology is on at start: only the ones turned off are kept. */
    private static final Set<Integer> disabledSymbologies = ConcurrentHashMap.newKeySet();
    /** The last read, kept together: read() and aDecodeGetResult hold the class lock. */
    private static String resultSymName = "";
    private static String resultText = "";

    public ScanManager() {
    }

    /**
     * The trigger key pressed in front of a label: when decoding and the trigger are enabled, the
     * device keeps the result and announces it with a device.common.USERMSG broadcast. A failed read
     * is symName "READ_FAIL" with empty text.
     */
    public static void read(Context context, String symName, String text) {
        synchronized (ScanManager.class) {
            if (!decodeEnabled || !triggerEnabled)
                return;
            resultSymName = symName;
            resultText = text;
        }
        context.sendBroadcast(new Intent("device.common.USERMSG"));
    }

    public void aDecodeAPIInit() {
        // The stand-in's decoder is up from the start.
    }

    /**
     * Fixed text, where the device's SDK reports its actual decoder API version; the test compares
     * against this same text.
     */
    public String aDecodeGetAPIVersion() {
        return "stand-in API 1.0";
    }

    public String aDecodeGetDriverVersion() {
        return "stand-in driver 1.0";
    }

    public String aDecodeGetModuleName() {
        return "stand-in scanner module";
    }

    public void aDecodeSetResultType(int type) {
        resultType = type;
    }

    public void aDecodeSetTriggerMode(int mode) {
        triggerMode = mode;
    }

    public void aDecodeSetDecodeEnable(int enable) {
        decodeEnabled = enable != 0;
    }

    public void aDecodeSetTriggerEnable(int enable) {
        triggerEnabled = enable != 0;
    }

    public void aDecodeSetTriggerOn(int on) {
        triggerOn = on != 0;
    }

    /**
     * Only records the flag and nothing here sounds, whereas on the device this setting decides
     * whether a read beeps.
     */
    public void aDecodeSetBeepEnable(int enable) {
        beepEnabled = enable != 0;
    }

    public int aDecodeSymGetEnable(int symbology) {
        return disabledSymbologies.contains(symbology) ? 0 : 1;
    }

    public void aDecodeSymSetEnable(int symbology, int enable) {
        if (enable != 0)
            disabledSymbologies.remove(symbology);
        else
            disabledSymbologies.add(symbology);
    }

    public void aDecodeGetResult(DecodeResult result) {
        synchronized (ScanManager.class) {
            result.symName = resultSymName;
            result.text = resultText;
        }
    }
}

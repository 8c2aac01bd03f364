/*
 * Stand-in for the handheld's scanner SDK (the real one ships with the device and no registry serves
 * it). There is one device: its state is static and shared by every ScanManager. read() stands for
 * the trigger key pressed in front of a label.
 */
package device.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

import device.common.DecodeResult;

public class ScanManager {

    private static boolean decodeEnabled = true;
    private static boolean triggerEnabled = true;
    private static boolean triggerOn;
    private static boolean beepEnabled = true;
    private static int resultType;
    private static int triggerMode;
    /** Every symbology is on at start: only the ones turned off are kept. */
    private static final Set<Integer> disabledSymbologies = new HashSet<>();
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
        synchronized (ScanManager.class) {
            resultType = type;
        }
    }

    public void aDecodeSetTriggerMode(int mode) {
        synchronized (ScanManager.class) {
            triggerMode = mode;
        }
    }

    public void aDecodeSetDecodeEnable(int enable) {
        synchronized (ScanManager.class) {
            decodeEnabled = enable != 0;
        }
    }

    public void aDecodeSetTriggerEnable(int enable) {
        synchronized (ScanManager.class) {
            triggerEnabled = enable != 0;
        }
    }

    public void aDecodeSetTriggerOn(int on) {
        synchronized (ScanManager.class) {
            triggerOn = on != 0;
        }
    }

    public void aDecodeSetBeepEnable(int enable) {
        synchronized (ScanManager.class) {
            beepEnabled = enable != 0;
        }
    }

    public int aDecodeSymGetEnable(int symbology) {
        synchronized (ScanManager.class) {
            return disabledSymbologies.contains(symbology) ? 0 : 1;
        }
    }

    public void aDecodeSymSetEnable(int symbology, int enable) {
        synchronized (ScanManager.class) {
            if (enable != 0)
                disabledSymbologies.remove(symbology);
            else
                disabledSymbologies.add(symbology);
        }
    }

    public void aDecodeGetResult(DecodeResult result) {
        synchronized (ScanManager.class) {
            result.symName = resultSymName;
            result.text = resultText;
        }
    }
}

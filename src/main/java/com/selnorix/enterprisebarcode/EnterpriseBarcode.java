/*
 * Connects a device barcode scanner to a Cordova web app. execute dispatches JavaScript actions to
 * Cordova's thread pool, where they drive a ScannerProxy and answer through the caller's callback.
 * Scans arrive by a separate path. A broadcast receiver registered in initialize pulls each result
 * from the proxy. It pushes the result to the callback stored by the register action, which stays
 * open for repeated results. The scanner, the receiver and both stored callbacks are static, so
 * every plugin instance and the receiver share them, and onPause, onResume and onDestroy stop,
 * re-enable and tear down that shared state.
 */
package com.selnorix.enterprisebarcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.sql.Timestamp;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnterpriseBarcode extends CordovaPlugin {

    /**
     * The static ScanResultReceiver can only reach the proxy through this static field. The field
     * is null until initialize runs and again after onDestroy.
     */
    private static ScannerProxy scanner;

    public static final String LOG_TAG = "PM80Scanner";
    /**
     * Static, like the proxy: set by initialize and cleared by onDestroy.
     */
    private static ScanResultReceiver receiver;
    /**
     * Saved by the register action. Each decoded scan is sent here, and a later register replaces
     * it.
     */
    private static CallbackContext scanCallbackContext;
    /**
     * Saved by the resume action. onResume sends "resuming" to it only once it is set.
     */
    private static CallbackContext resumeContext;

    /**
     * Parsed from the arguments on the calling thread, then read on a pool thread after execute
     * has returned.
     */
    private JSONObject m_argumentsToSetProps = null;

    /**
     * Our particular broadcast receiver looking out for intents from the scanner
     */
    public static class ScanResultReceiver extends BroadcastReceiver {

        /**
         * Called for every broadcast that matches the filter set up in initialize. The result is
         * pulled from the proxy, not from the intent, and is dropped when its type is READ_FAIL.
         */
        public void onReceive(Context context, Intent intent) {

            if(scanner == null){
                Log.e(LOG_TAG,"ScanResultReceiver SCANNER_ERROR");
                return;
            }

            BarcodeResult barcodeResult = scanner.decode();
            if(barcodeResult.BarType.equals("READ_FAIL")) {
                Log.e(LOG_TAG,"ScanResultReceiver READ_FAIL");
                return;
            }

            // A scan that arrives before register has run is logged and lost, because nothing
            // queues it.
            if(scanCallbackContext != null) {
                // java.sql.Timestamp.toString gives the local time as yyyy-mm-dd
                // hh:mm:ss.fffffffff.
                String timestamp = new Timestamp(System.currentTimeMillis()).toString();
                ScanDataCallback(scanCallbackContext, "scannedData", barcodeResult.Result, barcodeResult.BarType, timestamp);
            }
            else
               Log.e(LOG_TAG,"ScanResultReceiver NO_CALLBACK_CONTEXT");
        }
    }
    /**
     * Sends status, data, type and timestamp as an OK result. It serves both the "registered"
     * handshake, with empty strings, and each scan. A JSON error is only logged, and the partly
     * filled object is still sent.
     */
    private static void ScanDataCallback(CallbackContext callbackContext, String status, String scanData, String codeType, String timestamp) {
        JSONObject returnObj = new JSONObject();
        try {
            returnObj.put("status", status);
            returnObj.put("data", scanData);
            returnObj.put("type", codeType);
            returnObj.put("timestamp", timestamp);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "ScanDataCallback JSON Error: "+e.getMessage());
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
        // Keeping the callback lets the same JavaScript callback receive every later scan;
        // otherwise Cordova would release it after this first result.
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * The receiver is registered before the proxy exists, and its null check covers a broadcast in
     * between. The proxy is set up here, but decoding and the trigger are not enabled; that
     * happens in onResume or through the enable and startRead actions.
     */
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("device.common.USERMSG");
        receiver = new ScanResultReceiver();
        // Registered on the web view's context, which onDestroy uses again to unregister it.
        webView.getContext().registerReceiver(receiver, filter);

        scanner = new ScannerProxy();
        scanner.initialize();

        super.initialize(cordova, webView);
    }

    @Override
    public void onResume(boolean multitasking) {
        Log.d(LOG_TAG, "On Resume");
        // Builds a fresh proxy on every resume. Its ScanManager is static, so the same device
        // handle is set up again, decoding is enabled and the trigger that onPause stopped is
        // enabled again.
        scanner = new ScannerProxy();
        scanner.initialize();
        scanner.enableScanner();
        scanner.startRead();
        if(resumeContext != null)
            ResumeCallback("resuming");
    }

    @Override
    public void onPause(boolean multitasking) {
        // Only the trigger is disabled here. Decoding stays enabled and the receiver stays
        // registered.
        Log.d(LOG_TAG, "On Pause");
        if(scanner != null)
            scanner.stopRead();
    }

    @Override
    public void onDestroy() {
        // Nulling the receiver and scanner statics makes any later execute call fail with the
        // not-ready message. The proxy's destroy only cancels and stops the trigger.
        Log.d(LOG_TAG, "On Destroy");
        if(receiver != null) {
            Log.d(LOG_TAG, "Unregistering ScanResultReceiver");
            webView.getContext().unregisterReceiver(receiver);
            receiver = null;
        }
        if(scanner != null) {
            Log.d(LOG_TAG, "Doing Destroy");
            scanner.destroy();
            scanner = null;
        }

    }

    /**
     * Sends the status with the callback kept. resumeContext must already be set: onResume checks
     * it first, and the resume action assigns it just before calling.
     */
    private static void ResumeCallback(String status) {
        JSONObject returnObj = new JSONObject();
        try {
            returnObj.put("status", status);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "ResumeCallback JSON Error: "+e.getMessage());
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
        pluginResult.setKeepCallback(true);
        resumeContext.sendPluginResult(pluginResult);
    }

    /**
     * Reports the message as an error, and a null context sends nothing. Unlike scan and resume
     * results, the callback is not kept, so this ends the call.
     */
    private static void FailureCallback(CallbackContext callbackContext, String result) {
        if (callbackContext != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("message", result);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "FailureCallback JSON Error");
            }
            callbackContext.error(obj);
        }
    }

    /**
     * Same shape as FailureCallback, but reported as success, and it also ends the call.
     */
    private static void SuccessCallback(CallbackContext callbackContext, String result) {
        if (callbackContext != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("message", result);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "SuccessCallback JSON Error");
            }
            callbackContext.success(obj);
        }
    }


    /**
     * Builds a scanners array holding one fixed entry, where connected and default are always true
     * and the other fields come from the shared ScanManager. execute checks that scanner is set
     * before it queues the actions that call this.
     */
    private JSONObject enumerateScanners() {
        JSONObject obj = new JSONObject();
        JSONArray array = new JSONArray();
        JSONObject scannerEntry = new JSONObject();
        try {
            scannerEntry.put("friendlyName", "PointMobileScanner");
            // This is the ScanManager object's toString, not a connection value read from the
            // device.
            scannerEntry.put("connectionType", scanner.getScanner().toString());
            scannerEntry.put("decoderType", scanner.getScanner().aDecodeGetAPIVersion());
            scannerEntry.put("deviceType", scanner.getScanner().aDecodeGetDriverVersion());
            scannerEntry.put("modelNumber", scanner.getScanner().aDecodeGetModuleName());
            scannerEntry.put("connected", true);
            scannerEntry.put("default", true);
            array.put(scannerEntry);
            obj.put("scanners", array);
        } catch (JSONException j) {
            j.printStackTrace();
        }
        return obj;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        Log.d(LOG_TAG, String.format("EnterpriseBarcode received action: %s; Args:  %s", action, args));

        //if android has already killed our activity for some reason, just noop
        if(cordova.getActivity().isFinishing()) {
            // Returns true without answering, so the JavaScript callback never fires.
            return true;
        }
        //if scanner not setup yet or is not responding, then return
        if(scanner == null || !scanner.isReady()) {
            Log.w(LOG_TAG, "ScannerProxy was not ready or not available for register scan callback");
            FailureCallback(callbackContext, "ScannerProxy was not ready or not available for enabling");
            return true;
        }

        // Each recognized action queues its work on Cordova's thread pool and returns true at
        // once. The callback is answered from the pool thread when the work ends.
        if (action.equals("initialize")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // Runs the ScanManager's API init before reading the scanner details; the
                    // enumerate action skips this step.
                    scanner.getScanner().aDecodeAPIInit();
                    JSONObject obj = enumerateScanners();
                    callbackContext.success(obj);
                }
            });
            return true;
        }

        if (action.equals("register")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {

                    // Set on a pool thread and read by the receiver on the main thread. Scans
                    // reach JavaScript only after this assignment.
                    scanCallbackContext = callbackContext;
                    // The handshake is sent with keepCallback, so this callback stays open for
                    // scannedData results.
                    ScanDataCallback(scanCallbackContext, "registered", "", "", "");
                }
            });
            return true;
        }
        if (action.equals("stopRead")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {

                    scanner.stopRead();
                    SuccessCallback(callbackContext, "not-reading");
                }
            });
            return true;
        }
        if (action.equals("startRead")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    scanner.startRead();
                    SuccessCallback(callbackContext, "reading");
                }
            });
            return true;
        }
        if (action.equals("disable")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    scanner.disableScanner();
                    SuccessCallback(callbackContext, "disabled");
                }
            });
            return true;
        }
        if (action.equals("destroy")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // The proxy's destroy only cancels and disables the trigger. The scanner field
                    // stays set, so later actions still run against it.
                    scanner.destroy();
                    SuccessCallback(callbackContext, "destroyed");
                }
            });
            return true;
        }
        if (action.equals("enable")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    scanner.enableScanner();
                    SuccessCallback(callbackContext, "enabled");
                }
            });
            return true;
        }
        if (action.equals("getProperties")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // A new wrapper is made per call. It keeps no state and reads straight from
                    // the shared ScanManager.
                    ScannerConfiguration config = new ScannerConfiguration(scanner);
                    JSONObject properties = config.getJSON();
                    callbackContext.success(properties);
                }
            });
            return true;
        }
        if (action.equals("setProperties")) {
            // Empty args leave m_argumentsToSetProps as it was. On the first call it is still
            // null, which fails below; after an earlier call it holds those options, which are
            // applied again.
            if (args.length() > 0) {
                try {
                    // Expects args[0] to be an object with an options object inside. A missing key
                    // or a wrong type throws, and the error is answered before anything is queued.
                    m_argumentsToSetProps = args.getJSONObject(0).getJSONObject("options");
                    Log.d(LOG_TAG, String.valueOf(m_argumentsToSetProps));
                } catch (JSONException e) {
                    callbackContext.error("Arguments is not a valid JSON object");
                    return true;
                }
            }
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    if (m_argumentsToSetProps == null) {
                        FailureCallback(callbackContext, "No properties specified to set");
                        return;
                    }
                    // Any scan in progress is cancelled and the trigger is disabled while
                    // symbologies change. startRead re-enables the trigger, even if it was
                    // stopped before this call or an option is malformed.
                    scanner.cancelScan();
                    scanner.stopRead();

                    ScannerConfiguration config = new ScannerConfiguration(scanner);
                    try {
                        // A JSONException here can leave symbologies that come earlier in
                        // setNewConfig's order already changed.
                        config.setNewConfig(m_argumentsToSetProps);
                    } catch (JSONException e) {
                        scanner.startRead();
                        callbackContext.error("Malformed JSON");
                        return;
                    }
                    // Reads the settings back after the change, so the caller gets what the device
                    // now reports.
                    JSONObject properties = config.getJSON();
                    scanner.startRead();
                    callbackContext.success(properties);
                }
            });
            return true;
        }
        // Matched case-insensitively, like resume, while the other actions need an exact match.
        if (action.equalsIgnoreCase("enumerate")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    JSONObject obj = enumerateScanners();
                    callbackContext.success(obj);
                }
            });
            return true;
        }
        if (action.equalsIgnoreCase("resume")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // A later resume action replaces the stored callback. The kept "registered"
                    // reply leaves it open for "resuming" results from onResume.
                    resumeContext = callbackContext;
                    ResumeCallback("registered");
                }
            });
            return true;
        }
        // False tells Cordova the action is unknown.
        return false;
    }
}

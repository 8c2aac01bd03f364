package com.selnorix.enterprisebarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import com.selnorix.instore.pointmobile.MainActivity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import device.sdk.ScanManager;

/**
 * The app started as Android would start it (Robolectric), the plugin as Cordova created it from
 * config.xml, and the handheld's scanner as the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseBarcodeTest {

    /**
     * The fourteen property names that getProperties and setProperties reply with. Tests check
     * each flag's value, and that the reply has exactly this many keys.
     */
    private static final String[] FLAGS = {"code11Enabled", "code128Enabled", "code39Enabled",
            "code93Enabled", "dataMatrixEnabled", "ean8Enabled", "ean13Enabled", "ean128Enabled",
            "upcaEnabled", "upceEnabled", "upce1Enabled", "pdf417Enabled", "i2of5Enabled", "qrCodeEnabled"};

    /**
     * Set afresh by startApp before every test.
     */
    private ActivityController<MainActivity> app;
    private CordovaWebView webView;
    private EnterpriseBarcode plugin;

    /** The replies that Cordova passes on to the JavaScript callback, in order. */
    private static class Replies extends CallbackContext {
        /**
         * A blocking queue, so that nextResult can wait up to five seconds for a reply that is
         * sent later.
         */
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Replies(CordovaWebView webView) {
            // The webView lets super.sendPluginResult forward each result as Cordova would.
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // CallbackContext counts itself finished after a result without keepCallback and drops
            // any later result, so this queues only what the JavaScript callback would really
            // receive.
            if (!isFinished())
                results.add(result);
            super.sendPluginResult(result);
        }

        /**
         * Fails with "no reply" if nothing comes within five seconds. getStatus() is an int, hence
         * the ordinal, and the message is the failure text, so an unexpected error shows its
         * reason.
         */
        PluginResult nextResult(PluginResult.Status status) throws Exception {
            PluginResult result = results.poll(5, TimeUnit.SECONDS);
            assertNotNull("no reply", result);
            assertEquals(result.getMessage(), status.ordinal(), result.getStatus());
            return result;
        }

        /**
         * Only for replies whose message is a JSON object; string replies are read with
         * getStrMessage instead, as setPropertiesErrors does.
         */
        JSONObject next(PluginResult.Status status) throws Exception {
            return new JSONObject(nextResult(status).getMessage());
        }

        String nextMessage(PluginResult.Status status) throws Exception {
            return next(status).getString("message");
        }
    }

    @Before
    public void startApp() {
        // setup() takes the activity through create, start and resume, and Cordova creates its
        // plugins during onCreate.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // Leaves the scanner with its trigger and decoding on, whatever an earlier test did.
        app.pause().resume();
        // The engine view is found by its id and gives the CordovaWebView, whose plugin manager
        // holds the instance Cordova made.
        CordovaWebViewEngine.EngineView engineView = app.get().findViewById(100);
        webView = engineView.getCordovaWebView();
        // This is the same object that gets the activity's pause, resume and destroy events, so
        // lifecycle tests act on it.
        plugin = (EnterpriseBarcode) webView.getPluginManager().getPlugin("EnterpriseBarcode");
    }

    @After
    public void turnBackOnTheSymbologiesThatTestsTurnOff() {
        // Every ScanManager shares the same static device that the plugin uses. Without this,
        // CODE11 or QR turned off by one test would still be off in the next.
        ScanManager device = new ScanManager();
        for (int sym : new int[]{ScannerProxy.SYM_CODE11, ScannerProxy.SYM_QR})
            device.aDecodeSymSetEnable(sym, 1);
    }

    private Replies exec(String action, String args) throws Exception {
        Replies replies = new Replies(webView);
        // True means the action was accepted; the replies themselves come later through the queue.
        assertTrue(plugin.execute(action, args, replies));
        return replies;
    }

    private void read(String symName, String text) {
        ScanManager.read(app.get(), symName, text);
        // Runs the broadcast delivery queued on the main looper, so the plugin's receiver has
        // handled the read before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the callback that stays open: its first reply has status "registered", and each
     * later reply is a scan.
     */
    private Replies register() throws Exception {
        Replies scans = exec("register", "[]");
        assertEquals("registered", scans.next(PluginResult.Status.OK).getString("status"));
        return scans;
    }

    private void assertScanArrives(Replies scans, String text) throws Exception {
        read("CODE128", text);
        JSONObject scan = scans.next(PluginResult.Status.OK);
        assertEquals("scannedData", scan.getString("status"));
        assertEquals(text, scan.getString("data"));
        // The type is the symName passed to read.
        assertEquals("CODE128", scan.getString("type"));
    }

    private void assertNoScan(Replies scans) {
        read("CODE128", "ignored");
        // Polls without waiting, right after read has idled the main looper, and expects nothing
        // to be queued.
        assertNull(scans.results.poll());
    }

    @Test
    public void appStartCreatesPluginFromConfigAndListensForScans() {
        assertNotNull(plugin);
        boolean listening = false;
        // Lists the receivers that are registered for the scanner's broadcast action, and passes
        // if any of them is the plugin's ScanResultReceiver.
        for (BroadcastReceiver receiver : shadowOf(app.get().getApplication())
                .getReceiversForIntent(new Intent("device.common.USERMSG")))
            listening |= receiver instanceof EnterpriseBarcode.ScanResultReceiver;
        assertTrue(listening);
    }

    @Test
    public void initializeAndEnumerateReplyWithTheScannerList() throws Exception {
        // The upper-case ENUMERATE must give the same reply as enumerate.
        for (String action : new String[]{"initialize", "enumerate", "ENUMERATE"}) {
            JSONObject scanner = exec(action, "[]").next(PluginResult.Status.OK)
                    .getJSONArray("scanners").getJSONObject(0);
            assertEquals("PointMobileScanner", scanner.getString("friendlyName"));
            assertEquals(new ScanManager().aDecodeGetAPIVersion(), scanner.getString("decoderType"));
            assertEquals(new ScanManager().aDecodeGetDriverVersion(), scanner.getString("deviceType"));
            assertEquals(new ScanManager().aDecodeGetModuleName(), scanner.getString("modelNumber"));
            assertTrue(scanner.has("connectionType"));
            assertTrue(scanner.getBoolean("connected"));
            assertTrue(scanner.getBoolean("default"));
        }
    }

    @Test
    public void registerSendsEveryScanAndDropsFailedReads() throws Exception {
        Replies scans = register();
        assertScanArrives(scans, "4006381333931");
        // A READ_FAIL read reaches the receiver but must send nothing.
        read("READ_FAIL", "");
        assertNull(scans.results.poll());
        read("EAN13", "5012345678900");
        JSONObject scan = scans.next(PluginResult.Status.OK);
        assertEquals("EAN13", scan.getString("type"));
        // A four-digit year, two-digit month, day, hours, minutes and seconds, then one or more
        // digits of fraction.
        assertTrue(scan.getString("timestamp").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+"));
    }

    /**
     * Runs one off action, checks that a read sends nothing, then runs the matching on action and
     * checks that a scan arrives again. The on action's name is used as the scan text, so each
     * case's scan is distinct.
     */
    private void assertTurnsReadingOffAndOn(String off, String offReply, String on, String onReply)
            throws Exception {
        Replies scans = register();
        assertEquals(offReply, exec(off, "[]").nextMessage(PluginResult.Status.OK));
        assertNoScan(scans);
        assertEquals(onReply, exec(on, "[]").nextMessage(PluginResult.Status.OK));
        assertScanArrives(scans, on);
    }

    @Test
    public void stopReadAndStartReadTurnTheTriggerOffAndOn() throws Exception {
        assertTurnsReadingOffAndOn("stopRead", "not-reading", "startRead", "reading");
    }

    @Test
    public void disableAndEnableTurnDecodingOffAndOn() throws Exception {
        assertTurnsReadingOffAndOn("disable", "disabled", "enable", "enabled");
    }

    @Test
    public void destroyStopsReading() throws Exception {
        Replies scans = register();
        assertEquals("destroyed", exec("destroy", "[]").nextMessage(PluginResult.Status.OK));
        assertNoScan(scans);
    }

    @Test
    public void getPropertiesReadsTheFourteenFlagsFromTheScanner() throws Exception {
        // QR is turned off on the shared device before asking. A false qrCodeEnabled with every
        // other flag true shows that the values come from the scanner and are not defaults.
        new ScanManager().aDecodeSymSetEnable(ScannerProxy.SYM_QR, 0);
        JSONObject properties = exec("getProperties", "[]").next(PluginResult.Status.OK);
        assertEquals(FLAGS.length, properties.length());
        for (String flag : FLAGS)
            assertEquals(flag, !flag.equals("qrCodeEnabled"), properties.getBoolean(flag));
    }

    @Test
    public void setPropertiesChangesTheGivenFlagsAndRestartsReading() throws Exception {
        Replies scans = register();
        // Reading is stopped first, so the scan at the end shows that setProperties turned it back
        // on.
        exec("stopRead", "[]").next(PluginResult.Status.OK);
        JSONObject properties = exec("setProperties",
                "[{\"options\": {\"code11Enabled\": false, \"qrCodeEnabled\": \"false\"}}]")
                .next(PluginResult.Status.OK);
        for (String flag : FLAGS)
            assertEquals(flag, !flag.equals("code11Enabled") && !flag.equals("qrCodeEnabled"),
                    properties.getBoolean(flag));
        // Checks the device itself, not only the reply.
        assertEquals(0, new ScanManager().aDecodeSymGetEnable(ScannerProxy.SYM_CODE11));
        assertScanArrives(scans, "C3");
    }

    @Test
    public void setPropertiesErrors() throws Exception {
        // Empty arguments give an error whose message sits in a JSON object. A non-boolean value
        // such as 3 gives the plain string "Malformed JSON".
        assertEquals("No properties specified to set",
                exec("setProperties", "[]").nextMessage(PluginResult.Status.ERROR));
        assertEquals("Malformed JSON", exec("setProperties", "[{\"options\": {\"code11Enabled\": 3}}]")
                .nextResult(PluginResult.Status.ERROR).getStrMessage());
        // An invalid call after a good one must not apply the good one's options again.
        exec("setProperties", "[{\"options\": {\"code11Enabled\": false}}]").next(PluginResult.Status.OK);
        // CODE11 is switched back on behind the plugin's back, so that any reapplied code11Enabled
        // false would show up as 0.
        new ScanManager().aDecodeSymSetEnable(ScannerProxy.SYM_CODE11, 1);
        assertEquals("Arguments is not a valid JSON object", exec("setProperties", "[\"x\"]")
                .nextResult(PluginResult.Status.ERROR).getStrMessage());
        // Gives any late work from the invalid call time to run before the device is checked.
        Thread.sleep(500);
        assertEquals(1, new ScanManager().aDecodeSymGetEnable(ScannerProxy.SYM_CODE11));
    }

    @Test
    public void resumeRegistersAndReportsEachReturnToTheForeground() throws Exception {
        // The first reply is "registered"; after that, every pause and resume of the activity
        // sends "resuming" on the same callback.
        Replies resumes = exec("RESUME", "[]");
        assertEquals("registered", resumes.next(PluginResult.Status.OK).getString("status"));
        app.pause().resume();
        assertEquals("resuming", resumes.next(PluginResult.Status.OK).getString("status"));
    }

    @Test
    public void pauseStopsTheTriggerAndResumeTurnsReadingBackOn() throws Exception {
        Replies scans = register();
        // Pausing turns the trigger off, so a read sends nothing.
        app.pause();
        assertNoScan(scans);
        exec("disable", "[]").next(PluginResult.Status.OK);
        // Resume turns reading back on even though the plugin was disabled while paused.
        app.resume();
        assertScanArrives(scans, "E5");
    }

    @Test
    public void destroyingTheAppUnregistersAndEveryActionIsNotReady() throws Exception {
        // Taking the activity through destroy must unregister the scan receiver.
        app.pause().stop().destroy();
        assertTrue(shadowOf(app.get().getApplication())
                .getReceiversForIntent(new Intent("device.common.USERMSG")).isEmpty());
        // Once destroyed, execute still returns true, even for an unknown action, and replies with
        // the not-ready error instead.
        for (String action : new String[]{"enumerate", "register", "noSuchAction"})
            assertEquals("ScannerProxy was not ready or not available for enabling",
                    exec(action, "[]").nextMessage(PluginResult.Status.ERROR));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        // While the app runs, an unknown action makes execute return false, and Cordova then
        // reports an invalid action to JavaScript.
        assertFalse(plugin.execute("noSuchAction", "[]", new Replies(webView)));
    }
}

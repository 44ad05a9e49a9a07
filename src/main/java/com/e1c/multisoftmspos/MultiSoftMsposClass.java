/*
 * Maps XML request strings onto calls to a bound fiscal core service and never returns a result:
 * outputs and errors only reach the Android log. The constructor or SetConnectCore binds once per
 * activity. Every operation except SetConnectCore goes through call(), which waits on a latch for
 * that binding, runs a lambda against the shared core and logs anything thrown as a refusal. Shift
 * operations pass through shift(), which reads the Parameters element, runs the operation and
 * reads the status back; receipts pass through receipt(), which opens the receipt, adds each
 * FiscalString and closes it. After each core call the callback's Complete is invoked (through
 * done() where a value comes back), so anything Complete throws ends the sequence at that step.
 * Binding state is static, so all instances and the static GetOismHost share one core, one latch
 * and the latest constructor's timeout.
 */
package com.e1c.multisoftmspos;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.multisoft.drivers.fiscalcore.IFiscalCore;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

/** Turns MainActivity's XML requests into calls on the MSPOS fiscal core; logs the output XML or the refusal. */
public class MultiSoftMsposClass {
    private static final String TAG = "MultiSoftMsposClass";
    /**
     * The leading dot makes the class name relative, giving
     * com.multisoft.drivers.fiscalcore.FiscalCoreService. It is package-private so test setup can
     * register a binder for the same component.
     */
    static final ComponentName CORE = ComponentName.createRelative("com.multisoft.drivers.fiscalcore", ".FiscalCoreService");
    /**
     * Static, like the fields below, so every instance shares one binding; it is compared by
     * identity to decide whether to bind again.
     */
    private static Activity s_boundActivity;
    /**
     * Replaced by a fresh latch on each new binding; call() waits on whichever latch is current.
     */
    private static CountDownLatch s_connected;
    /**
     * Written by the connection callbacks and read by call(); null before the first connection and
     * after a disconnect.
     */
    private static IFiscalCore s_core;
    /**
     * Each constructor overwrites it, so the latest instance's timeout applies to every call, the
     * static GetOismHost included.
     */
    private static long s_timeoutSeconds;
    private final Activity m_activity;

    /**
     * Work that call() runs once the core is connected; whatever it throws is caught and logged by
     * call().
     */
    private interface CoreCall {
        void run(IFiscalCore core, ExceptionCallback callback) throws Exception;
    }

    /**
     * Shift operation plugged into shift(); print arrives already derived from the Electronically
     * attribute.
     */
    private interface ShiftCall {
        void run(IFiscalCore core, Element parameters, boolean print, ExceptionCallback callback) throws Exception;
    }

    /** A call waits up to timeoutSeconds for the connection to the core. */
    public MultiSoftMsposClass(Activity activity, long timeoutSeconds) {
        m_activity = activity;
        s_timeoutSeconds = timeoutSeconds;
        SetConnectCore(activity);
    }

    /** Binds the activity to the core once; the connection arrives off the main looper. */
    public static void SetConnectCore(Activity activity) {
        // Passing the same activity again does nothing, so repeated constructors do not bind
        // twice; a different activity gets its own binding and a new latch.
        if (activity != s_boundActivity) {
            s_boundActivity = activity;
            // Kept in a local so a late callback from an earlier binding counts down the latch it
            // was made with, not the current one.
            CountDownLatch connected = s_connected = new CountDownLatch(1);
            // Runnable::run executes the connection callbacks inline on the delivering thread
            // instead of posting them to the main looper, which call() may be blocking on the
            // latch.
            activity.bindService(new Intent().setComponent(CORE), Context.BIND_AUTO_CREATE, Runnable::run, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Assigned before countDown, so a thread released by the latch sees the core.
                    s_core = IFiscalCore.Stub.asInterface(service);
                    connected.countDown();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // The latch stays counted down after this, so later calls stop waiting at once
                    // and refuse on the null check.
                    s_core = null;
                }
            });
        }
    }

    public static void GetOismHost(Activity activity) {
        // Static, so it relies on a binding made earlier through the constructor or
        // SetConnectCore.
        call("GetOismHost", (core, callback) -> {
            String host = "OISM host: " + done(core.GetValue("OISM host", callback), callback);
            Log.d(TAG, host);
            Toast.makeText(activity, host, Toast.LENGTH_LONG).show();
        });
    }

    public void openShift(String paramIn) {
        shift("openShift", paramIn, (core, parameters, print, callback) ->
                core.OpenShift(parameters.getAttribute("CashierName"), parameters.getAttribute("CashierINN"), print, callback));
    }

    public void closeShift(String paramIn) {
        shift("closeShift", paramIn, (core, parameters, print, callback) -> core.CloseShift(print, callback));
    }

    public void encash(String paramIn, double amount) {
        // Scaled by 100 with rounding, not truncation: 0.29 * 100 is 28.999999999999996 as a
        // double, which rounds to 29 where a cast would give 28; a negative amount stays negative.
        shift("encash", paramIn, (core, parameters, print, callback) -> core.Encash(Math.round(amount * 100), print, callback));
    }

    public void printXReport(String paramIn) {
        // PrintXReport takes no print flag, so Electronically has no effect here.
        shift("printXReport", paramIn, (core, parameters, print, callback) -> core.PrintXReport(callback));
    }

    public void getCurrentStatus(String paramIn) {
        // Does nothing itself: the status that shift() reads back and logs is the whole result.
        shift("getCurrentStatus", paramIn, (core, parameters, print, callback) -> { });
    }

    public void getDataKKT() {
        call("getDataKKT", (core, callback) -> {
            // Name/value pairs: each 0 is a placeholder that the loop overwrites with the value
            // read for the name before it, and the same array then serves as output()'s pairs.
            Object[] table = {"KKTSerialNumber", 0, "FNSerialNumber", 0, "OrganizationINN", 0, "OrganizationName", 0, "TaxationSystems", 0, "IsFiscal", 0};
            for (int i = 0; i < table.length; i += 2) {
                table[i + 1] = done(core.GetValue((String) table[i], callback), callback);
            }
            Log.d(TAG, "getDataKKT: " + output("TableParametersKKT", table));
        });
    }

    public void processCheckFiscalization(String checkPackage, boolean electronically) {
        // An electronic receipt is sent with print false.
        receipt("processCheckFiscalization", checkPackage, false, !electronically);
    }

    public void processCorrectionCheck(String checkPackage) {
        // A correction receipt is always printed, whatever the package says.
        receipt("processCorrectionCheck", checkPackage, true, true);
    }

    public void printText(String document) {
        call("printText", (core, callback) -> {
            // "*" lists every element in document order, root included, so nesting does not
            // matter; only TextString and Barcode elements are printed.
            NodeList elements = parse(document).getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                Element e = (Element) elements.item(i);
                if (e.getTagName().equals("TextString")) {
                    core.PrintLine(e.getAttribute("Text"), "", callback);
                } else if (e.getTagName().equals("Barcode")) {
                    // ValueBase64, when present, takes precedence over Value and is decoded as
                    // UTF-8 text; Type is passed as the barcode kind, where plain text lines pass
                    // an empty one.
                    core.PrintLine(e.hasAttribute("ValueBase64")
                            ? new String(Base64.decode(e.getAttribute("ValueBase64"), Base64.DEFAULT), StandardCharsets.UTF_8)
                            : e.getAttribute("Value"), e.getAttribute("Type"), callback);
                }
                // Runs for every element, printed or not.
                callback.Complete();
            }
            Log.d(TAG, "printText: printed");
        });
    }

    public void openCashDrawer() {
        call("openCashDrawer", (core, callback) -> {
            core.OpenCashDrawer(callback);
            callback.Complete();
            Log.d(TAG, "openCashDrawer: opened");
        });
    }

    public void exportLog() {
        call("exportLog", (core, callback) -> {
            // Resolves fiscalcore.log inside the app's private files directory.
            File file = m_activity.getFileStreamPath("fiscalcore.log");
            String journal = done(core.GetJournal(callback), callback);
            // Files.write with no options creates or truncates, so each export replaces the
            // previous file.
            Files.write(file.toPath(), journal.getBytes(StandardCharsets.UTF_8));
            Log.d(TAG, "exportLog: " + file + "\n" + journal);
        });
    }

    public void setOism() {
        setServer("OISM", R.string.oism_host, R.integer.oism_port);
    }

    public void setAtlas() {
        setServer("Atlas", R.string.atlas_host, R.integer.atlas_port);
    }

    private void setServer(String server, int host, int port) {
        // The log label is built from the server name, giving setOism or setAtlas; host and port
        // are read from resources when the call runs.
        call("set" + server, (core, callback) -> {
            core.SetServer(server, m_activity.getString(host), m_activity.getResources().getInteger(port), callback);
            callback.Complete();
            Log.d(TAG, "set" + server + ": done");
        });
    }

    /** Money goes to the core in kopecks; an empty attribute is not handed on. */
    private static void receipt(String method, String checkPackage, boolean correction, boolean print) {
        call(method, (core, callback) -> {
            Document d = parse(checkPackage);
            Element parameters = first(d, "Parameters");
            // The three groups merge into one map, and customer and correction keys are prefixed:
            // CustomerDetail's INN becomes CustomerINN and CorrectionData's Type becomes
            // CorrectionType.
            Map<String, String> attributes = given("", parameters, "CustomerEmail", "CustomerPhone", "SaleAddress", "SaleLocation");
            // A missing CustomerDetail or CorrectionData element adds nothing, since given()
            // accepts a null element.
            attributes.putAll(given("Customer", first(d, "CustomerDetail"), "Info", "INN"));
            attributes.putAll(given("Correction", first(d, "CorrectionData"), "Type", "Date", "Number", "Description"));
            // OperationType and TaxationSystem must be present and numeric: an absent attribute
            // reads as "" and parseInt throws, which call() logs as a refusal before anything is
            // opened.
            core.OpenReceipt(parameters.getAttribute("CashierName"), Integer.parseInt(parameters.getAttribute("OperationType")),
                    Integer.parseInt(parameters.getAttribute("TaxationSystem")), correction, print, attributes, callback);
            callback.Complete();
            NodeList positions = d.getElementsByTagName("FiscalString");
            for (int i = 0; i < positions.getLength(); i++) {
                Element p = (Element) positions.item(i);
                // Quantity must be numeric for the same reason, while absent prices and amounts
                // become 0.
                core.AddPosition(p.getAttribute("Name"), Double.parseDouble(p.getAttribute("Quantity")), kopecks(p, "PriceWithDiscount"),
                        kopecks(p, "AmountWithDiscount"), given("", p, "DiscountAmount", "Department", "VATRate", "PaymentMethod",
                        "CalculationSubject", "MarkingCode"), callback);
                callback.Complete();
            }
            Element pay = first(d, "Payments");
            // The payment kinds go in this fixed order, each 0 when absent; Cash="9.99" alone
            // gives {999, 0, 0, 0, 0}.
            int number = done(core.CloseReceipt(new long[] {kopecks(pay, "Cash"), kopecks(pay, "ElectronicPayment"),
                    kopecks(pay, "PrePayment"), kopecks(pay, "PostPayment"), kopecks(pay, "Barter")}, callback), callback);
            // The shift number is taken from status index 1 and the check number from
            // CloseReceipt's result.
            Log.d(TAG, method + ": " + output("DocumentOutputParameters", "ShiftNumber", done(core.GetStatus(callback), callback)[1], "CheckNumber", number));
        });
    }

    private static void shift(String method, String paramIn, ShiftCall shiftCall) {
        call(method, (core, callback) -> {
            Element parameters = first(parse(paramIn), "Parameters");
            // Printing stays on unless Electronically is exactly "true"; absent, "false" or "TRUE"
            // all print.
            shiftCall.run(core, parameters, !"true".equals(parameters.getAttribute("Electronically")), callback);
            callback.Complete();
            // Index 0 is 1 for an open shift; indexes 1 and 2 are logged as the shift and check
            // numbers.
            int[] status = done(core.GetStatus(callback), callback);
            Log.d(TAG, method + ": " + output("OutputParameters", "ShiftState", status[0] == 1 ? "opened" : "closed",
                    "ShiftNumber", status[1], "CheckNumber", status[2]));
        });
    }

    /** A refusal, or no connection in time, is logged. */
    private static void call(String method, CoreCall coreCall) {
        try {
            // await gives false after the timeout; a connection that was made and then lost passes
            // the await but leaves s_core null, and both cases refuse.
            if (!s_connected.await(s_timeoutSeconds, TimeUnit.SECONDS) || s_core == null) {
                throw new Exception("the fiscal core is not connected");
            }
            // One fresh ExceptionCallback per operation, shared by every core call inside it.
            coreCall.run(s_core, new ExceptionCallback());
        } catch (Exception e) {
            Log.e(TAG, method + " refused: " + e.getMessage());
        }
    }

    private static <T> T done(T value, ExceptionCallback callback) throws Exception {
        // Complete runs after the core call returns but before its value is used, so if it throws,
        // the value is dropped.
        callback.Complete();
        return value;
    }

    private static Document parse(String xml) throws Exception {
        // A new factory per parse with default settings, so it is not namespace-aware and tags
        // match by their names as written.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static Element first(Document d, String tag) {
        // Null when the tag is absent.
        return (Element) d.getElementsByTagName(tag).item(0);
    }

    private static Map<String, String> given(String prefix, Element e, String... names) {
        Map<String, String> given = new LinkedHashMap<>();
        for (String name : names) {
            // getAttribute returns "" for an absent attribute, so absent and empty are treated
            // alike; a null element yields an empty map.
            if (e != null && !e.getAttribute(name).isEmpty()) {
                given.put(prefix + name, e.getAttribute(name));
            }
        }
        return given;
    }

    private static long kopecks(Element e, String name) {
        // Absent or empty gives 0; otherwise "9.99" gives 999 after rounding.
        return e.getAttribute(name).isEmpty() ? 0 : Math.round(Double.parseDouble(e.getAttribute(name)) * 100);
    }

    private static String output(String root, Object... attributes) {
        // Attributes alternate name and value, so an odd count fails on the last name;
        // ("OutputParameters", "ShiftNumber", 1) gives <?xml …?><OutputParameters><Parameters
        // ShiftNumber="1"/></OutputParameters>.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + "><Parameters");
        for (int i = 0; i < attributes.length; i += 2) {
            xml.append(' ').append(attributes[i]).append("=\"")
                    .append(String.valueOf(attributes[i + 1]).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append('"');
        }
        return xml.append("/></").append(root).append('>').toString();
    }
}

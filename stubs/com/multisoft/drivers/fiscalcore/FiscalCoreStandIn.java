/*
 * Stand-in for the MSPOS register's fiscal core, a device not rebuilt here: state in memory, money in
 * kopecks, each line it prints ("PRINT", else "CORE") logged, refusals through the callback.
 */
package com.multisoft.drivers.fiscalcore;

import android.os.RemoteException;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FiscalCoreStandIn extends IFiscalCore.Stub {
    /** Receipt totals by operation type 1 to 4, then deposits and withdrawals. */
    private static final String[] COUNTERS = {"", "sales", "sale returns", "expenses", "expense returns", "deposits", "withdrawals"};
    private static final String[] PAYMENTS = {"cash", "electronic", "prepayment", "postpayment", "barter"};
    private final Map<String, String> settings = new HashMap<>(Map.of("KKTSerialNumber", "00000000381001", "FNSerialNumber",
            "9999078900012345", "OrganizationINN", "0123456788", "OrganizationName", "ООО \"Тест\"", "TaxationSystems", "0,1", "IsFiscal", "true"));
    private final List<String> journal = new ArrayList<>();
    public final long[] counters = new long[COUNTERS.length];
    public long cash;
    public int receipt;
    private int shift, type;
    private long total;
    private boolean open, printing;

    private static boolean refuse(IExceptionCallback cb, boolean refused, String why) throws RemoteException {
        if (refused) {
            cb.HandleException(1, why, 0, "");
        }
        return refused;
    }

    private static String rub(long kopecks) {
        return BigDecimal.valueOf(kopecks, 2).toPlainString();
    }

    private void log(boolean print, String line) {
        journal.add(String.format("%tF %<tT %s", System.currentTimeMillis(), line));
        Log.i("FiscalCore", (print ? "PRINT " : "CORE ") + line);
    }

    private void report(boolean print, String title) {
        for (int i = 1; i < COUNTERS.length; i++) {
            title += ", " + COUNTERS[i] + " " + rub(counters[i]);
        }
        log(print, title + ", cash " + rub(cash));
    }

    @Override
    public void OpenShift(String cashier, String inn, boolean print, IExceptionCallback cb) throws RemoteException {
        if (!refuse(cb, open, "shift " + shift + " is already open")) {
            open = true;
            receipt = 0;
            Arrays.fill(counters, 0);
            log(print, "Shift " + ++shift + " opened, cashier " + cashier + " INN " + inn);
        }
    }

    @Override
    public void CloseShift(boolean print, IExceptionCallback cb) throws RemoteException {
        if (!refuse(cb, !open, "no shift is open")) {
            open = false;
            report(print, "Z report: shift " + shift + " closed");
        }
    }

    @Override
    public void Encash(long kopecks, boolean print, IExceptionCallback cb) throws RemoteException {
        if (!refuse(cb, !open, "no shift is open") && !refuse(cb, cash + kopecks < 0, "the drawer holds " + rub(cash))) {
            cash += kopecks;
            counters[kopecks > 0 ? 5 : 6] += Math.abs(kopecks);
            log(print, COUNTERS[kopecks > 0 ? 5 : 6] + " " + rub(Math.abs(kopecks)));
        }
    }

    @Override
    public void PrintXReport(IExceptionCallback cb) {
        report(true, "X report: shift " + shift);
    }

    @Override
    public int[] GetStatus(IExceptionCallback cb) {
        return new int[] {open ? 1 : 0, shift, receipt};
    }

    /** The receipt's lines are printed as they come; it counts once it is closed. */
    @Override
    public void OpenReceipt(String cashier, int operationType, int taxationSystem, boolean correction, boolean print, Map attributes,
            IExceptionCallback cb) throws RemoteException {
        if (!refuse(cb, !open, "no shift is open")) {
            type = operationType;
            total = 0;
            log(printing = print, (correction ? "Correction receipt: " : "Receipt: ") + COUNTERS[type] + ", taxation " + taxationSystem
                    + ", cashier " + cashier + " " + attributes);
        }
    }

    @Override
    public void AddPosition(String name, double quantity, long price, long amount, Map attributes, IExceptionCallback cb) {
        total += amount;
        log(printing, name + " " + quantity + " x " + rub(price) + " = " + rub(amount) + " " + attributes);
    }

    /** Refused, with nothing counted, when the payments fall short of the total. */
    @Override
    public int CloseReceipt(long[] payments, IExceptionCallback cb) throws RemoteException {
        long sum = Arrays.stream(payments).sum();
        if (refuse(cb, sum < total, "payments " + rub(sum) + " fall short of " + rub(total))) {
            return 0;
        }
        counters[type] += total;
        cash += (type == 1 || type == 4 ? 1 : -1) * (payments[0] - sum + total);
        String line = "Total " + rub(total);
        for (int kind = 0; kind < payments.length; kind++) {
            line += payments[kind] == 0 ? "" : ", " + PAYMENTS[kind] + " " + rub(payments[kind]);
        }
        log(printing, line + ", receipt No " + ++receipt);
        return receipt;
    }

    @Override
    public void PrintLine(String text, String barcodeType, IExceptionCallback cb) {
        log(true, barcodeType.isEmpty() ? text : "[" + barcodeType + " " + text + "]");
    }

    @Override
    public void OpenCashDrawer(IExceptionCallback cb) {
        log(false, "cash drawer opened");
    }

    @Override
    public String GetJournal(IExceptionCallback cb) {
        return String.join("\n", journal) + "\n";
    }

    @Override
    public void SetServer(String name, String host, int port, IExceptionCallback cb) {
        settings.put(name + " host", host);
        settings.put(name + " port", "" + port);
        log(false, name + " server set to " + host + ":" + port);
    }

    @Override
    public String GetValue(String key, IExceptionCallback cb) {
        log(false, key + " read");
        return settings.getOrDefault(key, "");
    }
}

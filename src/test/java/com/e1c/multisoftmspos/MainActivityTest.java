/*
 * Robolectric tests that drive MainActivity by clicking its buttons by id name and then look for
 * expected lines in everything logged so far, each as a substring match. JUnit's new instance per
 * test gives each test a fresh FiscalCoreStandIn and activity from the field initialisers. Some
 * tests also read that core's public fields, the latest toast or the exported journal file.
 */
package com.e1c.multisoftmspos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.multisoft.drivers.fiscalcore.FiscalCoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final FiscalCoreStandIn core = new FiscalCoreStandIn();
    /**
     * Initialised after core so Start.start can register that core for the bind before the
     * activity is set up.
     */
    private final MainActivity activity = Start.start(core);

    /**
     * ids is a comma-separated list handed to Start.click; each text doubles as the assertion
     * message, so a failure names the missing line.
     */
    private void clickAndLog(String ids, String... texts) {
        Start.click(activity, ids);
        StringBuilder log = new StringBuilder();
        ShadowLog.getLogs().forEach(item -> log.append(item.msg).append('\n'));
        for (String text : texts) {
            assertTrue(text, log.toString().contains(text));
        }
    }

    @Test
    public void startBindsOnceToTheCore() {
        // Expects an empty host when nothing was set, and a single bound connection.
        clickAndLog("button_get_iosm_host", "OISM host: \n");
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void shiftOpensOnceClosesOnceAndGivesItsStatus() {
        // Open and close are each clicked twice, and the second of each must log a refusal.
        clickAndLog("button_open_shift,button_open_shift,button_get_current_status,button_close_shift,button_close_shift",
                "Shift 1 opened, cashier Дядя Петя INN 0123456788", "openShift refused",
                "<OutputParameters><Parameters ShiftState=\"opened\" ShiftNumber=\"1\" CheckNumber=\"0\"/>",
                "Z report: shift 1 closed", "closeShift refused");
    }

    @Test
    public void cashInOutAndXReportKeepTheDrawerAboveZero() {
        // The first withdrawal comes before any deposit and is expected to be refused.
        clickAndLog("button_open_shift,button_outcome,button_income,button_outcome,button_print_x_report",
                "encash refused", "PRINT X report: shift 1, ", "deposits 10.99, withdrawals 5.99, cash 5.00");
    }

    @Test
    public void receiptsAreNumberedInAnOpenShiftOnly() {
        // The first fiscalization comes before the shift opens and must be refused; the later
        // receipt and correction are expected as numbers 1 and 2.
        clickAndLog("button_check_fiscalization,button_open_shift,button_check_fiscalization,button_correct_check",
                "processCheckFiscalization refused", "PRINT Total 55.00, barter 55.00, receipt No 1", "PRINT Correction receipt: sales",
                "CorrectionNumber=100", "CheckNumber=\"2\"");
        assertEquals(1000, core.cash);
    }

    @Test
    public void receiptWhosePaymentsFallShortIsRefusedAndChangesNothing() {
        clickAndLog("button_open_shift");
        // Called directly with a package whose only payment is one kopeck short of its single
        // position.
        activity.m_multiSoftMsposClass.processCheckFiscalization("<CheckPackage><Parameters OperationType=\"1\" TaxationSystem=\"0\"/>"
                + "<FiscalString Name=\"B\" Quantity=\"1\" AmountWithDiscount=\"10\"/><Payments Cash=\"9.99\"/></CheckPackage>", false);
        // An empty id list clicks nothing; the call only collects the log for the check.
        clickAndLog("", "refused: payments 9.99 fall short of 10.00");
        // Summed so that one assertion expects the receipt number, cash and counters[1] all still
        // at zero.
        assertEquals(0, core.receipt + core.cash + core.counters[1]);
    }

    @Test
    public void textAndLabelsPrintEachLineAndBarcodeDecodingValueBase64() {
        clickAndLog("button_print_text,button_print_labels", "PRINT Тестовая печать2\nPRINT \n",
                "PRINT [EAN13 2900001462105]\nPRINT [EAN13 3000202003585]\n");
    }

    @Test
    public void oismHostReadBackIsTheOneSetAndAtlasIsKeptApart() {
        // Setting Atlas after OISM must leave the OISM host that the toast reads back unchanged.
        clickAndLog("buttonSetOism,button_set_atlas,button_get_iosm_host", "Atlas server set to 127.0.0.1:19002");
        assertEquals("OISM host: 127.0.0.1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerRegisterDataAndTheExportedJournal() throws Exception {
        clickAndLog("openCashDrawer,button_get_data_kkt,button_log", "<TableParametersKKT><Parameters KKTSerialNumber=");
        // Reads the file exportLog wrote to find the drawer opening in the journal.
        assertTrue(Files.readString(activity.getFileStreamPath("fiscalcore.log").toPath()).contains(" cash drawer opened\n"));
    }

    @Test
    public void base64AndMaskLines() {
        clickAndLog("button_base_64", "base64= MjAwMDAyMTI2MjE1Nw==\n", "mask_4 in use\nmask_128 in use\nmask_2 in use _!");
    }
}

/*
 * Builds a test screen where most buttons drive one operation of a MultiSoftMsposClass instance
 * created once in onCreate: shift open and close, cash in and out, X report, status, text and
 * label printing, receipt and correction fiscalization, OISM and Atlas setup, drawer opening and
 * log export. Most calls pass fixed XML strings, and several share PARAM_IN. All listeners are
 * registered inside onCreate after the instance exists, so they use the field without a null
 * check. One button only exercises Base64 encoding and the checkByteMask helper through log
 * output.
 */
package com.e1c.multisoftmspos;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared input XML for the shift, cash, X report and status calls. The Electronically flag and
     * cashier attributes sit on its single Parameters element, and the declaration names UTF-8 to
     * match the Cyrillic text.
     */
    private static final String PARAM_IN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><InputParameters><Parameters Electronically=\"true\" CashierName=\"Дядя Петя\" CashierINN=\"0123456788\"/></InputParameters>";
    private static final String TAG_JAVA = "MYTAG_JAVA";

    private static final String ONE = "1";
    /**
     * Created in onCreate and reused by every listener except the OISM host button, which calls
     * static methods and never touches this field.
     */
    MultiSoftMsposClass m_multiSoftMsposClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

// *****************************************************************************************
//  Создаём объект для управления фискальным модулем
// *****************************************************************************************
        m_multiSoftMsposClass = new MultiSoftMsposClass( this, 15L);

        // Each lookup depends on ids in activity_main, which setContentView must inflate first; a
        // missing id returns null and fails when its listener is set below.
        Button button_open_shift = findViewById(R.id.button_open_shift);
        Button button_close_shift = findViewById(R.id.button_close_shift);
        Button button_income = findViewById(R.id.button_income);
        Button button_outcome = findViewById(R.id.button_outcome);
        Button button_print_x_report = findViewById(R.id.button_print_x_report);
        Button button_print_text = findViewById(R.id.button_print_text);
        Button button_get_current_status = findViewById(R.id.button_get_current_status);
        Button button_print_labels = findViewById(R.id.button_print_labels);
        Button button_get_data_kkt = findViewById(R.id.button_get_data_kkt);
        Button button_check_fiscalization = findViewById(R.id.button_check_fiscalization);
        Button button_base_64 = findViewById(R.id.button_base_64);
        Button button_correct_check = findViewById(R.id.button_correct_check);
        Button button_set_oism = findViewById(R.id.buttonSetOism);
        Button button_set_atlas = findViewById(R.id.button_set_atlas);
        Button button_get_iosm_host = findViewById(R.id.button_get_iosm_host);
        Button buttonOpenCashDrawer = findViewById(R.id.openCashDrawer);
        Button buttonLog = findViewById(R.id.button_log);

// **** выгрузка журнала ****
        buttonLog.setOnClickListener(v -> {
            m_multiSoftMsposClass.exportLog();
        });

// **** Открытие денежного ящика ******************************************************************************
        buttonOpenCashDrawer.setOnClickListener(v -> {
            m_multiSoftMsposClass.openCashDrawer();
        });

// **** Получить iosm host ******************************************************************************
        button_get_iosm_host.setOnClickListener(v -> {
            // On every click, the static connect call on this activity runs before the static host
            // query; neither uses the instance created above.
            MultiSoftMsposClass.SetConnectCore(this);
            MultiSoftMsposClass.GetOismHost(this);
        });

// **** Установка ОИСМ ******************************************************************************
        button_set_oism.setOnClickListener(v -> {
            m_multiSoftMsposClass.setOism();
        });

// **** Установка Atlas ******************************************************************************
        button_set_atlas.setOnClickListener(v -> {
            m_multiSoftMsposClass.setAtlas();
        });

// **** Открытие смены ********************************************************************************
        button_open_shift.setOnClickListener(v -> {
            Log.d(TAG_JAVA, "button_close_shift_onClick");
            // Opening and closing a shift send the same PARAM_IN, and only the method called
            // differs.
            m_multiSoftMsposClass.openShift(PARAM_IN);

        });
// **** Закрытие смены ***********************************************************
        button_close_shift.setOnClickListener(v -> {
            Log.d(TAG_JAVA, "button_close_shift_onClick");
            m_multiSoftMsposClass.closeShift(PARAM_IN);


        });
// **** внесение ****************************************************************************************
        button_income.setOnClickListener(v -> {
            Log.d(TAG_JAVA, "button_income_onClick");
            // Cash-in and cash-out share encash, and the sign of the amount is the only
            // difference: 10.99 here against -5.99 for the outcome button.
            m_multiSoftMsposClass.encash(PARAM_IN,10.99);
        });
// **** выемка *******************************************************************************************
        button_outcome.setOnClickListener(v -> {
            Log.d(TAG_JAVA, "button_outcome_onClick");
            m_multiSoftMsposClass.encash(PARAM_IN,-5.99);
        });
// **** печать X отчета ******************************************************************************************
        button_print_x_report.setOnClickListener(v -> {
            Log.d(TAG_JAVA, "button_outcome_onClick");
            m_multiSoftMsposClass.printXReport(PARAM_IN);

        });
        button_get_data_kkt.setOnClickListener(v -> {
            Log.d(TAG_JAVA, "button_get_data_kkt");
            // Unlike the other data queries, this call takes no XML input.
            m_multiSoftMsposClass.getDataKKT();
        });
// **** фискализация чека **************************************************************************
        button_check_fiscalization.setOnClickListener(v -> {
            Log.d(TAG_JAVA, "button_check_fiscalization");
            // The sample receipt holds one item of quantity 1 at price 55, so AmountWithDiscount
            // is 55. Payments cover that same 55 entirely through Barter, with every other payment
            // kind at 0. Empty CustomerEmail, CustomerPhone and MarkingCode are sent as empty
            // attributes rather than omitted.
            m_multiSoftMsposClass.processCheckFiscalization("<CheckPackage>" +
                            "<Parameters CashierName=\"АДМ\" OperationType=\"2\" TaxationSystem=\"0\" " +
                            "CustomerEmail=\"\" CustomerPhone=\"\">" +
                            "<AgentData/><VendorData/><CustomerDetail Info=\"покур\" INN=\"0123456788\"/>" +
                            "<OperationalAttribute/><IndustryAttribute/></Parameters>" +
                            "<Positions><FiscalString Name=\"Товар\" Quantity=\"1\" PriceWithDiscount=\"55\" " +
                            "AmountWithDiscount=\"55\" DiscountAmount=\"0\" Department=\"0\" VATRate=\"none\" " +
                            "VATAmount=\"\" PaymentMethod=\"4\" MarkingCode =\"\"><IndustryAttribute/>" +
                            "\t<AgentData/>\t<VendorData/></FiscalString></Positions>" +
                            "<Payments Cash=\"0\" ElectronicPayment=\"0\" PrePayment=\"0\" " +
                            "PostPayment=\"0\" Barter=\"55\"/></CheckPackage>",false);
            });
// **** печать текста *****************************************************************************************
        button_print_text.setOnClickListener(v -> {
            Log.d(TAG_JAVA, "button_outcome_onClick");
            // Three text lines are sent, and the last one has empty Text.
            m_multiSoftMsposClass.printText("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<Document><Positions><TextString Text=\"Тестовая печать1\"/>" +
                    "<TextString Text=\"Тестовая печать2\"/>" +
                    "<TextString Text=\"\"/></Positions></Document>");

        });
// **** получить текущее состояние *****************************************************************************
        button_get_current_status.setOnClickListener(v -> {
            Log.d(TAG_JAVA, "button_get_current_status_onClick");
            m_multiSoftMsposClass.getCurrentStatus(PARAM_IN);
        });
        // ****** печать этикеток ***********************************************************************************
        button_print_labels.setOnClickListener(v -> {
            // Three labels follow, each opened by a 32-character dashed rule, an organization line
            // and a product line, and closed by a price line. The first product carries both
            // barcode forms in a row, and the last uses a QR code instead of EAN13.
            Log.d(TAG_JAVA, "button_get_current_status_onClick");
            // Label lines are pre-wrapped and padded to 32 characters. The product name breaks
            // after 32 characters and continues in the next TextString, and price lines carry 8
            // spaces on each side of a 16-character text. &quot; escapes the quotes inside the
            // attribute value. A barcode is given either as plain Value or as ValueBase64.
            m_multiSoftMsposClass.printText("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Document>" +
                    "<Positions><TextString Text=\"--------------------------------\"/>" +
                    "<TextString Text=\"   ООО &quot;Тестовая организация&quot;   \"/>" +
                    "<TextString Text=\"Мука пшеничная (Продукт первой н\"/>" +
                    "<TextString Text=\"еобходимости)\"/>" +
                    "<Barcode Type=\"EAN13\" Value=\"2900001462105\"/>" +
                    "<Barcode Type=\"EAN13\" ValueBase64=\"MzAwMDIwMjAwMzU4NQ==\"/>" +
                    "<TextString Text=\"        ЦЕНА: 15.00 Руб.        \"/>" +
                    "<TextString Text=\"--------------------------------\"/>" +
                    "<TextString Text=\"   ООО &quot;Тестовая организация&quot;   \"/>" +
                    "<TextString Text=\"  Томатный сок в бутылке 0.5 л  \"/>" +
                    "<Barcode Type=\"EAN13\" Value=\"2900001462105\"/>" +
                    "<TextString Text=\"       ЦЕНА: 150.00 Руб.        \"/>" +
                    "<TextString Text=\"--------------------------------\"/>" +
                    "<TextString Text=\"   ООО &quot;Тестовая организация&quot;   \"/>" +
                    "<TextString Text=\"             Пакет              \"/>" +
                    "<Barcode Type=\"QR\" Value=\"2900001462105\"/>" +
                    "<TextString Text=\"        ЦЕНА: 10.00 Руб.        \"/>" +
                    "<TextString Text=\"--------------------------------\"/>" +
                    "<TextString Text=\"\"/>" +
                    "<TextString Text=\"\"/></Positions></Document>");
        });
//*******************************************************************************************************
//       Тесты base64
//*******************************************************************************************************

        button_base_64.setOnClickListener(v -> {
            // Starts as an empty array, so if the UTF-8 lookup throws, the encoder below still
            // gets valid input and logs an empty result.
            byte[] data = new byte[0];
            try {
                data = "2000021262157".getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // With DEFAULT flags the encoder ends its output with a line terminator, so the logged
            // string carries a trailing line break.
            String base64 = Base64.encodeToString(data, Base64.DEFAULT);
            Log.d(TAG_JAVA,"base64= " + base64);

            // Logs the decimal values of the single-bit masks tested below: 1, 2, 4, 8, 16 and 32.
            Log.d(TAG_JAVA,"0x01 = " +   0x01 );
            Log.d(TAG_JAVA,"0x02 = " +   0x02);
            Log.d(TAG_JAVA,"0x04 = " +   0x04);
            Log.d(TAG_JAVA,"0x08 = " +  0x08);
            Log.d(TAG_JAVA,"0x10 = " +   0x10);
            Log.d(TAG_JAVA,"0x20 = " +   0x20);
            // With var 0x0007, bits 1, 2 and 4 are set, so the checks for 0x0001, 0x0002 and
            // 0x0004 succeed and log. The checks for 0x0008, 0x0010 and 0x0020 each AND to 0 and
            // log nothing.
            if (checkByteMask(0x0007, 0x0001)) {
                Log.d(TAG_JAVA,"mask_1 in use");
            }

            if (checkByteMask(0x0007, 0x0002)) {
                Log.d(TAG_JAVA,"mask_2 in use");
            }

            if (checkByteMask(0x0007, 0x0004)) {
                Log.d(TAG_JAVA,"mask_4 in use");
            }
            if (checkByteMask(0x0007, 0x0008)) {
                Log.d(TAG_JAVA,"mask_8 in use");
            }

            if (checkByteMask(0x0007, 0x0010)) {
                Log.d(TAG_JAVA,"mask_16 in use");
            }
            if (checkByteMask(0x0007, 0x0020)) {
                Log.d(TAG_JAVA,"mask_32 in use");
            }
            // 0x0300 & 0x0100 is 0x0100, which equals the mask, so this line logs.
            if (checkByteMask(0x0300, 0x0100)) {
                Log.d(TAG_JAVA,"mask_128 in use");
            }
            // 0x0100 & 0x0200 is 0, so this check fails and nothing is logged.
            if (checkByteMask( 0x0100, 0x0200)) {
                Log.d(TAG_JAVA,"mask_512 in use");
            }
            // Extra set bits in var don't matter: 0x000F & 0x0002 is 0x0002, so this logs.
            if (checkByteMask(0x000F, 0x0002)) {
                Log.d(TAG_JAVA,"mask_2 in use _!");
            }

        });
//*******************************************************************************************************
//   Чек коррекции
//*******************************************************************************************************

        button_correct_check.setOnClickListener(v -> {
            // The correction check sells one item at 10, paid by Cash 10, so payments match the
            // position amount. CorrectionData inside Parameters carries the correction Type, Date,
            // Number and Description, and CashierName is left empty.
            m_multiSoftMsposClass.processCorrectionCheck("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<CheckPackage><Parameters CashierName=\"\" OperationType=\"1\" TaxationSystem=\"0\"" +
                    " SaleAddress=\"г.Примерск, ул. Образцовая д.1\" SaleLocation=\"Торговая точка\" " +
                    "CustomerEmail=\"\" CustomerPhone=\"\" AdditionalAttribute=\"4208773893\"> <CorrectionData Type=\"0\" " +
                    "Date=\"2020-12-10T00:00:00\" Number=\"100\" Description=\"Ошибка применения ККТ\"/>" +
                    "<AgentData/><VendorData/></Parameters><Positions><FiscalString Name=\"Пакет\" Quantity=\"1\" " +
                    "PriceWithDiscount=\"10\" AmountWithDiscount=\"10\" DiscountAmount=\"\" Department=\"3\" VATRate=\"none\" " +
                    "VATAmount=\"\" PaymentMethod=\"4\" CalculationSubject=\"1\"><AgentData/>" +
                    "<VendorData/></FiscalString></Positions><Payments Cash=\"10\" ElectronicPayment=\"0\" " +
                    "PrePayment=\"0\" PostPayment=\"0\" Barter=\"0\"/></CheckPackage>");
        });

    }
    /**
     * Returns true only when every bit of mask is also set in var. A mask of 0 always passes,
     * since any var AND 0 equals 0.
     */
    boolean checkByteMask(int var, int mask) {
        return (var & mask) == mask;
    }
}

// Stand-in of the MSPOS fiscal core's interface (a device, not rebuilt here). Money in kopecks; refusals come through cb.
package com.multisoft.drivers.fiscalcore;

import com.multisoft.drivers.fiscalcore.IExceptionCallback;

interface IFiscalCore {
    void OpenShift(String cashier, String inn, boolean print, IExceptionCallback cb);
    void CloseShift(boolean print, IExceptionCallback cb);
    void Encash(long kopecks, boolean print, IExceptionCallback cb);
    void PrintXReport(IExceptionCallback cb);
    int[] GetStatus(IExceptionCallback cb); // shift open (1 or 0), shift number, last receipt number
    void OpenReceipt(String cashier, int operationType, int taxationSystem, boolean correction, boolean print, in Map attributes, IExceptionCallback cb);
    void AddPosition(String name, double quantity, long price, long amount, in Map attributes, IExceptionCallback cb);
    int CloseReceipt(in long[] payments, IExceptionCallback cb); // cash, electronic, prepayment, postpayment, barter
    void PrintLine(String text, String barcodeType, IExceptionCallback cb);
    void OpenCashDrawer(IExceptionCallback cb);
    String GetJournal(IExceptionCallback cb);
    void SetServer(String name, String host, int port, IExceptionCallback cb);
    String GetValue(String key, IExceptionCallback cb); // a setting or a registration value
}

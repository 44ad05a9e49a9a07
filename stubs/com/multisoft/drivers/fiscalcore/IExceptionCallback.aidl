// Stand-in of the MSPOS fiscal core's callback (a device, not rebuilt here): it takes the core's refusals.
package com.multisoft.drivers.fiscalcore;

interface IExceptionCallback {
    void HandleException(int error, String sMessage, int nThreadPriority, String sStackTrace);
}

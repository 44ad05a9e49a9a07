/*
 * Records the error code and message passed to the fiscal core's exception callback, ignoring
 * thread priority and stack trace, and rethrows the message as a plain Exception on the next
 * Complete call, clearing the stored code first.
 */
package com.e1c.multisoftmspos;

import com.multisoft.drivers.fiscalcore.IExceptionCallback;

class ExceptionCallback extends IExceptionCallback.Stub {
    ExceptionCallback(){
        err = Uninitialized;
    }

    private final int Uninitialized = 0xff;
    private int err;
    private String msg;

    @Override
    public void HandleException(int error, String sMessage, int nThreadPriority, String sStackTrace){

        msg = sMessage;
        err = error;

    };

    public void Complete() throws Exception {
      if(err != Uninitialized)
      {
          Exception e = new Exception(msg);
          err = Uninitialized;
          throw e;
      }
    };


}

package com.sellenor.afriquelive.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Controlable progress dialog
 *
 */
public class CtrlProgressDialog extends ProgressDialog {

    Handler mHandler;
    /**
     * Constructor of ProgressDialog
     * @param context Context
     */
    public CtrlProgressDialog(Context context) {
        super(context);
        // Spinner style with no progress numbers; not cancelable, so only onBackPressed below can
        // dismiss it.
        setProgressStyle(STYLE_SPINNER);
        setCancelable(false);
    }

    /**
     * Back hides the dialog rather than dismissing it, then tells the handler with message id 104
     * in the MSG_ID key and no PAYLOAD.
     */
    @Override
    public void onBackPressed() {
        // Hide the Dialog
        hide();

        // Send hiding request to Communication Handler
        if(mHandler != null) {
            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("MSG_ID", 104);
            msg.setData(b);
            mHandler.sendMessage(msg);
        }

    }
}

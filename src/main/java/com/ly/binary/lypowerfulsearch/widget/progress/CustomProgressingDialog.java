/*
 * Shows a progress dialog that uses the transparent dialog theme and the custom progress layout,
 * and lets the caller decide when building it whether back press and outside touches dismiss it.
 */
package com.ly.binary.lypowerfulsearch.widget.progress;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.ly.binary.lypowerfulsearch.R;

public class CustomProgressingDialog extends Dialog {

    public CustomProgressingDialog(Context context) {
        // Defaults to a dialog that neither back press nor a touch outside can dismiss.
        this(context, false);
    }

    public CustomProgressingDialog(Context context, boolean enableCancel) {
        super(context, R.style.TransparentDialog);
        this.setCancelable(enableCancel);
        this.setCanceledOnTouchOutside(enableCancel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_custom_progress);
    }
}

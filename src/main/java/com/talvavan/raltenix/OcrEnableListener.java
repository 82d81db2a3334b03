/*
 * Confirm handler for the OCR dialog: it starts the background task that asks the service to
 * enable OCR for the parent's target.
 */
package com.talvavan.raltenix;

import android.content.DialogInterface;

class OcrEnableListener implements DialogInterface.OnClickListener {
    final OcrPreferenceClickListener parent;

    OcrEnableListener(OcrPreferenceClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.parent.activity.setOcrService(this.parent.target, true);
    }
}

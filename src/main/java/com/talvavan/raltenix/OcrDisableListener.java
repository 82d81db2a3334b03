/*
 * Cancel handler for the OCR confirmation dialog: it sets OCR registration off, both in
 * preferences and on the checkbox, without contacting the service.
 */
package com.talvavan.raltenix;

import android.content.DialogInterface;

class OcrDisableListener implements DialogInterface.OnClickListener {
    final OcrPreferenceClickListener parent;

    OcrDisableListener(OcrPreferenceClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.activity.setOcrRegistered(parent.target, false);
    }
}

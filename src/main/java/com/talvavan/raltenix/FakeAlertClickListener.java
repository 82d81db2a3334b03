/*
 * Dialog button listener that starts a FakeAlertSender for its fragment when the confirm button is
 * pressed.
 */
package com.talvavan.raltenix;

import android.content.DialogInterface;

class FakeAlertClickListener implements DialogInterface.OnClickListener {
    final AlertDetailsFragment owner;

    FakeAlertClickListener(AlertDetailsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.new FakeAlertSender().execute();
    }
}

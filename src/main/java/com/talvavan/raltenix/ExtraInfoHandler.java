/*
 * Runs on the main looper and receives the extra-info reply. It merges the reply into the
 * fragment's alertType as a VISURA section headed by a SECTION-TITLE entry, saves the result
 * through the list activity, and redraws the details. It reads and writes the fragment's alertType
 * and alertId directly.
 */
package com.talvavan.raltenix;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.util.Map;

import app.raltenix.support.DelimitedMap;

class ExtraInfoHandler extends Handler {
    final AlertDetailsFragment outer;
    final View anchorView;

    ExtraInfoHandler(AlertDetailsFragment outer, Looper looper, View anchorView) {
        super(looper);
        this.outer = outer;
        this.anchorView = anchorView;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        DelimitedMap<String, String> extraInfo = new DelimitedMap<String, String>("|", ";");
        extraInfo.parse(bundle.getString("ext_info"));
        DelimitedMap<String, String> alertInfo = new DelimitedMap<String, String>("|", ";");
        alertInfo.parse(outer.alertType);

        String keyPrefix = "VISURA." + bundle.getString("type") + ".";
        // The title key "VISURA.<type>.Visura <code>" sits under the same prefix as the data, so
        // populateDetails draws it inside this type's group.
        alertInfo.put(keyPrefix + "Visura "+ CarPlateVisura.lookupTaskCode(outer.getActivity(), bundle.getString("type")), "SECTION-TITLE");
        alertInfo.put("ATTACHMENT", bundle.getString("attachment"));
        for(Map.Entry<String, String> entry: extraInfo.entrySet()) {
            // Replaces "EXTRA." anywhere in the key, so "EXTRA.Owner" becomes "VISURA.abc.Owner".
            // Keys without it are copied unchanged.
            alertInfo.put(entry.getKey().toString().replace("EXTRA.", keyPrefix), entry.getValue().toString());
        }

        String result = alertInfo.serialize();
        // The list activity stores the merged string first; then the fragment adopts it and
        // redraws.
        outer.getAlertListActivity().updateAlertType((int) outer.alertId, result);
        outer.alertType = result;
        outer.populateDetails(anchorView, outer.alertId);
    }
}

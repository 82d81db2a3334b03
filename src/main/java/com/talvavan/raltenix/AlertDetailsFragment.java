/*
 * Shows the details of one alert in a card and lets the user act on it. onCreate reads the server
 * settings and the alert record from the fragment arguments. onViewCreated then calls
 * populateDetails, which parses the delimited alertType string into table rows and starts loading
 * an image. SnapshotLoader fetches the snapshot (index 0) or a context image (1..contextCount) in
 * the background through FileCache and hands it to SnapshotCallback, which writes the shared
 * fields contextIndex, snapshotBitmap and snapshotPath. Floating menu actions can send a fake
 * alert report, delete the alert, open PDFs, open a map or request extra info; ExtraInfoHandler
 * merges that info back into alertType and redraws.
 */
package com.talvavan.raltenix;

import android.preference.PreferenceManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.raltenix.support.AlertCategories;
import app.raltenix.support.BackgroundTask;
import app.raltenix.support.DelimitedMap;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlertDetailsFragment extends Fragment {
    /**
     * -1 means no alert: populateDetails returns at once for it. It is replaced only when the
     * arguments contain "carplate".
     */
    long alertId = -1;

    ZoomableImageView snapshotView;
    private FileCache fileCache;
    /**
     * Used unless onCreate finds "carplate" in the arguments and copies SERVER_PORT.
     */
    private int serverPort = 8080;
    private String authToken;
    private String androidId;
    /**
     * Alert timestamp. It is sent as TIMESTAMP in image requests and written as hexadecimal into
     * the cache file names.
     */
    private long datetime=-1;
    private String carPlate, cameraName;
    private String serverAddress;
    /**
     * Serialized DelimitedMap with "|" and ";" delimiters, parsed by populateDetails.
     * onAlertUpdated and ExtraInfoHandler replace it and then redraw.
     */
    String alertType;
    /**
     * The raw LIST_TYPE value without LIST_TYPE2. It is sent as TYPE in the fake alert and hides
     * two menu buttons when it is VISURA_OCR.
     */
    private String listType = "";
    private String filePath;
    /**
     * Inserted as is into a geo: URI; when it is empty the map button is disabled.
     */
    private String gpsPosition = "";
    private LinearLayout detailsLayout;

    /**
     * URI strings that are turned into files through new URI; an empty value disables the matching
     * PDF button.
     */
    private String attachmentPath = "";
    private String driverLicensePath = "";

    // context data
    int contextCount = 0;
    /**
     * Index of the image on screen: 0 is the snapshot and n is context image n - 1, so the valid
     * range is 0..contextCount.
     */
    int contextIndex = -1;
    /**
     * Cache file path of the image on screen, handed to the fullscreen activity; onFailed sets it
     * to null.
     */
    String snapshotPath;
    ImageButton previousButton, nextButton;

    /**
     * Decoded snapshot kept so that returning to index 0 needs no reload. It is stored before any
     * plate inset is drawn.
     */
    Bitmap snapshotBitmap;
    /**
     * Plate rectangle built from the PLATE_POS_* values and enlarged by 6 px on each side.
     */
    Rect platePosition;

    /**
     * Static, so it is shared by every instance. It goes up in onViewCreated and down in
     * onDestroyView.
     */
    private static int activeCount = 0;

    /**
     * Read from preferences in populateDetails before each load; SnapshotCallback uses it to
     * decide whether to draw the plate inset.
     */
    boolean ocrOverlayCrop = false;

    /**
     * Reaches the list activity through its static instance field, not through getActivity().
     */
    AlertListActivity getAlertListActivity() {
        return AlertListActivity.instance;
    }

    private void openFullscreenImage(View view) {
        Intent intent = new Intent(getActivity(), FullscreenImageActivity.class);
        // Passes the cache file path, not the bitmap, so the fullscreen view decodes the file
        // itself.
        intent.putExtra("imageBitmapPath", snapshotPath);
        startActivity(intent);
    }

    // close this details view and return to the list items
    private void closeDetails(View view) {
        // In portrait, back navigation closes the details; in other orientations the list
        // selection is cleared instead. Any failure is only logged.
        try{
            if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
                getActivity().onBackPressed();
            } else {
                getAlertListActivity().clearSelection();
            }
        }catch(Throwable e){
            Log.e(AlertDetailsFragment.class.getSimpleName(), "Error closing details: " + e.getMessage());
        }
    }

    /**
     * Inner (non-static) task, so it reads carPlate, listType and the server fields of the
     * fragment that created it. FakeAlertClickListener starts it with owner.new. doInBackground
     * sends the request and onPostExecute shows the outcome.
     */
    class FakeAlertSender extends BackgroundTask<Void, Void, FakeAlertSender.SendResult> {
        /**
         * success stays false unless the server answers 200. errorMessage is set only when an
         * exception is thrown.
         */
        public class SendResult {
            public boolean success;
            public String errorMessage;
        }

        @Override
        protected SendResult doInBackground(Void[] params) {
            return sendFakeAlert(params);
        }

        @Override
        protected void onPostExecute(SendResult response) {
            showSendResult(response);
        }

        /**
         * Builds a form body and posts it to /fake_alert. For example, plate "AB 12" and type
         * BLACKLIST give "CARPLATE=AB+12&TYPE=BLACKLIST&DATETIME=" followed by the encoded date.
         */
        protected SendResult sendFakeAlert(Void... v) {
            SendResult result = new SendResult();
            result.success = false;

            try {
                Calendar cal = Calendar.getInstance();
                // DATETIME is 30 days after the current date, in dd/MM/yyyy form.
                cal.add(Calendar.DATE, 30);

                Date alertDate = cal.getTime();
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                String alertDateAsString = sdf.format(alertDate);
                // A LinkedHashMap keeps the fields in insertion order: CARPLATE, TYPE, DATETIME.
                Map<String, Object> map = new LinkedHashMap<>();

                map.put("CARPLATE", carPlate);
                map.put("TYPE", listType);
                map.put("DATETIME", alertDateAsString);

                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    // The separator is added only before the second and later pairs, so the body
                    // never starts or ends with '&'.
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
                byte[] requestContent = sb.toString().getBytes("UTF-8");

                String username = UserSession.getUserName();
                String passwordHash = UserSession.getAuthToken();
                AlertService.HttpResponse response = AlertService.sendHttpRequest(getContext(), (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("use_https", false) ? "https://" : "http://") + serverAddress + ":" + serverPort + "/fake_alert", "POST",
                        username, passwordHash,
                        "minchia", "", "",
                        "", "", requestContent, "application/x-www-form-urlencoded", false);
                Log.d(AlertDetailsFragment.class.getSimpleName(), "Set fake alert response: " + response.text);
                // Any other status leaves success false with errorMessage null, so the user gets
                // the same failure toast.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    result.success = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
                result.errorMessage = e.getMessage();
            }

            return result;
        }

        /**
         * Runs on the UI thread after the request. It does nothing if the fragment is no longer
         * attached, and errorMessage is never shown.
         */
        protected void showSendResult(SendResult result) {
            try {
                Context context = getActivity();
                if (context == null) return;    // not attached to an activity

                if (result.success == true) {
                    Toast.makeText(getActivity(), "Segnalazione inviata", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Fallito", Toast.LENGTH_SHORT).show();
                }
            } catch (Throwable e) {
                Log.e(AlertListFragment.class.getSimpleName(), "Error doing toast: " + e.getMessage());
              }
        }
    }

    private void showFakeAlertDialog(FloatingActionMenu fabMenu, View v) {
        // The menu is closed first without animation, so it is not left open behind the dialog.
        fabMenu.close(false);
        new AlertDialog.Builder(getActivity(), R.style.rounded_dialog)
                .setTitle(R.string.title_fake_alert_dialog)
                .setMessage(R.string.fake_alert_dialog_message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.fake_alert_dialog_confirm_button, new FakeAlertClickListener(this))
                .setNegativeButton(R.string.fake_alert_dialog_deny_button, null)
                .show();
    }

    private void closeAndDeleteAlert(FloatingActionMenu fabMenu, View v) {
        fabMenu.close(false);
        // Leaves the details screen first; the delete dialog is then shown by the list activity
        // with the alert's file path.
        getActivity().onBackPressed();
        getAlertListActivity().showDeleteDialog((int) alertId, filePath, getAlertListActivity());
    }

    /**
     * attachmentPath must be a file URI. A malformed URI and a missing PDF viewer both end in the
     * same toast, because every Throwable is caught.
     */
    private void openAttachmentPdf(FloatingActionMenu fabMenu,  View v) {
        fabMenu.close(false);
        CarPlateVisura.VisuraRequest request =  new CarPlateVisura.VisuraRequest();
        request.activity = getActivity();
        try {
            CarPlateVisura.openPdf(request, new File(new URI(attachmentPath)));
        }catch(Throwable e){
            Toast.makeText(request.activity, "Nessun visualizzatore PDF trovato", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as openAttachmentPdf, but opens driverLicensePath.
     */
    private void openDriverLicensePdf(FloatingActionMenu fabMenu,  View v) {
        fabMenu.close(false);
        CarPlateVisura.VisuraRequest request =  new CarPlateVisura.VisuraRequest();
        request.activity = getActivity();
        try {
            CarPlateVisura.openPdf(request, new File(new URI(driverLicensePath)));
        }catch(Throwable e){
            Toast.makeText(request.activity, "Nessun visualizzatore PDF trovato", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "geo:<gps>?q=<gps>(<camera>\n<plate>)". For example, GPS "45.1,9.2" gives
     * geo:45.1,9.2?q=45.1,9.2(cam1\nAB123CD). Any failure to start an activity shows the toast.
     */
    private void openMapLocation(FloatingActionMenu fabMenu, View v) {
        fabMenu.close(false);
        try {
            startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("geo:"+gpsPosition+"?q="+ gpsPosition + "(" + cameraName+"\n"+ carPlate+")")));
        }catch(Throwable e){
            Toast.makeText(getActivity(), "Applicazione mappe non trovata", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Rebuilds the whole table from alertType on every call, so calling it again after alertType
     * changes redraws the card. It resets contextIndex to 0 and ends by starting an image load.
     */
    final void populateDetails(View view, long id){
        if (id == -1) {
            return;
        }
        contextIndex = 0;

        // check if it's layed out horizontally or vertically
        boolean portrait = (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT);
        int leftColWidth = (int) getResources().getDimension(R.dimen.leftDetailsWidth);
        // Stacked layout (key row above value row) in portrait or when leftDetailsWidth is 0;
        // otherwise key and value share one row.
        boolean wideLeft = (leftColWidth == 0) || portrait;

        DelimitedMap<String, String> data = new DelimitedMap<String, String>("|", ";");
        data.parse(alertType);

        listType = data.getString("LIST_TYPE");
        // The combined type joins LIST_TYPE and LIST_TYPE2 with "_". For example, LAPSEDPOLICYLIST
        // plus LAPSEDREVISION gives LAPSEDPOLICYLIST_LAPSEDREVISION, which is checked below.
        String tmpListType = data.getString("LIST_TYPE");
        String tmpListType2 = data.getString("LIST_TYPE2");
        if (!tmpListType2.isEmpty()) {
            tmpListType = tmpListType + "_" + tmpListType2;
        }
        String taskCode = "";
        if (tmpListType.equals("VISURA_OCR")) {
            // "CHECK_ABC" becomes "abc", which is looked up to add " - <code>" to the title. An
            // empty VISURA_TYPE adds no suffix.
            String visuraType = data.getString("VISURA_TYPE").replace("CHECK_", "").toLowerCase();
            if (!visuraType.isEmpty()) {
                taskCode = " - " + CarPlateVisura.lookupTaskCode(view.getContext(), visuraType);
            }
        }

        if (tmpListType.equals("BLACKLIST") || tmpListType.equals("WHITELIST")) {
            String alertListId = data.getString("ALERT-LIST-ID");
            if (!alertListId.isEmpty()) {
                taskCode = " - " + alertListId;
            }
        }

        attachmentPath = data.getString("ATTACHMENT");
        driverLicensePath = data.getString("DRIVER_LICENSE_ATTACHMENT");
        gpsPosition = data.getString("GPS");
        try {
            // A missing or non-numeric NUM_CONTEXT counts as 0, which later hides the arrow
            // buttons.
            contextCount = Integer.parseInt(data.getString("NUM_CONTEXT"));
        } catch (Throwable e) {
            contextCount = 0;
        }
        platePosition = new Rect(data.getInt("PLATE_POS_L"), data.getInt("PLATE_POS_T"), data.getInt("PLATE_POS_R"), data.getInt("PLATE_POS_B"));
        // A negative inset enlarges the rectangle: (100,50,200,80) becomes (94,44,206,86).
        platePosition.inset(-6, -6);

        // title
        TextView vtitle = view.findViewById(R.id.detailsTitle);
        if (portrait) {
            // In portrait the activity title shows the plate; the card title below shows the
            // category label.
            getActivity().setTitle(carPlate);
        }
        vtitle.setText(AlertCategories.getLabel(getActivity().getApplicationContext(), tmpListType) + taskCode);

        // details
        TableLayout details = view.findViewById(R.id.tableLayout);
        // Clears old rows so that a repeated call does not add them twice.
        details.removeAllViewsInLayout();

        // alert time diff header
        if (data.containsKey("ALERT_TIME_DIFF")) {
            // The difference is in milliseconds: it is compared with minutes * 60000 and shown
            // divided by 1000. For example, a 2-minute limit is 120000 ms, so a diff of 150000
            // adds a header ending in "150s". A negative limit turns the header off.
            long timeDiff = Long.parseLong(data.getString("ALERT_TIME_DIFF"));
            if ((getAlertListActivity().ignoreLateAlertMinutes > -1) && (timeDiff > getAlertListActivity().ignoreLateAlertMinutes * 60000)) {
                String title = getResources().getString(R.string.alert_siren_time) + " " + String.valueOf(timeDiff / 1000) + "s";
                addSectionHeader(details, title, R.color.colorLightRed, R.color.colorTextLight);
            }
        }

        // Keys that are missing or whose value is "---" produce no row, because
        // addDetailRowInternal skips empty and "---" values.
        addDetailRow(details, getResources().getString(R.string.label_cps), data.getString("REMOTE_CPS"), wideLeft);

        // device info
        addDetailRow(details, getResources().getString(R.string.label_vehicle_type), data.getString("VEHICLE_TYPE"), wideLeft);
        addDetailRow(details, getResources().getString(R.string.label_factory), data.getString("FACTORY"), wideLeft);
        addDetailRow(details, getResources().getString(R.string.label_model), data.getString("MODEL"), wideLeft);
        addDetailRow(details, getResources().getString(R.string.label_serial_number), data.getString("SERIAL_NUMBER"), wideLeft);
        addDetailRow(details, getResources().getString(R.string.label_misuration_date), data.getString("SIGNAL_DATE"), wideLeft);

        // system info
        addDetailRow(details, getResources().getString(R.string.label_alert_time), data.getString("OFFICE"), wideLeft);
        addDetailRow(details, getResources().getString(R.string.label_role), data.getString("ROLE"), wideLeft);
        // Escape sequences in the notes are turned back into characters: #20 becomes a space, #13
        // a carriage return and #10 a line feed.
        String notes = data.getString("NOTE").replaceAll("#20", " ").replaceAll("#13", "\r").replaceAll("#10", "\n");
        addDetailRow(details, getResources().getString(R.string.label_alert_notes), notes, wideLeft);

        // Policy fields appear only for the policy type, alone or combined with revision.
        if (tmpListType.equals("LAPSEDPOLICYLIST") || tmpListType.equals("LAPSEDPOLICYLIST_LAPSEDREVISION")) {
            addDetailRow(details, getResources().getString(R.string.label_policy_expire_date), data.getString("POLICY_EXPIRE_DATE"), wideLeft);
            addDetailRow(details, getResources().getString(R.string.label_insurance_company), data.getString("INSURANCE_COMPANY"), wideLeft);
            addDetailRow(details, getResources().getString(R.string.label_contractor), data.getString("CONTRACTOR"), wideLeft);
        }

        if (tmpListType.equals("ECOCLASS"))
            addDetailRow(details, getResources().getString(R.string.label_euro_class), "EURO "+data.getString("EURO"), wideLeft);

        if (tmpListType.equals("LAPSEDREVISION") || tmpListType.equals("LAPSEDPOLICYLIST_LAPSEDREVISION"))
            addDetailRow(details, getResources().getString(R.string.label_revision_expire_date), data.getString("REVISION_EXPIRE_DATE"), wideLeft);

        // For example, "Zone.Gate_1" is shown as "Zone/Gate 1".
        String cameraLabel = cameraName.replace('.', '/').replace('_', ' ');
        addDetailRow(details, getResources().getString(R.string.label_camera), cameraLabel, wideLeft);
        String description = data.getString("DIRECTION_DESCRIPTION");
        // Without DIRECTION_DESCRIPTION, DIRECTION 2 or 3 picks the second or third entry of
        // alert_directions. Any other value keeps the alert_direction_R string.
        if (description.isEmpty()) {
            String[] directions = getResources().getStringArray(R.array.alert_directions);
            String direction = getResources().getString(R.string.alert_direction_R);
            int tmpDirection = data.getInt("DIRECTION");
            if (tmpDirection == 2) {
                direction = directions[1];
            } else if (tmpDirection == 3) {
                direction = directions[2];
            }
            addDetailRow(details, getResources().getString(R.string.label_alert_direction), direction, wideLeft);
        } else {
            addDetailRow(details, getResources().getString(R.string.label_alert_direction), description, wideLeft);
        }

        // Labels compared case-insensitively with these get highlighted values and a long-press
        // action.
        List appendKeys = Arrays.asList("Codice Fiscale","Patente");
        for(Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("EXTRA.")) {
                // "EXTRA.ID_" and the three characters after it are skipped
                String labelString = key.startsWith("EXTRA.ID_") ? key.substring(12) : key.substring("EXTRA.".length());
                // The value SECTION-TITLE marks a section header, not a key/value row.
                if (entry.getValue().equals("SECTION-TITLE")) {
                    addSectionTitle(details, formatLabel(labelString));
                } else {
                    boolean hasLabel = false;
                    for(Object keyObj: appendKeys) {
                        if (0 == ((String) keyObj).compareToIgnoreCase(labelString)) {
                            hasLabel = true; break;
                        }
                    }

                    // May return null (empty or "---" value, or "@@@" in the stacked layout), so
                    // the listener is attached only to a row that was really added.
                    TableRow row = addDetailRowInternal(details, formatLabel(labelString), entry.getValue(), wideLeft, hasLabel);
                    if (hasLabel && row != null) {
                        // openAlertList returns false, so the long click is not reported as
                        // consumed.
                        row.setOnLongClickListener((view2) -> { return openAlertList(entry, view2); });
                    }
                }
            }
        }
        // VISURA entries (VISURA.<type key>., as ExtraInfoHandler stores them) are grouped by the
        // order of the visura_types_keys array, not by the order of the map.
        List visuraTypesArray = Arrays.asList(getResources().getStringArray(R.array.visura_types_keys));
        // Keys whose type is not in visura_types_keys are never shown. Each type scans the whole
        // map, so "VISURA.abc.Owner" matches prefix "VISURA.abc." and gets the label "Owner".
        int size = visuraTypesArray.size();
        String keyPrefix = "VISURA.";
        for(int i = 0; i < size; ++i) {
            String visuraKeyPrefix = keyPrefix + (String) visuraTypesArray.get(i) + ".";
            for(Map.Entry<String, String> entry : data.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith(visuraKeyPrefix)) {
                    String labelString = key.substring(visuraKeyPrefix.length());
                    if (entry.getValue().equals("SECTION-TITLE")) {
                        addSectionTitle(details, formatLabel(labelString));
                    } else {
                        addDetailRow(details, formatLabel(labelString), entry.getValue(), wideLeft);
                    }
                }
            }
        }

        // Uses the same escape decoding as NOTE.
        String detailsText = data.getString("DETAILS").replaceAll("#20", " ").replaceAll("#13", "\r").replaceAll("#10", "\n");
        addDetailRow(details, getResources().getString(R.string.label_alert_details), detailsText, wideLeft);

        // show the snapshot, or the first context image if preferred
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // With show_context_priority on and at least one context image, the first context image
        // (index 1) is shown first; otherwise the snapshot is. ocr_overlay_ocr_crop defaults to
        // true.
        boolean useTopImageAsPreview = prefs.getBoolean("show_context_priority", false);
        ocrOverlayCrop = prefs.getBoolean("ocr_overlay_ocr_crop", true);
        loadSnapshot((useTopImageAsPreview && contextCount > 0) ? 1 : 0);
    }

    /**
     * Static nested task that holds its fragment through owner. Its parameters are the remote path
     * and the cache name. The result type is Void, so the bitmap travels in loadedBitmap from
     * doInBackground to onPostExecute.
     */
    static class SnapshotLoader extends BackgroundTask<String, Void, Void> {
        public interface SnapshotListener {
            void onLoaded(Bitmap bitmap);
            void onFailed();
        }

        Bitmap loadedBitmap = null;
        AlertDetailsFragment owner;
        SnapshotListener listener;

        SnapshotLoader(AlertDetailsFragment owner, SnapshotListener listener) {
            this.owner = owner;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(String... s) {
            return loadSnapshot(s);
        }

        @Override
        protected void onCancelled() {
            Log.w("SnapshotLoader", "load cancelled...");
        }

        @Override
        protected void onPostExecute(Void r) {
            deliverResult(r);
        }

        /**
         * Tries the cache first: a non-empty file that decodes is used as is. Otherwise the image
         * is downloaded, written over the cache file and decoded. Every failure is logged and
         * leaves loadedBitmap null, which leads to onFailed.
         */
        protected Void loadSnapshot(String... params) {
            try {
                String remotePath = params[0];
                String cacheName = params[1];
                File snapshotFile = owner.fileCache.fileFor(cacheName);
                // Without a cache file nothing is loaded, and the listener gets onFailed.
                if (snapshotFile == null) return null;

                if (snapshotFile.length() > 0) {
                    // use the cached file if it can be decoded
                    loadedBitmap = BitmapFactory.decodeFile(snapshotFile.getPath());
                    // A cache file that does not decode falls through to the download, which
                    // overwrites it.
                    if (loadedBitmap != null) {
                        owner.snapshotPath = snapshotFile.getPath();
                        return null;
                    }
                }

                // download the image and store it in the cache file
                AlertService.HttpResponse response = AlertService.getPathWithFlag(owner.getActivity().getApplicationContext(), remotePath, true);
                // A null body leaves loadedBitmap null, so the listener gets onFailed.
                if (response.body != null) {
                    InputStream bodyStream = new ByteArrayInputStream(response.body);
                    OutputStream fileStream = new FileOutputStream(snapshotFile);
                    copyStream(bodyStream, fileStream);
                    // The stream is closed before the file is decoded from its path.
                    fileStream.close();
                    owner.snapshotPath = snapshotFile.getPath();
                    loadedBitmap = BitmapFactory.decodeFile(owner.snapshotPath);
                }
            } catch (Throwable e) {
                String errMsg = e.getMessage();
                if (errMsg != null)
                    Log.e("SnapshotLoader", errMsg);
                else
                    Log.e("SnapshotLoader", "Error loading snapshot");
            }
            return null;
        }

        /**
         * Runs on the UI thread after the background step and reports success or failure only
         * through the listener.
         */
        protected void deliverResult(Void r) {
            if (loadedBitmap != null) {
                listener.onLoaded(loadedBitmap);
            } else {
                listener.onFailed();
            }
        }
    }

    /**
     * Container of the image and its arrows; hidden when a load fails.
     */
    RelativeLayout snapshotLayout;

    // index 0 is the snapshot, index n > 0 is the context image n - 1
    final void loadSnapshot(int index) {
        // Index 0 reuses the decoded snapshot if one is already held, so paging back to it does
        // not reload it; fullscreen then opens the snapshot's cache file again.
        String remotePath = "/getfile?CARPLATE=" + carPlate + "&TIMESTAMP=" + datetime;
        // The cache name is camera + plate + datetime in uppercase hexadecimal, padded to 8
        // digits. For example, cam1, AB123CD and 255 give "cam1AB123CD000000FF".
        String cacheName = String.format("%s%s%08X", cameraName, carPlate, datetime);
        // Index n > 0 asks the .cgi endpoint for CONTEXT_ID n - 1 and adds "_<id>" to the cache
        // name. For example, index 1 gives CONTEXT_ID=0 and "..._0".
        if (index > 0) {
            int contextId = index - 1;
            remotePath = String.format("/getfile.cgi?TIMESTAMP=%d&CARPLATE_CONTEXT=%s&CONTEXT_ID=%d", datetime, carPlate, contextId);
            cacheName = String.format("%s%s%08X_%d", cameraName, carPlate, datetime, contextId);
        } else if (snapshotBitmap != null) {
            contextIndex = index;
            snapshotPath = fileCache.fileFor(cacheName).getPath();
            previousButton.setVisibility((contextCount > 0) ? View.VISIBLE : View.GONE);
            nextButton.setVisibility((contextCount > 0) ? View.VISIBLE : View.GONE);
            snapshotLayout.setVisibility(View.VISIBLE);
            snapshotView.setImageBitmap(snapshotBitmap);
            return;
        }
        // Each call starts its own loader. The callback carries index, so contextIndex is updated
        // only when that image arrives.
        new SnapshotLoader(this, new SnapshotCallback(this, index)).execute(remotePath, cacheName);
    }

    private void requestExtraInfo(FloatingActionMenu fabMenu, View anchorView, View v) {
        fabMenu.close(false);
        // The handler runs on the main looper, so the merge and redraw happen on the UI thread;
        // the root view is passed to be redrawn.
        AlertListActivity.sendVisuraRequest(getActivity(), true, carPlate, "", new ExtraInfoHandler(this, Looper.getMainLooper(), anchorView));
    }

    // splits camel case labels into words; labels written all in capitals stay as they are
    private String formatLabel(String label) {
        // A label already all in capitals, including the empty string, is returned unchanged, so
        // the setCharAt(0) below never sees an empty builder. For example, "ownerName" becomes
        // "Owner Name", while "OwnerName" keeps a leading space: " Owner Name".
        if (label.toUpperCase().equals(label)) {
            return label;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : label.toCharArray()) {
            if (Character.isUpperCase(c)) {
                sb.append(' ');
            }
            sb.append(c);
        }
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        return sb.toString();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. It closes neither stream, and exceptions
     * are only printed, so the caller cannot tell that a copy stopped early.
     */
    public static void copyStream(InputStream input, OutputStream output) {
        try {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer, 0, 1024)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private synchronized void decrementCount() {
        // Paired with incrementCount: one call per view created and one per view destroyed.
        AlertDetailsFragment.activeCount--;
        Log.d("DETAILS", "Details "+AlertDetailsFragment.activeCount);
    }

    private synchronized void incrementCount() {
        AlertDetailsFragment.activeCount++;
        Log.d("DETAILS", "Details "+AlertDetailsFragment.activeCount);
    }

    /**
     * True while at least one details view is created and not yet destroyed, counting all
     * instances.
     */
    public static synchronized boolean hasActiveCount() {
        return AlertDetailsFragment.activeCount>0;
    }

    private boolean openAlertList(Map.Entry<String, String> entry, View v) {
        // Starts a new visura request for the highlighted value, for example a tax code, with the
        // fixed type "dtt3".
        AlertListActivity.startVisuraRequest(getActivity(), true, entry.getValue(),"dtt3");
        return false;
    }

    private void showNextSnapshot(View view) {
        // Wraps around: with contextCount 2 the index goes 0, 1, 2, 0.
        if (++contextIndex > contextCount) {
            contextIndex = 0;
        }
        loadSnapshot(contextIndex);
    }

    private void showPreviousSnapshot(View view) {
        // Wraps around backwards: from 0 it goes to contextCount, the last context image.
        if (--contextIndex < 0) {
            contextIndex = contextCount;
        }
        loadSnapshot(contextIndex);
    }

    public void onAlertUpdated(int id, String info) {
        // Updates for other alerts are ignored. A matching update replaces alertType and redraws
        // the current view.
        if (alertId != id) return;

        alertType = info;
        populateDetails(getView(), id);
    }

    public TableRow addDetailRow(TableLayout details, String key, String value, boolean wideLeft){
       return addDetailRowInternal(details, key, value, wideLeft, false);
    }

    public TableRow addDetailRowInternal(TableLayout details, String key, String value, boolean wideLeft, boolean needHighlight) {
        // Empty and "---" values add nothing and return null, so every later branch sees a
        // non-empty value.
        if (value.isEmpty()) {
            return null;
        }

        if (value.equals("---")) {
            return null;
        }

        // one sp in pixels
        final int oneSpPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());

        if (wideLeft) {
            TableRow row = new TableRow(getActivity());
            TextView vkey = new TextView(getActivity());
            vkey.setText(key);
            vkey.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            vkey.setTextSize(15);
            int leftColWidth = (int) getResources().getDimension(R.dimen.leftKeyWidth);
            vkey.setWidth(leftColWidth);
            vkey.setPadding(oneSpPixels * 2, 0, oneSpPixels * 6, 0);
            row.addView(vkey);

            row.setPadding(0, oneSpPixels * 1, 0, 0);
            TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            details.addView(row, params);

            // "@@@" adds only the key row and returns null, so the caller cannot attach a
            // listener.
            if (!value.isEmpty() && !value.equals("@@@")) {
                TableRow row2 = new TableRow(getActivity());
                TextView vvalue = new TextView(getActivity());
                vvalue.setText(value);
                vvalue.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                vvalue.setTextSize(15);
                vvalue.setPadding(oneSpPixels * 10, 0, 0, 0);
                if (needHighlight) {
                    vvalue.setTextColor(Color.rgb(100, 100, 255));
                }
                row2.addView(vvalue);
                row2.setPadding(0, oneSpPixels * 2, 0, 0);
                details.addView(row2, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

                return row2;
            } else {
                return null;
            }

        } else {
            TableRow row = new TableRow(getActivity());
            TextView vkey = new TextView(getActivity());
            vkey.setText(key);
            vkey.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            vkey.setTextSize(15);
            int leftColWidth = (int) getResources().getDimension(R.dimen.leftKeyWidth);
            vkey.setWidth(leftColWidth);
            vkey.setPadding(0, 0, oneSpPixels * 6, 0);
            row.addView(vkey);

            TextView vvalue = new TextView(getActivity());
            if (!value.isEmpty()) {
                if (!value.equals("@@@")) {
                    vkey.setGravity(Gravity.RIGHT);
                    // In the side-by-side layout the value is split into lines at " - ", double
                    // spaces and ". ". For example, "A. B - C" becomes three lines: A, B, C.
                    vvalue.setText(value.replace(" - ", "\n").replace("  ", "\n").replace(". ", "\n"));
                    if (needHighlight) {
                        vvalue.setTextColor(Color.rgb(100, 100, 255));
                    }
                }
            } else {
                vvalue.setText(getResources().getString(R.string.no_detail_value));
                vvalue.setTextColor(Color.rgb(180, 180, 180));
            }
            vvalue.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            vvalue.setTextSize(15);
            row.addView(vvalue, new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            // Unlike the stacked branch, "@@@" still returns this row, with an empty value cell.
            row.setPadding(0, oneSpPixels * 1, 0, 0);
            details.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));

            return row;
        }
    }

    public void addSectionTitle(TableLayout details, String key) {
        addSectionHeader(details, key, R.color.colorSectionTitle, R.color.colorTextLight);
    }

    /**
     * Adds a single-cell row with the given background and text color resources.
     */
    public void addSectionHeader(TableLayout details, String key, int background_color, int text_color) {
        // one sp in pixels
        final int oneSpPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());

        TableRow row = new TableRow(getActivity());
        TextView vkey = new TextView(getActivity());
        vkey.setText(key);
        vkey.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        vkey.setTextSize(20);
        vkey.setPadding(oneSpPixels * 6, 0, oneSpPixels * 6, 0);
        vkey.setBackgroundColor(ContextCompat.getColor(getActivity(), background_color));
        vkey.setTextColor(ContextCompat.getColor(getActivity(), text_color));

        TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams();
        tableRowParams.width = TableLayout.LayoutParams.MATCH_PARENT;
        tableRowParams.height = TableLayout.LayoutParams.WRAP_CONTENT;
        // A span of 2 lets the header cover both the key and value columns.
        tableRowParams.span = 2;
        tableRowParams.topMargin = oneSpPixels * 2;
        vkey.setLayoutParams(tableRowParams);
        row.addView(vkey);
        details.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager adds the returned view.
        View view = inflater.inflate(R.layout.details_card, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This is paired with decrementCount in onDestroyView, so the count tracks views that have been
        // created and not yet released.
        incrementCount();

        detailsLayout = view.findViewById(R.id.detailsLayout);
        snapshotLayout = view.findViewById(R.id.snapshotLayout);
        snapshotView = view.findViewById(R.id.snapshot);
        snapshotView.setDefaultScale(ZoomableImageView.DEFAULT_SCALE_FIT_INSIDE);

        // Must run before the menu setup below, which reads listType, attachmentPath,
        // driverLicensePath and gpsPosition as set here. The arrow buttons are looked up only
        // after this call; SnapshotCallback uses them when the image load it starts reports back.
        populateDetails(view, alertId);

        // attach listeners to the controls here
        nextButton = view.findViewById(R.id.nextSnapshotButton);
        previousButton = view.findViewById(R.id.prevSnapshotButton);
        ImageButton fullscreenButton = view.findViewById(R.id.maxSnapshotButton);
        nextButton.setOnClickListener(v -> { showNextSnapshot(v); });
        previousButton.setOnClickListener(v -> { showPreviousSnapshot(v); });
        fullscreenButton.setOnClickListener(v -> { openFullscreenImage(v); });

        Button closeDetailsButton = view.findViewById(R.id.closeDetailsButton);
        closeDetailsButton.setOnClickListener(v -> { closeDetails(v); });

        FloatingActionMenu fabMenu = view.findViewById(R.id.floatingMenu);
        FloatingActionButton fakeAlertBn = view.findViewById(R.id.fakeAlertButton);
        fakeAlertBn.setOnClickListener(v -> { showFakeAlertDialog(fabMenu, v); });
        // Fake alert and extra-info requests are hidden for VISURA_OCR alerts.
        fakeAlertBn.setVisibility( listType.equals("VISURA_OCR") ? View.GONE : View.VISIBLE );
        FloatingActionButton recordAlertBn = view.findViewById(R.id.recordAlertButton);
        recordAlertBn.setOnClickListener(v -> { closeAndDeleteAlert(fabMenu, v); });
        FloatingActionButton attachmentPdfButton = view.findViewById(R.id.attachmentPdfButton);
        attachmentPdfButton.setOnClickListener(v -> { openAttachmentPdf(fabMenu, v); });
        // The enabled states come from the first populateDetails call only; a later redraw does
        // not change them.
        attachmentPdfButton.setEnabled(!attachmentPath.isEmpty());

        FloatingActionButton driverLicensePdfButton = view.findViewById(R.id.driverLicensePdfButton);
        driverLicensePdfButton.setOnClickListener(v -> { openDriverLicensePdf(fabMenu, v); });
        driverLicensePdfButton.setEnabled(!driverLicensePath.isEmpty());

        FloatingActionButton openMapButton = view.findViewById(R.id.openMapButton);
        openMapButton.setOnClickListener(v -> { openMapLocation(fabMenu, v); });
        openMapButton.setEnabled(!gpsPosition.isEmpty());

        FloatingActionButton infoExtraButton = view.findViewById(R.id.infoExtraButton);
        // The root view is handed on so that ExtraInfoHandler can redraw this card.
        infoExtraButton.setOnClickListener(v -> { requestExtraInfo(fabMenu, view, v); });
        infoExtraButton.setVisibility( listType.equals("VISURA_OCR") ? View.GONE : View.VISIBLE );
     }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built with the application context.
        fileCache = new FileCache(getActivity().getApplicationContext());

        Bundle bundle = getArguments();
        // Without "carplate" every field keeps its default; alertId stays -1, so populateDetails
        // shows nothing.
        if(bundle.containsKey("carplate")){
            serverPort = bundle.getInt("SERVER_PORT");
            serverAddress = bundle.getString("SERVER_ADDR");
            authToken = bundle.getString("AUTH");
            androidId = Settings.Secure.getString(getActivity().getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            datetime = bundle.getLong("datetime_val");
            cameraName = bundle.getString("camera_name");
            carPlate = bundle.getString("carplate");
            filePath = bundle.getString("file_path");
            // Fully qualified because the imported BackgroundTask from app.raltenix.support is a
            // different class.
            alertType = com.talvavan.raltenix.BackgroundTask.decrypt(bundle.getString("alert_type"));
            alertId = bundle.getLong("_id");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Decrements the static counter before the view is released, matching the increment in
        // onViewCreated.
        decrementCount();
        super.onDestroyView();
    }
}

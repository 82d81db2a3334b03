/*
 * Builds the visura dialog, turns the user's choices into a request, sends that request over a
 * WebSocket and converts the JSON reply into a Bundle posted to a Handler. Control flows from
 * showVisuraDialog to setupVisuraDialog on show and to onVisuraConfirmed on OK. From there it goes
 * through requestVisura and sendWithToken to connectVisuraSocket, whose listener produces the
 * result. Resource lists load lazily into static lists that run parallel by index. Static
 * currentDialog, webSocket, progressDialog and selectedBirthDate are shared, so only one dialog
 * and one request are tracked at a time. A side dialog computes a tax code from personal data and
 * writes it into the plate field.
 */
package com.talvavan.raltenix;

import app.taxcode.Municipality;
import app.taxcode.MunicipalityRepository;
import app.taxcode.TaxCodeGenerator;

import android.preference.PreferenceManager;

import json.JsonMapParser;

import websocket.WebSocketClient;

import app.raltenix.support.AlertCategories;
import app.raltenix.support.DelimitedMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and the class is abstract, so it is never instantiated; callers use its
 * static entry points.
 */
public abstract class CarPlateVisura {
    /**
     * Holds the single socket in use: a new request overwrites it, and onTextMessage, onClose and
     * onError set it back to null.
     */
    private static WebSocketClient webSocket;
    /**
     * Progress dialog of the request in flight; each listener callback that ends the request
     * dismisses it.
     */
    private static RalteNixDialog progressDialog;
    /**
     * Guards loadResourceLists so the arrays are read from resources once per process.
     */
    private static boolean resourcesLoaded = false;
    /**
     * typeKeys, taskCodes and typeLabels are parallel: entry i of each describes the same visura
     * type, which setupVisuraDialog and lookupTaskCode rely on.
     */
    private static List taskCodes;
    private static List typeLabels;
    private static List typeKeys;
    /**
     * Indexed by the country spinner position in onVisuraConfirmed.
     */
    private static List countryCodes;
    /**
     * Package-visible because VisuraTypeListener replaces it with the key list matching the plate
     * type spinner's current adapter; onVisuraConfirmed indexes it by that spinner's position.
     */
    static List inputTypes;
    /**
     * Indexed by the vehicle spinner position to choose MOTORCYCLE or MOTORBIKE plate
     * normalisation.
     */
    private static List vehicleTypes;
    /**
     * The visura dialog on screen, or null. Its dismiss listener clears it, and it is passed as
     * the parent of the tax-code dialog.
     */
    public static Dialog currentDialog = null;
    /**
     * Birth date shared by BirthDateListener, fillFiscalDialog and onFiscalCodeConfirmed; until
     * one of them sets it, it holds the time of class initialisation.
     */
    public static Date selectedBirthDate = new Date();

    /**
     * Loads all six lists on the first call only; later calls return at once, even with another
     * Context.
     */
    private static void loadResourceLists(Context context) {
        if (resourcesLoaded) {
            return;
        }

        // Each list wraps a resource string array; their orders must agree for the index pairing
        // to hold.
        taskCodes = Arrays.asList(context.getResources().getStringArray(R.array.task_codes));
        typeLabels = Arrays.asList(context.getResources().getStringArray(R.array.visura_types));
        typeKeys = Arrays.asList(context.getResources().getStringArray(R.array.visura_types_keys));
        countryCodes = Arrays.asList(context.getResources().getStringArray(R.array.eucaris_countries_keys));
        inputTypes = Arrays.asList(context.getResources().getStringArray(R.array.eucaris_input_types_keys));
        vehicleTypes = Arrays.asList(context.getResources().getStringArray(R.array.dtt5_vehicles_types_keys));

        resourcesLoaded = true;
    }

    /**
     * Mutable state handed down the whole chain: sendWithToken may clear basicCredentials, and
     * connectVisuraSocket may rewrite host and port.
     */
    public static class VisuraRequest {
        String host;
        String serverId;
        String deviceId;
        String basicCredentials;
        String authToken;
        /**
         * Text typed in the dialog; when normalizedPlate is non-empty it is sent instead.
         */
        String carPlate;
        String overrideCountry;
        String inputType;
        /**
         * When true, a received PDF is opened in a viewer as soon as it arrives.
         */
        boolean openPdfEnabled = false;
        int port = 80;
        /**
         * Stays empty unless a dtt0 or dtt1 motorcycle or motorbike plate of the expected length
         * is entered.
         */
        String normalizedPlate = "";
        String visuraType = "";
        Activity activity = null;
        /**
         * Chooses wss and https versus ws and http, for both the socket and the PDF link.
         */
        boolean secure = true;
        /**
         * Optional suggestions for the plate field; when null the field has no dropdown.
         */
        ArrayList cityList = null;
        /**
         * When true, connectVisuraSocket derives the host from serverId and sets the port to 8999
         * just before connecting.
         */
        boolean useServerSubdomain = false;
        /** Set for the alternate visura server: it takes its own credentials, not a token of the main server. */
        boolean alternateServer = false;

        VisuraRequest() {
        }
    }

    /**
     * Receives the computed tax code from the tax-code dialog.
     */
    public interface ResultCallback {
        void onResult(String value);
    }

    /**
     * Called with a fields.js section name to copy that section's fields into the result extras.
     */
    interface ValueCallback {
        void onValue(String value);
    }

    // Reads the stored auth token; runs as the background part of requestVisura.
    private static String readStoredToken(Activity activity) {
        return AlertService.requestToken(activity);
    }

    // Called once the token has been read in the background.
    private static void sendWithToken(VisuraRequest request, Handler callbackHandler, String authToken) {
        // An empty token leaves basicCredentials in place, so a Basic Authorization header is
        // sent; a non-empty token clears the credentials and goes out as the AuthToken header
        // instead.
        if (authToken.isEmpty()) {
            request.authToken = "";
        } else {
            request.basicCredentials = "";
            request.authToken = authToken;
        }

        connectVisuraSocket(request, callbackHandler);
    }

    /**
     * Positive-button handler of the tax-code dialog. It reads the five inputs, passes the
     * generated code to callback, and logs and swallows any exception, so the dialog closes with
     * no result.
     */
    private static void onFiscalCodeConfirmed(Context localContext, ResultCallback callback, DialogInterface dialogInterface, int which) {
        AlertDialog dialog = (AlertDialog) dialogInterface;

        EditText lastName = dialog.findViewById(R.id.taxcodeLastName);
        EditText name = dialog.findViewById(R.id.taxcodeName);
        EditText city = dialog.findViewById(R.id.taxcodeCity);
        RadioButton sexMale = dialog.findViewById(R.id.taxcodeSexM);
        RadioButton sexFemale = dialog.findViewById(R.id.taxcodeSexF);

        // Sex is set only when exactly one radio button is checked; otherwise it stays 'x' and a
        // toast reports invalid data.
        char sex = 'x';
        if (sexMale.isChecked() && !sexFemale.isChecked()) {
            sex = 'M';
        }

        if (sexFemale.isChecked() && !sexMale.isChecked()) {
            sex = 'F';
        }

        if (sex == 'x') {
            Toast.makeText(localContext, "Dati non validi", Toast.LENGTH_LONG).show();
        }

        TaxCodeGenerator generator = new TaxCodeGenerator();

        try {
            // The birth date comes from the shared selectedBirthDate, that is, the date last
            // picked or parsed in this process.
            String taxCode = generator.generateTaxCodeByCity(
                    localContext,
                    lastName.getText().toString(),
                    name.getText().toString(),
                    sex,
                    selectedBirthDate,
                    city.getText().toString()
            );

            callback.onResult(taxCode);
        } catch (Throwable e) {
            Log.e("CF", e.toString());
        }
    }

    private static void dismissFiscalDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Dismissal needs no cleanup here.
     */
    private static void onFiscalDialogDismissed(DialogInterface dialog) {
    }

    /**
     * Lets a tap open the full suggestion list without typing.
     */
    private static void showCityDropdown(AutoCompleteTextView city, View v) {
        city.showDropDown();
    }

    /**
     * Opens the picker on today's day and month, 18 years back. BirthDateListener writes the
     * chosen date into dob and selectedBirthDate.
     */
    private static void showBirthDatePicker(Context context, EditText dob, View v) {
        final Calendar cal = Calendar.getInstance();

        int year = cal.get(Calendar.YEAR) - 18;
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog picker = new DatePickerDialog(
                context,
                new BirthDateListener(context, dob),
                year,
                month,
                day
        );

        picker.show();
    }

    /**
     * Runs when the dialog is shown, because findViewById on an AlertDialog returns views only
     * after show. If a code was given, the fields are pre-filled from its parsed parts: [0] sex,
     * [1] date, [2] municipality, [3] last name, [4] first name. Parse errors are swallowed, so
     * the fields stay empty.
     */
    private static void fillFiscalDialog(Context context, String fiscalCode, DialogInterface dialogInterface) {
        AlertDialog dialog = (AlertDialog) dialogInterface;
        AutoCompleteTextView city = dialog.findViewById(R.id.taxcodeCity);
        // Municipality names become the suggestions of the city field.
        String[] commonList = MunicipalityRepository.getNames(context, false);
        ArrayAdapter<String> localityAdapter = new ArrayAdapter(dialog.getContext(), android.R.layout.simple_dropdown_item_1line, commonList);
        city.setAdapter(localityAdapter);
        city.setOnClickListener((View v) -> showCityDropdown(city, v));

        EditText dob = dialog.findViewById(R.id.taxcodeBirthDate);

        // fiscalCode is the text of the plate field, so a code already typed there pre-fills the
        // form; an empty field leaves the form blank.
        if (fiscalCode.isEmpty() == false) {
            try {
                Object[] data = TaxCodeGenerator.parseTaxCode(context, fiscalCode);
                Character sex = (Character) data[0];
                Date date = (Date) data[1];
                Municipality municipality = (Municipality) data[2];
                String lastName = data[3].toString();
                String firstName = data[4].toString();

                // The parsed date also becomes the shared date, so confirming without using the
                // picker reuses it.
                selectedBirthDate = date;
                dob.setText(android.text.format.DateFormat.getLongDateFormat(context).format(selectedBirthDate));
                city.setText(municipality.getName());

                RadioButton maleButton = dialog.findViewById(R.id.taxcodeSexM);
                maleButton.setChecked(sex == 'M');

                RadioButton femaleButton = dialog.findViewById(R.id.taxcodeSexF);
                femaleButton.setChecked(sex == 'F');

                EditText lastNameInput = dialog.findViewById(R.id.taxcodeLastName);
                lastNameInput.setText(lastName);

                EditText nameInput = dialog.findViewById(R.id.taxcodeName);
                nameInput.setText(firstName);
            } catch (Throwable e) {
            }
        }

        // Registered after the pre-fill, whether parsing succeeded or not.
        dob.setOnClickListener((View v) -> showBirthDatePicker(context, dob, v));
    }

    /**
     * Shows every plate suggestion on tap.
     */
    private static void showPlateDropdown(AutoCompleteTextView carPlate, View v) {
        carPlate.showDropDown();
    }

    private static void setViewText(AutoCompleteTextView plateView, String value) {
        plateView.setText(value);
    }

    /**
     * Opens the tax-code dialog over the visura dialog, seeded with the plate text; the calculated
     * code replaces that text.
     */
    private static void onFiscalCodeButtonClicked(Activity context, AutoCompleteTextView plate, View v) {
        showFiscalCodeDialog(
                context,
                currentDialog,
                plate.getText().toString(),
                (String value) -> setViewText(plate, value)
        );
    }

    /**
     * Runs each time the dialog is shown. It filters the parallel type lists down to enabled types
     * and keeps visuraKeys, translatedKeys and labels aligned by index, so spinner position i maps
     * to visuraKeys entry i.
     */
    private static void setupVisuraDialog(ArrayList visuraKeys, ArrayList translatedKeys, ArrayList labels, VisuraRequest request, Activity activity, DialogInterface dialogInterface) {
        for (int i = 0; i < typeKeys.size(); i++) {
            if (AlertCategories.isEnabled((String) typeKeys.get(i))) {
                visuraKeys.add(typeKeys.get(i));
                translatedKeys.add(taskCodes.get(i));
                labels.add(typeLabels.get(i));
            }
        }

        AlertDialog dialog = (AlertDialog) dialogInterface;

        AutoCompleteTextView carPlate = dialog.findViewById(R.id.carPlate);

        // The dropdown is set up only when the request brought suggestions.
        if (request.cityList != null) {
            ArrayAdapter<String> localityAdapter = new ArrayAdapter(dialog.getContext(), android.R.layout.simple_dropdown_item_1line, request.cityList);
            carPlate.setAdapter(localityAdapter);
            carPlate.setOnClickListener((View v) -> showPlateDropdown(carPlate, v));
        }

        // Letters typed into the plate field are forced to upper case.
        carPlate.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        if (request.carPlate != null) {
            carPlate.setText(request.carPlate);
        }

        Spinner visuraTypeSpinner = dialog.findViewById(R.id.visuraTypeSpinner);
        // The spinner displays the task codes; the key at the same index is what gets sent.
        ArrayAdapter<CharSequence> visuraTypesAdapter = new ArrayAdapter(dialog.getContext(), android.R.layout.simple_spinner_dropdown_item, translatedKeys);
        visuraTypeSpinner.setAdapter(visuraTypesAdapter);

        // Preselects the requested type when it is among the enabled ones; a disabled or unknown
        // type leaves the first entry selected.
        if (!request.visuraType.isEmpty()) {
            int index = visuraKeys.indexOf(request.visuraType);
            if (index >= 0) {
                visuraTypeSpinner.setSelection(index);
            }
        }

        ImageView fiscalCodeButton = dialog.findViewById(R.id.fiscalCode);

        Spinner plateTypeSpinner = dialog.findViewById(R.id.plateType);
        // Both spinner listeners call updateFieldVisibility, because the tax-code button depends
        // on both selections.
        plateTypeSpinner.setOnItemSelectedListener(new PlateTypeListener(dialogInterface, plateTypeSpinner, visuraTypeSpinner, fiscalCodeButton, visuraKeys));

        fiscalCodeButton.setOnClickListener((View v) -> onFiscalCodeButtonClicked(activity, carPlate, v));

        Spinner vehicleTypeSpinner = dialog.findViewById(R.id.vehicleType);
        // Vehicle type starts on its third entry.
        vehicleTypeSpinner.setSelection(2);

        // This listener also swaps the plate type choices and toggles the optional sections for
        // the chosen type.
        visuraTypeSpinner.setOnItemSelectedListener(new VisuraTypeListener(visuraKeys, dialogInterface, labels, activity, visuraTypeSpinner, plateTypeSpinner, fiscalCodeButton));
    }

    /**
     * Keeps currentDialog null whenever no visura dialog is showing.
     */
    private static void clearDialogReference(DialogInterface dialog) {
        currentDialog = null;
    }

    /**
     * Positive-button handler. It copies plate and type into the request, adds the type-specific
     * fields, stores the type as the default and starts the request.
     */
    private static void onVisuraConfirmed(ArrayList visuraKeys, VisuraRequest request, Activity activity, Handler callbackHandler, DialogInterface dialogInterface, int which) {
        AlertDialog dialog = (AlertDialog) dialogInterface;

        AutoCompleteTextView carPlate = dialog.findViewById(R.id.carPlate);
        Spinner visuraTypeSpinner = dialog.findViewById(R.id.visuraTypeSpinner);
        // The spinner position maps to the key at the same index, as built in setupVisuraDialog.
        String visuraType = (String) visuraKeys.get(visuraTypeSpinner.getSelectedItemPosition());
        Spinner countrySpinner = dialog.findViewById(R.id.visuraEucarisCountry);
        Spinner vehicleSpinner = dialog.findViewById(R.id.vehicleType);
        Spinner plateTypeSpinner = dialog.findViewById(R.id.plateType);

        request.carPlate = carPlate.getText().toString();
        request.visuraType = visuraType;

        // For dtt0 and dtt1 some plates get a '|' separator. A 6-character MOTORCYCLE plate such
        // as ABC123 becomes ABC|123, and a 7-character MOTORBIKE plate such as AB12345 becomes
        // AB|12345. Other vehicle types or lengths leave normalizedPlate unchanged.
        if (visuraType.equals("dtt0") || visuraType.equals("dtt1")) {
            switch ((String) vehicleTypes.get(vehicleSpinner.getSelectedItemPosition())) {
                case "MOTORCYCLE":
                    if (request.carPlate.length() == 6) {
                        request.normalizedPlate = request.carPlate.substring(0, 3) + "|" + request.carPlate.substring(3);
                    }

                    break;

                case "MOTORBIKE":
                    if (request.carPlate.length() == 7) {
                        request.normalizedPlate = request.carPlate.substring(0, 2) + "|" + request.carPlate.substring(2);
                    }

                    break;
            }
        } else {
            // dtt4 and dtt5 take both country and input type, while dtt2 takes only the input
            // type, read from inputTypes as VisuraTypeListener last set it.
            if (visuraType.equals("dtt4") || visuraType.equals("dtt5")) {
                request.overrideCountry = (String) countryCodes.get(countrySpinner.getSelectedItemPosition());
                request.inputType = (String) inputTypes.get(plateTypeSpinner.getSelectedItemPosition());
            } else {
                if (visuraType.equals("dtt2")) {
                    request.inputType = (String) inputTypes.get(plateTypeSpinner.getSelectedItemPosition());
                }
            }
        }

        // The chosen type is saved under default_visura_type before the request starts.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putString("default_visura_type", visuraType);
        editor.apply();

        requestVisura(request, callbackHandler);
    }

    /**
     * The negative button only cancels; the dismiss listener then clears currentDialog.
     */
    private static void dismissVisuraDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Hands the saved PDF to a viewer through a FileProvider content URI whose authority is the
     * package name plus '.provider'. The read-permission flag lets the viewer open it, a missing
     * viewer brings up a toast, and the result is true in every case.
     */
    public static boolean openPdf(VisuraRequest request, File attachmentFile) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .setType("application/pdf")
                    .setDataAndType(
                            FileProvider.getUriForFile(
                                    request.activity,
                                    request.activity.getApplicationContext().getPackageName() + ".provider",
                                    attachmentFile
                            ),
                            "application/pdf"
                    )
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            request.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(request.activity, "Nessun visualizzatore PDF trovato", Toast.LENGTH_LONG).show();
        }

        return true;
    }

    /**
     * Turns a server field name into its display key. DataNascita is checked first because the
     * Data-prefix rule would otherwise yield Nascita; other Data keys lose the prefix, e.g.
     * DataEffetto becomes Effetto. A few long names are shortened, and anything else is returned
     * unchanged.
     */
    public static String mapFieldName(String key) {
        if (key.equals("DataNascita")) {
            return "DataDiNascita";
        }

        if (key.startsWith("Data")) {
            return key.substring(4);
        }

        if (key.equals("DenominazionePersonaGiuridica")) {
            return "PersonaGiuridica";
        }

        if (key.equals("CompagniaAssicuratrice")) {
            return "Compagnia";
        }

        if (key.equals("LocalitaEsteraNascita")) {
            return "LocalitaDiNascita";
        }

        if (key.equals("CodiceInternazionaleEsteroNascita")) {
            return "PaeseDiNascita";
        }

        if (key.equals("SiglaProvinciaSede")) {
            return "ProvinciaSede";
        }

        if (key.equals("DescrizioneComuneSede")) {
            return "ComuneSede";
        }

        return key;
    }

    /**
     * Puts a space before each upper-case letter and title-cases the first letter of each word.
     * Traced through: DataDiNascita gives ' Data Di Nascita' with a leading space, while
     * nomeProprietario gives 'Nome Proprietario'.
     */
    public static String splitCamelCase(String input) {
        StringBuilder result = new StringBuilder();

        boolean newWord = true;
        char[] characters = input.toCharArray();
        for (char c : characters) {
            if (Character.isUpperCase(c)) {
                result.append(" ");
                newWord = true;
            }
            if (newWord) {
                c = Character.toTitleCase(c);
                newWord = false;
            }
            result.append(c);
        }

        return result.toString();
    }

    /**
     * Shows the given view, the tax-code button, for dtt3, or for dtt2 when the selected plate
     * type reads CODICE FISCALE in any letter case; hides it otherwise.
     */
    static void updateFieldVisibility(Spinner plateTypeSpinner, Spinner visuraTypeSpinner, View view,  ArrayList visuraKeys) {
        String plateType = plateTypeSpinner.getItemAtPosition(plateTypeSpinner.getSelectedItemPosition()).toString().toUpperCase();
        String visuraType = (String) visuraKeys.get(visuraTypeSpinner.getSelectedItemPosition());

        view.setVisibility(visuraType.equals("dtt3") || (visuraType.equals("dtt2") && plateType.equals("CODICE FISCALE")) ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the token off the main thread (none for the alternate server, so its own credentials
     * go as Basic), then continues in sendWithToken.
     */
    public static void requestVisura(VisuraRequest request, Handler callbackHandler) {
        // The token read is skipped for the alternate server, so an empty string arrives in
        // sendWithToken.
        final Activity activity = request.activity;
        new BackgroundTask.TaskRunner().execute(
            () -> request.alternateServer ? "" : readStoredToken(activity),
            (Object authToken) -> sendWithToken(request, callbackHandler, (String) authToken)
        );
    }

    /**
     * Maps the visura type to a task, an optional sub-task and extra parameters, then builds the
     * body and headers and opens the socket. The listener parses the single reply into a Bundle
     * for callbackHandler.
     */
    private static void connectVisuraSocket(VisuraRequest request, Handler callbackHandler) {
        String subTask = "";
        Activity activity = request.activity;
        // normalizedPlate wins when set; the same value titles the progress dialog and names the
        // files and result bundle.
        String carPlate = !request.normalizedPlate.isEmpty() ? request.normalizedPlate : request.carPlate;
        String visuraType = request.visuraType;
        // A type with no case below keeps these defaults and is sent as an ANIA check.
        String task = "CHECK_ANIA";
        String params = "&USE_CACHE=FALSE";

        switch (visuraType) {
            case "ania":
                task = "CHECK_ANIA";
                break;
            case "mininterno":
                task = "CHECK_MININTERNO";
                break;
            case "dtt0":
                task = "CHECK_DTT";
                subTask = "0";
                break;
            case "dtt1":
                task = "CHECK_DTT";
                subTask = "1";
                break;
            // dtt2 through dtt5 request a PDF; dtt2 and dtt4 add the input type, and dtt4 and dtt5
            // add the country.
            case "dtt2":
                task = "CHECK_DTT";
                subTask = "2";
                params = "&USE_CACHE=FALSE";
                params = params + "&NEEDPDF=TRUE";
                params = params + "&INPUT_TYPE=" + request.inputType;
                break;
            case "dtt3":
                task = "CHECK_DTT";
                subTask = "3";
                params = "&USE_CACHE=FALSE";
                params = params + "&NEEDPDF=TRUE";
                break;
            case "dtt4":
                task = "CHECK_DTT";
                subTask = "4";
                params = "&USE_CACHE=FALSE";
                params = params + "&NEEDPDF=TRUE";
                params = params + "&EUCARIS_INPUT_TYPE=" + request.inputType;
                params = params + "&OVERRIDE_COUNTRY=" + request.overrideCountry;
                break;
            case "dtt5":
                task = "CHECK_DTT";
                subTask = "5";
                params = "&USE_CACHE=FALSE";
                params = params + "&NEEDPDF=TRUE";
                params = params + "&OVERRIDE_COUNTRY=" + request.overrideCountry;
                break;
            case "scntt":
                task = "CHECK_SCNTT";
                break;
            case "local_list":
                task = "CHECK_LOCAL_LIST";
                break;
        }

        // The progress dialog stays up until a listener callback dismisses it.
        progressDialog = new RalteNixDialog(activity);
        progressDialog.setTitle(carPlate);
        progressDialog.setMessage("Visura in corso...");
        progressDialog.show();

        // May be null; then no Location header is sent.
        Location location = LocationTracker.getLastLocation(activity);

        // code joins task and sub-task, e.g. CHECK_DTT plus 2 gives CHECK_DTT2, and selects the
        // parser in onTextMessage.
        String code = task + subTask;
        // Form-style body sent as one text frame. For dtt3 and plate AB123CD it is
        // TASK=CHECK_DTT&CARPLATE=AB123CD&REQUEST_TYPE=3&USE_CACHE=FALSE&NEEDPDF=TRUE.
        final String requestBody = "TASK=" + task + "&CARPLATE=" + carPlate + (!subTask.isEmpty() ? "&REQUEST_TYPE=" + subTask : "") + params;

        // Insertion-ordered, so headers reach the client in the order they are added.
        Map<String, String> headers = new LinkedHashMap<>();

        // Exactly one auth header is sent: Basic credentials when no token was found, the token
        // otherwise.
        if (request.authToken.isEmpty()) {
            headers.put("Authorization", "Basic " + request.basicCredentials);
        } else {
            headers.put("AuthToken", request.authToken);
        }

        headers.put("Origin", "CarPlateServer[AndroidApp]v1.853(140908)");
        headers.put("Request-Type", "Acme-Proxy-HTTP");
        headers.put("User-Agent", "ANDROID-HTTP-REQUEST");
        headers.put("Server-Request", request.serverId);
        headers.put("Device-ID", request.deviceId);

        // Writes host and port back into the request, so the relative PDF link built later uses
        // the same values.
        if (request.useServerSubdomain) {
            request.host = "cps-" + request.serverId + ".relay.example";
            request.port = 8999;
        }

        String url = (request.secure ? "wss://" : "ws://") + request.host + ":" + request.port + "/ws";
        // A known last location goes out as decimal degrees in the form latitude,longitude.
        if (location != null) {
            headers.put("Location", Location.convert(location.getLatitude(), Location.FORMAT_DEGREES) + "," + Location.convert(location.getLongitude(), Location.FORMAT_DEGREES));
        }

        webSocket = new WebSocketClient(
            URI.create(url),
            new WebSocketClient.WebSocketListener() {
                // Set once a reply has been handled, so a later close does not report a second
                // error.
                boolean resultSaved = false;

                // For each field of the named fields.js section, copies the detail value under
                // EXTRA.<name>; a START-DIVIDER entry marks its name as a section title. A bad
                // entry is logged and skipped, and the rest continue.
                private static void appendJsonExtras(JSONObject fieldsDefinition, Map details, DelimitedMap extInfo, String key) {
                    JSONArray fields = fieldsDefinition.optJSONArray(key);
                    for(int j = 0; j < fields.length(); j++) {
                        try {
                            JSONObject field = fields.getJSONObject(j);
                            String fieldKey = field.getString("key");
                            String fieldName = field.getString("name");

                            Object obj = details.get(fieldKey);
                            if (obj != null) {
                                extInfo.put("EXTRA." + fieldName, obj.toString());
                            }

                            if (fieldKey.equals("START-DIVIDER")) {
                                extInfo.put("EXTRA." + fieldName, "SECTION-TITLE");
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onOpen() {
                    Log.d("Visura", "Connected!");
                    // The request goes out as soon as the socket opens; one reply is expected.
                    webSocket.send(requestBody);
                }

                @Override
                public void onTextMessage(String message) {
                    // A single text reply ends the request: the progress dialog goes first, and
                    // the socket is closed at the end.
                    progressDialog.dismiss();
                    Log.d("Visura", String.format("Got string message! %s", message));

                    // Gathers EXTRA.* label and value pairs for the result and is built with '|'
                    // and ';' as its delimiters; it is serialised into ext_info.
                    DelimitedMap extInfo = new DelimitedMap("|", ";");
                    String status;
                    String content;
                    String attachment = "";
                    String driverAttachment = "";

                    try {
                        JSONObject response = new JSONObject(message);
                        // A server-side error still completes the request; its text becomes the message.
                        if (response.has("error")) {
                            content = "Errore richiesta\n" + response.optString("error");
                            extInfo.put("EXTRA.ErroreRichiesta", response.optString("error"));
                        } else {
                            // This placeholder stays only when the code has no matching case.
                            content = "Errore connessione";
                            switch (code) {
                                case "CHECK_ANIA":
                                    extInfo.put("EXTRA.ScadenzaCopertura", response.optString("scadenza_copertura"));
                                    extInfo.put("EXTRA.DataEffetto", response.optString("data_effetto", "---"));
                                    extInfo.put("EXTRA.Compagnia", response.optString("denominazione", "---"));
                                    extInfo.put("EXTRA.Modello", response.optString("modello", "---"));
                                    extInfo.put("EXTRA.Contraente", response.optString("contraente", "---"));
                                    content = "Scadenza copertura:\n\t" + response.optString("scadenza_copertura") + "\n" + "Data effetto:\n\t" + response.optString("data_effetto", "---") + "\n" + "Compagnia:\n\t" + response.optString("denominazione", "---") + "\n" + "Modello:\n\t" + response.optString("modello") + "\n" + "Contraente:\n\t" + response.optString("contraente");
                                    break;

                                case "CHECK_MININTERNO":
                                    extInfo.put("EXTRA.Dettagli", response.optString("result"));
                                    // The result text is used both as the detail entry and as the
                                    // whole message.
                                    content = response.optString("result");
                                    break;

                                // Every top-level key except REASON becomes a line, and the owner
                                // object is flattened into lines of its own.
                                case "CHECK_DTT0":
                                    Iterator<String> keys = response.keys();
                                    StringBuilder contentBuilder = new StringBuilder();
                                    while(keys.hasNext()) {
                                        String key = keys.next();
                                        if (!key.equals("REASON")) {
                                            if (key.equals("datiProprietario")) {
                                                JSONObject datiProprietario = response.getJSONObject(key);
                                                Iterator<String> datiKeys = datiProprietario.keys();
                                                while (datiKeys.hasNext()) {
                                                    String ownerKey = datiKeys.next();
                                                    // Owner keys lose their first five characters and
                                                    // have the sixth capitalised before mapping, e.g.
                                                    // abcdecognome gives Cognome.
                                                    String mappedOwnerKey = mapFieldName(ownerKey.substring(5, 6).toUpperCase() + ownerKey.substring(6));
                                                    extInfo.put("EXTRA." + mappedOwnerKey, datiProprietario.optString(ownerKey));

                                                    if (contentBuilder.length() > 0) {
                                                        contentBuilder.append("\n");
                                                    }

                                                    contentBuilder.append(CarPlateVisura.splitCamelCase(mappedOwnerKey));
                                                    contentBuilder.append(":\n\t");
                                                    contentBuilder.append(datiProprietario.optString(ownerKey));
                                                }
                                            } else {
                                                // Other keys are capitalised, mapped and shown as
                                                // label, colon, newline, tab, value; lines are
                                                // joined with newlines.
                                                String mappedKey = mapFieldName(key.substring(0, 1).toUpperCase() + key.substring(1));
                                                extInfo.put("EXTRA." + mappedKey, response.optString(key));

                                                if (contentBuilder.length() > 0) {
                                                    contentBuilder.append("\n");
                                                }

                                                contentBuilder.append(CarPlateVisura.splitCamelCase(mappedKey));
                                                contentBuilder.append(":\n\t");
                                                contentBuilder.append(response.optString(key));
                                            }
                                        }
                                    }

                                    content = contentBuilder.toString();
                                    break;

                                case "CHECK_DTT1":
                                    // Owners get the prefixes ID_00., ID_01. and so on, which
                                    // keeps their entries distinct; each group opens with a 'DAL
                                    // <from>' section title.
                                    JSONArray owners = response.optJSONArray("owners");
                                    for(int i = 0; i < owners.length(); i++) {
                                        String prefix = String.format("ID_%02d.", i);
                                        JSONObject owner = owners.getJSONObject(i);

                                        String name = owner.optString("name");
                                        if (owner.has("surname")) {
                                            name += " " + owner.optString("surname");
                                        }
                                        extInfo.put("EXTRA." + prefix + "DAL " + owner.optString("from"), "SECTION-TITLE");

                                        extInfo.put("EXTRA." + prefix + "NOME", name);
                                        extInfo.put("EXTRA." + prefix + "C.F. / P.IVA", owner.optString("code"));
                                        extInfo.put("EXTRA." + prefix + "RAPPORTO", owner.optString("type"));
                                    }

                                    content = "Lista proprietari:\n";
                                    for(int i = 0; i < owners.length(); i++) {
                                        JSONObject owner = owners.getJSONObject(i);
                                        // The text version gives one line per owner: name,
                                        // surname, code and start.
                                        content += owner.optString("name") + " " + owner.optString("surname") + " - " + owner.optString("code") + " - " + owner.optString("from") + "\n";
                                    }
                                    break;

                                case "CHECK_DTT2":
                                case "CHECK_DTT3":
                                case "CHECK_DTT4":
                                case "CHECK_DTT5":
                                    // The details object is flattened to a string map; if it is
                                    // absent, the call throws and the reply is reported as an
                                    // error.
                                    Map<String, String> details = JsonMapParser.parse(response.optJSONObject("details").toString());

                                    // Field definitions are loaded from js/fields.js. Text before
                                    // the first '{' is dropped so the rest parses as JSON; with no
                                    // '{', substring throws and the reply becomes an error.
                                    AlertService.HttpResponse fields = AlertService.getPath(activity.getApplicationContext(), "js/fields.js");
                                    if (fields.code == 200) {
                                        int offset = fields.text.indexOf("{");
                                        String json = fields.text.substring(offset);
                                        JSONObject fieldsObject = new JSONObject(json);
                                        ValueCallback fieldsCallback = (String key) -> appendJsonExtras(fieldsObject, details, extInfo, key);

                                        // Each type reads its own section of the definitions.
                                        switch (code) {
                                            case "CHECK_DTT2":
                                                fieldsCallback.onValue("carplateFields");
                                                break;

                                            case "CHECK_DTT3":
                                                fieldsCallback.onValue("licenseFields");
                                                break;

                                            case "CHECK_DTT4":
                                                fieldsCallback.onValue("eucarisFields");
                                                break;

                                            case "CHECK_DTT5":
                                                fieldsCallback.onValue("eucarisPatenteFields");
                                                break;
                                        }
                                    } else {
                                        // When fields.js could not be loaded, the raw detail keys
                                        // serve as labels.
                                        for(Map.Entry<String, String> entry : details.entrySet()) {
                                            extInfo.put("EXTRA." + entry.getKey().toString(), entry.getValue().toString());
                                        }
                                    }

                                    // Shown as "Label:\n\tvalue" lines in the order of extInfo;
                                    // section titles stand alone.
                                    StringBuilder detailsBuilder = new StringBuilder();
                                    for (Object item : extInfo.entrySet()) {
                                        Map.Entry entry = (Map.Entry) item;
                                        // substring(6) drops the 'EXTRA.' prefix.
                                        String label = entry.getKey().toString().substring(6);
                                        detailsBuilder.append("SECTION-TITLE".equals(entry.getValue()) ? label : label + ":\n\t" + entry.getValue()).append("\n");
                                    }
                                    content = detailsBuilder.toString();
                                    break;

                                case "CHECK_LOCAL_LIST":
                                    // Each result adds its list name as a section title. The
                                    // message is rebuilt on every pass, so it holds only the last
                                    // result.
                                    JSONArray listResults = response.optJSONArray("results");
                                    extInfo.put("EXTRA.Targa", carPlate);

                                    if (listResults != null) {
                                        for(int i = 0; i < listResults.length(); i++) {
                                            JSONObject result = listResults.getJSONObject(i);
                                            extInfo.put("EXTRA." + result.optString("list"), "SECTION-TITLE");
                                            extInfo.put("EXTRA.Lista", result.optString("list"));
                                            extInfo.put("EXTRA.Dettagli", result.optString("result"));
                                            content = result.optString("result") + "\n\nLista: " + result.optString("list");
                                        }
                                    }

                                    break;

                                case "CHECK_SCNTT":
                                    JSONArray results = response.optJSONArray("results");
                                    // With several hits each entry gets the suffix _1, _2 and so
                                    // on; a single hit gets none; no hits gives 'Veicolo non
                                    // segnalato'.
                                    if (results.length() > 0) {
                                        content = "Errore connessione";

                                        for(int i = 0; i < results.length(); i++) {
                                            JSONObject result = results.getJSONObject(i);

                                            String suffix = results.length() > 1 ? String.format("_%d", i + 1) : "";
                                            extInfo.put("EXTRA.Categoria" + suffix, result.optString("Category"));
                                            extInfo.put("EXTRA.Azione" + suffix, result.optString("Action"));
                                            extInfo.put("EXTRA.Descrizione" + suffix, result.optString("Role"));
                                            extInfo.put("EXTRA.Note" + suffix, result.optString("Note"));
                                            extInfo.put("EXTRA.Ufficio" + suffix, result.optString("OfficeDecrypt"));

                                            content += "Categoria" + suffix + ": " + result.optString("Category") + "\n";
                                            content += "Azione" + suffix + ": " + result.optString("Action") + "\n";
                                            content += "Descrizione" + suffix + ": " + result.optString("Role") + "\n";
                                            content += "Note" + suffix + ": " + result.optString("Note") + "\n";
                                            content += "Ufficio" + suffix + ": " + result.optString("OfficeDecrypt") + "\n";
                                        }
                                    } else {
                                        content = "Veicolo non segnalato";
                                    }

                                    break;

                                default:
                                    content = "Errore connessione";
                            }

                            // For the attachment, an embedded base64 pdf is saved and used first;
                            // failing that, a relative url becomes a full link; otherwise there is
                            // none.
                            String pdfUrl = response.optString("url");

                            String base64Pdf = response.optString("pdf");
                            if (!base64Pdf.isEmpty()) {
                                byte[] pdfBytes = Base64.decode(base64Pdf, Base64.DEFAULT);

                                // External app storage when mounted, the cache directory
                                // otherwise.
                                File targetDir;
                                if (Environment.getExternalStorageState().equals("mounted")) {
                                    targetDir = new File(activity.getApplicationContext().getExternalFilesDir(null).getAbsolutePath(),  "raltenix/visure");
                                } else {
                                    targetDir = activity.getApplicationContext().getCacheDir();
                                }

                                if (!targetDir.exists()) {
                                    targetDir.mkdirs();
                                }

                                // The file name ends with the date 30 days ahead in yyyyMMdd form,
                                // as in <plate>_<type>_<yyyyMMdd>.pdf; an existing file of that
                                // name is replaced.
                                Calendar expiry = Calendar.getInstance();
                                expiry.add(Calendar.DATE, 30);
                                String dateSuffix = new SimpleDateFormat("yyyyMMdd").format(expiry.getTime());
                                String fileName = carPlate + "_" + visuraType + "_" + dateSuffix + ".pdf";

                                File outputFile = new File(targetDir, fileName);
                                if (outputFile.exists()) {
                                    outputFile.delete();
                                }

                                try (FileOutputStream output = new FileOutputStream(outputFile)) {
                                    output.write(pdfBytes);
                                    output.flush();
                                }

                                // Recorded as a file: URI string.
                                attachment = outputFile.toURI().toString();

                                if (request.openPdfEnabled) {
                                    openPdf(request, outputFile);
                                }
                            } else {
                                if (!pdfUrl.isEmpty()) {
                                    // The server gave a relative path. It is resolved against the
                                    // same host and port, over the request's own scheme.
                                    attachment = (request.secure ? "https://" : "http://") + request.host + ":" + request.port + pdfUrl;

                                    // Opens the remote link directly in a viewer; no copy is
                                    // saved.
                                    if (request.openPdfEnabled) {
                                        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);

                                        pdfIntent.setDataAndType(Uri.parse(attachment), "application/pdf");
                                        activity.startActivity(pdfIntent);
                                    }
                                } else {
                                    attachment = "";
                                }
                            }

                            // A separate licence PDF is saved the same way under a
                            // _driver_license_ name and is never opened automatically.
                            String driverPdf = response.optString("drive_license_pdf");
                            if (!driverPdf.isEmpty()) {
                                byte[] pdfBytes = Base64.decode(driverPdf, Base64.DEFAULT);

                                File targetDir;
                                if (Environment.getExternalStorageState().equals("mounted")) {
                                    targetDir = new File(activity.getApplicationContext().getExternalFilesDir(null).getAbsolutePath(),  "raltenix/visure");
                                } else {
                                    targetDir = activity.getApplicationContext().getCacheDir();
                                }

                                if (!targetDir.exists()) {
                                    targetDir.mkdirs();
                                }

                                Calendar expiry = Calendar.getInstance();
                                expiry.add(Calendar.DATE, 30);
                                String dateSuffix = new SimpleDateFormat("yyyyMMdd").format(expiry.getTime());
                                String fileName = carPlate + "_driver_license_" + dateSuffix + ".pdf";

                                File outputFile = new File(targetDir, fileName);
                                if (outputFile.exists()) {
                                    outputFile.delete();
                                }

                                try (FileOutputStream output = new FileOutputStream(outputFile)) {
                                    output.write(pdfBytes);
                                    output.flush();
                                }

                                driverAttachment = outputFile.toURI().toString();
                            }
                        }

                        // Any exception above, from JSON parsing to file writing, skips these two
                        // lines and reports 'Errore dati inviati'.
                        status = "ok";
                        resultSaved = true;
                    } catch (Exception e) {
                        e.printStackTrace();

                        status = "error";
                        content = "Errore dati inviati";
                    }

                    Log.d("Visura", String.format("Info for %s is %s", carPlate, content));

                    // Bundle keys are carplate, status, message, type, attachment,
                    // driver_license_attachment, ext_info and the raw json.
                    if (callbackHandler != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("carplate", carPlate);
                        bundle.putString("status", status);
                        bundle.putString("message", content);
                        bundle.putString("type", visuraType);
                        bundle.putString("attachment", attachment);
                        bundle.putString("driver_license_attachment", driverAttachment);
                        bundle.putString("ext_info", extInfo.serialize());
                        bundle.putString("json", message);

                        Message callbackMessage = new Message();
                        callbackMessage.setData(bundle);
                        callbackHandler.sendMessage(callbackMessage);
                    }

                    // Closed once the result is posted; if onClose then runs, resultSaved keeps it
                    // from sending another message.
                    webSocket.close();
                    webSocket = null;
                }

                @Override
                public void onBinaryMessage(byte[] bytes) {
                    Log.d("Visura", "Got binary message!");
                }

                @Override
                public void onClose(int code, String reason) {
                    Log.d("Visura", String.format("Disconnected! Code: %d Reason: %s", code, reason));

                    progressDialog.dismiss();
                    webSocket = null;

                    // Close code 0, or a close after a handled reply, sends nothing; any other
                    // close reports its code and reason with an empty plate.
                    if (code != 0 && !resultSaved) {
                        Bundle bundle = new Bundle();
                        bundle.putString("carplate", "");
                        bundle.putString("status", "error");
                        bundle.putString("message", "Errore richiesta (" + code + "): " + reason);

                        Message callbackMessage = new Message();
                        callbackMessage.setData(bundle);
                        callbackHandler.sendMessage(callbackMessage);
                    }
                }

                @Override
                public void onError(Exception ex) {
                    Log.e("Visura", "Error ", ex);
                    // getMessage may be null; the exception's own text stands in for it.
                    String errorMessage = (ex.getMessage() != null ? ex.getMessage() : ex.toString()).toLowerCase();
                    progressDialog.dismiss();
                    webSocket = null;

                    // An 'unauthorized' failure, matched after lower-casing, becomes a hint to
                    // check the connection credentials.
                    if ("unauthorized".equals(errorMessage)) {
                        errorMessage = "autenticazione fallita.\nControllare Username e password di connessione\nal servizio.";
                    }

                    // Unlike onClose, this always posts an error carrying the plate.
                    Bundle bundle = new Bundle();
                    bundle.putString("carplate", carPlate);
                    bundle.putString("status", "error");
                    bundle.putString("message", "Errore connessione al server:\n" + errorMessage);

                    Message callbackMessage = new Message();
                    callbackMessage.setData(bundle);
                    callbackHandler.sendMessage(callbackMessage);
                }
            },
            headers
        );

        // Starts the connection; everything afterwards happens in the listener callbacks.
        webSocket.connect();
    }

    /**
     * Builds the tax-code dialog with the visura dialog's inflater. Fields are filled in on show,
     * and on confirm the result goes to callback.
     */
    public static void showFiscalCodeDialog(Context localContext, Dialog parentDialog, String plate, ResultCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(localContext, R.style.MineAlertDialog);
        LayoutInflater inflater = parentDialog.getLayoutInflater();

        builder.setView(
                inflater.inflate(R.layout.carplatevisura_fiscalcode, null)
            )
            .setTitle("CALCOLO CODICE FISCALE")
            .setPositiveButton(2131820755, (DialogInterface dialog, int which) -> onFiscalCodeConfirmed(localContext, callback, dialog, which))
            .setNegativeButton(2131820598, (DialogInterface dialog, int which) -> dismissFiscalDialog(dialog, which));

        // The show listener below is attached before show, so it runs for this first display.
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener((localDialog) -> onFiscalDialogDismissed(localDialog));
        dialog.setOnShowListener((localDialog) -> fillFiscalDialog(localContext, plate, localDialog));
        dialog.show();
    }

    /**
     * Replaces any visura dialog already showing, then builds a new one. visuraKeys is filled on
     * show and read again on confirm, so both lambdas share that one list.
     */
    public static void showVisuraDialog(VisuraRequest request, Handler callbackHandler) {
        if (currentDialog != null) {
            try {
                // Errors from dismissing a stale dialog are ignored.
                currentDialog.dismiss();
            } catch (Throwable e) {
            }

            currentDialog = null;
        }

        Activity activity = request.activity;

        // The lists must be loaded before setupVisuraDialog and onVisuraConfirmed index them.
        loadResourceLists(activity);

        ArrayList visuraKeys = new ArrayList();
        ArrayList visuraTaskCodes = new ArrayList();
        ArrayList visuraLabels = new ArrayList();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MineAlertDialog);
        LayoutInflater inflater = activity.getLayoutInflater();

        builder.setView(
                inflater.inflate(R.layout.carplatevisura, null)
            )
            .setTitle("VISURA")
            .setPositiveButton(2131820755, (DialogInterface dialog, int which) -> onVisuraConfirmed(visuraKeys, request, activity, callbackHandler, dialog, which))
            .setNegativeButton(2131820598, (DialogInterface dialog, int which) -> dismissVisuraDialog(dialog, which));

        currentDialog = builder.create();

        currentDialog.setOnShowListener(
                (localDialog) -> setupVisuraDialog(visuraKeys, visuraTaskCodes, visuraLabels, request, activity, localDialog)
        );
        currentDialog.setOnDismissListener((localDialog) -> clearDialogReference(localDialog));

        currentDialog.show();
    }

    /**
     * Returns the task code paired with a type key in the parallel lists, or 'unknown' when the
     * key is absent.
     */
    public static String lookupTaskCode(Context context, String visuraType) {
        loadResourceLists(context);

        for(int i = 0; i < typeKeys.size(); i++) {
            if (((String)typeKeys.get(i)).equals(visuraType)) {
                return (String)taskCodes.get(i);
            }
        }

        return "unknown";
    }
}

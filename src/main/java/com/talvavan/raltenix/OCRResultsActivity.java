package com.talvavan.raltenix;

import android.preference.PreferenceManager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

import app.raltenix.support.BackgroundTask;

/**
 * Shows the plate crop and the photo from CameraCaptureActivity and has the server read the plate:
 * the crop is posted as a raw JPEG body (Content-Type image/jpeg) to /ocr on server_address:
 * http_port with "Authorization: Basic <auth_info>", and the server answers
 * {"carplate":"AB123CD"}, or {"error":"..."}. The plate read is then looked up with the
 * request_type chosen on the camera screen, and the lookup's answer is shown below it.
 */
public class OCRResultsActivity extends Activity {

	private static final String TAG = "OCRResultsActivity";

	private TextView plateView;
	private TextView resultView;
	private String authInfo;
	private String serverAddress;
	private int httpPort;
	private String requestType;
	private String plateValue;
	private boolean useHttps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String photoPath = intent.getStringExtra("photo_path");
		String ocrPath = intent.getStringExtra("ocr_path");
		authInfo = intent.getStringExtra("auth_info");
		serverAddress = intent.getStringExtra("server_address");
		httpPort = intent.getIntExtra("http_port", 8080);
		requestType = intent.getStringExtra("request_type");
		plateValue = intent.getStringExtra("plate_value");

		// Same rule as the main screen, which chose server_address: the connection service is
		// reached over plain http.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		useHttps = prefs.getBoolean("use_https", false) && !prefs.getBoolean("use_connection_service", false);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(24, 24, 24, 24);

		ImageView cropView = new ImageView(this);
		cropView.setAdjustViewBounds(true);
		cropView.setImageBitmap(BitmapFactory.decodeFile(ocrPath));
		layout.addView(cropView);

		plateView = new TextView(this);
		plateView.setGravity(Gravity.CENTER);
		plateView.setTextSize(32);
		plateView.setTypeface(Typeface.DEFAULT_BOLD);
		plateView.setText("Lettura targa...");
		layout.addView(plateView);

		resultView = new TextView(this);
		resultView.setTextSize(16);
		layout.addView(resultView);

		ImageView photoView = new ImageView(this);
		photoView.setAdjustViewBounds(true);
		photoView.setImageBitmap(BitmapFactory.decodeFile(photoPath));
		layout.addView(photoView);

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(layout);
		setContentView(scrollView);

		new OcrTask().execute(ocrPath);
	}

	@Override
	protected void onStart() {
		UserSession.acquire("VisuraOCRResults/Start");
		super.onStart();
	}

	@Override
	protected void onStop() {
		UserSession.release("VisuraOCRResults/Stop", getApplicationContext());
		super.onStop();
	}

	/**
	 * Returns the server's JSON answer, or null when the request fails.
	 */
	private JSONObject readPlate(String imagePath) {
		try {
			InputStream input = new FileInputStream(imagePath);
			ByteArrayOutputStream image = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) != -1; ) {
				image.write(buffer, 0, n);
			}
			input.close();

			URL url = new URL((useHttps ? "https" : "http") + "://" + serverAddress + ":" + httpPort + "/ocr");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(15000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Authorization", "Basic " + authInfo);
			connection.setRequestProperty("Content-Type", "image/jpeg");
			connection.setFixedLengthStreamingMode(image.size());
			connection.setDoOutput(true);
			OutputStream output = connection.getOutputStream();
			image.writeTo(output);
			output.close();

			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				return new JSONObject().put("error", code + " " + connection.getResponseMessage());
			}

			InputStream response = connection.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			for (int n; (n = response.read(buffer)) != -1; ) {
				text.write(buffer, 0, n);
			}
			response.close();
			connection.disconnect();

			return new JSONObject(text.toString("UTF-8"));
		} catch (Exception e) {
			Log.e(TAG, "OCR request failed", e);
			return null;
		}
	}

	private void showPlate(JSONObject answer) {
		String plate = answer == null ? "" : answer.optString("carplate").trim();
		if (plate.isEmpty()) {
			plateView.setText("Targa non letta");
			resultView.setText(answer == null ? "Errore connessione" : answer.optString("error", "Nessuna targa trovata"));
			return;
		}

		plateView.setText(plate);
		requestVisura(plate);
	}

	/**
	 * Looks the plate up on the same server with the same credentials.
	 */
	private void requestVisura(String plate) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		CarPlateVisura.VisuraRequest request = new CarPlateVisura.VisuraRequest();
		request.host = serverAddress;
		request.port = httpPort;
		request.secure = useHttps;
		request.basicCredentials = authInfo;
		request.serverId = prefs.getString("server_id", "").trim();
		request.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		request.openPdfEnabled = prefs.getBoolean("auto_open_pdf", false);
		request.carPlate = plate;
		request.visuraType = requestType;
		// The plate type picked on the camera screen (dtt4/dtt5), sent as its key like the dialog's.
		int plateIndex = Arrays.asList(getResources().getStringArray(R.array.plate_types)).indexOf(plateValue);
		if (plateIndex >= 0) {
			request.inputType = getResources().getStringArray(R.array.eucaris_input_types_keys)[plateIndex];
		}
		request.activity = this;

		CarPlateVisura.requestVisura(request, resultHandler);
	}

	// Shows the lookup's answer; the lookup sends it from its connection thread.
	private final Handler resultHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			resultView.setText(msg.getData().getString("message", ""));
		}
	};

	private class OcrTask extends BackgroundTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return readPlate((String) params[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			showPlate((JSONObject) result);
		}
	}
}

/*
 * Runs a long-lived Android foreground service that holds socket connections to an alert server,
 * turns the framed JSON it receives into stored alerts, images, notifications, sound, vibration or
 * speech, and reports its state to the rest of the app by local broadcast. onStartCommand sets up
 * the shared state: instance, broadcaster, database, wake locks and receivers. It then calls
 * startThreads, which launches an alert thread and a log thread; the log thread later starts a
 * messages thread. Both socket threads get their sockets from openConnection, read frames with
 * readResponse and resend requests built by buildRequest. The static helpers build HTTP requests
 * from the default shared preferences and write the shared static serverId, serverVersion and
 * isDomainUser as they go. stop() clears running and instance, closes both sockets and joins the
 * threads.
 */
package com.talvavan.raltenix;

import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.raltenix.support.AlertCategories;
import app.raltenix.support.DelimitedMap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service is started and not bound, and its state is split between instance fields and static
 * fields. The instance fields are owned by the running service and read by the worker threads. The
 * static fields (serverId, protocolVersion, messages, forceVpnCheck, isDomainUser) are also
 * written by the static helpers, so any caller of those helpers can change what the next
 * connection sends.
 */
public class AlertService extends Service implements LocationTracker.StatusListener
{
	private static final String TAG = "AlertService";

	/**
	 * Holds one server-pushed text message kept in the static messages list. key is the message id
	 * used for lookup and removal, and type is the sort key used by MessageComparator.
	 */
	static class Message {
		String key = "";
		Date datetime = new Date();
		String title = "";
		String text = "";
		int type = 0;
		boolean debug = false;

        Message() {

        }

		/**
		 * Used by copyMessages so that callers get their own objects. The strings are immutable,
		 * but datetime is assigned by reference, so a copy and its original share one Date
		 * instance.
		 */
		Message(Message message) {
			key = message.key;
			datetime = message.datetime;
			title = message.title;
			text = message.text;
            type = message.type;
            debug = message.debug;
		}
	}

	/**
	 * Runs on the "Service thread". Each pass of run() connects, reads frames until the connection
	 * fails or a stop condition is met, and passes every frame that starts with "{" to
	 * processAlertJson. It then waits up to five seconds before reconnecting, and keeps doing this
	 * until running is cleared or a fatal condition ends the loop.
	 */
	private class AlertLoop implements Runnable
	{
		/**
		 * Handles one alert frame in one of two ways, chosen by its "type". An "update" frame
		 * merges new key/value pairs into an alert that is already stored. Any other frame,
		 * including one with no type at all, goes through the direction filter, the type filter,
		 * duplicate suppression and the late-alert check, and is then stored with its images and
		 * either notified or opened at once.
		 */
		private void processAlertJson(String jsonMessage) {
			JSONObject jsonAlert;
			try {
				// A frame that is not valid JSON is logged and dropped, and the connection stays
				// open.
				jsonAlert = new JSONObject(jsonMessage);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				return;
			}

			// The default is "alert", so a frame with no "type" key takes the new-alert branch
			// below.
			String msgType = jsonAlert.optString("type", "alert");
			if (msgType.equals("update")) {
                String cameraName = jsonAlert.optString("CAMERANAME");
				String plate = jsonAlert.optString("CARPLATE");
				long alertTimestamp = jsonAlert.optLong("DATETIME");
                // INFO arrives as a string that must itself hold a JSON object. If it is empty or
                // malformed, the whole update is dropped without logging.
                String infoString = jsonAlert.optString("INFO");
                JSONObject info;
                try {
                    info = new JSONObject(infoString);
                } catch (Throwable e) {
                    return;
                }

                // The stored alert is found by the same three values that were used when it was
                // inserted: DATETIME, CARPLATE and CAMERANAME. A null cursor or an empty one means
                // there is nothing to update.
                Cursor c = database.findAlert(alertTimestamp, plate, cameraName);
				if (c == null)
					return;
				if (c.getCount() <= 0) {
					c.close();
					return;
				}

				// The code uses column 0 as the row id and column 5 as the stored extra info. The
				// extra info is passed through BackgroundTask.decrypt before parsing. The cursor
				// is closed before any further database call.
				int alertId = c.getInt(0);
				String extInfo = BackgroundTask.decrypt(c.getString(5));
				c.close();
				// Uses the same two separators as the insert branch, so the merged text keeps the
				// same layout as what insertAlert stored.
				DelimitedMap msgInfo = new DelimitedMap("|",";");
				msgInfo.parse(extInfo);

                // Each INFO key is stored under an "EXTRA." prefix, and values that are empty
                // strings are skipped. For example, INFO {"color":"red","note":""} adds only
                // EXTRA.color=red. A JSON null value turns into the text "null" through toString
                // and is stored as it is.
                for (Iterator<String> it = info.keys(); it.hasNext();) {
                    String key = it.next();
                    String value = info.opt(key).toString();
                    if (value.isEmpty())
                        continue;
					msgInfo.put("EXTRA." + key, value);
                }

				String newInfo = msgInfo.serialize();

				// The merged text is written back under the row id read above. The broadcast that
				// follows lets open screens refresh that alert without reloading the list.
				database.updateAlertType(alertId, newInfo);

				broadcastAlertUpdate(alertId, newInfo);
			}
			else {
				// Starts from the server's EXT_INFO text and adds the top-level alert fields next
				// to it. This one serialized map is what insertAlert stores and what the later
				// filters read LIST_TYPE and LIST_TYPE2 from.
				String extInfo = jsonAlert.optString("EXT_INFO");
                DelimitedMap msgInfo = new DelimitedMap("|", ";");
                msgInfo.parse(extInfo);
                msgInfo.put("ALERT-LIST-ID", jsonAlert.optString("ALERT-LIST-ID"));
                msgInfo.put("DIRECTION", jsonAlert.optString("DIRECTION"));
				msgInfo.put("DIRECTION_DESCRIPTION", jsonAlert.optString("DIRECTION_DESCRIPTION"));
                msgInfo.put("GPS", jsonAlert.optString("GPS"));
                msgInfo.put("NUM_CONTEXT", jsonAlert.optString("NUM_CONTEXT"));

                // carplate_position is optional; a missing side defaults to 0. The four stored
                // PLATE_POS values are the raw coordinates, taken before the rectangle is widened
                // below.
                Rect carplatePosition = null;
                JSONObject cpPos = jsonAlert.optJSONObject("carplate_position");
                if (cpPos != null) {
                    carplatePosition = new Rect(cpPos.optInt("left", 0),
                            cpPos.optInt("top", 0),
                            cpPos.optInt("right", 0),
                            cpPos.optInt("bottom", 0));
                    msgInfo.putInt("PLATE_POS_L", carplatePosition.left);
                    msgInfo.putInt("PLATE_POS_T", carplatePosition.top);
                    msgInfo.putInt("PLATE_POS_R", carplatePosition.right);
                    msgInfo.putInt("PLATE_POS_B", carplatePosition.bottom);
                    // Grows the rectangle by 6 pixels on every side so the overlay shows a margin
                    // around the plate. For example, (100,50,200,80) becomes (94,44,206,86).
                    carplatePosition.inset(-6, -6);
                }

                // -1 turns the direction filter off. With a filter of 2, a DIRECTION of 3 is
                // dropped, while 0, 1 or a missing direction (parsed as -1) still pass. A
                // DIRECTION that is not a number throws out of this method and into run()'s
                // catch-all, which drops the connection and reconnects.
                if (directionFilter != -1) {
                    // Apply filter only on direction values above 1
                    int direction = Integer.parseInt(jsonAlert.optString("DIRECTION", "-1"));
                    if (direction > 1 && direction != directionFilter) {
                        Log.i(TAG, "notification discarded - undesidered direction");
                        return;
                    }
                }
                String alertType = msgInfo.getString("LIST_TYPE");
                String alertType2 = msgInfo.getString("LIST_TYPE2");
                // An empty filter or "*" accepts every type. Otherwise the check is a substring
                // test on the filter text. For example, a filter of "dtt1,ania" accepts LIST_TYPE
                // "dtt1", and it also accepts any type whose text appears inside the filter.
                if (!typesFilter.isEmpty() && !typesFilter.equals("*")) {
                    boolean find1 = typesFilter.contains(alertType);
                    boolean find2 = !alertType2.isEmpty() && typesFilter.contains(alertType2);
                    if (!find1 && !find2) {
                        Log.i(TAG, "notification discarded - undesidered type");
                        return;
                    }
                }
				// Both counters go up before the duplicate and lateness checks, so suppressed
				// repeats and late alerts are counted too. pendingAlertCount is shown as the
				// notification number, and totalAlerts goes out with each status broadcast.
				++pendingAlertCount;
				++totalAlerts;
                String cameraName = jsonAlert.optString("CAMERANAME");
                String plate = jsonAlert.optString("CARPLATE");
                long alertTimestamp = jsonAlert.optLong("DATETIME");
                // The playback link uses alertPort, which reloadSettings sets to the relay port in
                // relay mode. Plate and timestamp are appended without URL encoding.
                String videoUrl = (useHttps ? "https" : "http") + "://" + serverAddress + ":" + alertPort + "/getfile?CARPLATE=" + plate + "&TIMESTAMP=" + alertTimestamp;
				long curTimestamp = System.currentTimeMillis();
				// The per-camera entry is replaced on every alert, duplicates included, so the
				// five-minute window runs from the last arrival, not the first. For example, the
				// same plate on one camera at 0, 4 and 8 minutes is notified once, because each
				// later arrival is less than 300000 ms after the one before it. Suppressed alerts
				// return before insertAlert, so they are never stored.
				RecentAlert previousAlert = (RecentAlert) recentAlerts.get(cameraName);
				recentAlerts.put(cameraName, new RecentAlert(plate, curTimestamp));
				if (previousAlert != null && previousAlert.carplate.equals(plate) && curTimestamp - previousAlert.timestamp < 300000) {
					Log.i(TAG, "notification discarded - same carplate [" + plate + " on the same camera [" + cameraName + "]");
					return;
				}
				boolean ignoredAlert = false;
				// DATETIME is divided by 1000 before it is subtracted from the local millisecond
				// clock. ignoreLateAlertTime is in minutes, and -1 turns the check off. With a
				// value of 2 the threshold is 120000 ms. A late alert is still stored and
				// notified, but without sound, and it never auto-opens.
				long alertTimeDiff = curTimestamp - alertTimestamp / 1000;
				if (ignoreLateAlertTime > -1 && alertTimeDiff > ignoreLateAlertTime * 60000)
					ignoredAlert = true;
                msgInfo.put("ALERT_TIME_DIFF", String.valueOf(alertTimeDiff));

                String base64ImageOCR = jsonAlert.optString("FILE_CONTENT");
                // The file name is the camera name, then the plate, then the timestamp as at least
                // eight upper-case hex digits; the context image adds "_0". For example, camera
                // "G1", plate "AB123CD" and timestamp 255 give "G1AB123CD000000FF".
                String filenameOCR = String.format("%s%s%08X", cameraName, plate, alertTimestamp);
                String base64ImageContext = jsonAlert.optString("FILE_CTX_CONTENT");
                String filenameContext = String.format("%s%s%08X_0", cameraName, plate, alertTimestamp);

                // The OCR crop is saved first because its saved path is the source bitmap for the
                // overlay drawn onto the context image.
                String ocrCropFilename = null;
                if (!base64ImageOCR.isEmpty())
                    ocrCropFilename = saveImage(base64ImageOCR, filenameOCR);
                else
                    Log.w(TAG, "Alert with no OCR image data");

                if (!base64ImageContext.isEmpty()) {
                    // With the overlay turned off, the crop path is cleared, so
                    // saveImageWithOverlay writes the context bytes unchanged. The returned
                    // context path is not used here.
                    if (!contextOverlayOcrCrop)
                        ocrCropFilename = null;
                    saveImageWithOverlay(base64ImageContext, filenameContext, ocrCropFilename, carplatePosition);
                }
                else
                    Log.w(TAG, "Alert with no Context image data");

                // The row id returned here is what the auto-open intent passes to
                // AlertListActivity so that it can select the new alert.
                long alertRowId = database.insertAlert(cameraName, plate, alertTimestamp, videoUrl, jsonAlert.optString("FILENAME"), msgInfo.serialize());
				// The 10-second timeout releases the wake lock by itself, so nothing on this path
				// has to call release.
				alertWakeLock.acquire(10000);
				// There are three outcomes. With autoOpen off, the alert is notified with sound.
				// With a late alert, it is notified silently and the list is told about it.
				// Otherwise the alert list opens at once, and sound plays only if pauseOnOpen is
				// off.
				if (!autoOpen || ignoredAlert) {
                    String title = AlertCategories.getLabel(getApplicationContext(), alertType);
                    // The expanded text is the category label on one line and "camera: plate" on
                    // the next, while the collapsed text is "plate - label". The "Alerts" category
                    // maps to notification id 1338, so each new alert replaces the previous alert
                    // notification and leaves the connection notification (1337) in place.
                    String msgBody = String.format("%s\n%s: %s", title, jsonAlert.optString("CAMERANAME"), jsonAlert.optString("CARPLATE"));
                    String msgNotifBody = String.format("%s - %s", jsonAlert.optString("CARPLATE"), title);
                    buildNotification(title, msgNotifBody, msgBody, "Alerts", true);
                    if (!ignoredAlert)
                        notifyAlert(plate, alertType);
					broadcastNewAlert();
				}
				else {
					// Opening the list counts as seeing the alerts, so the pending number shown on
					// later notifications starts again from zero.
					pendingAlertCount = 0;
					Intent alertListIntent = new Intent(getApplicationContext(), AlertListActivity.class);
					alertListIntent.putExtra(android.provider.BaseColumns._ID, alertRowId);
					alertListIntent.putExtra("carplate", plate);
					alertListIntent.putExtra("LIST_TYPE", alertType);
					alertListIntent.putExtra("LIST_TYPE2", alertType2);
					// FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a
					// service context. SINGLE_TOP sends the extras to an alert list that is
					// already on top instead of stacking a second one.
					alertListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(alertListIntent);

                    if (!pauseOnOpen)
					    notifyAlert(plate, alertType);
				}
			}
		}

        /**
         * Calls the overlay method with no crop and no rectangle, so the decoded bytes are written
         * unchanged. It returns the saved path, or null.
         */
        private String saveImage(String base64Image, String filenameOCR) {
            return saveImageWithOverlay(base64Image, filenameOCR, null, null);
        }

        /**
         * Decodes the base64 image and writes it to the cache file named filenameContext. When a
         * crop path and a non-empty plate rectangle are given, it first tries to draw the crop
         * into the image's top-left corner, and if any step of that fails it writes the original
         * bytes instead. It returns the file path, or null when the data is empty or writing
         * fails. A malformed base64 string throws from Base64.decode, before the try block.
         */
        private String saveImageWithOverlay(String base64ImageContext, String filenameContext, String ocrCropFilename, Rect cpRect) {
            if (base64ImageContext.isEmpty())
                return null;
            byte[] imageContext = Base64.decode(base64ImageContext, Base64.NO_WRAP);
            if (imageContext.length <= 0)
                return null;
            try {
                File outFile = imageCache.fileFor(filenameContext);
                boolean saveImageArray = true;
                // All three conditions must hold for the overlay; any one missing means the raw
                // bytes are saved.
                if (ocrCropFilename != null && cpRect != null && !cpRect.isEmpty()) {
                    try {
                        Bitmap ocrCrop = BitmapFactory.decodeFile(ocrCropFilename);
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        bmOptions.inMutable = true;
                        // inMutable is required because a Canvas cannot draw onto an immutable
                        // decoded bitmap.
                        Bitmap bigContext = BitmapFactory.decodeByteArray(imageContext, 0, imageContext.length, bmOptions);

                        Canvas bigContextCanvas = new Canvas(bigContext);

                        // The target box is a quarter of the image width and a fifth of its
                        // height. The smaller of the two scale ratios keeps the plate's aspect
                        // ratio inside it. For example, a 1920x1080 context gives a 480x216 box; a
                        // 120x40 plate rectangle gives ratios 5.4 and 4.0, so the overlay becomes
                        // 480x160.
                        Rect dstRect = new Rect(0, 0, bigContext.getWidth() / 4, bigContext.getHeight() / 5);
                        Rect overlayRect = new Rect(0, 0, cpRect.width(), cpRect.height());
                        float ratio = Math.min((float) dstRect.height() / overlayRect.height(), (float) dstRect.width() / overlayRect.width());
                        overlayRect.right = overlayRect.left + (int) (overlayRect.width() * ratio);
                        overlayRect.bottom = overlayRect.top + (int) (overlayRect.height() * ratio);
                        // cpRect picks the source region out of the decoded crop image, and it is
                        // scaled into overlayRect at the top-left of the context image. The red
                        // outline drawn next marks where the inset ends.
                        bigContextCanvas.drawBitmap(ocrCrop, cpRect, overlayRect, null);
                        Paint paint = new Paint();
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(Color.rgb(255, 0, 0)); // Red
                        paint.setStrokeWidth(2);
                        bigContextCanvas.drawRect(overlayRect, paint);

                        OutputStream fos = new FileOutputStream(outFile);
                        bigContext.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                        fos.close();

                        // Clearing the flag stops the raw bytes from overwriting the JPEG just
                        // written.
                        saveImageArray = false;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                if (saveImageArray) {
                    // createNewFile does nothing when the file already exists, and
                    // FileOutputStream truncates it in either case. A cached file with the same
                    // name is therefore replaced.
                    outFile.createNewFile();
                    OutputStream outStream = new FileOutputStream(outFile);
                    outStream.write(imageContext, 0, imageContext.length);
                    outStream.flush();
                    outStream.close();
                }
                return outFile.getPath();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

		/**
		 * The final SERVICE_CONNECTED false broadcast is skipped when serviceWasShutdown is set,
		 * that is after a fatal server reply or an SSL handshake failure. Exits through a fatal
		 * connect result or an invalid server id do send it.
		 */
		@Override
		public void run() {
            boolean serviceWasShutdown = false;
			broadcastConnected(true);
			try {
				// The image cache is kept in the service field, so it is created once and reused
				// by every AlertLoop that the config receiver starts later.
				if (imageCache == null)
					imageCache = new FileCache(getApplicationContext());

                // Counts consecutive 401 replies across reconnects. Any frame that is not a 401,
                // 403 or 505 reply resets it to zero.
                int retryCount = 0;
                while (running) {
					// Cleared on every connection attempt. The log thread reads it to decide
					// whether its periodic work may run.
					alertsLive = false;
					broadcastServiceStatus();

                    boolean exitService = false;
					int lastConnect = 0;
					try {
                        // The request parameters are rebuilt from the current fields on each
                        // attempt, so settings that reloadSettings wrote to the fields apply at
                        // the next reconnect.
                        AlertService.RequestParams params = AlertService.RequestParams.forType("alerts");
                        // Configure based on server or cloud connection
                        params.host = serverAddress;
                        params.port = httpPort;
                        params.proxied = useConnectionService;
                        params.useTls = useHttps;
                        params.serverRequest = serverId;
                        params.cameraWanted = gatesFilter;
                        params.wantContext = requireContext;
                        params.username = UserSession.getUserName();
                        params.password = UserSession.getAuthToken();
                        // In relay mode the server id is checked on every attempt. If it is
                        // invalid, the loop is left through the break, which reports the problem
                        // and then broadcasts the disconnected state.
                        if (useConnectionService) {
                            // Ensure the server id is still valid
                            if (!isValidServerId(serverId)) {
                                notifyIncorrectServerId();
                                break;
                            }
                            // The connection service requires TLS unless connecting to a camera
                            if (!connectionType.equals("camera"))
                                params.useTls = true;
                            params.host = "cps-" + serverId + ".relay.example";
                            params.port = 8999;
                        }

						broadcastServiceStatus();

                        // Three error texts end the loop: SSL refused, no secure channel, and no
                        // connectivity. Every other failure is retried after 500 ms. The continue
                        // skips the five-second backoff at the bottom, so for example "error
                        // connecting" is retried twice a second.
                        ConnectResult connectResult = openConnection(getApplicationContext(), params);
						if (connectResult.socket == null) {
                            if (connectResult.error.equals("ssl exception")) {
                                notifySslNotAllowed();
                                break;
                            }
							else if (connectResult.error.equals("no SSL connection")) {
                                notifySecureConnectionError();
								break;
							}
							else if (connectResult.error.equals("connection unavailable")) {
								notifyConnectivityUnavailable();
                                break;
							}
							broadcastServiceStatus();
							Thread.sleep(500);
							continue;
						}
						alertSocket = connectResult.socket;

						broadcastServiceStatus();
						// Stamped so that the bottom of the loop can wait five seconds when this
						// connection ends less than five seconds after it was made.
						lastConnect = (int) System.currentTimeMillis();

						if (alertSocket != null) {
							broadcastServiceStatus();
							showConnectionNotification(getResources().getString(2131820866), getResources().getString(2131820857) + " " + getNotificationText(), true);
							Log.i(TAG, "Connected");

							DataInputStream inStream = new DataInputStream(alertSocket.getInputStream());
							OutputStream outStream = alertSocket.getOutputStream();
							// firstResponse tells an early drop apart from a drop after data has
							// flowed, and sentRequest tracks the timeout rule that the catch below
							// applies. With the 30-second read timeout set in openConnection, a
							// server that stays silent is dropped after about a minute.
							boolean firstResponse = true;
							boolean sentRequest = false;

							while (running) {
								String response;
								try {
									response = readResponse(inStream);
								} catch (SocketTimeoutException e) {
									// Nothing received: send the request once, reconnect on a second timeout
									if (sentRequest)
										break;
									byte[] request = buildRequest(getApplicationContext(), "alerts", username, password, gatesFilter).getBytes();
									outStream.write(request);
									sentRequest = true;
									continue;
								} catch (SocketException e) {
									// Connection dropped: reconnect after a response, else report a secure connection error
									if (!firstResponse)
										break;
									notifySecureConnectionError();
									exitService = true;
									break;
								}

                                // The checks run on the whole frame text in this order: 403, then
                                // 401, then 505. A frame containing more than one of these texts
                                // is handled by the first match.
                                if (response.contains("403 Forbidden")) {
                                    notifyForbidden();
                                    exitService = true;
                                    break;
                                }
                                else if (response.contains("401 Unauthorized")) {
                                    // The first 401 reconnects after the forced five-second wait.
                                    // A second 401 in a row, even on a new connection, reports the
                                    // error and stops the service loop.
                                    ++retryCount;
                                    if (retryCount >= 2) {
                                        Log.w(TAG, "Client Unauthorized: closing down");
                                        notifyNotAuthorized();
                                        exitService = true;
                                        break;
                                    }
                                    else {
                                        Log.w(TAG, "Received 401 Unauthorized... trying to reconnect forcing 5s wait");
                                        lastConnect = (int) System.currentTimeMillis();
                                        break;
                                    }
                                }
                                else if (response.contains("505 Protocol version not supported")) {
                                    // protocolVersion is static and starts at 6. A 505 reply
                                    // lowers it to 5 and reconnects, and every request built
                                    // afterwards in the process sends "Protocol: 5". A 505
                                    // received at 5 stops the loop.
                                    if (protocolVersion > 5) {
                                        Log.w(TAG, "Received 505 Protocol version not supported... trying downclass protocol");
                                        --protocolVersion;
                                    }
                                    else {
                                        Log.e(TAG, "Received 505 Protocol version not supported... too old system unsupported");
                                        notifyForbidden();
                                        exitService = true;
                                    }
                                    lastConnect = (int) System.currentTimeMillis();
                                    break;
                                }

								// Reaching this line means the frame was not an error status. The
								// 401 retry budget is restored, and the first such frame marks the
								// stream as live.
								retryCount = 0;

								if (!alertsLive) {
									alertsLive = true;
									broadcastServiceStatus();
								}

								// Only frames that start with "{" count as alerts and are added to
								// the stored total_alerts_count. Other frames just fall through to
								// the flag resets below.
								if (response.startsWith("{")) {
									Log.i(TAG, "Got an alert: \n" + response);

									database.incrementStatus("total_alerts_count");

									processAlertJson(response);
								}

								// Clearing sentRequest means the next silent 30-second period
								// sends the request again instead of dropping the connection.
								firstResponse = false;
								sentRequest = false;
							}
						} else {
							Log.i(TAG, "No connection");
							Thread.sleep(500);
						}
					} catch (SSLHandshakeException e) {
						Log.w(TAG,"Secure connection error");
						e.printStackTrace();
                        notifySecureConnectionError();
                        serviceWasShutdown = true;
                        break;
					} catch (Throwable e) {
						Log.w(TAG,"Connection error");
						e.printStackTrace();
						if (running) {
							showConnectionNotification(getResources().getString(2131820866), getResources().getString(2131820858) + " " + getNotificationText(), true);
							Thread.sleep(500);
						}
					}

                    // exitService leaves the loop without calling stop(), so the service object
                    // and the log thread keep running.
                    if (exitService) {
                        serviceWasShutdown = true;
                        break;
                    }
					// Clearing the socket first makes the status broadcast below report that there
					// is no connection.
					alertSocket = null;
					broadcastServiceStatus();
					if ((int) System.currentTimeMillis() - lastConnect < 5000) {
						Thread.sleep(5000);
					}
				}
			} catch (Throwable e) {
				Log.e(TAG, "Error in alerts loop", e);
                e.printStackTrace();
			}

            if (!serviceWasShutdown)
	    		broadcastConnected(false);
		}

		/**
		 * Records the last plate and its local arrival time for one camera; it is the value type
		 * of recentAlerts.
		 */
		class RecentAlert {
			String carplate;
			long timestamp;

			RecentAlert(String carplate, long timestamp) {
				this.carplate = carplate;
				this.timestamp = timestamp;
			}
		}
	}

	/**
	 * Runs on the "Logs thread" against alertPort and follows the same connect, read and backoff
	 * pattern as the alert thread. Every JSON frame is forwarded as LOG_INFO_NOTIFY. While the
	 * alert stream is live, it also checks the VPN once a minute, makes sure a MessagesLoader is
	 * running, and resends the logs request every 30 seconds.
	 */
	private class LogsLoop implements Runnable
	{
		@Override
		public void run() {
			try {
                // The camera filter is read once when the thread starts, so a changed filter takes
                // effect only after configReceiver restarts the threads.
                String cameraName = PreferenceManager.getDefaultSharedPreferences(AlertService.this).getString("gates_filter", "*").trim();
                if (cameraName.isEmpty())
                    cameraName = "*";

				// Declared outside the loop so that they survive across reconnects. Once
				// exitService is set, the thread returns after the current connection ends.
				boolean exitService = false;
				long lastConnect = 0;

				while (running) {
					try {
                        RequestParams params = RequestParams.forType("logs");
                        // Configure based on server or cloud connection
                        params.host = serverAddress;
                        params.port = alertPort;
                        params.proxied = useConnectionService;
                        params.useTls = useHttps;
                        params.serverRequest = serverId;

                        // An invalid relay id ends this thread without any notification; the alert
                        // thread makes that report.
                        if (useConnectionService) {
                            // Ensure the server id is still valid
                            if (!isValidServerId(serverId)) {
                                return;
                            }
                        }

                        params.username = UserSession.getUserName();
                        params.password = UserSession.getAuthToken();

                        params.cameraWanted = cameraName;

                        ConnectResult connectResult = openConnection(getApplicationContext(), params);
                        if (connectResult.socket == null) {
                            if (connectResult.error.equals("ssl exception")) {
                                notifySslNotAllowed();
                                return;
                            }
                            else if (connectResult.error.equals("no SSL connection")) {
                                notifySecureConnectionError();
                                return;
                            }
                            else if (connectResult.error.equals("connection unavailable")) {
                                notifyConnectivityUnavailable();
                                return;
                            }
                            // Unlike the alert thread, a failed log connection broadcasts the
                            // disconnected state before its 500 ms retry, which also skips the
                            // five-second backoff.
                            broadcastConnected(false);
                            Thread.sleep(500);
                            continue;
                        }
                        logsSocket = connectResult.socket;

						lastConnect = System.currentTimeMillis();

						if (logsSocket != null) {
							Log.i("LogThread", "Connected");

							DataInputStream inStream = new DataInputStream(logsSocket.getInputStream());
							OutputStream outStream = logsSocket.getOutputStream();
							// Both timestamps start at 0, so the first frame received while alerts
							// are live triggers a VPN check and a logs request at once.
							long lastVpnCheck = 0;
							long lastLogRequest = 0;
							boolean sentRequest = false;

							while (running) {
								String response;
								try {
									response = readResponse(inStream);
								} catch (SocketTimeoutException e) {
									// Nothing received: send the request once, reconnect on a second timeout
									if (sentRequest)
										break;
									byte[] request = buildRequest(getApplicationContext(), "logs", username, password, cameraName).getBytes();
									outStream.write(request);
									sentRequest = true;
									continue;
								}

								// A 403 or 401 on the log channel only logs and ends this thread.
								// The user is not notified and the alert thread is not affected.
								if (response.contains("403 Forbidden")) {
									Log.w(TAG, "Log access - Forbidden");
									exitService = true;
									break;
								}
								else if (response.contains("401 Unauthorized")) {
                                    Log.w(TAG, "Log access - Unauthorized");
									exitService = true;
									break;
								}
								else if (response.contains("505 Protocol version not supported")) {
                                    // Uses the same static protocolVersion as the alert thread. At
                                    // version 5 a 505 is not fatal here; the loop reconnects after
                                    // the five-second wait.
                                    if (protocolVersion > 5) {
                                        Log.w(TAG, "Received 505 Protocol version not supported... ");
                                        --protocolVersion;
                                    }
                                    lastConnect = System.currentTimeMillis();
									break;
								}

								sentRequest = false;

                                if (response.startsWith("{"))
                                    notifyLogInfo(response);

                                // Until the alert thread sets alertsLive, frames are forwarded but
                                // no VPN check, message fetch or periodic request happens.
                                if (!alertsLive)
                                    continue;

                                long curTime = System.currentTimeMillis();
                                // A forced check moves lastVpnCheck back by 55000 ms, so the 60000
                                // ms test passes on the first frame that arrives at least 5
                                // seconds later. For example, a check at 100 s followed by a force
                                // at 130 s sets the stamp to 75 s, and the next frame after 135 s
                                // runs the check. If no check has happened yet, one is already
                                // due.
                                if (forceVpnCheck) {
                                    if (lastVpnCheck > 0)
                                        lastVpnCheck = curTime - 55000;
                                    forceVpnCheck = false;
                                }
                                if (curTime - lastVpnCheck > 60000) {
                                    // Check the VPN status at most once a minute
                                    JSONObject vpnState = checkVpn(getApplicationContext());
                                    if (vpnState != null) {
                                        vpnState.put("MSG", "VPN_STATUS");
                                        notifyLogInfo(vpnState.toString());
                                    }

									// A new loader starts only when the previous one has finished,
									// and at most once per VPN interval.
									if (messagesThread == null || !messagesThread.isAlive()) {
										messagesThread = new Thread(new MessagesLoader(), "MessagesLoader thread");
										messagesThread.start();
									}

									lastVpnCheck = curTime;
                                }

                                // This runs only when a frame arrives, so a quiet stream relies on
                                // the read-timeout rule above to send its requests.
                                if (curTime - lastLogRequest > 30000) {
                                    byte[] request = buildRequest(getApplicationContext(), "logs", username, password, cameraName).getBytes();
                                    outStream.write(request);
                                    lastLogRequest = curTime;
                                }
							}
						} else {
							Log.w(TAG, "No log connection");
							Thread.sleep(500);
						}
					} catch (Throwable e) {
						Log.w(TAG, "Log connection error: " + BackgroundTask.describeThrowable(e));
						if (running)
							Thread.sleep(500);
					}

                    if (exitService)
                        return;
					logsSocket = null;
					if (System.currentTimeMillis()-lastConnect<5000)
						Thread.sleep(5000);
				}
			} catch (Throwable e) {
			    e.printStackTrace();
			    Log.e(TAG, "Error in logs loop", e);
			}
		}
	}

    /**
     * Orders messages by type in descending order, so higher types sort first. For example, types
     * [0,2,1] become [2,1,0], and equal types keep their relative order under Collections.sort.
     */
    public class MessageComparator implements Comparator
    {
        public int compareByType(Message msg1, Message msg2)
        {
            if (msg1.type < msg2.type) return 1;
            if (msg1.type == msg2.type) return 0;
            return -1;
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            return compareByType((Message) o1, (Message) o2);
        }
    }

    /**
     * Fetches the message list from a fixed HTTP address and keeps the entries that pass all the
     * filters: not debug, listing this server id if a list is present, inside the app version
     * range for code 44001, inside the server version range, not already stored, with non-empty
     * text and a parseable date. The survivors are sorted by type and replace the static messages
     * list, and the change is broadcast.
     */
    private class MessagesLoader implements Runnable
	{

		@Override
		public void run() {
            JSONObject json = null;
            try {
                // requestJson returns an error object rather than throwing for HTTP failures. The
                // catch covers anything else, and json then stays null.
                json = requestJson(getApplicationContext(), "http://cps.vendor.example:9980/msg?action=get", "", "");
            } catch (Throwable e) {
                Log.e(TAG, "MessageLoader: error fetching JSON: " + e.toString());
            }

            // The quoted 'Z' is matched as a literal character and is not read as a zone, so dates
            // are read in the device's default time zone.
            SimpleDateFormat sDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

			if (json == null)
				return;

			// An error reply or an empty object leaves the existing message list in place.
			if (!json.optString("error").isEmpty())
				return;

			if (json.length() <= 0)
				return;

			ArrayList<Message> messages = new ArrayList<Message>();

			try {
				// Get version of server
                String poorVersion = getServerVersion(getApplicationContext());
                // Turns the server version text into a number. For example, "v3.2.1(build)"
                // becomes "v3.2.1" and then "321", and an empty version is treated as 0. Any
                // leftover non-digit makes parseInt throw into the catch below, which keeps the
                // messages collected so far.
                int firstParenthesis = poorVersion.indexOf('(');
                if (firstParenthesis >= 0)
                    poorVersion = poorVersion.substring(0, firstParenthesis);
                poorVersion = poorVersion.replaceAll("[v\\.]", "");
				int cpsVersion = Integer.parseInt(poorVersion.isEmpty() ? "0" : poorVersion);
				// This may make a network request when not in relay mode; its result is matched
				// against each message's serverid list.
				String serverId = fetchServerId(getApplicationContext());

				for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
					String key = iterator.next();
					JSONObject msgObj = json.optJSONObject(key);
					if (msgObj == null)
						continue;

					boolean debug = msgObj.optBoolean("debug",false);

					// Filter on versions
					int minAppVersion = Integer.parseInt(msgObj.optString("app_min_version","-1"));
					int maxAppVersion = Integer.parseInt(msgObj.optString("app_max_version","-1"));
					int minCPSVersion = Integer.parseInt(msgObj.optString("cps_min_version","-1"));
					int maxCPSVersion = Integer.parseInt(msgObj.optString("cps_max_version","-1"));

                    if (debug) {
                        continue;
                    }

                    // Filter on serverids
					JSONArray serverIdsArray = msgObj.optJSONArray("serverid");
					// A missing or empty serverid array puts no limit on which servers get the
					// message. A non-empty one must contain this server's id exactly.
					if (serverIdsArray != null) {
						if (serverIdsArray.length() > 0) {
							boolean found = false;
							for (int i = 0; i < serverIdsArray.length(); ++i) {
								if (serverIdsArray.getString(i).equals(serverId)) {
									found = true;
									break;
								}
							}
							if (!found)
								continue;
						}
					}

					// 44001 is the app version code
					if (minAppVersion > 0 && 44001 < minAppVersion)
						continue;
					// A bound of 0 or below is ignored. For example, app_min_version 44000 with no
					// max accepts code 44001, while cps_min_version 400 skips a server whose
					// version reads as 321.
					if (maxAppVersion > 0 && 44001 > maxAppVersion)
						continue;
					if (minCPSVersion > 0 || maxCPSVersion > 0) {
						if (minCPSVersion > 0 && cpsVersion < minCPSVersion)
							continue;
						if (maxCPSVersion > 0 && cpsVersion > maxCPSVersion)
							continue;
					}

                    // Messages whose id is already recorded in the database are not offered again.
                    if (database.hasMessageUuid(key))
                        continue;

					Message message = new Message();
                    message.key = key;
                    message.title = msgObj.optString("title", "Notifica");
                    message.text = msgObj.optString("msg");
					message.debug = debug;
					// An entry with empty text is skipped even though its title has a default.
					if (message.text.isEmpty())
						continue;
					try {
						message.datetime = sDate.parse(msgObj.optString("datetime"));
					} catch (Exception e) {
						// An unparseable date skips the message. The value logged is the Date set
						// when the Message was created, not the text that failed to parse.
						Log.e(TAG, "Message Loader - invalid date: " + message.datetime + " - " + e.getMessage());
						continue;
					}
					try {
						// A type that is not a number leaves type at 0 and keeps the message.
						message.type = Integer.parseInt(msgObj.optString("type", "0"));
					} catch (Exception e) {
						Log.e(TAG, "Message Loader - invalid Type: " + msgObj.toString() + " - " + e.getMessage());
					}

					messages.add(message);
				}
			}
			catch (Exception e) {
				Log.e(TAG, "Message Loader Error: " + e.toString());
			}

			// When nothing passes the filters, the previous list and the UI stay as they are.
			if (messages.isEmpty())
				return;

			Collections.sort(messages, new MessageComparator());

			// The list is replaced as a whole, not merged, and only then are listeners told to
			// call copyMessages.
			setMessages(messages);
			broadcastMessages();
		}

	}

	/**
	 * These defaults are replaced by reloadSettings in onStartCommand before any thread starts.
	 */
	private String serverAddress= "192.168.96.13";
	private int httpPort= 8080;
	private int alertPort= 8080;
	private String gatesFilter = "*";
	private String typesFilter = "*";
	/**
	 * -1 turns the direction filter off; any other value is the one direction accepted above 1.
	 */
	private int directionFilter = -1;
	private String username = "";
	private String password = "";
	private boolean autoOpen = true;
	/**
	 * Measured in minutes, with -1 meaning late alerts are never treated as ignored.
	 */
	private long ignoreLateAlertTime = -1;
	private boolean sendAnonymousStats = true;
	private boolean ttsEnabled = false;
	private boolean ttsSpeakNato = false;
	private boolean vibrateOnAlert = true;
	private boolean pauseOnOpen = true;
    private boolean useConnectionService = false;
    private boolean useHttps = false;
	private boolean requireContext = false;
	private boolean contextOverlayOcrCrop = true;
    /**
     * Static and shared: reloadSettings, fetchServerId and the relay-aware helpers all overwrite
     * it, and buildRequest and sendHttpRequest send it in the Server-Request header.
     */
    private static String serverId = "";
    private static String connectionType = "cps";
    private static String serverVersion = "";
    private String ringtoneUri;
	/**
	 * Set by startThreads and cleared by stop(). Both loops test it to decide whether to keep
	 * reconnecting.
	 */
	private boolean running= false;
	/**
	 * Written by the alert thread and read by the log thread and broadcastServiceStatus.
	 */
	private boolean alertsLive= false;
	private int pendingAlertCount= 0;
	private int totalAlerts= 0;
	private AlertDatabase database;
	/**
	 * cpuWakeLock is held for the whole life of the service. alertWakeLock is taken for 10 seconds
	 * for each new alert.
	 */
	private PowerManager.WakeLock cpuWakeLock;
	private PowerManager.WakeLock alertWakeLock;
	private TextToSpeech tts= null;
	private LocalBroadcastManager broadcaster;
	private BroadcastReceiver statusReceiver;
	private BroadcastReceiver configReceiver;
	private BroadcastReceiver audibleReceiver;
	private Thread alertThread= null;
	private Socket alertSocket= null;
	private Thread logsThread= null;
	private Socket logsSocket= null;
	private Thread messagesThread = null;
	/**
	 * Maps a camera name to the RecentAlert for the last plate seen on it. It is cleared on every
	 * onStartCommand.
	 */
	private Map recentAlerts = new HashMap();
	private FileCache imageCache;
    private static boolean isDomainUser = false;
    /**
     * Starts at 6 and goes down to 5 on 505 replies. It is static, so the lower value lasts for
     * the rest of the process.
     */
    static int protocolVersion = 6;
    static ArrayList<Message> messages = new ArrayList<Message>();
    static boolean forceVpnCheck = false;

    /**
     * Splits a challenge parameter list on commas and each part on its first "=", then trims the
     * pieces and strips the quotes. For example, realm="x", nonce="abc" gives {realm=x,
     * nonce=abc}. A part with no "=" makes keypair[1] throw ArrayIndexOutOfBoundsException, and a
     * quoted value that contains a comma is split apart.
     */
    public static Map parseAuthParams(String header) {
        Map authParams = new HashMap();
        String[] parts = header.split(",");
        for (String part : parts) {
            String[] keypair = part.trim().split("=", 2);
            String value = keypair[1].trim();
            value = value.replaceAll("\"", "");
            authParams.put(keypair[0].trim(), value);
        }

        return authParams;
    }

    /**
     * Reads bytes until CR LF and returns the text before them, so "HTTP/1.1 200 OK\r\n" gives
     * "HTTP/1.1 200 OK". A CR followed by any other byte is kept as "\r". Each byte is cast
     * straight to a char without charset decoding. The end of the stream throws EOFException from
     * readByte.
     */
    public static String readLine(DataInputStream stream) throws IOException {
        StringBuilder buffer = new StringBuilder();
        boolean gotCR = false;
        while (true) {
            byte data = stream.readByte();
            if (data == 13) {
                gotCR = true;
                continue;
            }
            if (data == 10 && gotCR)
                return buffer.toString();
            if (data != 10 && gotCR) {
                buffer.append('\r');
                gotCR = false;
            }
            char c = (char) data;
            buffer.append(c);
        }
    }

    /**
     * Reads one frame: a 4-byte big-endian length followed by that many payload bytes. If the four
     * bytes spell "HTTP", "POST" or "Date", the peer sent plain text, and a single read of up to
     * 1024 bytes is returned instead. That text lacks the four bytes already consumed and may end
     * in NUL padding. For example, "HTTP/1.1 403 Forbidden" comes back as "/1.1 403 Forbidden",
     * which still matches the callers' contains checks.
     */
    public static String readResponse(DataInputStream stream) throws IOException {
		byte[] buffer = new byte[4];

		stream.readFully(buffer, 0, 4);
		if (buffer[0] == 'H'
			&& buffer[1] == 'T'
			&& buffer[2]== 'T'
			&& buffer[3]== 'P') {
			// plain text reply instead of a length-prefixed frame
			Log.i("LiveTask", "http reply -> something wrong");
			byte[] reply= new byte[1024];
			stream.read(reply);
			return new String(reply);
		}
        else if (buffer[0] == 'P'
            && buffer[1] == 'O'
            && buffer[2] == 'S'
            && buffer[3] == 'T') {
            // plain text reply instead of a length-prefixed frame
            Log.i("LiveTask", "POST reply -> something wrong");
            byte[] reply= new byte[1024];
            stream.read(reply);
            return new String(reply);
        }
        else if (buffer[0] == 'D'
            && buffer[1] == 'a'
            && buffer[2] == 't'
            && buffer[3] == 'e') {
            // plain text reply instead of a length-prefixed frame
            Log.i("LiveTask", "POST reply -> something wrong");
            byte[] reply= new byte[1024];
            stream.read(reply);
            return new String(reply);
        }

		// For example, the bytes 00 00 01 2C give a 300-byte payload. A first byte of 0x80 or
		// above makes the length negative, and the array allocation then throws
		// NegativeArraySizeException.
		int responseLength = bytesToInt(buffer);
		byte[] response = new byte[responseLength];
		int n = 0;
		int emptyReads = 0;
		// Tolerates up to three reads in a row that return nothing; the fourth ends the loop. Any
		// missing tail stays as zero bytes in the returned string. A SocketTimeoutException thrown
		// by read passes through to the caller, which uses it to decide when to send a request.
		do {
			int b = stream.read(response,n,responseLength-n);
			if (b>0) {
                n += b;
				emptyReads= 0;
			}
            else if (n<responseLength) {
                Log.d("LiveTask", "Data missing...");
                if (++emptyReads > 3) {
                    break;
                }
            }
		} while(n<responseLength);

		if (n<responseLength) {
			Log.i("LiveTask", "too few data");
		}
		return new String(response);
	}

    /**
     * Registers or unregisters this device id with the server id through a GET request and returns
     * "ok" or an error code. No response, empty text, or exactly "ok\n" count as success. A JSON
     * error is lower-cased with its spaces turned into underscores, so {"error":"Device Not
     * Found"} gives "device_not_found". Any other text gives "unknown_error".
     */
    public static String registerDevice(Context context, boolean start) {
        String serverId = fetchServerId(context);
        if (serverId.isEmpty())
            return "unable_to_fetch_server_id";
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String urlPath = start ?
                "https://cps.vendor.example:9001/register?DEVICEID=" + deviceId + "&SERVERID=" + serverId :
                "https://cps.vendor.example:9001/unregister?DEVICEID=" + deviceId + "&SERVERID=" + serverId;
        HttpResponse urlResponse = getUrl(context, urlPath, "registration-user", "REGISTRATION_PASSWORD");
        String response = urlResponse != null ? urlResponse.text : null;
        // text is null when sendHttpRequest could not read a body, which includes HTTP error
        // statuses, because getInputStream throws for those.
        if (response == null)
            return "ok";
        if (response.isEmpty())
            return "ok";
        if (response.equals("ok\n"))
            return "ok";
        String errorType = "unknown_error";
        try {
            JSONObject error = new JSONObject(response);
            errorType = error.getString("error").toLowerCase().replace(' ', '_');
        }
        catch (Exception e) {
            Log.e("Error", e.getMessage());
        }
        return errorType;
    }

    /**
     * Sends one request and returns its status and body, as bytes or as UTF-8 text depending on
     * readBinary. The first Authorization header is Basic when authType is "basic" or isDomainUser
     * is set, Digest when authType is "digest", and absent for any other authType. A 401 may
     * trigger one further call with a stronger scheme. Null is returned only for an empty or
     * invalid URI or a digest build failure; transport errors return code -1.
     */
    public static HttpResponse sendHttpRequest(Context context, String uri, String method, String username, String password, String authType, String nonce, String cnonce, String realm, String opaque, byte[] data, String contentType, boolean readBinary)
    {
        if (uri.isEmpty())
            return null;
        URL url;
        try {
            url = new URL(uri);
        }
        catch (Throwable e) {
            return null;
        }

        String authString = "";

        if (!username.isEmpty()) {
            if (authType.equals("basic") || isDomainUser) {
                byte[] auth = Base64.encode((username + ":" + password).getBytes(), Base64.NO_WRAP);
                authString = "Basic " + new String(auth);
            }
            else if (authType.equals("digest")) {
                // Computes HTTP Digest with qop=auth over the URL path and query. The
                // MessageDigest can be reused for all three hashes because each digest() call
                // resets it.
                String urlPath = url.getFile();
                try {
                    MessageDigest md = MessageDigest.getInstance("MD5");

                    // Build HA1 (Hash=MD5(username:realm:password)
                    byte[] buff = (username + ":" + realm + ":" + password).getBytes();
                    byte[] ha1 = md.digest(buff);
                    String s1 = BackgroundTask.toHex(ha1).toLowerCase();
                    // end Build HA1

                    // Build H2 (Hash=MD5(method:urlpath)
                    buff = (method + ":" + urlPath).getBytes();
                    byte[] h2 = md.digest(buff);
                    String s2 = BackgroundTask.toHex(h2).toLowerCase();
                    // end Build H2

                    // Build response
                    // response = MD5(HA1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth" + ":" + H2)
                    String nc = "00000001";
                    String prehash = s1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + s2;
                    buff = prehash.getBytes();
                    byte[] response = md.digest(buff);

                    authString =
                            "Digest " +
                            "username=\"" + username + "\"," +
                            "realm=\"" + realm + "\"," +
                            "nonce=\"" + nonce + "\"," +
                            "uri=\"" + urlPath + "\"," +
                            "qop=auth," +
                            "nc=" + nc + "," +
                            "cnonce=\"" + cnonce + "\"," +
                            "response=\"" + BackgroundTask.toHex(response).toLowerCase() + "\"," +
                            "opaque=\"" + opaque + "\"";
                    // end Build response
                }
                catch (final Throwable e) {
                    Log.e(TAG, BackgroundTask.describeThrowable(e));
                    return null;
                }
            }
        }

        HttpURLConnection urlConnection;
        BufferedReader reader= null;
        HttpResponse result = new HttpResponse();
        try {
            // For https URLs the connection uses the socket factory and hostname verifier from
            // TrustAllSocketFactory instead of the platform defaults.
            boolean ssl = url.getProtocol().equals("https");
            urlConnection = (HttpURLConnection) url.openConnection();
            if (urlConnection instanceof HttpsURLConnection) {
                if (ssl) {
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(TrustAllSocketFactory.create());
                    ((HttpsURLConnection) urlConnection).setHostnameVerifier(new TrustAllSocketFactory.AcceptAllHostnameVerifier());
                }
            }
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod(method);
            // The connect timeout is 3 seconds, and each read waits at most 5 seconds, so a
            // request that gets no answer fails within a few seconds.
            urlConnection.setReadTimeout(5000);
            urlConnection.setConnectTimeout(3000);
            if (!authString.isEmpty())
                urlConnection.setRequestProperty("Authorization", authString);
            urlConnection.setRequestProperty("Origin", "CarPlateServer[AndroidApp]v1.853(140908)");
            urlConnection.setRequestProperty("Request-Type", "Talvavan-Proxy-HTTP");
            urlConnection.setRequestProperty("User-Agent", "ANDROID-HTTP-REQUEST");
            urlConnection.setRequestProperty("Content-type", "application/json");
            // Sends the static serverId as it was last written by whichever helper ran most
            // recently.
            urlConnection.setRequestProperty("Server-Request", serverId);
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            urlConnection.setRequestProperty("Device-ID", deviceId);
            final Location location = LocationTracker.getLastLocation(context);
            if (location != null) {
                urlConnection.setRequestProperty("Location",
                        Location.convert(location.getLatitude(), Location.FORMAT_DEGREES) + "," +
                                Location.convert(location.getLongitude(), Location.FORMAT_DEGREES));
            }

            if (method == "POST") {
                urlConnection.setRequestProperty("Content-Type", contentType);
                urlConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
                urlConnection.setDoOutput(true);
                urlConnection.getOutputStream().write(data);
            }
            // A status of 400 or above makes getInputStream throw. The inner catch then logs it,
            // and the code is kept with text and body still null. requestJson depends on that for
            // its 401 default.
            result.code = urlConnection.getResponseCode();
            if (result.code > 0) {
                try {
                    if (readBinary) {
                        InputStream is = urlConnection.getInputStream();
                        ByteArrayOutputStream bao = new ByteArrayOutputStream();
                        for (int b; (b = is.read()) != -1; ) {
                            bao.write(b);
                        }
                        result.body = bao.toByteArray();
                        bao.close();
                    }
                    else {
                        // The body is read line by line, with "\n" added after each line. A body
                        // of "ok" therefore becomes "ok\n", and a body with no trailing newline
                        // gains one.
                        reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"), 8);

                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        result.text = sb.toString();
                    }
                } catch (final Throwable e) {
                    Log.e(TAG, "getResponseFromURL - error code: " + result.code + "\n" + BackgroundTask.describeThrowable(e));
                }
            }
            else {
                Log.i(TAG, "getResponseFromURL - error codes: " + result.code);
            }

            // Handles a 401 in one of three ways. A basic request stops here. A digest request
            // retries as basic when the x-ldap-info header says so, and sets isDomainUser for
            // later calls. A request with any other authType retries with digest using the
            // server's challenge. This gives at most three requests: none, then digest, then
            // basic, because a basic request never retries.
            if (result.code == 401 && !username.isEmpty() ) {
                if (authType.equals("basic")) {
                    Log.e(TAG, "Stop!");
                }
                else if (authType.equals("digest")) {
                    String headerAuth = urlConnection.getHeaderField("x-ldap-info");
                    if ("retry with BASIC".equals(headerAuth)){
                        Log.e(TAG, "ciccio");
                        isDomainUser = true;
                        result = sendHttpRequest(context, uri, method, username, password, "basic", nonce, cnonce, realm, opaque, data, contentType, readBinary);
                    }
                }
                else {
                    String headerAuth = urlConnection.getHeaderField("WWW-Authenticate");
                    if (headerAuth != null && headerAuth.startsWith("Digest")) {
                        // substring(6) removes the word "Digest"; a parameter missing from the
                        // challenge is sent as an empty string.
                        Map headerAuthMap = parseAuthParams(headerAuth.substring(6));
                        String xnonce = headerAuthMap.containsKey("nonce") ? (String) headerAuthMap.get("nonce") : "";
                        String xrealm = headerAuthMap.containsKey("realm") ? (String) headerAuthMap.get("realm") : "";
                        String xopaque = headerAuthMap.containsKey("opaque") ? (String) headerAuthMap.get("opaque") : "";
                        result = sendHttpRequest(context, uri, method, username, password, "digest", xnonce, "ciccioli", xrealm, xopaque, data, contentType, readBinary);
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "sendRequestToURL - error: " + e.toString());
            result.code = -1;
        }
        catch (Throwable e) {
            result.code = -1;
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.e(TAG, "sendRequestToURL - error(2): " + e.toString());
                }
            }
        }
        return result;
    }

	/**
	 * Location status changes are received but not acted on.
	 */
	@Override
	public void onStatus(String status) {
	}

	/**
	 * Returning null means clients can only start the service, not bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Decodes four bytes as a big-endian int. Masking each byte with 255 stops negative bytes from
	 * sign-extending into the higher bits. For example, 00 00 01 2C gives 300.
	 */
	static int bytesToInt(byte buff[])
	{
		return (((buff[0] & 255) << 24) + ((buff[1] & 255) << 16) + ((buff[2] & 255) << 8) + (buff[3] & 255));
	}

	/**
	 * Does nothing unless onStartCommand or the config receiver has set instance and the threads
	 * are not already running. The messages thread is not started here; the log loop starts it.
	 */
	private void startThreads() {
		if ( instance == null ) {
			return;
		}
		if (running)
			return;

		running = true;
		totalAlerts = 0;

		alertThread= new Thread(new AlertLoop(),"Service thread");
		alertThread.start();

		logsThread= new Thread(new LogsLoop(),"Logs thread");
		logsThread.start();
	}

	/**
	 * Sets a static flag that the log loop consumes on its next frame while alerts are live.
	 * Before that, the request just waits.
	 */
	public static void requestVpnCheck() {
        forceVpnCheck = true;
	}

    /**
     * Stops the worker threads and removes the foreground notification, in that order.
     */
    private void shutdown()
    {
        stop();
        stopForeground(true);
    }

    private static AlertService instance = null;

    /**
     * Synchronized on the class and clears instance first, so a second call returns at once.
     * Clearing running ends both loops. Each socket is closed before its thread is joined, so a
     * thread blocked in readResponse wakes up with an exception and does not wait out its
     * 30-second read timeout. The join blocks the calling thread, including the main thread when
     * it is called from configReceiver.
     */
    public static synchronized void stop()
	{

        AlertService service= instance;
        instance= null;

        if (service == null )
            return;
        if (!service.running)
            return;
        Log.w(TAG, "Got to stop()!");
        service.running= false;

		try {
			if (service.alertSocket != null) {
				service.alertSocket.close();
			}
		} catch (final Throwable e) {
			// cannot close the connection, must be already closed
			Log.i(TAG,"Alert socket already closed");
		}
		service.alertSocket= null;		// force alertSocket to be null (even if close() throws an exception)
        try {
            service.alertThread.join();
        }
        catch (final Throwable e) {
            // Thread already stopped
            Log.i(TAG,"Alert thread already stopped");
        }

        service.alertThread= null;

		try {
			if (service.logsSocket != null) {
				service.logsSocket.close();
			}
		} catch (final Throwable ex) {
			// Socket already stopped
			Log.i(TAG,"Logs socket already closed");
		}
		service.logsSocket= null;

		try {
			service.logsThread.join();
		} catch (final Throwable ex) {
			// Thread already stopped
			Log.i(TAG,"Logs thread already stopped");
		}
		service.logsThread= null;

		try {
			// The messages thread is joined so that it does not finish against a stopped service.
			// The field is left set, and the log loop's isAlive check deals with that.
			if (service.messagesThread != null) {
				service.messagesThread.join();
			}
		} catch (final Throwable e) {
			// Thread already stopped
			Log.i(TAG,"MessagesLoader thread already stopped");
		}

    }

	/**
	 * Accepts a server id in any one of five fixed formats, each anchored to the end of the text
	 * with \z. Examples: "12345n" matches the first, "tscanner7" the second, "LINUX12345678" the
	 * third (8 to 10 digits), and "000798abcdef" the fifth. Upper-case hex is rejected by the
	 * fourth and fifth patterns. The patterns are compiled again on every call.
	 */
	public static boolean isValidServerId(String serverId) {
		Pattern p1 = Pattern.compile("^[0-9]+[nfwq]\\z");
		Pattern p2 = Pattern.compile("^tscanner[0-9]+\\z");
		Pattern p3 = Pattern.compile("^LINUX[0-9]{8,10}\\z");
		Pattern p4 = Pattern.compile("^798bb[0-9a-f]{4}targascanner\\z");
		Pattern p5 = Pattern.compile("^000798[0-9a-f]{6}\\z");

		return p1.matcher(serverId).matches() ||
				p2.matcher(serverId).matches() ||
				p3.matcher(serverId).matches() ||
				p4.matcher(serverId).matches() ||
				p5.matcher(serverId).matches();
	}

    /**
     * Carries everything openConnection needs for one socket. scheme holds the client type rather
     * than a URL scheme; it only decides whether the relay preamble includes "STARTTLS: true".
     * hostHeader is the fallback when getHostname cannot read the device hostname.
     */
    public static class RequestParams {
        public String host;
        public int port;
        public boolean useTls = false;
        public boolean proxied = false;
        public String scheme = "http";
        public String method = "GET";
        public String path = "/";
        public String hostHeader = "RalteNix-Alerts";
        public String userAgent = "ANDROID-HTTP-REQUEST";
        public String replyType = "";
        public String serverRequest;
        public String cameraWanted = "";
        public String username;
        public String password;
        public boolean wantContext = false;

        /**
         * For "alerts", "live" and "logs" it sets POST /dummy.cgi with a JSON reply type. "ws"
         * gets GET /ws. Any other type keeps GET / with no Reply-Type. For example,
         * forType("logs") gives a logs user agent, the RalteNix-Logs host header, and scheme
         * "logs".
         */
        public static RequestParams forType(String clientType) {
            RequestParams params = new RequestParams();
            params.scheme = clientType;
            switch (clientType) {
                case "alerts":
                    params.method = "POST";
                    params.path = "/dummy.cgi";
                    params.userAgent = "TALVAVAN-ALERTS-SERVICE";
                    params.hostHeader = "RalteNix-Alerts";
                    params.replyType = "JSON";
                    break;
                case "ws":
                    params.method = "GET";
                    params.path = "/ws";
                    params.userAgent = "ANDROID-HTTP-REQUEST";
                    params.hostHeader = "RalteNix-Alerts";
                    break;
                case "live":
                    params.method = "POST";
                    params.path = "/dummy.cgi";
                    params.userAgent = "TALVAVAN-LIVE-SERVICE";
                    params.hostHeader = "RalteNix-Live";
                    params.replyType = "JSON";
                    break;
                case "logs":
                    params.method = "POST";
                    params.path = "/dummy.cgi";
                    params.userAgent = "TALVAVAN-LOGS-SERVICE";
                    params.hostHeader = "RalteNix-Logs";
                    params.replyType = "JSON";
                    break;
                default:
                    params.userAgent = "ANDROID-HTTP-REQUEST";
                    params.hostHeader = "RalteNix-Alerts";
                    break;
            }
            return params;
        }
    }

    /**
     * socket is non-null exactly when error is "ok". The failure texts are "connection
     * unavailable", "error connecting", "ssl exception", "unable to connect", "unable to start
     * communications", "request error" and "no SSL connection"; the loops match on these exact
     * strings.
     */
    public static class ConnectResult {
        public Socket socket;
        public String error;

        ConnectResult(Socket socket, String error) {
            this.socket = socket;
            this.error = error;
        }
    }

    /**
     * Opens the socket, optionally sends a relay preamble and upgrades to TLS, then writes the
     * request header block and returns the socket ready for readResponse. The cases are as
     * follows. Plain direct sends the headers straight away. Non-camera TLS or relay opens a TLS
     * socket directly. Camera relay, or the forced deprecated system with TLS or relay, connects
     * plain, sends the preamble, and switches to TLS afterwards if useTls is set.
     */
    public static ConnectResult openConnection(final Context context, RequestParams params){
        final Location location = LocationTracker.getLastLocation(context);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean force_deprecated_connection_system = preferences.getBoolean("force_deprecated_connection_system", false);
        // The older camera_device_connection boolean only supplies the default when
        // connection_type has never been saved.
        String connection_type = preferences.getString("connection_type", preferences.getBoolean("camera_device_connection", false) ? "camera" : "cps");
        boolean checkInternet = preferences.getBoolean("check_internet_available", true);

        // With check_internet_available on (the default), a probe over the network runs before
        // every connection attempt. With it off, the connection is tried directly.
        if (!isInternetAvailable(context, checkInternet))
            return new ConnectResult(null, "connection unavailable");

        Socket socket;
        boolean tlsConnected;
        // The outer test sends camera relays to the plain branch below. The inner test picks a
        // plain socket for a direct non-TLS link or whenever the deprecated system is forced.
        // Everything else gets a TLS socket at once, which skips the preamble.
        if (!connection_type.equals("camera") || !params.proxied) {
            if (!params.useTls && !params.proxied || force_deprecated_connection_system) {
                tlsConnected = false;
                try {
                    InetSocketAddress address = new InetSocketAddress(params.host, params.port);
                    socket = new Socket();
                    // Plain connects give up after 5 seconds. The direct TLS path below uses
                    // createSocket without an explicit connect timeout.
                    socket.connect(address, 5000);
                } catch (final Throwable e) {
                    Log.e(TAG, "Error trying to connect" + e.toString());
                    e.printStackTrace();
                    return new ConnectResult(null, "error connecting");
                }
            } else {
                tlsConnected = true;
                try {
                    SSLSocketFactory factory = TrustAllSocketFactory.create();
                    socket = factory.createSocket(params.host, params.port);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        // Set the SNI host name on older systems
                        try {
                            Method setHostname = socket.getClass().getMethod("setHostname", String.class);
                            setHostname.invoke(socket, params.host);
                        } catch (Throwable e) {
                            // Failing to set SNI is only logged, and the handshake continues
                            // without it.
                            Log.e(TAG, "Unable to set SNI on SSL connection");
                        }
                    }
                } catch (final SSLException e) {
                    Log.e(TAG, "SSL exception " + e.toString());
                    e.printStackTrace();
                    return new ConnectResult(null, "ssl exception");
                } catch (final IOException e) {
                    Log.e(TAG, "Unable to connect" + e.toString());
                    e.printStackTrace();
                    return new ConnectResult(null, "unable to connect");
                } catch (final Throwable e) {
                    Log.e(TAG, "Error trying to connect" + e.toString());
                    e.printStackTrace();
                    return new ConnectResult(null, "error connecting");
                }
            }
        }
        else {
            tlsConnected = false;
            try {
                InetSocketAddress address = new InetSocketAddress(params.host, params.port);
                socket = new Socket();
                socket.connect(address, 5000);
            } catch (final Throwable e) {
                Log.e(TAG, "Error trying to connect" + e.toString());
                e.printStackTrace();
                return new ConnectResult(null, "error connecting");
            }
        }

        String httpData = "";

        // The preamble is sent only on a plain socket going through the relay or asking for TLS.
        // It identifies the device, the app version code 44001 and the protocol to the relay
        // before the real request. When location is known, the Location line ends the header
        // block.
        if (tlsConnected == false) {
            try {
                if (params.useTls || params.proxied) {
                    httpData =
                            "POST /dummy.cgi HTTP/1.1\r\n" +
                                    "User-Agent: " + params.userAgent + "\r\n" +
                                    "Host: " + getHostname(params.hostHeader) + "\r\n" +
                                    "Device-ID: " + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "\r\n" +
                                    "App-Version: " + 44001L + "\r\n" +
                                    "Device-Info: " +
                                    Build.MANUFACTURER + "-" +
                                    Build.MODEL + "-" +
                                    Build.DEVICE + "-" +
                                    Build.BRAND + "-" +
                                    Build.PRODUCT + "-" +
                                    Build.VERSION.RELEASE + "-" +
                                    Build.VERSION.SDK_INT + "\r\n" +
                                    "Server-Request: " + params.serverRequest + "\r\n" +
                                    "Protocol: " + protocolVersion + "\r\n" +
                                    (params.scheme.equals("http") ? "" : "STARTTLS: true\r\n") +
                                    "Request-Type: Talvavan-Proxy-HTTP\r\n";
                    if (location != null) {
                        httpData +=
                                "Location: " +
                                        Location.convert(location.getLatitude(), Location.FORMAT_DEGREES) + "," +
                                        Location.convert(location.getLongitude(), Location.FORMAT_DEGREES);
                    }
                    httpData +=
                            "\r\n\r\n";

                    DataInputStream tempInStream = new DataInputStream(socket.getInputStream());
                    OutputStream tempOutStream = socket.getOutputStream();
                    tempOutStream.write(httpData.getBytes());
                    byte[] headerStream = new byte[4];

                    // A single read must return all four header bytes; anything shorter closes the
                    // socket and reports "unable to start communications".
                    if (tempInStream.read(headerStream, 0, 4) < 4) {
                        socket.close();
                        return new ConnectResult(null, "unable to start communications");
                    }
                    String response;

                    // The relay answers either with a plain HTTP status line or with a frame whose
                    // size is capped at 50 MiB (52428800 bytes). Because "HTTP" has already been
                    // consumed, a reply of "HTTP/1.1 500 KO" arrives as "/1.1 500 KO". It still
                    // matches "500 KO" below and ends with "no SSL connection".
                    if (headerStream[0] == 'H'
                            && headerStream[1] == 'T'
                            && headerStream[2] == 'T'
                            && headerStream[3] == 'P') {
                        // plain HTTP reply: read the status line
                        response = readLine(tempInStream);
                    } else {
                        int responseLength = bytesToInt(headerStream);
                        if (responseLength > 50 * 1024 * 1024) {
                            socket.close();
                            return new ConnectResult(null, "request error");
                        }
                        byte[] responseBytes = new byte[responseLength];
                        int n = 0;
                        do {
                            final int count = tempInStream.read(responseBytes, n, responseLength - n);

                            if (count < 0)
                                break;

                            n += count;
                        } while (n < responseLength);

                        response = new String(responseBytes);
                    }

                    if (response.contains("500 KO")) {
                        socket.close();
                        return new ConnectResult(null, "no SSL connection");
                    }

                    // Wraps the connected socket in TLS with autoClose false, so closing the TLS
                    // layer does not close the plain socket underneath. After the handshake the
                    // peer's certificate name is checked with TrustAllSocketFactory.checkHostname
                    // before the socket is replaced.
                    if (params.useTls && tlsConnected == false) {
                        SSLSocketFactory factory = TrustAllSocketFactory.create();
                        SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, params.host, socket.getPort(), false);
                        sslSocket.setUseClientMode(true);
                        sslSocket.startHandshake();
                        TrustAllSocketFactory.checkHostname(sslSocket, params.host);
                        socket = sslSocket;
                    }
                }
            }
            catch (final SSLException e) {
                Log.e(TAG,"SSL exception "+e.toString());
                e.printStackTrace();
                return new ConnectResult(null, "ssl exception");
            }
            catch (final IOException e) {
                Log.e(TAG,"Unable to connect"+e.toString());
                e.printStackTrace();
                return new ConnectResult(null, "unable to connect");
            }
            catch (final Throwable e) {
                Log.e(TAG,"Error trying to connect"+e.toString());
                e.printStackTrace();
                return new ConnectResult(null, "error connecting");
            }
        }

        // Camera connections send "Talvavan Basic <base64>", and all others send "Talvavan
        // CR_A_B64..." from buildAuthorization. An empty or null username gives an empty value,
        // and the header is then left out.
        String basicAuth = connection_type.equals("camera") ? buildBasicAuth(params.username, params.password) : buildAuthorization(params.username, params.password);

        // CameraWanted, Reply-Type and WantCtx appear only when set. The static protocolVersion is
        // read now, so a 505 downgrade applies to the next connection.
        httpData =
                params.method + " " + params.path + " HTTP/1.1\r\n" +
                        "User-Agent: " + params.userAgent + "\r\n" +
                        (params.cameraWanted.isEmpty() ? "" : "CameraWanted: " + params.cameraWanted + "\r\n") +
                        "Host: " + getHostname(params.hostHeader) + "\r\n" +
                        "Protocol: " + protocolVersion + "\r\n" +
                        "Server-Request: " + params.serverRequest + "\r\n" +
                        (params.replyType.isEmpty() ? "" : "Reply-Type: " + params.replyType + "\r\n") +
                        (params.wantContext ? "WantCtx: true\r\n" : "") +
                        "Device-ID: " + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "\r\n" +
                        "App-Version: " + 44001L + "\r\n" +
                        "Device-Info: " +
                        Build.MANUFACTURER + "-" +
                        Build.MODEL + "-" +
                        Build.DEVICE + "-" +
                        Build.BRAND + "-" +
                        Build.PRODUCT + "-" +
                        Build.VERSION.RELEASE + "-" +
                        Build.VERSION.SDK_INT + "\r\n" +
                        (basicAuth.isEmpty() ? "" : "Authorization: Talvavan " + basicAuth + "\r\n");

        if (location != null) {
            httpData +=
                    "Location: " +
                            Location.convert(location.getLatitude(), Location.FORMAT_DEGREES) + "," +
                            Location.convert(location.getLongitude(), Location.FORMAT_DEGREES);
        }
        httpData +=
                "\r\n\r\n";

        try {
            // The 30-second read timeout stays on the returned socket. Both loops depend on its
            // SocketTimeoutException to know when to send or resend their request.
            socket.setSoTimeout(30000);
            socket.setTcpNoDelay(true);
            OutputStream tempOutStream = socket.getOutputStream();
            tempOutStream.write(httpData.getBytes());
        }
        catch (final SSLException e) {
            Log.e(TAG,"SSL exception "+e.toString());
            e.printStackTrace();
            return new ConnectResult(null, "ssl exception");
        }
        catch (final Throwable e) {
            Log.e(TAG,"Error trying to connect");
            e.printStackTrace();
            return new ConnectResult(null, "request error");
        }

        return new ConnectResult(socket, "ok");
    }

    /**
     * Builds a notification in a per-category channel on Android O and later, numbered with
     * pendingAlertCount when that is positive. Tapping it opens AlertListActivity with its parent
     * stack. It posts the notification only when notify is true, and returns it either way so
     * onStartCommand can hand it to startForeground without posting it twice. The "Alerts"
     * category uses id 1338; every other category uses 1337.
     */
    private Notification buildNotification(String title, String notificationMessage, String notificationBigMessage, String category, boolean notify) {

        Notification notification;
        Intent notificationIntent;
        PendingIntent pendingIntent;

        String key = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            key = createNotificationChannel(this, category);
        int notificationId = 1337;
        if (category == "Alerts")
            notificationId = 1338;

        NotificationCompat.Builder builder=new NotificationCompat.Builder(this, key)
                .setSmallIcon(2131230908)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationBigMessage))
                .setContentText(notificationMessage);
        if (pendingAlertCount > 0)
            builder.setNumber(pendingAlertCount);

        // FLAG_IMMUTABLE is added from Android M onward. FLAG_UPDATE_CURRENT replaces the extras
        // of the pending intent that already exists for request code 0.
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags = PendingIntent.FLAG_IMMUTABLE;

        notificationIntent = new Intent(this, AlertListActivity.class);

        final TaskStackBuilder stackBuilder;
        stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(AlertListActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | flags);

        builder.setContentIntent(pendingIntent);

        notification = builder.build();

        if (notify) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, builder.build());
        }

        return notification;
    }

    /**
     * Uses the connection category and id 1337, the same id passed to startForeground, so each
     * connection update replaces the foreground notification's text.
     */
    private Notification showConnectionNotification(String title, String notificationMessage, boolean notify) {
        return buildNotification(title, notificationMessage, notificationMessage, "Connection service", notify);
    }

    /**
     * A failed engine start drops tts, so notifyAlert plays the ringtone instead of speaking.
     */
    private void onTtsInit(int status) {
		if (status != TextToSpeech.SUCCESS)
			tts = null;
	}

	/**
	 * Returns " host:port" with a leading space, for example " server:8080", or "Remote Relay
	 * [<id>]" in relay mode. Callers append it after a resource string.
	 */
	public String getNotificationText() {
		String text = String.format(" %s:%d", serverAddress, httpPort);
        if (useConnectionService) {
            text = "Remote Relay [" + serverId + "]";
		}
		return text;
	}

	/**
	 * Copies the preferences into the fields and returns true when any setting that shapes the
	 * connection or the filters changed: address, either port, camera filter, type filter,
	 * direction, server id, requireContext or overlay mode. Notification settings such as sound,
	 * speech, auto-open and lateness are read for each alert, so they take effect without a
	 * restart. A non-numeric http_port or direction_filter throws NumberFormatException.
	 */
	private boolean reloadSettings() {
		String oldServerAddress = serverAddress;
		int oldHttpPort = httpPort;
		int oldAlertPort = alertPort;
		String oldGatesFilter = gatesFilter;
        String oldTypesFilter = typesFilter;
		int oldDirectionFilter = directionFilter;
		String oldServerId = serverId;
		boolean oldRequireContext = requireContext;
        boolean oldContextOverlayOcrCrop = contextOverlayOcrCrop;

		final SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(this);

		// Both ports start from http_port. In relay mode only alertPort is overwritten below, so
		// httpPort keeps the preference value.
		httpPort= alertPort= Integer.parseInt(preferences.getString("http_port", "8080"));
        username = UserSession.getUserName();
        password = UserSession.getAuthToken();
		serverAddress= preferences.getString("server_address", "").trim();
        isDomainUser = preferences.getBoolean("is_domain_user", false);
        useConnectionService = preferences.getBoolean("use_connection_service", false);
        useHttps = preferences.getBoolean("use_https", false);
        // The current id is the default, so a missing preference keeps the last known id.
        serverId = preferences.getString("server_id", serverId).trim();
        connectionType = preferences.getString("connection_type", "cps");

        // An invalid id is reported here but does not stop the settings from loading; AlertLoop
        // refuses to connect with it later.
        if (useConnectionService) {
            if (!isValidServerId(serverId))
				notifyIncorrectServerId();
            // The connection service requires TLS unless connecting to a camera
            if (!connectionType.equals("camera"))
                useHttps = true;
            // Replace alert server info with connection service ones
            serverAddress = "cps-" + serverId + ".relay.example";
            alertPort = 8999;
        }

		autoOpen = preferences.getBoolean("auto_open", true);
		ignoreLateAlertTime = Long.parseLong(preferences.getString("ignore_late_alert_time", "-1"));
		gatesFilter= preferences.getString("gates_filter", "*").trim();
        typesFilter= preferences.getString("types_filter", "*").trim();
		directionFilter= Integer.parseInt(preferences.getString("direction_filter", "-1"));
		// An empty filter is stored as "*", so the filter checks only need to recognise one form
		// for "accept all".
		if (gatesFilter.isEmpty())
			gatesFilter = "*";
        if (typesFilter.isEmpty())
            typesFilter = "*";

		ringtoneUri = preferences.getString("notifications_new_alert_ringtone", "").trim();
		ttsEnabled = preferences.getBoolean("notifications_new_alert_tts",false);
		ttsSpeakNato = preferences.getBoolean("notifications_new_alert_tts_speak_nato",false);
		vibrateOnAlert = preferences.getBoolean("notifications_new_alert_vibrate",true);
		pauseOnOpen = preferences.getBoolean("notifications_pause_on_open", true);
		requireContext = preferences.getBoolean("require_context", false);
        contextOverlayOcrCrop = preferences.getBoolean("context_overlay_ocr_crop", true);

		sendAnonymousStats = preferences.getBoolean("send_anonymous_stats", true);

		if (!oldServerAddress.equals(serverAddress) ||
				oldHttpPort != httpPort ||
				oldAlertPort != alertPort ||
				!oldGatesFilter.equals(gatesFilter) ||
                !oldTypesFilter.equals(typesFilter) ||
				!oldServerId.equals(serverId) ||
				directionFilter != oldDirectionFilter ||
				requireContext != oldRequireContext ||
                contextOverlayOcrCrop != oldContextOverlayOcrCrop)
			return true;

		return false;
	}

	public void broadcastNewAlert() {
		final Intent intent = new Intent("com.talvavan.raltenix.AlertService.NEW_ALERT_RECEIVED");
		broadcaster.sendBroadcast(intent);
	}

	public void broadcastConnected(boolean connected) {
		final Intent intent = new Intent("com.talvavan.raltenix.AlertService.SERVICE_CONNECTED");
		intent.putExtra("connected", connected);
		broadcaster.sendBroadcast(intent);
	}

	public void broadcastMessages() {
		final Intent intent = new Intent("com.talvavan.raltenix.AlertService.BROADCAST_MESSAGES_NOTIFY");
		broadcaster.sendBroadcast(intent);
	}

    /**
     * Sends one of four string resource ids: no socket, socket not connected, live stream, or
     * connected but not live yet. totalAlerts is sent with it. The order of the checks matters,
     * because alertsLive is tested only once a connected socket exists.
     */
    public void broadcastServiceStatus() {
        final Intent intent = new Intent("com.talvavan.raltenix.AlertService.SERVICE_STATUS_NOTIFY");

        int status;

        if (alertSocket == null)
            status = 2131820859;
        else if (alertSocket.isConnected() == false)
            status = 2131820628;
        else if (alertsLive)
            status = 2131820627;
        else
            status = 2131820904;

        intent.putExtra("status", status);
        intent.putExtra("total_alerts", totalAlerts);
        broadcaster.sendBroadcast(intent);
    }

	public void broadcastAlertUpdate(int alertId, String alertInfo) {
		final Intent intent = new Intent("com.talvavan.raltenix.AlertService.ALERT_UPDATE_RECEIVED");
		intent.putExtra("alert_id", alertId);
		intent.putExtra("alert_info", alertInfo);
		broadcaster.sendBroadcast(intent);
	}

    /**
     * Joins the toString of each element with sep, for example ["A","B","1"] with ' ' gives "A B
     * 1". A null array gives an empty string, and a null element throws NullPointerException.
     */
    public String joinWithSeparator(Object[] values, char sep) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; values != null && i < values.length; i++) {
            builder.append(values[i].toString());
            if (i < values.length - 1)
                builder.append(sep);
        }
        return builder.toString();
    }

	/**
	 * Vibrates for one second if enabled. It then speaks the category label and plate when speech
	 * is enabled and the engine is available, and otherwise plays the configured ringtone. Any
	 * failure, such as a missing vibrator service, is logged and the rest of the alert is skipped.
	 */
	public void notifyAlert(String plate, String alertType) {
		try {

			// Vibrate
			if (vibrateOnAlert) {
                Vibrator vibrator;
                // From Android S onward the vibrator comes from VibratorManager; older versions
                // use the deprecated VIBRATOR_SERVICE lookup.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    vibrator = vibratorManager.getDefaultVibrator();
                } else {
                    //noinspection deprecation
                    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                }
				vibrator.vibrate(1000);
            }

			// Speech or ringtone
			if (ttsEnabled && tts != null)
			{
				String title = AlertCategories.getLabel(getApplicationContext(), alertType);
                // Splits the plate into single characters, so "AB12" becomes A, B, 1, 2. With NATO
                // mode on, each upper-case letter is replaced by its entry in
                // AlertCategories.phoneticAlphabet, while digits and lower-case letters stay as
                // they are. Joining with spaces makes the engine read each character on its own.
                List<String> plateLetters = Arrays.asList(plate.split(""));
				if (ttsSpeakNato) {
                    for (int i = 0; i < plateLetters.size(); ++i) {
						if (!plateLetters.get(i).isEmpty() && plateLetters.get(i).charAt(0) >= 'A' && plateLetters.get(i).charAt(0) <= 'Z')
                            plateLetters.set(i, (String) AlertCategories.phoneticAlphabet.get(plateLetters.get(i)));
					}
				}
				speak(title+" per il veicolo con targa " + joinWithSeparator(plateLetters.toArray(), ' '));
			} else {
				Uri uri;
				try {
					// The default notification sound is used only when parsing throws. A parsed
					// URI that resolves to no ringtone plays nothing.
					uri = Uri.parse(ringtoneUri);
				}
				catch (final Throwable e) {
					uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				}
				Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
				if (ringtone != null)
					ringtone.play();
			}
		} catch (final Throwable e) {
            e.printStackTrace();
			Log.e(getClass().getSimpleName(), "Error in notifying alert",e);
		}
	}

    /**
     * Each notify method updates the foreground notification with a fixed message and broadcasts a
     * matching action, so the UI can show the reason the connection stopped.
     */
    public void notifyConnectivityUnavailable() {
        showConnectionNotification(getResources().getString(2131820864), getResources().getString(2131820630), true);
        final Intent intent = new Intent("com.talvavan.raltenix.AlertService.CONNECTIVITY_UNAVAILABLE");
        broadcaster.sendBroadcast(intent);
    }

    public void notifyForbidden() {
        showConnectionNotification(getResources().getString(2131820864), getResources().getString(2131820662), true);
        final Intent intent = new Intent("com.talvavan.raltenix.AlertService.FORBIDDEN_RECEIVED");
        broadcaster.sendBroadcast(intent);
    }

    public void notifySslNotAllowed() {
        showConnectionNotification(getResources().getString(2131820864), getResources().getString(2131820871), true);
        final Intent intent = new Intent("com.talvavan.raltenix.AlertService.SSL_NOT_ALLOWED_RECEIVED");
        broadcaster.sendBroadcast(intent);
    }

    public void notifyNotAuthorized() {
        showConnectionNotification(getResources().getString(2131820864), getResources().getString(2131820587), true);
        final Intent intent = new Intent("com.talvavan.raltenix.AlertService.NOT_AUTHORIZED_RECEIVED");
        broadcaster.sendBroadcast(intent);
    }

	public void notifySecureConnectionError() {
		showConnectionNotification(getResources().getString(2131820864), getResources().getString(2131820852), true);
		final Intent intent = new Intent("com.talvavan.raltenix.AlertService.SECURE_CONNECTION_ERROR");
		broadcaster.sendBroadcast(intent);
	}

    public void notifyIncorrectServerId() {
        showConnectionNotification(getResources().getString(2131820864), getResources().getString(2131820669), true);
        final Intent intent = new Intent("com.talvavan.raltenix.AlertService.INCORRECT_SERVER_ID");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Passes the raw JSON text of a log frame, or a VPN status object, to listeners under the
     * "log" extra.
     */
    public void notifyLogInfo(String jsonData) {
        final Intent intent = new Intent("com.talvavan.raltenix.AlertService.LOG_INFO_NOTIFY");
        intent.putExtra("log", jsonData);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The authType passed here matches neither "basic" nor "digest". The first request therefore
     * goes without credentials unless isDomainUser is set, and the server's 401 challenge decides
     * which scheme the retry uses.
     */
    public static HttpResponse getUrl(Context context, String uri, String username, String password) {
        return getUrlWithAuth(context, uri, username, password, "minchia", "", "", "", "", false);
    }

    public static HttpResponse getUrlWithFlag(Context context, String uri, String username, String password, boolean binary) {
        return getUrlWithAuth(context, uri, username, password, "minchia", "", "", "", "", binary);
    }

    public static HttpResponse getUrlWithAuth(Context context, String uri, String username, String password,
                                   String authType, String nonce, String cnonce, String realm, String opaque, boolean binary) {
        return sendHttpRequest(context, uri, "GET", username, password, authType, nonce, cnonce, realm, opaque, null, null, binary);
    }

    /**
     * Builds a connection, without opening it, to the configured server, or to the relay web host
     * on port 8999 in relay mode. It also refreshes the static serverId and isDomainUser from the
     * preferences. Returns null if the URL cannot be built or opened.
     */
    public static HttpURLConnection openHttpConnection(Context context, String urlPath){
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useConnectionService= preferences.getBoolean("use_connection_service", false);
        boolean useHttps = preferences.getBoolean("use_https", false);
        String httpPort= preferences.getString("http_port", "8080");
        String serverAddress= preferences.getString("server_address", "").trim();
        String connectionType = preferences.getString("connection_type", "cps");
        isDomainUser = preferences.getBoolean("is_domain_user", false);
        if (useConnectionService) {
            // The connection service requires TLS unless connecting to a camera
            if (!connectionType.equals("camera"))
                useHttps = true;
            serverId = preferences.getString("server_id", serverId).trim();
            serverAddress = "web" + "cps-" + serverId + ".relay.example";
            httpPort = String.format("%d",8999);
        }
        String prefix;
        prefix = useHttps ? "https" : "http";

        final String uri= prefix + "://" + serverAddress + ":" + httpPort + urlPath;

        HttpURLConnection urlConnection;
        try {
            URL url = new URL(uri);
            urlConnection = (HttpURLConnection) url.openConnection();
            if (urlConnection instanceof HttpsURLConnection) {
                if (useHttps) {
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(TrustAllSocketFactory.create());
                    ((HttpsURLConnection) urlConnection).setHostnameVerifier(new TrustAllSocketFactory.AcceptAllHostnameVerifier());
                }
            }
        }
        catch (Throwable e) {
            Log.e("AlertService","Unable to open HTTP request "+urlPath);
            e.printStackTrace();
            return null;
        }
        return urlConnection;
    }

    /**
     * Reads the net.hostname system property through Build's non-public getString method. Any
     * reflection failure, or a null result whose toString throws, returns defValue.
     */
    public static String getHostname(String defValue) {
        try {
            Method get = Build.class.getDeclaredMethod("getString", String.class);
            get.setAccessible(true);

            return get.invoke(null, "net.hostname").toString();
        } catch (Exception ex) {
            return defValue;
        }
    }

    /**
     * Fills serverVersion lazily through fetchServerId. In relay mode that call does not query the
     * server, so the version stays empty and MessagesLoader treats it as 0.
     */
    public static String getServerVersion(Context context) {
        if (serverVersion.isEmpty()) {
            fetchServerId(context);
        }
        return serverVersion;
    }

    /**
     * In relay mode it returns the configured id without any network call. Otherwise it queries
     * uptime.cgi without credentials and stores LICENSEID and VERSION in the static fields, then
     * sets the eight service flags, each defaulting to true. It falls back to resetServices when
     * services or serverstatus are missing or the request fails. An unparseable reply makes json
     * null, and the resulting NullPointerException is caught the same way.
     */
    public static String fetchServerId(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useConnectionService= preferences.getBoolean("use_connection_service", false);
        if (useConnectionService)
            return preferences.getString("server_id", "").trim();
        boolean useHttps = preferences.getBoolean("use_https", false);
        String httpPort = preferences.getString("http_port", "8080");
        String serverAddress = preferences.getString("server_address", "").trim();
        isDomainUser = preferences.getBoolean("is_domain_user", false);
        // Without an address or port there is nothing to query, so the last known static id is
        // returned.
        if (serverAddress.isEmpty() || httpPort.isEmpty())
            return serverId;
        try {
            final String uriJson = (useHttps ? "https" : "http") + "://" + serverAddress + ":" + httpPort + "/uptime.cgi?MODE=JSON";
            JSONObject json = requestJson(context, uriJson, "", "");
            JSONObject serverStatus = json.optJSONObject("serverstatus");

            if (serverStatus != null) {
                serverId = serverStatus.getString("LICENSEID");
                serverVersion = serverStatus.getString("VERSION");

                JSONObject services = serverStatus.optJSONObject("services");
                if (services != null) {
                    AlertCategories.setFlag("ania", services.optBoolean("ania", true));
                    AlertCategories.setFlag("dtt0", services.optBoolean("dtt0", true));
                    AlertCategories.setFlag("dtt1", services.optBoolean("dtt1", true));
                    AlertCategories.setFlag("dtt2", services.optBoolean("dtt2", true));
                    AlertCategories.setFlag("dtt3", services.optBoolean("dtt3", true));
                    AlertCategories.setFlag("local_list", services.optBoolean("local_list", true));
                    AlertCategories.setFlag("mininterno", services.optBoolean("mininterno", true));
                    AlertCategories.setFlag("scntt", services.optBoolean("scntt", true));
                }
                else {
                    AlertCategories.resetServices();
                }
            } else {
                Log.w(TAG, "Unable to query server informations");
                AlertCategories.resetServices();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AlertCategories.resetServices();
        }
        return serverId;
    }

    /**
     * Returns one GateInfo per camera entry, marked online when its status is "online" or absent,
     * or null when nothing was collected. An error reply becomes two offline entries, "error" and
     * the message text, so callers can show the reason. Entries without "text" are logged and
     * skipped.
     */
    public static GateInfo[] fetchGatesList(Context context) {
        final SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
        boolean useConnectionService= preferences.getBoolean("use_connection_service", false);
        boolean useHttps = preferences.getBoolean("use_https", false);
        String httpPort= preferences.getString("http_port", "8080");
        String serverAddress= preferences.getString("server_address", "").trim();
        isDomainUser = preferences.getBoolean("is_domain_user", false);
        String username = UserSession.getUserName();
        String password = UserSession.getAuthToken();
        String conntype = preferences.getString("connection_type", "cps");
        if (useConnectionService) {
            // The connection service requires TLS unless connecting to a camera
            if (!conntype.equals("camera"))
                useHttps = true;
            serverId = preferences.getString("server_id", serverId).trim();
            serverAddress = "cps-" + serverId + ".relay.example";
            httpPort = String.format("%d",8999);
        }
        ArrayList<GateInfo> items = new ArrayList<GateInfo>();
        try {
            final String uri = (useHttps ? "https" : "http") + "://" + serverAddress + ":" + httpPort + "/gates_list.cgi";
            JSONObject response = requestJson(context, uri, username, password);
            JSONArray gatesJson = response.optJSONArray("gates");
            if (gatesJson != null) {
                for (int i = 0; i < gatesJson.length(); ++i) {
                    try {
                        JSONObject gateJson = gatesJson.getJSONObject(i);
                        String name = gateJson.getString("text");
                        boolean available = gateJson.optString("status", "online").equals("online");
                        items.add(new GateInfo(name, available));
                    }
                    catch (Exception mex) {
                        Log.e("Error", mex.getMessage());
                    }
                }
            }
            else {
                String errorMessage = response.optString("error", "unknown error");
                items.add(new GateInfo("error", false));
                items.add(new GateInfo(errorMessage, false));
            }
        }
        catch (Exception ex) {
            Log.e("Error", ex.getMessage());
        }
        return items.isEmpty() ? null : items.toArray(new GateInfo[items.size()]);
    }

    /**
     * Builds the request text that the loops send over an already open socket, always as POST
     * /dummy.cgi. It differs from openConnection's header block in that it always includes an
     * Authorization line, even when the hash is empty, it uses the static serverId, it prefixes
     * Device-Info with "ANDROID/", and it adds location accuracy. "alerts", "live" and "logs" ask
     * for JSON replies, while "http" and unknown types do not.
     */
    public static String buildRequest(Context context, String type, String username, String password, String cameraWanted) {
        String userAgent;
        String replyType = "Reply-Type: JSON\r\n";
        String hostId = "RalteNix-Alerts";
        String extraHeader = "";
        switch (type) {
            case "alerts":
                userAgent = "TALVAVAN-ALERTS-SERVICE";
                break;
            case "http":
                userAgent = "ANDROID-HTTP-REQUEST";
                replyType = "";
                break;
            case "live":
                userAgent = "TALVAVAN-LIVE-SERVICE";
                break;
            case "logs":
                userAgent = "TALVAVAN-LOGS-SERVICE";
                hostId = "RalteNix-Logs";
                break;
            default:
                userAgent = "ANDROID-ALERTS-SERVICE";
                replyType = "";
                break;
        }

        String hash = buildAuthorization(username, password);

        final Location location = LocationTracker.getLastLocation(context);

        if (!cameraWanted.isEmpty())
            extraHeader = "CameraWanted: " + cameraWanted + "\r\n";

        String httpData =
                "POST /dummy.cgi HTTP/1.1\r\n" +
                        "User-Agent: " + userAgent + "\r\n" +
                        extraHeader +
                        "Host: " + getHostname(hostId) + "\r\n" +
                        "Protocol: " + protocolVersion + "\r\n" +
                        "Server-Request: " + serverId + "\r\n" +
                        replyType +
                        "Device-ID: " + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "\r\n" +
                        "App-Version: " + 44001L + "\r\n" +
                        "Device-Info: ANDROID/" +
                        Build.MANUFACTURER + "-" +
                        Build.MODEL + "-" +
                        Build.DEVICE + "-" +
                        Build.BRAND + "-" +
                        Build.PRODUCT + "-" +
                        Build.VERSION.RELEASE + "-" +
                        Build.VERSION.SDK_INT + "\r\n" +
                        "Authorization: Talvavan " + hash + "\r\n";

        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            float accuracy = location.getAccuracy();
            // Locale.ROOT keeps a dot as the decimal separator on every device. For example,
            // latitude 45.1234567, longitude 9.7654321 and accuracy 12.5 give "Location:
            // 45.1234567,9.7654321,12.50".
            httpData += String.format(Locale.ROOT, "Location: %.7f,%.7f,%.2f\r\n", latitude, longitude, accuracy);
        }

        httpData += "\r\n\r\n";
        return httpData;
    }

    /**
     * Turns a GET result into JSON. A 200 uses the body. A 401 uses the body or
     * authentication_failed. Code -1 becomes invalid_json and 501 becomes unsupported_service. A
     * null response or any other code, such as 404 or 500, becomes unknown_error. It returns null
     * when the chosen text does not parse, including a 200 whose text is null, so callers must
     * check for null.
     */
    public static JSONObject requestJson(Context context, String uri, String login, String password) {
        HttpResponse response = getUrl(context, uri, login, password);
        String jsonText = "{\"error\":\"unknown_error\"}";
        if (response != null) {
            switch (response.code) {
                case -1:
                    jsonText = "{\"error\":\"invalid_json\"}";
                    break;
                case 200:
                    jsonText = response.text;
                    break;
                case 401:
                    jsonText = response.text == null || response.text.isEmpty() ? "{\"error\":\"authentication_failed\"}" : response.text;
                    break;
                case 501:
                    jsonText = "{\"error\":\"unsupported_service\"}";
                    break;
            }
        }
        JSONObject jsonObjRecv = null;
        try {
            jsonObjRecv = new JSONObject(jsonText);
        }
        catch (Exception e) {
            Log.e(TAG, "getJSON error: " + e.toString());
        }
        return jsonObjRecv;
    }

    /**
     * Returns "Basic " plus the base64 of "login:password" on a single line, or an empty string
     * for a null or empty login, which makes openConnection leave out the header.
     */
    public static String buildBasicAuth(String login, String password) {
        if (login == null)
            return "";
        if (login.isEmpty())
            return "";

        try {
            byte[] auth = Base64.encode((login + ":" + password).getBytes(), Base64.NO_WRAP);
            return "Basic " + new String(auth);
        }
        catch (final Throwable e) {
            return "";
        }
    }

    /**
     * Encrypts "login:password@" plus the UTC time as fourteen digits (yyyyMMddHHmmss) with
     * AES-CBC and PKCS5 padding. The 32-byte key and 16-byte IV come from BackgroundTask.deriveKey
     * with MD5 and 2000 rounds. The result is "CR_A_B64" followed by base64 text on one line.
     * Because the timestamp changes, the value changes every second. A null or empty login, or any
     * crypto failure, gives an empty string.
     */
    public static String buildAuthorization(String login, String password) {
        if (login == null)
            return "";
        if (login.isEmpty())
            return "";

        try {
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ITALY);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            String utcDate = df.format(new Date());

            byte[] content = (login + ":" + password + "@" + utcDate).getBytes();
            byte[] key = "AUTH_KEY_PLACEHOLDER".getBytes();

            int keySize = 32;
            int ivSize = 16;
            int rounds = 2000;
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            byte[][] ret = BackgroundTask.deriveKey(keySize, ivSize, md5Digest, null, key, rounds);

            SecretKeySpec skeySpec = new SecretKeySpec(ret[0], "AES");
            IvParameterSpec iv = new IvParameterSpec(ret[1]);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            byte[] encrypted = cipher.doFinal(content);

            return "CR_" + "AES".charAt(0) + "_B64" + new String(Base64.encode(encrypted, Base64.NO_WRAP));
        }
        catch (final Throwable e) {
            e.printStackTrace();
            Log.e("Auth encoder", "error encrypting authorization", e);
            return "";
        }
    }

    /**
     * From Android M onward it requires an active network that reports Wi-Fi, cellular, Ethernet,
     * Bluetooth or VPN transport. Older versions only check that the active NetworkInfo is
     * connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network nw = cm.getActiveNetwork();
            if (nw == null)
                return false;
            NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
            return actNw != null &&
                    (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                            actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ||
                            actNw.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
        } else {
            NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
    }

    /**
     * With checkFull off, it returns true without checking anything. Otherwise it needs a local
     * network and then a 204 reply with zero length from the public generate_204 endpoint. The
     * connect timeout is 1.5 seconds, and any IOException counts as no internet.
     */
    public static boolean isInternetAvailable(Context context, boolean checkFull) {
        if (!checkFull)
            return true;
        if (!isNetworkAvailable(context))
            return false;

        try {
            HttpURLConnection urlc = (HttpURLConnection) (new URL("https://clients3.google.com/generate_204")
                    .openConnection());
            urlc.setRequestProperty("User-Agent", "Android");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(1500);
            urlc.connect();
            return (urlc.getResponseCode() == 204 &&
                    urlc.getContentLength() == 0);
        } catch (IOException e) {
            Log.e(TAG, "Error checking internet connection", e);
        }
        return false;
    }

    /**
     * Holds one camera entry for display: its name and whether it is online.
     */
    public static class GateInfo {
        String name;
        boolean online;

        GateInfo(String name, boolean online) {
            this.name = name;
            this.online = online;
        }
    }

	/**
	 * Removes the first message whose key matches; a missing id changes nothing.
	 */
	static synchronized void removeMessage(String id) {
        for (int i = 0; i < messages.size(); ++i) {
            if (messages.get(i).key.equals(id)) {
                messages.remove(messages.get(i));
                break;
            }
        }
	}

	/**
	 * Returns new Message objects so callers can change the list and its items without touching
	 * the shared list. The Date inside each copy is still shared with the original.
	 */
	static synchronized ArrayList copyMessages() {
		ArrayList copy = new ArrayList();
        for (int i = 0; i < messages.size(); ++i)
            copy.add(new Message(messages.get(i)));
		return copy;
    }

	/**
	 * Swaps the whole list reference. Readers that already hold a copy keep the old contents.
	 */
	synchronized void setMessages(ArrayList m) {
		messages = m;
	}

    /**
     * code is -1 for transport failures. text is set in text mode and body in binary mode, and
     * either stays null when reading the body failed.
     */
    public static class HttpResponse {
        public int code;
        public String text;
        public byte[] body;
    }

    public static HttpResponse getPath(Context context, String urlPath) {
        return getPathWithFlag(context, urlPath, false);
    }

    /**
     * Resolves a server-relative path against the configured or relay address and requests it with
     * the session credentials. A "/" is inserted when the path lacks one, so "status.cgi" and
     * "/status.cgi" give the same URL, and an empty path adds nothing.
     */
    public static HttpResponse getPathWithFlag(Context context, String urlPath, boolean binary) {
        final SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
        boolean useConnectionService= preferences.getBoolean("use_connection_service", false);
        boolean useHttps = preferences.getBoolean("use_https", false);
        String httpPort= preferences.getString("http_port", "8080");
        String serverAddress= preferences.getString("server_address", "").trim();
        isDomainUser = preferences.getBoolean("is_domain_user", false);
        String username = UserSession.getUserName();
        String password = UserSession.getAuthToken();
        String conntype = preferences.getString("connection_type", "cps");
        if (useConnectionService) {
            // The connection service requires TLS unless connecting to a camera
            if (!conntype.equals("camera"))
                useHttps = true;
            serverId = preferences.getString("server_id", serverId).trim();
            serverAddress = "cps-" + serverId + ".relay.example";
            httpPort = String.format("%d",8999);
        }

        String separator = "";
        if (!urlPath.isEmpty() && !urlPath.startsWith("/"))
            separator = "/";

        final String uri = (useHttps ? "https" : "http") + "://" + serverAddress + ":" + httpPort + separator + urlPath;
        return getUrlWithFlag(context, uri, username, password, binary);
    }

    /**
     * Does nothing while AlertCategories reports the services as locked. Otherwise it queries
     * uptime.cgi with the session credentials. A reply that includes services sets all eight flags
     * and returns; here scntt defaults to false, unlike in fetchServerId. Any other result,
     * including an error or an unparseable reply, ends in resetServices.
     */
    public static void refreshServerStatus(Context context) {
        if (AlertCategories.areServicesLocked())
            return;
        final SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
        boolean useConnectionService= preferences.getBoolean("use_connection_service", false);
        boolean useHttps = preferences.getBoolean("use_https", false);
        String httpPort= preferences.getString("http_port", "8080");
        String serverAddress= preferences.getString("server_address", "").trim();
        isDomainUser = preferences.getBoolean("is_domain_user", false);
        String conntype = preferences.getString("connection_type", "cps");
        if (useConnectionService) {
            // The connection service requires TLS unless connecting to a camera
            if (!conntype.equals("camera"))
                useHttps = true;
            serverId = preferences.getString("server_id", serverId).trim();
            serverAddress = "cps-" + serverId + ".relay.example";
            httpPort = String.format("%d",8999);
        }
        // These two flags are cleared before the request, so they are never left enabled from an
        // earlier server while the query is running.
        AlertCategories.setFlag("dtt3", false);
        AlertCategories.setFlag("scntt", false);
        try {
            final String uriJson = (useHttps ? "https" : "http") + "://" + serverAddress + ":" + httpPort + "/uptime.cgi?MODE=JSON";
            String username = UserSession.getUserName();
            String password = UserSession.getAuthToken();
            JSONObject json = requestJson(context, uriJson, username, password);
            JSONObject serverStatus = json.optJSONObject("serverstatus");

            if (serverStatus != null) {
                serverId = serverStatus.getString("LICENSEID");
                serverVersion = serverStatus.getString("VERSION");

                JSONObject services = serverStatus.optJSONObject("services");
                if (services != null) {
                    AlertCategories.setFlag("ania", services.optBoolean("ania", true));
                    AlertCategories.setFlag("dtt0", services.optBoolean("dtt0", true));
                    AlertCategories.setFlag("dtt1", services.optBoolean("dtt1", true));
                    AlertCategories.setFlag("dtt2", services.optBoolean("dtt2", true));
                    AlertCategories.setFlag("dtt3", services.optBoolean("dtt3", true));
                    AlertCategories.setFlag("local_list", services.optBoolean("local_list", true));
                    AlertCategories.setFlag("mininterno", services.optBoolean("mininterno", true));
                    AlertCategories.setFlag("scntt", services.optBoolean("scntt", false));
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        AlertCategories.resetServices();
    }

    /**
     * Returns an empty token without any request for camera connections or the forced deprecated
     * system. An error reply is returned as its JSON text, so callers must tell a token apart from
     * an error object. A reply with no "token" gives an empty string, and a null reply throws into
     * the catch, which also gives an empty string.
     */
    public static String requestToken(Context context) {
        String token = "";
        try {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean force_deprecated_connection_system = preferences.getBoolean("force_deprecated_connection_system", false);
            String connection_type = preferences.getString("connection_type", "cps");

            if (connection_type.equals("camera") || force_deprecated_connection_system)
                return token;

            boolean useConnectionService = preferences.getBoolean("use_connection_service", false);
            boolean useHttps = preferences.getBoolean("use_https", false);
            String httpPort = preferences.getString("http_port", "8080");
            String serverAddress = preferences.getString("server_address", "").trim();
            isDomainUser = preferences.getBoolean("is_domain_user", false);
            if (useConnectionService) {
                // The connection service requires TLS unless connecting to a camera
                if (!connection_type.equals("camera"))
                    useHttps = true;
                serverId = preferences.getString("server_id", serverId).trim();
                serverAddress = "cps-" + serverId + ".relay.example";
                httpPort = String.format("%d", 8999);
            }

            final String uriJson = (useHttps ? "https" : "http") + "://" + serverAddress + ":" + httpPort + "/get_token";
            String username = UserSession.getUserName();
            String password = UserSession.getAuthToken();
            JSONObject json = requestJson(context, uriJson, username, password);
            if (json.has("error"))
                return json.toString();
            token = json.optString("token");
        }
        catch (Throwable e) {
            Log.e(TAG, "getToken error: " + e.toString());
        }
        return token;
    }

    /**
     * Queries /check_vpn with the session credentials and returns the parsed reply. This can be an
     * {"error":...} object or null, and the log loop forwards anything that is not null.
     */
    public static JSONObject checkVpn(Context context) {
        final SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
        boolean useConnectionService= preferences.getBoolean("use_connection_service", false);
        boolean useHttps = preferences.getBoolean("use_https", false);
        String httpPort= preferences.getString("http_port", "8080");
        String serverAddress= preferences.getString("server_address", "").trim();
        isDomainUser = preferences.getBoolean("is_domain_user", false);
        String username = UserSession.getUserName();
        String password = UserSession.getAuthToken();
        String conntype = preferences.getString("connection_type", "cps");
        if (useConnectionService) {
            // The connection service requires TLS unless connecting to a camera
            if (!conntype.equals("camera"))
                useHttps = true;
            serverId = preferences.getString("server_id", serverId).trim();
            serverAddress = "cps-" + serverId + ".relay.example";
            httpPort = String.format("%d",8999);
        }

        JSONObject response = null;
        try {
            final String uri = (useHttps ? "https" : "http") + "://" + serverAddress + ":" + httpPort + "/check_vpn";
            response = requestJson(context, uri, username, password);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return response;
    }

    /**
     * QUEUE_FLUSH drops any speech in progress, so a new alert interrupts the previous one. The
     * utterance id only needs to be a string; the service's hash code is used.
     */
    private void speak(String txt) {
		final String utteranceId= ""+hashCode();
		tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
	}

	/**
	 * Stops the threads before unregistering the receivers, so no receiver acts on a half-stopped
	 * service. All steps share one try block, so a failure in one skips the rest, while
	 * super.onDestroy still runs.
	 */
	@Override
	public void onDestroy() {
        UserSession.release("AlertsService/Destroy", getApplicationContext());
		try {
            LocationTracker.stop();
			shutdown();
			broadcaster.unregisterReceiver(audibleReceiver);
			broadcaster.unregisterReceiver(configReceiver);
			broadcaster.unregisterReceiver(statusReceiver);
			cpuWakeLock.release();
			if (tts != null) {
				tts.shutdown();
				tts= null;
			}
		} catch (final Throwable e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
		super.onDestroy();
	}

    /**
     * The channel id is the package name plus the category, giving one channel per category.
     * Calling this again with an existing id does not create a second channel. It is only reached
     * on Android O and later, where NotificationChannel exists.
     */
    String createNotificationChannel(Context context, String category) {
        String channelId = context.getPackageName() + category;
        NotificationChannel channel = new NotificationChannel(channelId,
                category,
                            NotificationManager.IMPORTANCE_HIGH);
            channel.setLightColor(Color.BLUE);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(channel);

        return channelId;
    }

    /**
     * The order of steps matters. broadcaster must exist before reloadSettings, which may call
     * notifyIncorrectServerId. startForeground uses the notification built without posting it. The
     * database and wake locks must be ready before startThreads lets the loops use them. A
     * repeated start command runs all the setup again, but startThreads does nothing while the
     * threads are running.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        UserSession.acquire("AlertService/Start");
        instance = this;
		// Clearing the per-camera history means the first alert after a start is never suppressed
		// as a duplicate.
		recentAlerts.clear();
		broadcaster = LocalBroadcastManager.getInstance(this);
		reloadSettings();

        startForeground(1337, showConnectionNotification(getResources().getString(2131820867), getResources().getString(2131820858) +" "+ getNotificationText(),false));

		database= new AlertDatabase(getApplicationContext());
		database.open();

		PowerManager pm= (PowerManager) getSystemService(POWER_SERVICE);
		cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RalteNix:AlertServiceWL");
		// Acquired without a timeout and held until onDestroy releases it, so the CPU stays awake
		// for the socket loops.
		cpuWakeLock.acquire();
		alertWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.PARTIAL_WAKE_LOCK, "RalteNix:AlertServiceWLA");

		pendingAlertCount= 0;

		statusReceiver= new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent i) {
				broadcastServiceStatus();
			}
		};
		// Lets any screen ask for the current status; the reply comes through
		// SERVICE_STATUS_NOTIFY.
		broadcaster.registerReceiver(statusReceiver, new IntentFilter("com.talvavan.raltenix.AlertService.SERVICE_STATUS_REQUEST"));

		configReceiver= new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent i) {
				// Posted, so that it runs after the main screen's receiver has logged the session in again
				new Handler(Looper.getMainLooper()).post(() -> {
					// stop() clears instance, so it is restored before startThreads, whose guard
					// returns early when instance is null. The restart happens only while running
					// and only when reloadSettings reports a relevant change.
					if (running && reloadSettings()) {
						Log.i(TAG, "Config changed - service restart");
						stop();
						instance = AlertService.this;
						startThreads();
					}
				});
			}
		};
		broadcaster.registerReceiver(configReceiver, new IntentFilter("com.talvavan.raltenix.AlertService.SERVICE_CONFIG_CHANGED"));

		try {
			// The engine starts asynchronously. onTtsInit later clears tts if the start failed,
			// and a constructor exception leaves tts null, which makes notifyAlert fall back to
			// the ringtone.
			tts= new TextToSpeech(this, new TextToSpeech.OnInitListener() {

                @Override
                public void onInit(int status) {
                    onTtsInit(status);
                }
            });
		}
		catch (final Throwable ignored) {
            tts = null;
        }

		// Replays the vibration and the sound or speech for a plate and list type named in the
		// broadcast extras; it is ignored while the threads are stopped.
		audibleReceiver= new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (!running)
					return;
				String plate =intent.getStringExtra("carplate");
				String listType =intent.getStringExtra("LIST_TYPE");
				notifyAlert(plate, listType);
			}
		};
		broadcaster.registerReceiver(audibleReceiver, new IntentFilter("com.talvavan.raltenix.AlertService.AUDIBLE_NOTIFY"));

        // Check location permissions
        if (checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationTracker.start(this, this);
        }

        startThreads();

		// START_STICKY asks the system to recreate the service after it is killed, and
		// onStartCommand then runs the whole setup again.
		return START_STICKY;
	}

}

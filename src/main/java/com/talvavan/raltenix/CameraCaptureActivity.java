/*
 * Lets the user pick a request type and photograph it with the legacy Camera API, then hands both
 * the full photo and a crop around the overlay's centre to OCRResultsActivity. Setup runs from
 * onResume and from a one-shot global layout listener, because initCamera needs the preview
 * container's measured size and returns early until layout gives it one. Pressing capture stores
 * the chosen type code, and for plate types a plate value and category, in fields. Then
 * takePicture's JPEG callback, or a bundled fallback image, goes to SaveImageTask, which rotates,
 * writes, crops, tags GPS data and opens the results screen. onPause releases the preview,
 * overlay, orientation listener and camera so the next onResume rebuilds them.
 */
package com.talvavan.raltenix;

import android.preference.PreferenceManager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.raltenix.support.AlertCategories;
import app.raltenix.support.BackgroundTask;
import app.raltenix.support.CameraPreview;

public class CameraCaptureActivity extends Activity {

	private static final String TAG = "CameraCaptureActivity";

	CameraPreview previewView = null;
	OverlayView overlayView = null;
	FrameLayout previewContainer = null;
	private Camera camera = null;
	/**
	 * Type code read from the spinner at capture time, sent to the results screen as request_type
	 * and saved as the default for the next visit.
	 */
	String visuraType = "";
	Camera.Size previewSize = null;
	/**
	 * Set together with requestCategory only for the dtt4 and dtt5 types; for other types both
	 * keep whatever they held before, which is null on a first capture.
	 */
	String plateValue;
	String requestCategory;
	/**
	 * Copied from the launching intent in onCreate and passed on unchanged to the results screen.
	 */
	String authInfo;
	String serverAddress;
	int httpPort;
	private String dataDir;
	OrientationEventListener orientationListener;
	
	/**
	 * Read from the camera_rotate preference; when true, every saved picture is turned 180 degrees
	 * whatever the screen rotation.
	 */
	public static boolean rotateImage = false;

	/**
	 * Filtered codes, names and labels, appended together so one spinner position indexes the same
	 * entry in all three.
	 */
	final ArrayList<String> typeNameList = new ArrayList<String>();
	final ArrayList<String> typeCodeList = new ArrayList<String>();
	final ArrayList<String> typeLabelList = new ArrayList<String>();
	/**
	 * Full resource arrays, rebuilt on every onCreate; plateOptions is indexed by the plate
	 * spinner's selected position.
	 */
	static List<String> typeNames;
	static List<String> typeLabels;
	static List<String> typeCodes;
	static List<String> plateOptions;
	static List<String> extraOptions;

	/** Save the exif location of the picture */
	private void saveExifLocation(File f, Location loc) {
		try {
			// ExifInterface reads the JPEG already written to f, and nothing changes on disk until
			// saveAttributes rewrites the file; errors are only printed, so the picture is still
			// used without GPS tags.
			ExifInterface exif = new ExifInterface(f.getAbsolutePath());

			double latitude = loc.getLatitude();
			double longitude = loc.getLongitude();

			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifCoordinate(latitude));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifCoordinate(longitude));

			// toExifCoordinate drops the sign, so the hemisphere lives only in the REF tags; an
			// exact zero counts as south here and as west below.
			if (latitude > 0)
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
			else
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");

			if (longitude > 0)
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
			else
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");

			exif.saveAttributes();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Convert a coordinate to exif coordinate */
	private String toExifCoordinate(double coordinate) {
		// Example: -12.3456 becomes 12.3456, giving degrees 12 and minutes floor(0.3456*60)=20.
		// The seconds part is (12.3456-12.33333)*3,600,000, about 44160, printed as a double over
		// 1000, i.e. about 44.16 seconds.
		coordinate = Math.abs(coordinate);
		int degrees = (int) Math.floor(coordinate);
		int minutes = (int) Math.floor((coordinate - degrees) * 60);
		double seconds = (coordinate - (degrees + minutes / 60.0)) * (3600 * 1000);
		return degrees + "/1," + minutes + "/1," + seconds + "/1000";
	}
	
	/**
	 * Camera.open() gives null when there is no back-facing camera, so camera id 0 is tried next;
	 * the result is null when both attempts fail.
	 */
	public static Camera openCamera(){
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e){
			// Camera is not available (in use or does not exist)
			Log.d(TAG, "Error getting camera instance: " + e.getMessage());
		}
		if (c == null){
			try {
				c = Camera.open(0);
			} catch (Exception e){
				Log.d(TAG, "Error getting camera instance: " + e.getMessage());
			}
		}
		return c;
	}
	
	/**
	 * Keeps the smallest size whose area is at least width*height. The first entry seeds the
	 * choice and any size big enough replaces a seed that is not, so if no size is big enough,
	 * the first listed size is returned. Returns null only when the list is empty.
	 */
	public static Camera.Size findPreviewSize(List<Camera.Size> sizes, int width, int height){
		int searchedSize = width * height;
		Camera.Size size = null;
		for (Camera.Size curr: sizes){
			// Example with target 1000x700=700000: 640x480 seeds the choice, 1920x1080 replaces it
			// because the seed is too small, then 1280x720 (921600) replaces that as a smaller
			// size that still fits, so 1280x720 is returned.
			if (size == null || (curr.width*curr.height >= searchedSize &&
					(size.width*size.height < searchedSize || curr.width*curr.height < size.width*size.height))) {
				size = curr;
			}
		}
		return size;
	}
	
	/**
	 * The existence checks only log; the results screen is started either way.
	 */
	private void openResultsScreen(String cropPath, String imagePath){
		File cropFile = new File(cropPath);
		File imageFile = new File(imagePath);			
		if (!cropFile.exists())
			Log.e("CameraPreview", "FILE NOT FOUND!!");
		    
		if (!imageFile.exists())
			Log.e("CameraPreview", "FILE NOT FOUND!!");
		
		Intent intent = new Intent(this, OCRResultsActivity.class);
		intent.putExtra("photo_path", imagePath);
		// "ocr_path" receives the crop, which the results screen sends to be read, and
		// "photo_path" the full image.
		intent.putExtra("ocr_path", cropPath);
		
		intent.putExtra("auth_info", authInfo);
		intent.putExtra("server_address", serverAddress);
		intent.putExtra("http_port", httpPort);
		intent.putExtra("request_type", visuraType);
		intent.putExtra("plate_value", plateValue);
		intent.putExtra("request_category", requestCategory);
		
		startActivity(intent);

		// Increment counter:
		AlertDatabase database = new AlertDatabase(getApplicationContext());
		// The ocr_count status rises once for each results screen started, whatever the later read
		// gives.
		database.open();
		database.incrementStatus("ocr_count");
	}
	
	/**
	 * Called from inside the listener's own callback, so the layout-driven initCamera call happens
	 * only once.
	 */
	public static void removeLayoutListener(final View v,
			final ViewTreeObserver.OnGlobalLayoutListener listener)
	{
		v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}

	private void takePicture(){
		try {
			// Only the JPEG callback is passed; shutter and raw are null. Any failure here,
			// including a null camera, lands in the catch.
			camera.takePicture(null, null, pictureCallback);
		} catch (Exception e){
			// We were unable to take the picture
			Log.d(TAG, "Error taking picture: " + e.getMessage());

			// Fall back to a bundled image:
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_foreground);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
			byte[] jpegBytes = stream.toByteArray();

			new SaveImageTask().execute(new byte[][]{jpegBytes});
		}				
	}
	
	public void initCamera(){
		// After onPause camera is null, so a fresh camera is opened here even before the container
		// has been laid out.
		if (camera == null || previewView != null){
			camera = openCamera();
			previewView = null;
		}
		previewContainer = findViewById(R.id.camera_preview);
		int screenWidth = previewContainer.getWidth();
		int screenHeight = previewContainer.getHeight();
		
		// Zero size means layout has not happened yet, as when onResume runs before the first
		// pass. The layout listener calls again once sizes are known, and the camera opened above
		// is kept because camera is then non-null and previewView null.
		if (screenHeight == 0 && screenWidth == 0)
			return;
			
		if (camera != null) {			
			if (previewView != null) {
				previewView.startPreview();
				return;
			}
			
			// Load and store camera parameters into local variable, and set preview size:
			try {
				Camera.Parameters p = camera.getParameters();
				
				// Only modes the camera lists: setParameters refuses the whole set for one it lacks.
				if (p.getSupportedFlashModes() != null && p.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO))
					p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				p.setJpegQuality(100);

				Camera.Size pictureSize = null;
				// Same rule as findPreviewSize with a target of 1280*960 = 1,228,800 pixels. From
				// 640x480, 1600x1200 and 4000x3000 it picks 1600x1200, the smallest at least that
				// large.
				for (Camera.Size curr: p.getSupportedPictureSizes()){
					if (pictureSize == null || (curr.width*curr.height >= 1280 * 960 &&
							(pictureSize.width*pictureSize.height < 1280 * 960 || curr.width*curr.height < pictureSize.width*pictureSize.height))) {
						pictureSize = curr;
					}
				}
				p.setPictureSize(pictureSize.width, pictureSize.height);
				
				// The preview size is matched to the container's pixel size, so the stream is
				// about as large as the space it fills.
				previewSize = findPreviewSize(p.getSupportedPreviewSizes(),
		                screenWidth, screenHeight);
											 
				p.setPreviewSize(previewSize.width, previewSize.height);
				camera.setParameters(p);
				
				Log.d(TAG, "Image size: " + previewSize.width + "x" + previewSize.height);
		        
			} catch (Exception e){
				// Parameter errors are only logged, and setup goes on with whatever was set before
				// the failure.
				Log.d(TAG, "Error loading and setting parameters: " + e.getMessage());
			}

			
			// Fits the preview inside the container without changing its aspect ratio. Example:
			// container 1080x1920 and preview 1280x720 give ratios 0.84375 and 2.667; the smaller
			// one yields a 1080x608 box.
			float ratioWidth = (float)screenWidth/previewSize.width;
			float ratioHeight = (float)screenHeight/previewSize.height;
			float ratio = Math.min(ratioWidth, ratioHeight);
			int newWidth = Math.round(previewSize.width * ratio);
			int newHeight = Math.round(previewSize.height * ratio);

			// Gravity.CENTER centres the scaled box, leaving empty bands along the container's
			// longer side.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newWidth,
					newHeight,  Gravity.CENTER);

			// Create a new preview and overlay:
			previewView = new CameraPreview(this, camera);
			previewContainer.addView(previewView, params);
			// The overlay is added after the preview with the same params, so it draws on top with
			// identical bounds; SaveImageTask reads its centerRatio to place the crop.
			overlayView = new OverlayView(this);
			previewContainer.addView(overlayView, params);
			
			// Seeding lastRotation keeps the first sensor event from restarting the preview
			// needlessly.
			lastRotation = getScreenRotation();
			
			orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

				// Sensor events arrive for every small tilt, so the preview is restarted only when
				// getScreenRotation reports a different orientation.
				public void onOrientationChanged(int orientation) {
					int newRotation = getScreenRotation();
					if(newRotation != lastRotation){
						lastRotation = newRotation;
						previewView.startPreview();
					}
				}
			};
			
			// Without an orientation sensor the listener stays disabled and the preview is never
			// restarted on rotation.
			if (orientationListener.canDetectOrientation())
				orientationListener.enable();
			
		} else {
			Toast.makeText(getApplicationContext(), 
					"Unable to find camera. Closing.", 
					Toast.LENGTH_SHORT).show();
			// Close the camera activity:
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	static int lastRotation;
	
	// Returns the current screen orientation as an ActivityInfo.SCREEN_ORIENTATION_* value
	public int getScreenRotation(){
		int value;
		
		// Rotation alone cannot tell portrait from landscape, since rotation 0 is portrait on
		// phones but landscape on devices that are naturally landscape. Comparing it with the
		// current pixel dimensions reveals the natural orientation.
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
        
		// Check if the device's natural orientation is portrait:
		boolean swappedDimensions = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height);

		// Example: a phone turned sideways reports rotation 90 with width greater than height, so
		// swappedDimensions is true and the result is LANDSCAPE.
		if (swappedDimensions){
			switch (rotation){
			case Surface.ROTATION_0:
				value = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				value = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				value = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				value = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				value = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				Log.e("CameraPreview", "Unknown screen orientation. Defaulting to portrait.");
				break;
			}
		} else {
			// Naturally landscape devices map rotation 0 to landscape and 90 to portrait; these
			// cases return at once instead of passing through value.
			switch (rotation) {
			case Surface.ROTATION_0:
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			case Surface.ROTATION_90:
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			case Surface.ROTATION_180:
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			case Surface.ROTATION_270:
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			default:
				value = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				Log.e("CameraPreview", "Unknown screen orientation. Defaulting to landscape.");
				break;
			}
		}
		return value;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
				
		dataDir = this.getApplicationInfo().dataDir;
				
		typeNames = Arrays.asList(getResources().getStringArray(R.array.picker_types_long));
		typeLabels = Arrays.asList(getResources().getStringArray(R.array.picker_types));
		typeCodes = Arrays.asList(getResources().getStringArray(R.array.typesArray));
		plateOptions = Arrays.asList(getResources().getStringArray(R.array.plate_types));
		extraOptions = Arrays.asList(getResources().getStringArray(R.array.extra_types));
		
		// Add only the allowed type codes:
		for (int i = 0; i < typeCodes.size(); i++){
			if (AlertCategories.isEnabled(typeCodes.get(i))){
				// Skip the dtt3 and dtt5 types:
				if (!typeCodes.get(i).equals("dtt3") && (!typeCodes.get(i).equals("dtt5"))) {
					typeCodeList.add(typeCodes.get(i));
					typeNameList.add(typeNames.get(i));
					typeLabelList.add(typeLabels.get(i));
				}
			}
		}
		
		// Populate the dropdown:
		Spinner visuraSpinner = findViewById(R.id.visura_spinner);
		// The spinner shows typeNameList, so its positions map straight into typeCodeList.
		ArrayAdapter<String> typeAdapter=new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, typeNameList);
		visuraSpinner.setAdapter(typeAdapter);
		visuraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		    @Override
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		    	// The plate selector is shown only for the dtt4 and dtt5 codes and hidden with
		    	// GONE otherwise.
		    	String code = typeCodeList.get(position);
				findViewById(R.id.plate_selector)
						.setVisibility(code.equals("dtt4") || (code.equals("dtt5")) ? View.VISIBLE : View.GONE);
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parentView) {
		    	((TextView) findViewById(R.id.visura_type)).setText("");
		    }

		});

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Written by the capture click, so the last type used is offered again.
		String defaultVisuraType = prefs.getString("default_visura_type", "");
			
		defaultVisuraType = defaultVisuraType.trim();
		if (!defaultVisuraType.isEmpty()){
			// indexOf gives -1 for a stored code that is no longer enabled or is filtered out, and
			// then the spinner keeps its first entry.
			int index = typeCodeList.indexOf(defaultVisuraType);
			if (index >= 0) 
				visuraSpinner.setSelection(index);
		}
		
		Button captureImage = findViewById(R.id.button_capture);
		captureImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Spinner visuraSpinner = findViewById(R.id.visura_spinner);
				// The selection is read again at click time, so it matches what the spinner shows
				// when the button is pressed.
				visuraType = typeCodeList.get(visuraSpinner.getSelectedItemPosition());
					
				// Check if a Plate ID is requested:				
				if (visuraType.equals("dtt4") || (visuraType.equals("dtt5")) ) {
					Spinner spinnerPlate = findViewById(R.id.plate_spinner);
					plateValue = CameraCaptureActivity.plateOptions.get(spinnerPlate.getSelectedItemPosition());
					requestCategory = "CARPLATE";
				}

				// Save default visura type:
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CameraCaptureActivity.this);
				SharedPreferences.Editor editor = prefs.edit();
				// The type is saved before the shot, so it is kept even if saving the image later
				// fails.
				editor.putString("default_visura_type", visuraType);
				editor.apply();

				takePicture();
			}
		});
		
		Intent intent = getIntent();
		authInfo = intent.getStringExtra("auth_info");
		serverAddress = intent.getStringExtra("server_address");
		// Port 8080 is used when the launching intent has no http_port extra.
		httpPort = intent.getIntExtra("http_port", 8080);
		
		rotateImage = prefs.getBoolean("camera_rotate", false);
		
		getWindow().setFormat(PixelFormat.UNKNOWN);
		
		final RelativeLayout root = findViewById(R.id.cam_layout);
		// The preview size is only known once the root view has been laid out,
		// so the camera is also set up from a global layout listener
		ViewTreeObserver vto = root.getViewTreeObserver();
		// Listeners can only be added to a live observer, and otherwise setup rests on onResume
		// alone.
		if (vto.isAlive()){
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					initCamera();
					// Removing the listener inside its own callback means later layout passes do
					// not re-run camera setup.
					removeLayoutListener(root, this);
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Camera might be null if we weren't able to open it in the first place:
		if (previewView != null){
			previewView.release();
			// onResume builds a new preview and overlay for the camera it opens again.
			previewContainer.removeView(previewView);
			previewContainer.removeView(overlayView);
			previewView = null;
		}
		if (orientationListener != null){
			orientationListener.disable();
			orientationListener = null;
		}
		try {
			// camera is null when it never opened; the resulting exception is caught and printed
			// so onPause still completes.
			camera.release();
		} catch (Exception e){
			e.printStackTrace();
		}
		// Clearing the field makes the next initCamera open a fresh camera.
		camera = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// On first start this runs before layout, so initCamera usually returns early and the
		// layout listener finishes setup; after a pause the container already has its size.
		initCamera();
	}
	
	@Override
    protected void onStart() {
        // Paired with the release in onStop, each call with its own tag.
        UserSession.acquire("VisuraOCR/Start");
        super.onStart();
        
        // Keep the screen on:
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
    	// Allow the screen to turn off again:
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	UserSession.release("VisuraOCR/Stop", getApplicationContext());
        super.onStop();
    }

	
	/**
	 * Registered only as the JPEG callback in takePicture, so data holds a JPEG-encoded image.
	 */
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			
			new SaveImageTask().execute(new byte[][]{data});

		}
	};
	
	/**
	 * Turns one JPEG byte array into a full image file and a crop file. cropPath stays null unless
	 * every step succeeds, and showResult uses that to choose between the results screen and
	 * closing with RESULT_CANCELED.
	 */
	private class SaveImageTask extends BackgroundTask {

		String cropPath = null;
		String imagePath = null;

		@Override
		protected Object doInBackground(Object[] params) {
			return saveImages((byte[][]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// result is always null; only the path fields carry the outcome.
			showResult((Void) result);
		}

		@Override
		protected void onPreExecute() {
		}

		protected Void saveImages(byte[]... data) {

			try {
				
				// Get the cache file:				
				FileCache cache = new FileCache(getApplicationContext());
				// The cache keys are fixed, so every capture reuses the same two files.
				File imageFile = cache.fileFor("RALTENIX_OCR");
				if (!imageFile.exists()) {
					imageFile.createNewFile();
				}
				File cropFile = cache.fileFor("RALTENIX_OCR_CROP");
				if (!cropFile.exists()) {
					cropFile.createNewFile();
				}

				// Decode jpeg using bitmap:
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inMutable = true;
				Bitmap bitmap = BitmapFactory.decodeByteArray(data[0], 0, data[0].length, options);
				
				// Rotate the bitmap when needed:
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				// Rotates on a reverse-landscape screen or when the camera_rotate preference is
				// on.
				if(getScreenRotation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || rotateImage){
					Matrix matrix = new Matrix();
					matrix.postRotate(180);
					bitmap = Bitmap
							.createBitmap(bitmap, 0, 0, width, height, matrix, true);
				}
											
				// compress Bitmap:
				FileOutputStream fos = new FileOutputStream(imageFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);				
				fos.flush();
				fos.close();
				
				// Create the cropped image:
				int cropWidth = (int) (width / 4 * 1.5);
				int cropHeight = (int) (height / 6 * 1.5);
				OverlayView.CenterRatio ratios = overlayView.centerRatio;
				int cropX = (int)(width * ratios.xRatio) - (cropWidth / 2);
				int cropY = (int)(height * ratios.yRatio) - (cropHeight / 2);
				// A box reaching past the bitmap makes createBitmap throw; the catch then leaves
				// cropPath null and the user gets the error toast.
				Bitmap cropped = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight);
				
				fos = new FileOutputStream(cropFile);
				cropped.compress(Bitmap.CompressFormat.JPEG, 100, fos);				
				fos.flush();
				fos.close();
				
				// Save location information in Exif format:
				Location loc = LocationTracker.getLastLocation(getApplicationContext());
				if (loc != null){
					saveExifLocation(cropFile, loc);
					saveExifLocation(imageFile, loc);
				}
				
				// Paths are set last, so the results screen opens only after every step above has
				// succeeded.
				cropPath = cropFile.getPath();
				imagePath = imageFile.getPath();

			} catch (Exception e){
				Log.d("SaveImageTask", "Error saving image: " + e.getMessage());
			}
			return null;
		}
		
		protected void showResult(Void result){
			
			if (cropPath != null)
				openResultsScreen(cropPath, imagePath);
			else {
				Toast.makeText(getApplicationContext(),
						"Error saving picture",
						Toast.LENGTH_LONG).show();
				
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}
}

package shadows;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stands in for the device's camera (android.hardware.Camera, which CameraCaptureActivity opens):
 * Robolectric's ShadowCamera hands back an empty picture, this one the JPEG file that the run
 * names with -Dapp.camera.jpeg=PATH, read at each takePicture. Without it the picture stays empty.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        String path = System.getProperty("app.camera.jpeg", "");
        if (path.isEmpty() || jpeg == null) {
            super.takePicture(shutter, raw, jpeg);
            return;
        }
        if (shutter != null) shutter.onShutter();
        try {
            jpeg.onPictureTaken(Files.readAllBytes(Path.of(path)), camera);
        } catch (IOException e) {
            throw new RuntimeException("camera stand-in: " + e.getMessage(), e);
        }
    }
}

package shadows;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stands in for the device's camera (android.hardware.Camera, which CameraCaptureActivity opens):
 * Robolectric's ShadowCamera hands back an empty picture, this one the JPEG file that the run
 * names with -Dapp.camera.jpeg=PATH, read at each takePicture. Without it the picture stays empty.
 * As a device's camera, getParameters gives a copy of the parameters applied, and setParameters
 * applies a copy, or refuses the whole set (RuntimeException) when its focus or flash mode is not
 * among the camera's. -Dapp.camera.parameters=KEY=VALUE;... changes what the camera lists, e.g.
 * "picture-size-values=640x480,1600x1200"; applied() reads back the parameters of the camera
 * last used. Registered for every run in src/test/resources/robolectric.properties.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    private static CameraStandIn last;

    @RealObject
    private Camera camera;

    /** The parameters applied on the camera last used. */
    public static Camera.Parameters applied() {
        return last.getParameters();
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        last = this;
        Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class, ReflectionHelpers.ClassParameter.from(Camera.class, camera));
        copy.unflatten(super.getParameters().flatten());
        for (String pair : System.getProperty("app.camera.parameters", "").split(";")) {
            if (pair.contains("=")) copy.set(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return copy;
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        if (!parameters.getSupportedFocusModes().contains(parameters.getFocusMode())
                || (parameters.getFlashMode() != null && !parameters.getSupportedFlashModes().contains(parameters.getFlashMode()))) {
            throw new RuntimeException("setParameters failed");
        }
        Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class, ReflectionHelpers.ClassParameter.from(Camera.class, camera));
        copy.unflatten(parameters.flatten());
        super.setParameters(copy);
    }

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

/*
 * Turns the camera flash on and off as a torch for the lock screen. The first toggle opens the
 * camera, sets its display orientation and attaches a tiny tagged SurfaceView to the decor view;
 * it then posts a task that starts the preview and lights the flash. Later toggles switch the
 * flash mode between torch and off. Switching off also schedules a delayed teardown that stops the
 * preview, removes the view and releases the camera. The context must be the LockScreen, because
 * its decor view, window manager and pixel format are read from it.
 */
package fenrelia.locker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Toast;

import fenrelia.library.tool;
import fenrelia.logger.Log;

import java.util.List;

/**
 * Manages the flashlight
 * 
 */
public class Torch implements Callback {
	private static final String TAG = Torch.class.getSimpleName();

	private Context mContext;
	private Camera mCamera;
	/**
	 * True only between a successful startPreview and the next stopPreview, so each is issued at
	 * most once per camera session.
	 */
	private boolean previewOn;
	/**
	 * Changes only after setParameters succeeds, so a failed camera call leaves the reported state
	 * as it was.
	 */
	private boolean lightOn;

	// Handler for asynchronous operations.
	private Handler handler = new Handler();

	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;

	/**
	 * Set once onCreate has opened the camera and wired the surface; onDestroy clears it so the
	 * next toggle rebuilds everything.
	 */
	private boolean ready = false;

	/**
	 * Acquire reference to the {@link Camera} object.
	 * 
	 * @return True if success.
	 */
	private boolean openCamera() {
		// Reuses an already open camera; an open failure is only logged and shows up as a false
		// return.
		if (mCamera == null) {
			try {
				mCamera = Camera.open();
			} catch (RuntimeException e) {
				Log.i(TAG, "Camera.open() failed: " + e.getMessage());
			}
		}
		return mCamera != null;
	}

	/**
	 * The first context passed is kept and is not replaced later. The branch taken depends on
	 * ready, then on lightOn: set up and light, switch off and schedule release, or light an
	 * already prepared camera.
	 */
	public boolean toggleLight(Context ctx) {
		if (mContext == null) {
			mContext = ctx;
		}
		if (!ready) {
			onCreate();
			handler.post(new Runnable() {

				@Override
				public void run() {
					onStart();
					turnLightOn();
				}
			});
			// Reports true at once, although the flash is only lit when the posted task runs on
			// the handler.
			return true;
		} else if (lightOn) {
			turnLightOff();
			// Release the camera after a short delay, unless the light was lit again meanwhile
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (lightOn)
						return;
					onStop();
					onDestroy();
				}
			}, 200);
		} else {
			turnLightOn();
		}
		// False after switching off; after turnLightOn it is true only if the torch mode was
		// applied.
		return lightOn;
	}

	/**
	 * A missing camera, parameters or flash-mode list each end in the same toast. If the mode is
	 * already torch, nothing is changed and lightOn is left as it is.
	 */
	private void turnLightOn() {
		if (mCamera == null) {
			Toast.makeText(mContext, "Camera not found", Toast.LENGTH_LONG)
					.show();
			return;
		}
		Parameters parameters = mCamera.getParameters();
		if (parameters == null) {
			Toast.makeText(mContext, "Camera not found", Toast.LENGTH_LONG)
					.show();
			return;
		}

		List<String> flashModes = parameters.getSupportedFlashModes();
		// Check if camera flash exists
		if (flashModes == null) {
			Toast.makeText(mContext, "Camera not found", Toast.LENGTH_LONG)
					.show();
			return;
		}
		String flashMode = parameters.getFlashMode();

		Log.v(TAG, "Flash mode current: " + flashMode + ", available: "
				+ flashModes);
		if (!Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
			// Turn on the flash
			if (flashModes.contains(Parameters.FLASH_MODE_TORCH)) {
				parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
				try {
					mCamera.setParameters(parameters);
				} catch (RuntimeException e) {
					Log.e(TAG, "Error setting params: ", e.fillInStackTrace());
					return;
				}
				lightOn = true;
				Log.i(TAG, "FLASH_MODE_TORCH activated");
			} else {
				Toast.makeText(mContext,
						"Flash mode (torch) not supported", Toast.LENGTH_LONG)
						.show();
				Log.e(TAG, "FLASH_MODE_TORCH not supported");
			}
		}
	}

	/**
	 * Does nothing unless lightOn is set. Failures return quietly without a toast, so the flag
	 * stays true when the off mode cannot be applied.
	 */
	public void turnLightOff() {
		if (!lightOn) {
			return;
		}
		if (mCamera == null) {
			return;
		}
		Parameters parameters = mCamera.getParameters();
		if (parameters == null) {
			return;
		}

		List<String> flashModes = parameters.getSupportedFlashModes();
		String flashMode = parameters.getFlashMode();
		// Check if camera flash exists
		if (flashModes == null) {
			// There is no flash
			return;
		}
		Log.v(TAG, "Flash mode current: " + flashMode + ", available: "
				+ flashModes);
		if (!Parameters.FLASH_MODE_OFF.equals(flashMode)) {
			// Turn off the flash
			if (flashModes.contains(Parameters.FLASH_MODE_OFF)) {
				parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
				try {
					mCamera.setParameters(parameters);
				} catch (RuntimeException e) {
					Log.e(TAG, "Error setting params: ", e.fillInStackTrace());
					return;
				}
				lightOn = false;
				Log.i(TAG, "Flash mode off");
			} else {
				Log.e(TAG, "FLASH_MODE_OFF not supported");
			}
		}
	}

	/**
	 * Aligns the preview of camera 0 with the current screen rotation.
	 */
	@SuppressLint("NewApi")
	private void setCameraDisplayOrientation() {
		if (tool.atLeast(Build.VERSION_CODES.GINGERBREAD)) {
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(0, info);
			int rotation = ((LockScreen) mContext).mWindowManager.getDefaultDisplay()
					.getRotation();
			int degrees = 0;
			switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			}

			int result;

			// Adding 360 keeps the result non-negative. For example, sensor orientation 90 with
			// the screen at 270 gives (90 - 270 + 360) % 360 = 180.
			result = (info.orientation - degrees + 360) % 360;

			mCamera.setDisplayOrientation(result);
		} else {
			mCamera.setDisplayOrientation(90);
		}
	}

	public boolean isLightOn() {
		return lightOn;
	}

	private void stopPreview() {
		if (previewOn) {
			if (mCamera != null) {
				mCamera.stopPreview();
				previewOn = false;
			}
		}
	}

	private void onCreate() {
		ViewGroup decorview = (ViewGroup) ((LockScreen) mContext).getDecorView();
		if (openCamera()) {
			setCameraDisplayOrientation();
			surfaceView = decorview.findViewWithTag("torch");
			if (surfaceView == null) {
				surfaceView = new SurfaceView(mContext);
				surfaceView.setTag("torch");
				// One by one pixel, so the preview surface exists while taking almost no room in
				// the layout.
				LayoutParams params = new LayoutParams(1, 1);
				decorview.addView(surfaceView, params);
			}
			surfaceHolder = surfaceView.getHolder();
			// Registering this class as the callback lets surfaceCreated bind the camera preview
			// once the surface is ready.
			surfaceHolder.setFormat(((LockScreenBase) mContext).getPixelFormat());
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			ready = true;
			Log.i(TAG, "onCreate");
		}
	}

	/**
	 * Reopens the camera if a teardown released it. It starts the preview only once per session.
	 */
	private void onStart() {
		Log.i(TAG, "onStart");
		openCamera();
		if (!previewOn && mCamera != null) {
			mCamera.startPreview();
			previewOn = true;
		}
	}

	/**
	 * Order matters: the preview stops before the camera is released. The callback is detached so
	 * a later surfaceCreated is not sent to a released camera.
	 */
	private void onStop() {
		if (mCamera != null) {
			stopPreview();
			if (surfaceView != null) {
				ViewGroup decorview = (ViewGroup) ((LockScreen) mContext).getDecorView();
				decorview.removeView(surfaceView);
				this.surfaceHolder.removeCallback(this);
			}
			mCamera.release();
			mCamera = null;
		}
	}

	public void onDestroy() {
		turnLightOff();
		onStop();
		ready = false;
	}

	/**
	 * Asks the package manager for the flash feature without opening the camera.
	 */
	public static boolean hasFlash(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated");
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed");
	}
}

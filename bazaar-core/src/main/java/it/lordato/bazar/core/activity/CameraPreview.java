/*
 * A surface view that shows the live feed of the default camera. The camera is opened in the
 * constructor and tied to the surface's lifecycle: surfaceCreated sets the orientation for the
 * device and starts the preview, and surfaceDestroyed stops and releases it. Once the camera is
 * released the field is null, and the view-angle getters then fall back to fixed values.
 */
package it.lordato.bazar.core.activity;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements
		SurfaceHolder.Callback {
	private static final String TAG = "CAMERAPREVIEW";
	private SurfaceHolder surfaceHolder;
	private Camera camera;

	public CameraPreview(Context context) {
		super(context);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		// deprecated setting, push-buffer surface for the camera preview
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		Log.i(TAG, "Device: " + Build.DEVICE);
		Log.i(TAG, "Model: " + Build.MODEL);
		// Camera.open() returns the first back-facing camera, or null if there is none, so the
		// callbacks below check for null.
		camera = Camera.open();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.i(TAG, "surfaceChanged");

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated");
		try {
			if (camera != null) {
				// On GT-P1000 running Froyo the rotation goes through the camera parameters;
				// GT-P7500 keeps landscape (0), and every other device rotates the preview by 90
				// degrees.
				if (Build.DEVICE.equals("GT-P1000")
						&& android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
					Camera.Parameters params = camera.getParameters();
					params.set("orientation", "portrait");
					params.setRotation(90);
					camera.setParameters(params);
				} else {
					if (Build.DEVICE.equals("GT-P7500")) {
						camera.setDisplayOrientation(0);
					} else {
						camera.setDisplayOrientation(90);
					}
				}
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			}
		} catch (IOException e) {
			Log.d(TAG, "Error setting camera preview: " + e.getMessage());
			// On failure the camera is released and nulled, so later calls treat it as gone.
			if (camera != null) {
				camera.release();
				camera = null;
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestroyed");
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public double getHorizontalViewAngle() {
		double horizontalViewAngle;
		try {
			horizontalViewAngle = camera.getParameters()
					.getHorizontalViewAngle();
		} catch (NullPointerException e) {
			horizontalViewAngle = 45;
		}
		return horizontalViewAngle;
	}

	public double getVerticalViewAngle() {
		double verticalViewAngle;
		try {
			verticalViewAngle = camera.getParameters().getVerticalViewAngle();
		} catch (NullPointerException e) {
			// Same fallback for a null camera, returning 75 degrees.
			verticalViewAngle = 75;
		}
		return verticalViewAngle;
	}

	public Camera getCamera() {
		return camera;
	}

	/**
	 * Replaces the reference without releasing the old camera; the surface callbacks then act on
	 * the new one.
	 */
	public void setCamera(Camera camera) {
		this.camera = camera;
	}

}

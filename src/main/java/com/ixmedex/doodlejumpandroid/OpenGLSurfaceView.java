/*
 * Hosts the GL surface and builds its renderer. Touch, key and accelerometer input from the UI and
 * sensor callbacks is collected into pending lists guarded by the view's own lock. Each frame the
 * renderer calls exchangeInputEvents on the GL thread, which returns the previous frame's event
 * objects to their pools and moves the pending ones across. Tilt readings are remapped to screen
 * axes using the rotation read at construction. In sensor-portrait setups their x sign also flips
 * when the display is turned relative to its starting rotation.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

public class OpenGLSurfaceView extends GLSurfaceView implements
		SensorEventListener, OpenGL10Renderer.OpenGL10RendererDelegate {
	ArrayList<UITouch> touchEvents = new ArrayList<UITouch>(64);
	ArrayList<UIKey> keyEvents = new ArrayList<UIKey>(16);
	ArrayList<UIAccel> accelEvents = new ArrayList<UIAccel>(4);

	/**
	 * Input callbacks take event objects from these pools, and exchangeInputEvents gives them back
	 * once the renderer is done, so steady input reuses the same instances.
	 */
	Pool<UITouch> freeTouchPool = new Pool<UITouch>(64,
			new Pool.PoolObjectFactory<UITouch>() {
				@Override
				public UITouch createObject() {
					return new UITouch();
				}
			});

	Pool<UIAccel> freeAccelPool = new Pool<UIAccel>(4,
			new Pool.PoolObjectFactory<UIAccel>() {
				@Override
				public UIAccel createObject() {
					return new UIAccel();
				}
			});

	Pool<UIKey> freeKeyPool = new Pool<UIKey>(16,
			new Pool.PoolObjectFactory<UIKey>() {
				@Override
				public UIKey createObject() {
					return new UIKey();
				}
			});

	// Sensors for tilt controller.
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;

	// Display rotation.
	private int mRotationIndex;
	private OpenGL10Renderer mRenderer = null;

	// Upside down configuration support.
	private float mOrientation = 1.0f;
	/**
	 * mOrientation is the ±1 factor applied to accelerometer x, recomputed per sample from the
	 * current rotation and this starting sign.
	 */
	private float mInitialOrientation = 1.0f;
	private boolean isUpsideDownConfiguration = false;
	private Activity mActivity = null;

	// ctor and destructor.
	public OpenGLSurfaceView(Context context) {
		super(context);

		// The context must be an Activity; the window and package lookups below rely on it.
		mActivity = (Activity) context;

		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Read once; later rotation changes do not alter the remapping done in canonicalToScreen.
		mRotationIndex = windowManager.getDefaultDisplay().getRotation();

		// Lets NotificationCenter queue native-bound messages onto this view's GL thread.
		NotificationCenter.mSurfaceView = this;
		// GLSurfaceView requires these two settings before setRenderer; false asks for a config
		// without a depth buffer.
		setEGLContextClientVersion(1);
		setEGLConfigChooser(false);
		mRenderer = new OpenGL10Renderer(this, context);
		super.setRenderer(mRenderer);
		setRenderMode(RENDERMODE_CONTINUOUSLY);

		// Reflection keeps construction working where setPreserveEGLContextOnPause is absent;
		// where present, it asks to keep the GL context across pause.
		try {
			Class.forName("android.opengl.GLSurfaceView")
					.getMethod("setPreserveEGLContextOnPause", Boolean.TYPE)
					.invoke(this, true);
		} catch (Throwable t) {
			Log.d("DEBUG", "No multiple GL context support.");
		}

		enableUpSideDownModeIfAvailable();
		enableImmersiveModeIfAvailable();
	}

	// Immersive mode support.
	public void enableImmersiveModeIfAvailable() {
		// The immersive-sticky flag exists from KitKat on, so older versions are left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	private void enableUpSideDownModeIfAvailable() {
		isUpsideDownConfiguration = false;

		PackageManager manager = mActivity.getPackageManager();

		try {
			ActivityInfo info = manager.getActivityInfo(
					mActivity.getComponentName(), 0);
			int orientation = info.screenOrientation;

			// Upside-down mode is available with sensor portrait orientation.
			if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
				// Only sensorPortrait enables the flip; any other orientation, or a failed lookup,
				// leaves it off.
				isUpsideDownConfiguration = true;
			}
		} catch (PackageManager.NameNotFoundException exc) {
			isUpsideDownConfiguration = false;
		}

		if (isUpsideDownConfiguration) {
			try {
				int rotation = mActivity.getWindowManager().getDefaultDisplay()
						.getRotation();
				switch (rotation) {
				case Surface.ROTATION_180:
					// Starting at 180 degrees makes that rotation the reference, with a starting
					// sign of -1.
					mInitialOrientation = -1.0f;
					break;
				case Surface.ROTATION_0:
				case Surface.ROTATION_90:
				case Surface.ROTATION_270:
				default:
					mInitialOrientation = 1.0f;
					break;
				}
			} catch (Exception exc) {
				// Any failure turns the feature off and resets both signs to 1.
				isUpsideDownConfiguration = false;
				mInitialOrientation = 1.0f;
				mOrientation = 1.0f;
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplied each time focus returns, since the system can drop these flags while focus is
		// elsewhere.
		if (hasFocus) {
			enableImmersiveModeIfAvailable();
		}
	}

	// Lifecycle.
	public void onResume() {
		// Samples arrive only between onResume and onPause.
		mSensorManager.registerListener(this, mAccelerometer,
				SensorManager.SENSOR_DELAY_GAME);

		super.onResume();
	}

	public void onPause() {
		mSensorManager.unregisterListener(this);

		super.onPause();
	}

	// Input event handling.
	public boolean onTouchEvent(MotionEvent event) {
		// Same lock exchangeInputEvents takes on the GL thread, so the lists never change during a
		// hand-over.
		synchronized (this) {
			UITouch touchEvent = freeTouchPool.obtain();

			// One UITouch per call, for the pointer named by the action index.
			int pointerIndex = event.getActionIndex();

			touchEvent.id = event.getPointerId(pointerIndex);
			touchEvent.x = event.getX(pointerIndex);
			touchEvent.y = event.getY(pointerIndex);

			// Masked action, so pointer events of any index are recognized.
			int action = event.getActionMasked();

			// Actions not listed, such as cancel, pass through as -1.
			int eventType = -1;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				eventType = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				eventType = 1;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				eventType = 2;
				break;
			}

			touchEvent.eventType = eventType;
			// The pending list grows until the next exchange; the renderer forwards at most 16
			// touches per frame.
			touchEvents.add(touchEvent);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		synchronized (this) {
			UIKey keyEvent = freeKeyPool.obtain();

			keyEvent.keyCode = keyCode;

			// Recorded as 0 for down, 1 for up, -1 otherwise.
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				keyEvent.action = 0;
				break;
			case KeyEvent.ACTION_UP:
				keyEvent.action = 1;
				break;
			default:
				keyEvent.action = -1;
				break;
			}

			keyEvents.add(keyEvent);
		}

		// The event is recorded and still passed to the default handling, whose result is
		// returned.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(final int keyCode, KeyEvent event) {
		synchronized (this) {
			UIKey keyEvent = freeKeyPool.obtain();
			keyEvent.keyCode = keyCode;
			keyEvent.action = 1;
			keyEvents.add(keyEvent);
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * For each kind, the objects the renderer received last time go back to the pool, and all
	 * pending events then move into the renderer's list. Example: with 2 touches from the last
	 * frame and 3 pending, the 2 are freed and the renderer's list ends with the 3.
	 */
	public void exchangeInputEvents(ArrayList<UITouch> outTouches,
			ArrayList<UIAccel> outAccels, ArrayList<UIKey> outKeys) {
		synchronized (this) {
			int len = outTouches.size();
			for (int i = 0; i < len; i++)
				freeTouchPool.free(outTouches.get(i));
			outTouches.clear();
			len = touchEvents.size();
			for (int i = 0; i < len; i++)
				outTouches.add(touchEvents.get(i));
			touchEvents.clear();

			len = outAccels.size();
			for (int i = 0; i < len; i++)
				freeAccelPool.free(outAccels.get(i));
			outAccels.clear();
			len = accelEvents.size();
			for (int i = 0; i < len; i++) {
				UIAccel accelEvent = accelEvents.get(i);
				// Accel samples are remapped in place at hand-over time, not when sensed.
				canonicalToScreen(mRotationIndex, accelEvent);
				outAccels.add(accelEvent);
			}
			accelEvents.clear();

			len = outKeys.size();
			for (int i = 0; i < len; i++)
				freeKeyPool.free(outKeys.get(i));
			outKeys.clear();
			len = keyEvents.size();
			for (int i = 0; i < len; i++)
				outKeys.add(keyEvents.get(i));
			keyEvents.clear();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	// Sensors.
	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER: {
			// Example: starting at ROTATION_0 and now at ROTATION_180 gives a sign of -1, while
			// starting at 180 and still at 180 gives 1.
			if (isUpsideDownConfiguration && mActivity != null) {
				int rotation = mActivity.getWindowManager()
						.getDefaultDisplay().getRotation();
				switch (rotation) {
				case Surface.ROTATION_180:
					mOrientation = -1.0f * mInitialOrientation;
					break;
				case Surface.ROTATION_0:
				case Surface.ROTATION_90:
				case Surface.ROTATION_270:
				default:
					mOrientation = 1.0f * mInitialOrientation;
					break;
				}
			}

			synchronized (this) {
				// Prevent overflow, do not generate excessive accel events that
				// rotate buffer.
				if (accelEvents.size() >= 4) {
					// At most 4 samples stay pending: the oldest goes back to the pool so the
					// newest always fits.
					freeAccelPool.free(accelEvents.get(0));
					accelEvents.remove(0);
				}

				UIAccel accelEvent = freeAccelPool.obtain();

				final float swizzledX = event.values[0];
				final float swizzledY = event.values[1];
				final float swizzledZ = event.values[2];
				// Only x takes the sign; the axis remap comes later in canonicalToScreen.
				accelEvent.x = swizzledX * mOrientation;
				accelEvent.y = swizzledY;
				accelEvent.z = swizzledZ;
				accelEvents.add(accelEvent);
			}
			break;
		}
		default:
			break;
		}
	}

	// Renderer initialization state.
	public boolean isNativeEnvironmentReady() {
		// Reports the renderer's static ready flag.
		if (mRenderer != null)
			return mRenderer.isNativeEnvironmentReady();
		return false;
	}

	// Destructor and shutdown.
	public void destroy() {
		// A second destroy skips the sensor steps because the manager is already null.
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
			mAccelerometer = null;
			mSensorManager = null;
		}

		if (mRenderer != null) {
			// Blocks the caller for up to about 32 ms while the GL thread acknowledges the stop.
			mRenderer.Shutdown();
		}
	}

	// ---------------- Naive solution for orientation for now. -------------
	private static final int[][] axisSwap = { { 1, -1, 0, 1 }, // ROTATION_0
			{ -1, -1, 1, 0 }, // ROTATION_90
			{ -1, 1, 0, 1 }, // ROTATION_180
			{ 1, 1, 1, 0 } }; // ROTATION_270

	/**
	 * Each axisSwap row, indexed by Surface rotation 0 to 3, is {x sign, y sign, source index for
	 * x, source index for y}. ROTATION_90 uses {-1, -1, 1, 0}, turning (3, 4) into (-4, -3);
	 * ROTATION_0 turns it into (3, -4); z is untouched.
	 */
	private static void canonicalToScreen(int rotationIndex, UIAccel result) {
		int[] as = axisSwap[rotationIndex];
		// The inputs are copied first because result.x is overwritten before result.y reads the
		// old x.
		float[] values = new float[] { result.x, result.y };
		result.x = (float) as[0] * values[as[2]];
		result.y = (float) as[1] * values[as[3]];
	}
}

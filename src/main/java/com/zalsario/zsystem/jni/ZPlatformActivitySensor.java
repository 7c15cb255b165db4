/*
 * Connects Android motion sensors to native code. The constructor looks up the accelerometer and
 * the magnetic field sensor, and asks for the orientation sensor only when no magnetic field
 * sensor exists. query() registers or unregisters listeners and reports sensor support.
 * onSensorChanged remaps each reading to the activity's requested orientation and passes it on
 * through the native onAccelerometer and onCompass methods. Compass and accelerometer requests
 * share one accelerometer registration through mEnabledCounter and mAccelerometerEnabled, so every
 * enable call needs a matching disable.
 */
package com.zalsario.zsystem.jni;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class ZPlatformActivitySensor implements SensorEventListener {
	protected static String TAG = "Z-System sensor";

	/**
	 * Codes accepted by query(). The two STATE_ENABLE codes enable when parameter is greater than
	 * 0 and disable otherwise; the SUPPORTS codes ignore parameter.
	 */
	protected static final int QUERY_COMPASS_STATE_ENABLE = 1;
	protected static final int QUERY_ACCELEROMETER_STATE_ENABLE = 2;
	protected static final int QUERY_SUPPORTS_COMPASS = 3;
	protected static final int QUERY_SUPPORTS_ACCELEROMETER = 4;

	// 私有成员
	// 传感器
	private SensorManager mSensorManager = null;
	private Sensor mAccelerometer = null; // 加速器
	private Sensor mMagneticField = null; // 磁场
	/**
	 * Looked up only when there is no magnetic field sensor, and used as the other source of
	 * heading data.
	 */
	private Sensor mOrientationSensor = null; // 方向感应器
	// 缓存
	private float[] mLastAccelerometerValues = null;
	// 模式选择
	private boolean mAccelerometerEnabled = false;
	// 引用计数器
	private int mEnabledCounter = 0;				
	// 设备方向
	// 本地方向
	protected boolean mIsNativePortrait = true;							
	// 当前使用的activity
	protected Activity mActivity = null;
	// 返回数据
	private float[] mOrientation = new float[4];
	// 计算中加速计数据的工作空间
	private float[] mAccelerationForce = new float[3];
	// 计算方向数据工作空间
	private float[] mRotationMatrixA = new float[16];
	private float[] mRotationMatrixB = new float[16];
	// 罗盘校验
	private int mCompassAccuracy = 0; 		// 罗盘精度
	private int mAccelerometerAccuracy = 0;	// 加速度精度

	// 公有成员
	// 构造函数
	public ZPlatformActivitySensor(Activity activity) {
		mActivity = activity;

		mSensorManager = (SensorManager) mActivity
				.getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager != null) {
			mAccelerometer = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (mAccelerometer == null) {
				// TODO: error
				Log.e(TAG, "Failed to retrieve AccelerometerSensor");
			}

			mMagneticField = mSensorManager
					.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (mMagneticField == null) {
				// TODO: warning
				Log.i(TAG, "Failed to retrieve MagneticFieldSensor");

				mOrientationSensor = mSensorManager
						.getDefaultSensor(Sensor.TYPE_ORIENTATION);
				if (mOrientationSensor == null) {
					// TODO: error
					Log.e(TAG, "Failed to retrieve OrientationSensor");
				}
			}
		} else {
			Log.e(TAG, "Failed to retrieve SensorManager");
		}
	}

	/**
	 * Returns 1.0f for success or support and 0.0f otherwise. A null SensorManager or a failed
	 * registration leaves 0.0f. When no compass source exists at all, enabling and disabling the
	 * compass still return 1.0f.
	 */
	public float query(int queryCode, int parameter) {
		float res = 0.0f;
		switch (queryCode) {
		case QUERY_COMPASS_STATE_ENABLE:
			if (mSensorManager == null) {
				Log.e(TAG,
						"Failed to register Compass Listener since SensorManager is null");
			} else if (parameter > 0) {
				if (mMagneticField != null) {
					// Compass requests count toward the same counter as accelerometer requests, so
					// the accelerometer stays registered until every enable of either kind has
					// been matched by a disable.
					mEnabledCounter++;

					if (!mSensorManager.registerListener(this,
							mMagneticField,
							SensorManager.SENSOR_DELAY_GAME)) {
						Log.e(TAG,
								"Failed to register MagneticField Listener");
					} else {
						// The magnetic-field branch of onSensorChanged needs cached accelerometer
						// readings for its rotation matrix, so the accelerometer is registered
						// along with the compass unless it is already on.
						if (mAccelerometerEnabled == false) {
							mAccelerometerEnabled = true;

							// TODO Hard-coded needs to be changed
							if (!mSensorManager.registerListener(this,
									mAccelerometer,
									SensorManager.SENSOR_DELAY_GAME)) {
								Log.e(TAG,
										"Failed to register Accelerometer Listener");
								mAccelerometerEnabled = false;
							} else {
								res = 1.0f;
							}
						} else {
							res = 1.0f;
						}
					}
				} else if (mOrientationSensor != null) {
					// TODO Hard-coded needs to be changed
					if (!mSensorManager.registerListener(this,
							mOrientationSensor,
							SensorManager.SENSOR_DELAY_GAME)) {
						Log.e(TAG, "Failed to register Orientation Listener");
					} else {
						res = 1.0f;
					}
				} else {
					res = 1.0f;
				}
			} else {
				if (mMagneticField != null) {
					mEnabledCounter--;
					// Example: one accelerometer enable and one compass enable give a count of 2.
					// Disabling the compass drops it to 1, so the accelerometer stays registered;
					// only the last disable unregisters it.
					if (mEnabledCounter <= 0) {
						mAccelerometerEnabled = false;
						mSensorManager.unregisterListener(this,
								mAccelerometer);
					}

					mSensorManager.unregisterListener(this,
							mMagneticField);

					res = 1.0f;
				} else if (mOrientationSensor != null) {
					mSensorManager.unregisterListener(this,
							mOrientationSensor);
					res = 1.0f;
				} else {
					res = 1.0f;
				}
			}
			break;

		case QUERY_ACCELEROMETER_STATE_ENABLE:
			if (mSensorManager == null) {
				Log.e(TAG,
						"Failed to register Accelerometer Listener since SensorManager is null");
			} else if (parameter > 0) {
				mEnabledCounter++;

				if (mAccelerometerEnabled == false) {
					// 注册监听器
					mAccelerometerEnabled = true;
					// TODO Hard-coded needs to be changed
					if (!mSensorManager.registerListener(this, mAccelerometer,
							SensorManager.SENSOR_DELAY_GAME)) {
						Log.e(TAG,
								"Failed to register Accelerometer Listener");
						mAccelerometerEnabled = false;
					} else {
						res = 1.0f;
					}
				} else {
					res = 1.0f;
				}
			} else {
				mEnabledCounter--;
				if (mEnabledCounter <= 0) {
					// 注销监听器
					mAccelerometerEnabled = false;
					mSensorManager
							.unregisterListener(this, mAccelerometer);
				}

				res = 1.0f;
			}
			break;

		case QUERY_SUPPORTS_ACCELEROMETER:
			if (mAccelerometer != null) {
				res = 1.0f;
			}
			break;

		case QUERY_SUPPORTS_COMPASS:
			// Both sensors are required because the rotation matrix needs both a gravity vector
			// and a geomagnetic vector.
			if (mAccelerometer != null && mMagneticField != null) {
				res = 1.0f;
			}
			break;
		}

		return res;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor,
			int accuracy) {
		// Only compass accuracy is ever forwarded, as the last argument of onCompass. The
		// accelerometer accuracy is only stored, and other sensor types are ignored.
		switch (sensor.getType()) {
		case Sensor.TYPE_MAGNETIC_FIELD:
			mCompassAccuracy = accuracy;
			break;

		case Sensor.TYPE_ACCELEROMETER:
			mAccelerometerAccuracy = accuracy;
			break;

		default:
			break;
		}
	}

	// 私有成员
	// 向量归一化
	private double normalize(double[] vector) {
		// Euclidean length of the first three components. A zero vector is left unchanged so that
		// nothing is divided by zero, and the length from before scaling is returned.
		double length = Math.sqrt(vector[0] * vector[0] + vector[1]
				* vector[1] + vector[2] * vector[2]);

		if (length != 0) {
			vector[0] /= length;
			vector[1] /= length;
			vector[2] /= length;
		}

		return length;
	}

	/**
	 * Implemented in native code; the boolean each native call returns is ignored by the callers
	 * here.
	 */
	public native boolean onAccelerometer(float x, float y, float z);

	public native boolean onCompass(float north, float west, float smoothedWest, float newHeading, int accuracy);

	@Override
	public void onSensorChanged(SensorEvent event) {
		// 按传感器类型处理
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			// Copied so that the cached reading used by the magnetic-field branch survives when
			// the framework reuses the event object.
			mLastAccelerometerValues = event.values.clone();
			int requestedOrientation = mActivity.getRequestedOrientation();
			// Map sensor axes to the requested screen orientation
			if (mIsNativePortrait) {
				// Rotates the device axes to the screen axes. Example: on a natively portrait
				// device in landscape, the reading (2, 9, 1) is sent as (-9, 2, 1). Requested
				// orientations other than the four listed, such as unspecified, send nothing.
				switch (requestedOrientation) {
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:

					onAccelerometer(event.values[0], event.values[1],
							event.values[2]);
					break;

				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
					onAccelerometer(-event.values[1], event.values[0],
							event.values[2]);
					break;

				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
					onAccelerometer(-event.values[0], -event.values[1],
							event.values[2]);
					break;

				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
					onAccelerometer(event.values[1], -event.values[0],
							event.values[2]);
					break;
				}
			} else {
				switch (requestedOrientation) {
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
					onAccelerometer(event.values[1], -event.values[0],
							event.values[2]);
					break;

				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
					onAccelerometer(event.values[0], event.values[1],
							event.values[2]);
					break;

				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
					onAccelerometer(-event.values[1], event.values[0],
							event.values[2]);
					break;

				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
					onAccelerometer(-event.values[0], -event.values[1],
							event.values[2]);
					break;
				}
			}
			break;
		case Sensor.TYPE_ORIENTATION:
			// Example: an azimuth of 90 gives -90, and an azimuth of 270 gives 90. The raw
			// azimuth, half the pitch, twice the roll and the event's own accuracy are passed
			// along with it.
			float heading = event.values[0] < 180.0f ?
					-event.values[0] : event.values[0] - 180.0f;
			onCompass(heading, event.values[0],
					0.5f * event.values[1], 2.0f * event.values[2], event.accuracy);
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			// 使用传感器器数据
			if (mLastAccelerometerValues != null) {
				// Fresh arrays, so that remapping them leaves the cached accelerometer values
				// untouched.
				float[] gravity = new float[3];
				float[] geomagnetic = new float[3];

				gravity[0] = mLastAccelerometerValues[0];
				gravity[1] = mLastAccelerometerValues[1];
				gravity[2] = mLastAccelerometerValues[2];

				geomagnetic[0] = event.values[0];
				geomagnetic[1] = event.values[1];
				geomagnetic[2] = event.values[2];

				// Re-map coordinate systems
				int orientation = mActivity.getRequestedOrientation();
				if (mIsNativePortrait) {
					switch (orientation) {
					case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
						// Index 1 is written from the old index 0 before index 0 is overwritten,
						// which is why the original y value is read back from the cache and the
						// event rather than from gravity[1].
						gravity[1] = gravity[0];
						geomagnetic[1] = geomagnetic[0];
						gravity[0] = -mLastAccelerometerValues[1];
						geomagnetic[0] = -event.values[1];
						break;

					case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
						gravity[1] = -gravity[0];
						geomagnetic[1] = -geomagnetic[0];
						gravity[0] = mLastAccelerometerValues[1];
						geomagnetic[0] = event.values[1];
						break;

					case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
						gravity[0] = -gravity[0];
						geomagnetic[0] = -geomagnetic[0];
						gravity[1] = -gravity[1];
						geomagnetic[1] = -geomagnetic[1];
						break;

					default:
						break;
					}
				} else {
					switch (orientation) {
					case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
						gravity[1] = -gravity[0];
						geomagnetic[1] = -geomagnetic[0];
						gravity[0] = mLastAccelerometerValues[1];
						geomagnetic[0] = event.values[1];
						break;

					case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
						gravity[0] = -gravity[0];
						geomagnetic[0] = -geomagnetic[0];
						gravity[1] = -gravity[1];
						geomagnetic[1] = -geomagnetic[1];
						break;

					case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
						gravity[1] = gravity[0];
						geomagnetic[1] = geomagnetic[0];
						gravity[0] = -mLastAccelerometerValues[1];
						geomagnetic[0] = -event.values[1];
						break;

					default:
						break;
					}
				}

				// getRotationMatrix returns false when it cannot build a matrix from the two
				// vectors, for example in free fall, and then no compass callback is made for this
				// event.
				boolean success = SensorManager.getRotationMatrix(
						mRotationMatrixA, null, gravity, geomagnetic);
				if (success) {
					// 计算屏幕东部及北部方向
					SensorManager.getOrientation(mRotationMatrixA,
							mOrientation);
					// getOrientation fills indices 0 to 2 with azimuth, pitch and roll in radians;
					// each is converted to degrees here.
					float north = (float) Math
							.toDegrees(mOrientation[0]);
					float west = (float) Math
							.toDegrees(mOrientation[1]);
					float newheading = (float) Math
							.toDegrees(mOrientation[2]);
					float smoothedWest = -west;
					float rawNorth = north;
					// Example: an azimuth of -30 degrees becomes 330 for north, while rawNorth
					// keeps -30.
					if (north < 0) { // 转换到0~360度范围
						north += 360.0f;
					}
					onCompass(north, rawNorth, smoothedWest, newheading,
							mCompassAccuracy);
				}
			}

			break;
		default:
			break;
		}
	}
}

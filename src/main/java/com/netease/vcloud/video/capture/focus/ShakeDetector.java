/*
 * Watches the accelerometer and reports a shake once the device has moved and then stayed still
 * for over 500 ms. onSensorChanged runs a small state machine in phase: 0 until the first sample,
 * 1 while still, 2 while moving. start resets it and registers this listener, stop unregisters it,
 * and the listener set with setListener gets onShake.
 */
package com.netease.vcloud.video.capture.focus;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Calendar;

/**
 * 重力感应判断是否抖动
 */

public class ShakeDetector implements SensorEventListener {

    /**
     * 重力感应相关对象
     */
    private SensorManager sensorManager;
    private Sensor sensor;

    /**
     * 重力感应动作回调
     */
    private ShakeListener listener;

    /**
     * 实时存取三方向数据
     */
    private int lastX;
    private int lastY;
    private int lastZ;

    /**
     * 上一次抖动时间
     */
    private long lastShakeTime = 0;
    /**
     * 是否可以抖动标识
     */
    private boolean suspended = false;
    /**
     * 准备抖动标识
     */
    private boolean pendingShake = false;
    /**
     * 是否已注册感应器
     */
    private boolean registered = false;
    /**
     * 当前处于抖动中的那个阶段,最初为0
     */
    private int phase = 0;

    /**
     * 灵敏度
     */
    private int sensitivity = 1;

    Calendar cal;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    }

    /**
     * Back to phase 0, so the next sample only seeds the last values and time.
     */
    private void resetState() {
        phase = 0;
        pendingShake = false;
        lastX = 0;
        lastY = 0;
        lastZ = 0;
    }

    /**
     * 开始重力感应
     */
    public void start() {
        resetState();
        registered = true;
        sensorManager.registerListener(this, sensor,SensorManager.SENSOR_DELAY_NORMAL);

    }

    /**
     * 设置重力感应监听
     */
    public void setListener(ShakeListener l) {
        listener = l;
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {

    }

    /**
     * 重力感应执行方法
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == null) {
            return;
        }

        // While suspended every event clears the state, so no movement is carried over.
        if (suspended == true) {
            resetState();
            return;
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Axis values are truncated to whole m/s^2 before comparison, e.g. 9.7 becomes 9.
            int x = (int) event.values[0];
            int y = (int) event.values[1];
            int z = (int) event.values[2];

            cal = Calendar.getInstance();
            long time = cal.getTimeInMillis();

            if (phase != 0) {
                int deltaX = Math.abs(lastX - x);
                int deltaY = Math.abs(lastY - y);
                int deltaZ = Math.abs(lastZ - z);

                // Euclidean change on the truncated axes; above 1.8 counts as moving, e.g. a step
                // of 2 on one axis (2.0) is movement but 1 on all three (about 1.73) is not.
                double delta = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);

                if (delta > 1.8f) {
                    phase = 2;
                } else {
                    // The first still sample after movement starts the 500 ms quiet window;
                    // movement that starts and stops again restarts it.
                    if (phase == 2) {
                        lastShakeTime = time;
                        pendingShake = true;
                    }
                    if (pendingShake) {
                        // Fires once per pending shake, on the first still sample more than 500 ms
                        // after the window started; pendingShake then clears.
                        if (time - lastShakeTime > 500) {

                            if (suspended) {
                                // 忽略事件
                            } else {
                                pendingShake = false;
                                if (listener != null) {
                                    listener.onShake();
                                }
                            }
                        }
                    }
                    phase = 1;
                }

            } else {
                // The first sample after a reset only records the time and values.
                lastShakeTime = time;
                phase = 1;

            }
            lastX = x;
            lastY = y;
            lastZ = z;
        }
    }

    /**
     * 停止重力感应
     */
    public void stop() {
        sensorManager.unregisterListener(this, sensor);
        registered = false;
    }

    public interface ShakeListener {

        /**
         *重力发生的具体动作
         */
        void onShake();
    }
}

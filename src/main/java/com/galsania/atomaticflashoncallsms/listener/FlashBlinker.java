/*
 * Blinks the camera torch a set number of times, or until asked to stop, on whatever thread runs
 * it. startBlinking configures the single shared instance and returns it for the caller to start
 * on a thread. run opens the camera, switches between torch and off parameters with sleeps in
 * between, and then releases the camera. The fields are volatile so values set from another thread
 * are seen by the blinking loop.
 */
package com.galsania.atomaticflashoncallsms.listener;

import android.hardware.Camera;

import app.util.AppLog;

public class FlashBlinker implements Runnable {

    public volatile int onDuration = 10;
    public volatile int offDuration = 10;
    /**
     * 0 means blink until stopRequested is set; otherwise this is the number of on/off cycles,
     * with none when it is negative.
     */
    public volatile int repeatCount = 0;

    public volatile boolean running = false;
    public volatile boolean stopRequested = false;

    private static FlashBlinker instance ;

    protected FlashBlinker() {
    }

    public static FlashBlinker startBlinking(int onDelay, int offDelay,int nRepeat,boolean mode) {
        if (instance == null) {
            instance = new FlashBlinker();
        }
        instance.setNormalMode(mode);
        instance.setOnDuration(onDelay);
        instance.setOffDuration(offDelay);
        instance.setRepeatCount(nRepeat);
        return instance;
    }

    public void setRepeatCount(int repeat) {
        this.repeatCount = repeat;
    }

    public void setNormalMode(boolean normal) {

    }

    public void setOffDuration(int offDuration) {
        this.offDuration = offDuration;
    }


    public void setOnDuration(int onDuration) {
        this.onDuration = onDuration;
    }

    @Override
    public void run() {
        // A run started while another is blinking returns without touching the camera.
        if (!running) {
            stopRequested = false;
            running = true;

            Camera camera;
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                // The camera is held elsewhere. running is cleared so that a later run tries again.
                running = false;
                return;
            }
            // Two parameter sets are fetched once, so each cycle just applies one or the other.
            Camera.Parameters on = camera.getParameters();
            Camera.Parameters off = camera.getParameters();
            on.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            off.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

            if (repeatCount == 0) {
                AppLog.logMessage(" repeat = 0");
                while (!stopRequested) {
                    // An interrupt only cuts the current sleep short and the loop carries on,
                    // while a camera error sets stopRequested and ends it.
                    try {
                        camera.setParameters(on);
                        Thread.sleep(onDuration);
                        camera.setParameters(off);
                        Thread.sleep(offDuration);
                    } catch (InterruptedException ignore) {
                    } catch (RuntimeException e) {
                        stopRequested = true;
                    }
                }

            } else {
                AppLog.logMessage(" repeat = " + repeatCount);
                int count = 0;

                // Example: repeatCount 3 with 100 ms on and 100 ms off gives three flashes over
                // about 600 ms.
                while (count < repeatCount) {
                    try {
                        camera.setParameters(on);
                        Thread.sleep(onDuration);
                        camera.setParameters(off);
                        Thread.sleep(offDuration);
                    } catch (InterruptedException ignore) {
                    } catch (RuntimeException e) {
                        stopRequested = true;
                    }
                    count++;
                }
            }

            // The camera is released and the flags are reset, so the next run opens the camera
            // again from scratch.
            camera.release();
            running = false;
            stopRequested = false;
        }
    }
}

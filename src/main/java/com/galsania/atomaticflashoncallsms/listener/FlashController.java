/*
 * Keeps one shared torch flasher that call and screen-on alerts set up through startFlash or
 * getInstance and then run on their own thread. run opens the camera and toggles the torch with
 * the on and off durations until stop sets the stopped flag, then turns the torch off and releases
 * the camera. torchOn tracks the torch state, so each turn call touches the camera only when the
 * state has to change. The loop lock and the run counter keep a second run from flashing alongside
 * one that is still finishing.
 */
package com.galsania.atomaticflashoncallsms.listener;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import app.util.AppLog;

public class FlashController implements Runnable {
    public static FlashController instance;
    private boolean normalMode;
    private boolean torchOn = false;
    /**
     * True while no loop is flashing. stop only sets it, and the loop sees it at its next check,
     * so stopping takes up to one on/off cycle.
     */
    private volatile boolean stopped = true;
    // Held by a loop from opening the camera to releasing it. runs counts the loops started.
    private final ReentrantLock loopLock = new ReentrantLock();
    private volatile int runs = 0;

    public volatile int onDuration = 200;
    public volatile int offDuration = 200;
    private Camera camera;
    int repeatCount = 0;
    Camera.Parameters cameraParameters ;

    /**
     * These 500 ms defaults replace the 200 ms field initializers until startFlash sets the
     * durations.
     */
    private FlashController() {

        onDuration = 500;
        offDuration = 500;
        repeatCount=0;

    }

    public static FlashController startFlash(int on, int off,int time, boolean normalMode) {
        if (FlashController.instance == null) {
            FlashController.instance = new FlashController();
        }

        FlashController.instance.setNormalMode(normalMode);
        FlashController.instance.setOnDuration(on);
        FlashController.instance.setOffDuration(off);
        FlashController.instance.setRepeatCount(0);

        return FlashController.instance;
    }

    private void openCamera() {
        AppLog.logMessage("Get camera");
        // Any camera still held is released first, because Camera.open fails while the device
        // camera is already open.
        if (camera != null) {
            try {
                camera.release();
                camera = null;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        if (camera == null) {
            try {
                camera = Camera.open();
                cameraParameters = camera.getParameters();
                // On models whose name contains "Nexus", the preview is given a dummy texture
                // before it starts; a failure to set it is ignored.
                if (Build.MODEL.contains("Nexus")) {
                    try {
                        camera.setPreviewTexture(new SurfaceTexture(0));
                    } catch (IOException e) {}
                }

                // If opening fails, camera or its parameters can stay null, and the torch calls
                // then only log.
                camera.startPreview();
            } catch(RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
    public static FlashController getInstance() {
        if (FlashController.instance == null) {
            FlashController.instance = new FlashController();
        }

        return FlashController.instance;
    }

    public void setRepeatCount(int count) {
        this.repeatCount = count;
    }

    public void setNormalMode(boolean normal) {
        this.normalMode = normal;
    }

    public boolean isNormalMode() {
        return this.normalMode ;
    }

    public void setOffDuration(int offDuration) {
        this.offDuration = offDuration;
    }

    public boolean isRunning() {
        return !this.stopped;
    }

    public void stop() {
        AppLog.logMessage("Flash stop");
       this.stopped = true;
    }

    public void setOnDuration(int onDuration) {
        this.onDuration = onDuration;
    }

    /**
     * Does nothing unless torchOn is set. torchOn is cleared only after the camera accepts the
     * change, so a failed call is tried again on the next cycle.
     */
    public void turnOffTorch() {
        if (!this.torchOn) {
            return;
        }
        if (camera != null && cameraParameters != null) {
            try {
                cameraParameters.setFlashMode( Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(cameraParameters);
                this.torchOn = false;
            }  catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            AppLog.logMessage("camera off == null");
        }
   }

    public void turnOnTorch() {
        if (!this.torchOn) {
            if (camera != null && cameraParameters != null) {
                try {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(cameraParameters);
                    this.torchOn = true;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            } else {
                AppLog.logMessage("camera on == null");
            }
        }
    }

    @Override
    public void run() {
        // A second thread started while the loop is running returns at once. One started while a
        // stopped loop still sleeps waits until that loop has released the camera, and goes on only
        // if no other thread has started a loop meanwhile.
        int seen = runs;
        if (this.stopped) {
            loopLock.lock();
            try {
                // Example: threads A and B both read runs as 0. A takes the lock, raises runs to 1
                // and flashes. After A stops and unlocks, B gets the lock, sees 1 instead of 0 and
                // returns instead of starting a second loop.
                if (runs != seen) {
                    return;
                }
                this.stopped = false;
                runs++;

                AppLog.logMessage("Flash run: on " + onDuration + " off " + offDuration + " repeat " + repeatCount);
                openCamera();
                while (!this.stopped) {
                    try {
                        turnOnTorch();
                        // SystemClock.sleep ignores interrupts, so only stop ends this loop.
                        SystemClock.sleep(this.onDuration);
                        turnOffTorch();
                        SystemClock.sleep(this.offDuration);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A last turn-off covers a cycle whose turn-off call failed and left torchOn set.
                turnOffTorch();

                if (camera != null) {
                    try {
                        camera.stopPreview();
                    } catch (RuntimeException e) {

                    }

                    try {
                        camera.release();
                        camera = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                this.stopped = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The lock is released in finally, so a waiting run can go on even if the shutdown
                // throws.
                loopLock.unlock();
            }
        }
    }
}

/*
 * Steps Shoulder Surfing's camera toward a target yaw and pitch by at most a fixed amount per
 * call, using reflected method handles. getCameraAccess resolves those handles once, under a lock,
 * and caches them in cameraAccess. smoothCameraAim then reuses the cache on every call. If any
 * reflected call fails, the cache is cleared while resolutionAttempted stays true, so the bridge
 * returns false from then on and logs that failure once.
 */
package com.galroro.compat.shouldersurfing;

import com.galroro.GalroRoMod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.util.Mth;

/**
 * Smoothly turns Shoulder Surfing's camera towards a target rotation.
 *
 * <p>Shoulder Surfing's public API is resolved reflectively on first use, so the
 * bridge stays inert when the mod is not installed.</p>
 */
public final class CielShoulderSurfingBridge {
    /**
     * Cached handles; null means not yet resolved, Shoulder Surfing absent, resolution failed, or
     * disabled after a failed call.
     */
    private static volatile CameraAccess cameraAccess;
    /**
     * Set before resolving so that a missing mod or a failed lookup is never retried.
     */
    private static volatile boolean resolutionAttempted;
    /**
     * Limits the invocation-failure warning to a single log entry.
     */
    private static volatile boolean invocationFailureLogged;

    private CielShoulderSurfingBridge() {
    }

    /**
     * Returns true only when the camera was actually adjusted. Negative step limits are clamped to
     * 0, which holds that axis still. Yaw wraps: current 350, target 10, limit 5 gives 355. Pitch
     * does not wrap: current 10, target -30, limit 4 gives 6.
     */
    public static boolean smoothCameraAim(
            float targetYaw,
            float targetPitch,
            float maximumYawChange,
            float maximumPitchChange
    ) {
        var access = getCameraAccess();
        if (access == null) {
            return false;
        }

        try {
            // The reflected Boolean result is unboxed by the cast.
            if (!(boolean) access.isShoulderSurfing().invoke(access.instance())) {
                return false;
            }

            Object camera = access.getCamera().invoke(access.instance());
            float currentYaw = (float) access.getYRot().invoke(camera);
            float currentPitch = (float) access.getXRot().invoke(camera);
            access.setYRot().invoke(
                    camera,
                    Mth.approachDegrees(currentYaw, targetYaw, Math.max(0.0F, maximumYawChange))
            );
            access.setXRot().invoke(
                    camera,
                    Mth.approach(currentPitch, targetPitch, Math.max(0.0F, maximumPitchChange))
            );
            return true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            // Because resolutionAttempted is already true, clearing the cache permanently disables
            // the bridge.
            cameraAccess = null;
            logInvocationFailure(exception);
            return false;
        }
    }

    private static CameraAccess getCameraAccess() {
        var current = cameraAccess;
        // Lock-free fast path once the cache is filled or resolution has already been tried.
        if (current != null || resolutionAttempted) {
            return current;
        }

        synchronized (CielShoulderSurfingBridge.class) {
            // Re-checks under the lock so that racing threads resolve only once.
            if (cameraAccess != null || resolutionAttempted) {
                return cameraAccess;
            }

            resolutionAttempted = true;
            try {
                cameraAccess = resolveCameraAccess();
            } catch (ClassNotFoundException ignored) {
                // Shoulder Surfing is not installed.
            } catch (ReflectiveOperationException | LinkageError exception) {
                GalroRoMod.LOGGER.warn(
                        "Could not initialize Shoulder Surfing camera compatibility",
                        exception
                );
            }
            return cameraAccess;
        }
    }

    private static CameraAccess resolveCameraAccess() throws ReflectiveOperationException {
        ClassLoader loader = CielShoulderSurfingBridge.class.getClassLoader();
        // Passing false loads the class without running its static initializers.
        Class<?> shoulderSurfingClass = Class.forName(
                "com.github.exopandora.shouldersurfing.api.client.IShoulderSurfing",
                false,
                loader
        );
        Object instance;
        try {
            // getInstance is static, hence the null receiver.
            instance = shoulderSurfingClass.getMethod("getInstance").invoke(null);
        } catch (NoSuchMethodException ignored) {
            // Fall back to the legacy `ShoulderSurfing` API class for the singleton.
            Class<?> legacyApiClass = Class.forName(
                    "com.github.exopandora.shouldersurfing.api.client.ShoulderSurfing",
                    false,
                    loader
            );
            instance = legacyApiClass.getMethod("getInstance").invoke(null);
        }

        Class<?> cameraClass = Class.forName(
                "com.github.exopandora.shouldersurfing.api.client.IShoulderSurfingCamera",
                false,
                loader
        );
        // Every lookup must succeed; any NoSuchMethodException propagates and leaves cameraAccess
        // null.
        return new CameraAccess(
                instance,
                shoulderSurfingClass.getMethod("isShoulderSurfing"),
                shoulderSurfingClass.getMethod("getCamera"),
                cameraClass.getMethod("getYRot"),
                cameraClass.getMethod("setYRot", float.class),
                cameraClass.getMethod("getXRot"),
                cameraClass.getMethod("setXRot", float.class)
        );
    }

    private static void logInvocationFailure(Throwable throwable) {
        if (invocationFailureLogged) {
            return;
        }
        invocationFailureLogged = true;

        // Unwraps InvocationTargetException so that the log shows the exception thrown inside
        // Shoulder Surfing.
        Throwable cause = throwable instanceof InvocationTargetException invocation
                && invocation.getCause() != null
                ? invocation.getCause()
                : throwable;
        GalroRoMod.LOGGER.warn(
                "Shoulder Surfing camera compatibility stopped after an API invocation failed",
                cause
        );
    }

    /**
     * instance is the receiver for isShoulderSurfing and getCamera; the four rotation methods are
     * invoked on the object getCamera returns.
     */
    private record CameraAccess(
            Object instance,
            Method isShoulderSurfing,
            Method getCamera,
            Method getYRot,
            Method setYRot,
            Method getXRot,
            Method setXRot
    ) {
    }
}

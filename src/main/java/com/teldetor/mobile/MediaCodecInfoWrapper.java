/*
 * Reads the properties of a platform MediaCodecInfo through reflection. The wrapped object is held
 * as a plain Object. The first construction looks up the class, the capabilities class, the
 * colorFormats field and four methods once, and stores them in static fields shared by every
 * instance. Each getter checks that its lookup succeeded, then invokes it. On a missing lookup or
 * any exception it logs and returns false or null instead of throwing.
 */
package com.teldetor.mobile;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MediaCodecInfoWrapper {
    /**
     * Typed as Object so that every access goes through the reflective handles below.
     */
    private Object mMediaCodecInfo;

    private static Class<?> sMediaCodecInfoClass;
    private static Class<?> sCodecCapabilitiesClass;

    private static Field sColorFormatsField;

    private static Method sIsEncoderMethod;
    private static Method sGetSupportedTypesMethod;
    private static Method sGetCapabilitiesForTypeMethod;
    private static Method sGetNameMethod;

    /**
     * Set to true only after every lookup has been tried; a lookup that failed leaves its field
     * null and is not retried on later constructions.
     */
    private static boolean sInitialized = false;

    public static class Capabilities {
        public int[] colorFormats;

        Capabilities(int[] colorFormats) {
            this.colorFormats = colorFormats;
        }
    }

    MediaCodecInfoWrapper(Object mediaCodecInfo) {
        init();

        mMediaCodecInfo = mediaCodecInfo;
    }

    /**
     * Each lookup has its own try block, so one missing class, field or method does not stop the
     * others from being found.
     */
    private void init() {
        if (sInitialized)
            return;

        try {
            sMediaCodecInfoClass = Class.forName("android.media.MediaCodecInfo");
        } catch (ClassNotFoundException e) {
            Log.e("Can't find MediaFormatInfo class");
        }
        try {
            sCodecCapabilitiesClass = Class.forName("android.media.MediaCodecInfo$CodecCapabilities");
        } catch (ClassNotFoundException e) {
            Log.e("Can't find MediaCodecInfo.CodecCapabilities class");
        }
        // The field lookup depends on the capabilities class having been found, just as the method
        // lookups below depend on the info class.
        if (sCodecCapabilitiesClass != null) {
            try {
                sColorFormatsField = sCodecCapabilitiesClass.getDeclaredField("colorFormats");
            } catch (NoSuchFieldException e) {
                Log.e("Unable to find CodecCapabilities colorFormats field");
            }
        }

        if (sMediaCodecInfoClass != null) {
            try {
                sIsEncoderMethod = sMediaCodecInfoClass.getMethod("isEncoder");
            } catch (NoSuchMethodException e) {
                Log.e("MediaCodecInfo isEncoder not found");
            }
            try {
                sGetSupportedTypesMethod = sMediaCodecInfoClass.getMethod("getSupportedTypes");
            } catch (NoSuchMethodException e) {
                Log.e("MediaCodecInfo getSupportedTypes not found");
            }
            try {
                sGetCapabilitiesForTypeMethod = sMediaCodecInfoClass.getMethod("getCapabilitiesForType", String.class);
            } catch (NoSuchMethodException e) {
                Log.e("MediaCodecInfo getCapabilitiesForType not found");
            }
            try {
                sGetNameMethod = sMediaCodecInfoClass.getMethod("getName");
            } catch (NoSuchMethodException e) {
                Log.e("MediaCodecInfo getName not found");
            }
        }

        sInitialized = true;
    }

    public final boolean isEncoder() {
        if (sIsEncoderMethod == null || mMediaCodecInfo == null)
            return false;

        try {
            // The reflective call returns a boxed Boolean, which is unboxed here.
            return (Boolean)sIsEncoderMethod.invoke(mMediaCodecInfo);
        }
        catch (InvocationTargetException e) {
            Log.c(e);
        }
        catch (Exception e) {
            Log.e("Unknown exception when calling MediaCodecInfo isEncoder");
            Log.c(e);
        }

        return false;
    }

    public final String[] getSupportedTypes() {
        if (sGetSupportedTypesMethod == null || mMediaCodecInfo == null)
            return null;

        try {
            return (String[])sGetSupportedTypesMethod.invoke(mMediaCodecInfo);
        }
        catch (InvocationTargetException e) {
            Log.c(e);
        }
        catch (Exception e) {
            Log.e("Unknown exception when calling MediaCodecInfo getSupportedTypes");
            Log.c(e);
        }

        return null;
    }

    public final Capabilities getCapabilitiesForType(String type) {
        if (sGetSupportedTypesMethod == null || mMediaCodecInfo == null)
            return null;

        try {
            // The platform capabilities object is not kept; only its colorFormats array is copied
            // into the Capabilities holder.
            Object codecCapabilities = sGetCapabilitiesForTypeMethod.invoke(mMediaCodecInfo, type);
            return new Capabilities((int[])sColorFormatsField.get(codecCapabilities));
        }
        catch (InvocationTargetException e) {
            Log.c(e);
        }
        catch (Exception e) {
            Log.e("Unknown exception when calling MediaCodecInfo getSupportedTypes");
            Log.c(e);
        }

        return null;
    }

    public final String getName() {
        if (sGetNameMethod == null || mMediaCodecInfo == null)
            return null;

        try {
            return (String)sGetNameMethod.invoke(mMediaCodecInfo);
        }
        catch (InvocationTargetException e) {
            // InvocationTargetException means the wrapped platform method itself threw; it is only
            // logged.
            Log.c(e);
        }
        catch (Exception e) {
            Log.e("Unknown exception when calling MediaCodecInfo getName");
            Log.c(e);
        }

        return null;
    }
}

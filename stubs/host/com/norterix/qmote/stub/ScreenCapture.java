// Stand-in for the system's screen capture, which Robolectric 4.18.1 does not provide: the projection
// token that the consent dialog hands back when the user allows (IMediaProjection: start, stop and the
// onStop call back to the app), and the compositor that draws the screen into a virtual display's
// surface, one frame after the other. The shadow ScreenCapture.Pixels gives each frame that reaches an
// ImageReader its RGBA plane, filled with the screen's colour (set it on the test's class with
// @Config(shadows = ScreenCapture.Pixels.class)).
package com.norterix.qmote.stub;

import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

public class ScreenCapture {
    /** The screen's colour, as the bytes R, G, B, A of each pixel. */
    public static volatile byte[] rgba = {(byte) 0x20, (byte) 0x60, (byte) 0xC0, (byte) 0xFF};

    public volatile boolean started, stopped;
    private volatile IMediaProjectionCallback app;
    private final Binder token = new Binder();

    public ScreenCapture() {
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class}, this::call);
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
    }

    /** The consent dialog's result data when the user allows the capture. */
    public Intent allowed() {
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return data;
    }

    private Object call(Object proxy, Method method, Object[] args) throws Exception {
        switch (method.getName()) {
            case "asBinder":
                return token;
            case "start":
                app = (IMediaProjectionCallback) args[0];
                started = true;
                return null;
            case "stop":
                stopped = true;
                if (app != null) {
                    app.onStop();
                }
                return null;
            case "isValid":
            case "canProjectVideo":
                return true;
            default:
                Class<?> type = method.getReturnType();
                return type == boolean.class ? false : type == int.class ? 0 : null;
        }
    }

    /**
     * Draws the given number of frames into the display's surface on the thread of the handler that
     * takes them, each one after the app had the previous one.
     */
    public static void frames(VirtualDisplay display, Handler handler, int count) {
        handler.post(() -> {
            Surface surface = display.getSurface();
            Canvas canvas = surface.lockCanvas(null);
            surface.unlockCanvasAndPost(canvas);
            if (count > 1) {
                frames(display, handler, count - 1);
            }
        });
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Pixels extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        Image image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
            int width = image.getWidth();
            int rowStride = width * 4 + 16;
            ByteBuffer buffer = ByteBuffer.allocateDirect(rowStride * image.getHeight());
            for (int i = 0; i < buffer.capacity(); i++) {
                buffer.put(i, rgba[i % rowStride % 4]);
            }
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(plane, 1);
            Array.set(planes, 0, ReflectionHelpers.callConstructor(plane,
                    ClassParameter.from(image.getClass(), image), ClassParameter.from(int.class, rowStride),
                    ClassParameter.from(int.class, 4), ClassParameter.from(ByteBuffer.class, buffer)));
            return planes;
        }
    }
}

// Stand-in for the system's screen capture, which Robolectric 4.18.1 does not provide: the projection
// token that the consent dialog hands back when the user allows (IMediaProjection: start, stop and the
// onStop call back to the app), and the compositor that draws the shown windows into a virtual
// display's surface, one frame after the other (in Robolectric's native graphics mode). The shadow
// ScreenCapture.Pixels, with Robolectric's ShadowImageReader, gives each frame that reaches an
// ImageReader its RGBA plane (set both with @Config(shadows = ...)).
package com.norterix.qmote.stub;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;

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
import java.util.ArrayList;
import java.util.List;

public class ScreenCapture {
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
                // Every other IMediaProjection method does nothing here and answers false, 0 or
                // null.
                Class<?> type = method.getReturnType();
                return type == boolean.class ? false : type == int.class ? 0 : null;
        }
    }

    /** The frame that the compositor drew last, which the next image of the display's reader carries. */
    static volatile Bitmap frame;

    /**
     * The compositor: draws the windows shown when it starts (each visible window root, bottom to
     * top) into the display's surface, the given number of frames, on the thread of the handler that
     * takes them, each one after the app had the previous one. Needs the native graphics mode, in
     * which views draw real pixels.
     */
    public static void frames(VirtualDisplay display, Handler handler, int count) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        List<View> shown = new ArrayList<>();
        int width = 1, height = 1;
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root.getVisibility() == View.VISIBLE) {
                shown.add(root);
                width = Math.max(width, root.getWidth());
                height = Math.max(height, root.getHeight());
            }
        }
        // The windows are drawn once, when this runs, and every frame repeats that snapshot,
        // whereas a real compositor redraws the current windows for each frame.
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (View root : shown) {
            root.draw(new Canvas(screen));
        }
        frames(display, handler, screen, count);
    }

    private static void frames(VirtualDisplay display, Handler handler, Bitmap screen, int count) {
        handler.post(() -> {
            Surface surface = display.getSurface();
            Canvas canvas = surface.lockCanvas(null);
            // The pixels travel through the static frame field, not through the surface. The
            // canvas is locked and posted unchanged only so that the reader is handed an image,
            // whereas a real compositor writes the pixels into the surface's buffer.
            frame = screen;
            surface.unlockCanvasAndPost(canvas);
            if (count > 1) {
                frames(display, handler, screen, count - 1);
            }
        });
    }

    /** Each image of a reader: its RGBA plane, with padded rows, holding the last frame. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Pixels extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        Image image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
            int width = image.getWidth();
            int rowStride = width * 4 + 16;
            ByteBuffer buffer = ByteBuffer.allocateDirect(rowStride * image.getHeight());
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < width; x++) {
                    int argb = frame.getPixel(x, y);
                    buffer.putInt(y * rowStride + x * 4, argb << 8 | argb >>> 24);
                }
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

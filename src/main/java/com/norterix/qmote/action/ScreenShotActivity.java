/*
 * Takes one screenshot through the media projection service. onCreate starts a looper thread whose
 * Handler, mHandler, later runs the projection callback, the frame callbacks and the stop and
 * release tasks, and then asks the user for capture permission. On a grant, a virtual display
 * mirrors the screen into an ImageReader, and the fifth frame delivered is saved as a JPEG; on a
 * denial the activity just finishes. onDestroy queues a stop, and the projection's onStop then
 * releases the display and reader and quits the looper.
 */
package com.norterix.qmote.action;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import com.norterix.qmote.util.ActionUtil;
import com.norterix.qmote.util.Commands;
import com.norterix.qmote.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenShotActivity extends Activity
{
    /**
     * This is static so StopProjectionTask and ReleaseDisplayTask can read it through the class;
     * each grant replaces it and a denial sets it to null.
     */
    static MediaProjection projection;
    private MediaProjectionManager projectionManager;
    ImageReader imageReader;
    VirtualDisplay virtualDisplay;

    /**
     * Counts the frames acquired since onCreate reset it; only the count reaching 5 triggers a
     * save.
     */
    private static int imageCount;
    private DisplayMetrics displayMetrics;
    /**
     * LooperThread assigns this on its own thread, not this class; every post and every callback
     * registration here goes through it.
     */
    Handler mHandler;
    private int screenWidth, screenHeight, screenDensity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.debug("ScreenShotActivity", "onCreate");
        // The counter is reset on each launch because, being static, it would otherwise carry over
        // from an earlier instance.
        imageCount = 0;
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        (new LooperThread(this)).start();
        requestScreenCapture();
    }

    private void requestScreenCapture()
    {
        // 258 is the request code of the screen capture permission
        Intent captureIntent = projectionManager.createScreenCaptureIntent();
        startActivityForResult(captureIntent, 258);
    }

    private void stopProjectionAsync ()
    {
        // The stop is posted so that it, and the release that onStop queues, run on the looper
        // thread rather than the main thread.
        mHandler.post(new StopProjectionTask(this));
    }

    class ProjectionCallback extends MediaProjection.Callback
    {
        // outer activity, used by ReleaseDisplayTask
        final ScreenShotActivity activity = ScreenShotActivity.this;

        private ProjectionCallback()
        {
        }

        @Override
        public void onStop()
        {
            Logger.error("ScreenShotActivity", "stopping projection.");
            // The release is queued behind any frame callback already waiting on the same handler
            // thread instead of running inside this callback.
            mHandler.post(new ReleaseDisplayTask(this));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 258)
        {
            Logger.debug("ScreenShotActivity", "onActivityResult");
            // getMediaProjection returns null when the user declined, which selects the deny
            // branch below.
            projection = projectionManager.getMediaProjection(resultCode, data);

            if(projection != null)
            {
                Logger.info("ScreenShotActivity", "grant");
                // API 34 and up refuse a capture whose projection has no callback yet.
                projection.registerCallback(new ProjectionCallback(), mHandler);
                createVirtualDisplay();
            }
            else
            {
                Logger.info("ScreenShotActivity", "deny");
                finish();
            }
        }
    }

    private void createVirtualDisplay()
    {
        Logger.debug("ScreenShotActivity", "createVirtualDisplay");
        displayMetrics = this.getResources().getDisplayMetrics();
        screenDensity = displayMetrics.densityDpi;
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // The reader holds at most two images at once, so each acquired image must be closed or
        // further acquires fail.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
        // The reader's surface is the display's target, so each frame the display renders arrives
        // in the reader.
        virtualDisplay = projection.createVirtualDisplay("QmoteScreenShot", screenWidth, screenHeight, screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                imageReader.getSurface(), null, mHandler);
        ImageReader.OnImageAvailableListener imageAvailableListener = new ImageAvailableListener();
        imageReader.setOnImageAvailableListener(imageAvailableListener, mHandler);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Logger.debug("ScreenShotActivity", "onResume");
    }

    @Override
    protected void onPause()
    {
        Logger.debug("ScreenShotActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Logger.debug("ScreenShotActivity", "onDestroy");
        // Teardown is asynchronous: this only queues StopProjectionTask and returns.
        stopProjectionAsync();
    }

    /**
     * Converts the frame's first plane into an ARGB bitmap, writes it as a full-quality JPEG named
     * by the current second and asks for a media scan of the file. Any failure is only logged, and
     * the stream, bitmap and image are released in finally either way.
     */
    private void saveImage (Image image)
    {
        int width;
        int height;
        int pixelStride;
        int rowPadding;
        FileOutputStream fileStream = null;
        Bitmap bitmap = null;
        ByteBuffer buffer;
        Date now = new Date();
        // A 24-hour clock, with no ':' (not allowed in names on the phone's FAT-style storage).
        // Captures in the same second get the same name and the later one overwrites.
        String timestamp = DateFormat.format("yyyy-MM-dd_HH-mm-ss", now).toString();
        String filePath = Commands.SCREENSHOT_FOLDER + "/" + timestamp + ".jpg";
        try
        {
            Image.Plane[] planes = image.getPlanes();
            width = image.getWidth();
            height = image.getHeight();
            pixelStride = planes[0].getPixelStride();
            // Padding is the part of the row stride beyond the pixel data; for example, rowStride
            // 4352 with pixelStride 4 and width 1080 gives 4352 - 4320 = 32 bytes skipped after
            // each row.
            rowPadding = planes[0].getRowStride() - pixelStride * width;
            bitmap = Bitmap.createBitmap(displayMetrics, width, height, Bitmap.Config.ARGB_8888);
            buffer = planes[0].getBuffer();
            // copy RGBA bytes of the plane into ARGB pixels, skipping the row padding
            int i = 0, j = 0, color, offset = 0;
            while (i < height)
            {
                for (j = 0; j < width; j++)
                {
                    color = 0;
                    // The R, G, B and A bytes go to bits 16, 8, 0 and 24, so bytes 0x10, 0x20,
                    // 0x30, 0xFF produce 0xFF102030; the & 0xff keeps bytes above 0x7F from
                    // sign-extending.
                    color = color | ((buffer.get(offset + 0) & 0xff) << 16);
                    color = color | ((buffer.get(offset + 1) & 0xff) << 8);
                    color = color | (buffer.get(offset + 2) & 0xff);
                    color = color | ((buffer.get(offset + 3) & 0xff) << 24);
                    bitmap.setPixel(j, i, color);
                    offset += pixelStride;
                }
                i++;
                // Applied once per row after width pixels, so offset lands on the first byte of
                // the next row.
                offset += rowPadding;
            }

            File fileImage = new File(filePath);
            fileStream = new FileOutputStream(fileImage);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
            ActionUtil.scanMediaFile(this, filePath);
        }
        catch (Exception e)
        {
            Logger.error("ScreenShotActivity", e.toString());
            e.printStackTrace();
        }
        finally
        {
            if (fileStream != null)
            {
                try
                {
                    fileStream.close();
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }

            if (bitmap != null)
            {
                // recycle frees the pixel memory at once instead of waiting for garbage
                // collection.
                bitmap.recycle();
            }

            if (image != null)
            {
                image.close();
            }
        }
    }



    /**
     * Acquires only the newest frame on each callback and drops older queued ones. It counts every
     * non-null frame, saves the fifth, and closes each acquired image in finally so the reader's
     * two slots are freed.
     */
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener
    {
        @Override
        public void onImageAvailable (ImageReader reader)
        {
            Logger.debug("ScreenShotActivity", "onImageAvailable");
            Image image = null;

            try
            {
                image = imageReader.acquireLatestImage();

                if (image != null)
                {
                    imageCount++;

                    // save the fifth frame, then close the screen
                    if (imageCount == 5)
                    {
                        // finish only schedules destruction. The stop task that onDestroy posts to
                        // mHandler waits behind this callback on the same thread, so the save
                        // below completes before teardown.
                        finish();
                        saveImage(image);
                    }
                }
            }
            catch (Exception e)
            {
                Logger.error("ScreenShotActivity", e.toString());
                e.printStackTrace();
            }
            finally
            {
                if (image != null)
                {
                    image.close();
                }
            }
        }


    }
}

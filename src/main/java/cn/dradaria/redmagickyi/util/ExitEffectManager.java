/*
 * Plays a full-screen, frame-by-frame overlay from 41 mipmap images on a transparent TextureView.
 * The constructor starts a preload thread that decodes the frames into the shared bitmaps array
 * and a HandlerThread whose EffectHandler draws them. play() adds the view to the window; once its
 * surface is available, the handler draws a frame and reposts itself every 13 ms until loadFrame
 * returns null past the last frame, then quits its thread and calls onEnd. Frames the preloader
 * hasn't reached yet are decoded on demand by the drawing thread, so both threads read and fill
 * the same array.
 */
package cn.dradaria.redmagickyi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.TextureView;
import android.view.WindowManager;

import cn.dradaria.redmagickyi.R;

public class ExitEffectManager {
    private static final String TAG = "GameSpaceExitEffectManager";

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private ExitEffectListener listener;

    private Context context;
    private BitmapPreloader preloader;

    private HandlerThread handlerThread;
    private EffectHandler handler;

    private TextureView textureView;
    /**
     * Set by play(); the surface callback starts drawing only when it is true, so a surface that
     * appears without a play request draws nothing.
     */
    private boolean playing;

    public interface ExitEffectListener {
        void onStart();
        void onEnd();
    }

    /**
     * Allocated by the BitmapPreloader constructor with one slot per frame resource; a null slot
     * means that frame isn't decoded yet.
     */
    private Bitmap[] bitmaps;

    public ExitEffectManager(Context context) {
        // startWorkers runs before setupTextureView so the handler exists before any surface
        // callback can use it.
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        //start asynchronous work
        startWorkers();
        setupTextureView();
    }

    private class BitmapPreloader extends Thread {
        private int index;
        private int resIds[] = {R.mipmap.gamespace_exit_effect_bg_00, R.mipmap.gamespace_exit_effect_bg_01,
                R.mipmap.gamespace_exit_effect_bg_02, R.mipmap.gamespace_exit_effect_bg_03,
                R.mipmap.gamespace_exit_effect_bg_04, R.mipmap.gamespace_exit_effect_bg_05,
                R.mipmap.gamespace_exit_effect_bg_06, R.mipmap.gamespace_exit_effect_bg_07,
                R.mipmap.gamespace_exit_effect_bg_08, R.mipmap.gamespace_exit_effect_bg_09,
                R.mipmap.gamespace_exit_effect_bg_10, R.mipmap.gamespace_exit_effect_bg_11,
                R.mipmap.gamespace_exit_effect_bg_12, R.mipmap.gamespace_exit_effect_bg_13,
                R.mipmap.gamespace_exit_effect_bg_14, R.mipmap.gamespace_exit_effect_bg_15,
                R.mipmap.gamespace_exit_effect_bg_16, R.mipmap.gamespace_exit_effect_bg_17,
                R.mipmap.gamespace_exit_effect_bg_18, R.mipmap.gamespace_exit_effect_bg_19,
                R.mipmap.gamespace_exit_effect_bg_20, R.mipmap.gamespace_exit_effect_bg_21,
                R.mipmap.gamespace_exit_effect_bg_22, R.mipmap.gamespace_exit_effect_bg_23,
                R.mipmap.gamespace_exit_effect_bg_24, R.mipmap.gamespace_exit_effect_bg_25,
                R.mipmap.gamespace_exit_effect_bg_26, R.mipmap.gamespace_exit_effect_bg_27,
                R.mipmap.gamespace_exit_effect_bg_28, R.mipmap.gamespace_exit_effect_bg_29,
                R.mipmap.gamespace_exit_effect_bg_30, R.mipmap.gamespace_exit_effect_bg_31,
                R.mipmap.gamespace_exit_effect_bg_32, R.mipmap.gamespace_exit_effect_bg_33,
                R.mipmap.gamespace_exit_effect_bg_34, R.mipmap.gamespace_exit_effect_bg_35,
                R.mipmap.gamespace_exit_effect_bg_36, R.mipmap.gamespace_exit_effect_bg_37,
                R.mipmap.gamespace_exit_effect_bg_38, R.mipmap.gamespace_exit_effect_bg_39,
                R.mipmap.gamespace_exit_effect_bg_40};

        public BitmapPreloader() {
            bitmaps = new Bitmap[resIds.length];
        }

        /**
         * Returns the cached bitmap, or decodes and caches it if the slot is empty or recycled. An
         * index at or past the array length returns null, and so does a failed decode; the handler
         * treats either as the end of playback.
         */
        private Bitmap loadFrame(int frame) {
            Bitmap bitmap = null;
            if (frame < bitmaps.length) {
                bitmap = bitmaps[frame];
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), resIds[frame]);
                    if (bitmap != null)
                        bitmaps[frame] = bitmap;
                }
            }
            return bitmap;
        }

        @Override
        public void run() {
            try {
                Log.d(TAG, "bitmap preload begin");
                // index advances even when a decode fails, so one bad frame doesn't stall the rest
                // of the preload.
                while (index < resIds.length) {
                    loadFrame(index);
                    ++index;
                }
                Log.d(TAG, "bitmap preload complete");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the HandlerThread's looper, so decoding and canvas drawing stay off the thread that
     * called play().
     */
    private class EffectHandler extends Handler {
        private Paint paint;
        private Rect  clipRect;

        /**
         * Counts up from zero with each message and selects the next frame to draw.
         */
        private int frameIndex = 0;

        public EffectHandler(Looper looper) {
            super(looper);
            initPaint();
        }

        /**
         * Anti-aliasing smooths the scaled frames when drawBitmap stretches them into the clip
         * rectangle.
         */
        private void initPaint() {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
        }

        /**
         * Only a 0 x 0 size clears the rectangle, so frames are drawn at their own pixel size; any
         * other size becomes the target, e.g. 1080 x 2400 stretches each frame to fill it.
         */
        private void setClipSize(int width, int height) {
            if (width == 0 && height == 0) {
                clipRect = null;
                return;
            }
            clipRect =  new Rect(0, 0, width, height);
        }

        /**
         * Clears the canvas to transparent first so pixels left by the previous frame don't show
         * through; the null source rectangle scales the whole bitmap into dst.
         */
        private void drawFrame(Bitmap bitmap) {
            Canvas canvas = textureView.lockCanvas();
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            Rect dst = clipRect;
            if (dst == null) {
                dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
            canvas.drawBitmap(bitmap, null, dst, paint);
            textureView.unlockCanvasAndPost(canvas);
        }

        @Override
        public void handleMessage(Message msg) {
            if (frameIndex == 0) {
                Log.d(TAG, "bitmap play begin");
            }

            // Post-increment: draws the current index and moves on, so the first message shows
            // frame 0.
            Bitmap bitmap = preloader.loadFrame(frameIndex++);

            if (bitmap != null) {
                // The next tick is queued before drawing, so drawing time overlaps the wait;
                // removing pending messages first keeps a single chain of ticks.
                handler.removeMessages(0);
                //approximately 77 frames per second (13ms)
                handler.sendEmptyMessageDelayed(0, 13);
                drawFrame(bitmap);

            } else {
                // Past the last frame the drawing thread ends, once this message is done.
                handlerThread.quitSafely();
                if (listener != null) {
                    Log.d(TAG, "bitmap play end");
                    // Called on the drawing thread, not the thread that called play(), so
                    // listeners must hand UI work back themselves.
                    listener.onEnd();
                }
            }
        }
    }

    /**
     * Each step is guarded, so repeated calls before the animation ends reuse the same threads.
     */
    private void startWorkers() {
        if (preloader == null) {
            preloader = new BitmapPreloader();
            preloader.start();
        }

        if (handlerThread == null) {
            handlerThread = new HandlerThread("DrawHandlerThread");
        }

        // The isAlive check keeps start() from being called twice on the same thread object.
        if (!handlerThread.isAlive()) {
            handlerThread.start();
        }

        if (handler == null) {
            // HandlerThread.getLooper blocks until the new thread has prepared its looper, so the
            // handler is always bound to a live loop.
            handler = new EffectHandler(handlerThread.getLooper());
        }
    }

    private void setupTextureView() {
        textureView = new TextureView(context);
        // A non-opaque view lets the screen behind it show through the pixels each frame clears.
        textureView.setOpaque(false);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                Log.d(TAG, "onSurfaceTextureAvailable");
                if (playing) {
                    //play effect when everything is ready
                    handler.setClipSize(width, height);
                    // Removing queued ticks before posting keeps a repeated availability callback
                    // from starting a second frame chain.
                    handler.removeMessages(0);
                    handler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                Log.d(TAG, "onSurfaceTextureSizeChanged");
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                Log.d(TAG, "onSurfaceTextureDestroyed");
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
    }

    /**
     * Full-screen, non-focusable window with a translucent pixel format, so the transparent view
     * works as an overlay; the short-edges cutout mode lets it extend into display cutouts.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                      | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                      | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        params.width  = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        return params;
    }

    /**
     * Only adds the view; drawing starts later, from onSurfaceTextureAvailable, once the surface
     * exists.
     */
    public void play(ExitEffectListener listener) {
        playing = true;

        this.listener = listener;

        //Note: we add this to the window before the TextureView is available
        //which is to start the asynchronous loop
        layoutParams = createLayoutParams();
        layoutParams.x = 0;
        layoutParams.y = 0;
        windowManager.addView(textureView, layoutParams);

        if (this.listener != null) {
            // onStart runs right after the view is added, before any frame has been drawn.
            this.listener.onStart();
        }

        Log.d(TAG, "bitmap perform play");
    }
}

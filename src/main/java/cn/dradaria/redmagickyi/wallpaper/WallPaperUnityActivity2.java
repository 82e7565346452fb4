/*
 * An activity that owns three optional bitmaps and an empty listener type, and releases the
 * bitmaps when it is destroyed.
 */
package cn.dradaria.redmagickyi.wallpaper;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import cn.dradaria.redmagickyi.redmagicapp.BasePermissionActivity;

public class WallPaperUnityActivity2 extends BasePermissionActivity {

    private WallPaperActivityListener listener;

    private Bitmap sourceBitmap;
    private Bitmap scaledBitmap;
    private Bitmap thumbBitmap;

    public void setListener(WallPaperActivityListener listener) {
        this.listener = listener;
    }

    /**
     * Recycles each bitmap that is set and clears its field, so a second call, or a call after
     * onDestroy, finds all three null and does nothing. An exception part-way through is logged,
     * and any bitmaps after it stay unrecycled.
     */
    public void recycleBitmaps(){
        //recycle
        try {
            if (sourceBitmap != null) {
                sourceBitmap.recycle();
                sourceBitmap = null;
            }

            if (scaledBitmap != null) {
                scaledBitmap.recycle();
                scaledBitmap = null;
            }

            if (thumbBitmap != null) {
                thumbBitmap.recycle();
                thumbBitmap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("WallPaperUnityActivity", "recycle bitmap error !!!");
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        recycleBitmaps();
    }

    public static interface WallPaperActivityListener{

    }
}

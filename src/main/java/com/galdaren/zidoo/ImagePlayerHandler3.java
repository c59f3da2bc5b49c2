/*
 * Runs a looping slideshow on the main thread. The constructor adds a center-cropped, full-size
 * ImageView to the layout and shows the first path. Each delayed message then shows the next path
 * and wraps back to the start.
 */
package com.galdaren.zidoo;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 屏保轮播：在rl_main里按顺序显示图片，每隔INTERVAL换下一张，到最后一张后从头开始
 */
public class ImagePlayerHandler3 extends Handler {

    public static final long INTERVAL = 10000;

    private final ImageView mImageView;
    private String[] mPaths;
    private int mIndex;

    public ImagePlayerHandler3(RelativeLayout layout, Context context, String[] paths) {
        super(Looper.getMainLooper());
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        layout.addView(mImageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        show(0, paths);
    }

    public void show(int index, String[] paths) {
        // Dropping the pending message first means each call restarts the timer instead of adding
        // a second one.
        removeMessages(0);
        mPaths = paths;
        mIndex = index;
        // An empty list blanks the view and schedules nothing, so handleMessage never runs modulo
        // zero.
        if (paths.length == 0) {
            mImageView.setImageDrawable(null);
            return;
        }
        mImageView.setImageBitmap(BitmapFactory.decodeFile(paths[index]));
        sendEmptyMessageDelayed(0, INTERVAL);
    }

    @Override
    public void handleMessage(Message msg) {
        // With four paths the index goes 0, 1, 2, 3, then (3+1)%4 = 0.
        show((mIndex + 1) % mPaths.length, mPaths);
    }
}

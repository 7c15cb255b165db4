// Stand-in for the device's display, which Robolectric lacks: its SurfaceView holder hands out no
// Surface. This one does: lockCanvas(null) gives a Canvas over a bitmap of the surface's size (the
// fixed size set through the holder, else the view's), a second lock before the unlock fails as
// on a device, and unlockCanvasAndPost keeps each posted frame where a run can read it. Nothing
// reaches a screen, and the compositor's surfaceCreated/surfaceChanged calls are left to the run,
// through the holder's callbacks.
package com.zalsario.zsystem.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView
{
    @RealObject
    private SurfaceView mView;

    private final DisplayHolder mHolder = new DisplayHolder();
    private final List<Bitmap> mPostedFrames = new ArrayList<Bitmap>();

    @Implementation
    @Override
    protected SurfaceHolder getHolder()
    {
        return mHolder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder()
    {
        return mHolder;
    }

    /** Every frame posted through unlockCanvasAndPost, oldest first. */
    public List<Bitmap> getPostedFrames()
    {
        return new ArrayList<Bitmap>(mPostedFrames);
    }

    public class DisplayHolder extends FakeSurfaceHolder
    {
        private final DisplaySurface mSurface = new DisplaySurface();
        private int mFixedWidth = 0;
        private int mFixedHeight = 0;

        @Override
        public void setFixedSize(int width, int height)
        {
            mFixedWidth = width;
            mFixedHeight = height;
        }

        @Override
        public void setSizeFromLayout()
        {
            mFixedWidth = 0;
            mFixedHeight = 0;
        }

        @Override
        public Rect getSurfaceFrame()
        {
            return mFixedWidth > 0 ? new Rect(0, 0, mFixedWidth, mFixedHeight) : new Rect(0, 0, mView.getWidth(), mView.getHeight());
        }

        @Override
        public Surface getSurface()
        {
            return mSurface;
        }
    }

    private class DisplaySurface extends Surface
    {
        private Bitmap mLockedBitmap = null;

        @Override
        public Canvas lockCanvas(Rect inOutDirty)
        {
            if (mLockedBitmap != null)
            {
                throw new IllegalArgumentException("Surface was already locked");
            }
            Rect frame = mHolder.getSurfaceFrame();
            mLockedBitmap = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
            return new Canvas(mLockedBitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas)
        {
            mPostedFrames.add(mLockedBitmap);
            mLockedBitmap = null;
        }

        @Override
        public void unlockCanvas(Canvas canvas)
        {
            mLockedBitmap = null;
        }
    }
}

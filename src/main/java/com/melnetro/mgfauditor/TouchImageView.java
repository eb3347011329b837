package com.melnetro.mgfauditor;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture fits the view and can be zoomed with two fingers and dragged with one.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private Matrix mImage;
    private ScaleGestureDetector sgdZoom;
    private float fFitScale = 1f, fLastX, fLastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mImage = new Matrix();
        setScaleType(ScaleType.MATRIX);

        sgdZoom = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float[] fValues = new float[9];
                mImage.getValues(fValues);

                // The zoom stays between the fitted size and MAX_ZOOM times it.
                float fScale = fValues[Matrix.MSCALE_X];
                float fFactor = Math.max(fFitScale / fScale, Math.min(detector.getScaleFactor(), fFitScale * MAX_ZOOM / fScale));

                mImage.postScale(fFactor, fFactor, detector.getFocusX(), detector.getFocusY());
                keepInView();

                return true;
            }
        });

        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        // The super constructor sets android:src before mImage exists.
        if (mImage != null)
            fitImage();
    }

    @Override
    protected void onSizeChanged(int iWidth, int iHeight, int iOldWidth, int iOldHeight) {
        super.onSizeChanged(iWidth, iHeight, iOldWidth, iOldHeight);

        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        sgdZoom.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                fLastX = event.getX();
                fLastY = event.getY();

                // A scrolling parent must not take the drag away from the picture.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_MOVE:
                if (!sgdZoom.isInProgress() && event.getPointerCount() == 1) {
                    mImage.postTranslate(event.getX() - fLastX, event.getY() - fLastY);
                    keepInView();
                }

                fLastX = event.getX();
                fLastY = event.getY();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on from the finger that stays down, without a jump.
                int iIndex = (event.getActionIndex() == 0) ? 1 : 0;
                fLastX = event.getX(iIndex);
                fLastY = event.getY(iIndex);
                break;
        }

        return true;
    }

    /**
     * Scales the picture to fit the view and centres it, which is also the fully zoomed-out state.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        mImage.reset();

        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            fFitScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());

            mImage.setScale(fFitScale, fFitScale);
            mImage.postTranslate((getWidth() - drawable.getIntrinsicWidth() * fFitScale) / 2f, (getHeight() - drawable.getIntrinsicHeight() * fFitScale) / 2f);
        }

        setImageMatrix(mImage);
    }

    /**
     * Centres the picture on an axis where it is smaller than the view, and otherwise keeps its
     * edges from coming inside the view.
     */
    private void keepInView() {
        Drawable drawable = getDrawable();

        if (drawable != null) {
            RectF rfImage = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mImage.mapRect(rfImage);

            mImage.postTranslate(getShift(rfImage.left, rfImage.right, getWidth()), getShift(rfImage.top, rfImage.bottom, getHeight()));
        }

        setImageMatrix(mImage);
    }

    private float getShift(float fStart, float fEnd, int iSize) {
        if (fEnd - fStart <= iSize)
            return (iSize - (fEnd - fStart)) / 2f - fStart;
        else if (fStart > 0)
            return -fStart;
        else if (fEnd < iSize)
            return iSize - fEnd;

        return 0;
    }
}

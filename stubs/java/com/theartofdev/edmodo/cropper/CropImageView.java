// Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo.cropper), which no
// package registry serves. A small stand-in written for this project: an ImageView that shows
// the picked image with the crop area marked (a rectangle or an oval) and cuts that area out.
// The crop area is fixed: the largest centred square when the aspect ratio is fixed (1:1),
// otherwise the whole image. As with the library, the oval shape only marks the area; the
// cropped image is the rectangle around it.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public enum CropShape {
        RECTANGLE,
        OVAL
    }

    private Bitmap bitmap;
    private CropShape cropShape = CropShape.RECTANGLE;
    private boolean fixAspectRatio;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shade = new Path();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        setBackgroundColor(Color.BLACK);
    }

    void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
    }

    void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
        invalidate();
    }

    void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
        invalidate();
    }

    // The crop area in the bitmap's pixels.
    Rect getCropRect() {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (!fixAspectRatio) {
            return new Rect(0, 0, w, h);
        }
        int side = Math.min(w, h);
        int left = (w - side) / 2;
        int top = (h - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    // The crop area cut out, scaled down to fit inside reqWidth x reqHeight when it is larger
    // (no limit when a requested size is 0).
    Bitmap getCroppedImage(int reqWidth, int reqHeight) {
        Rect r = getCropRect();
        Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
        if (reqWidth > 0 && reqHeight > 0 && (cropped.getWidth() > reqWidth || cropped.getHeight() > reqHeight)) {
            float scale = Math.min(reqWidth / (float) cropped.getWidth(), reqHeight / (float) cropped.getHeight());
            int w = Math.max(1, Math.round(cropped.getWidth() * scale));
            int h = Math.max(1, Math.round(cropped.getHeight() * scale));
            cropped = Bitmap.createScaledBitmap(cropped, w, h, true);
        }
        return cropped;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF area = new RectF(getCropRect());
        getImageMatrix().mapRect(area);
        area.offset(getPaddingLeft(), getPaddingTop());

        shade.reset();
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (cropShape == CropShape.OVAL) {
            shade.addOval(area, Path.Direction.CW);
        } else {
            shade.addRect(area, Path.Direction.CW);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawPath(shade, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
        if (cropShape == CropShape.OVAL) {
            canvas.drawOval(area, paint);
        } else {
            canvas.drawRect(area, paint);
        }
    }
}

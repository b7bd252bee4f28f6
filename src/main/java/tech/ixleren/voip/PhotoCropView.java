/*
 * Shows a photo scaled to fill a centered square frame and dims everything outside the circle
 * inscribed in it. The user drags to pan and zoom scales, then the visible square is rendered to a
 * 256×256 bitmap. Touch, zoom and frame all share the pan offsets x and y, and frame recomputes
 * the destination rectangle and clamps those offsets before every draw and export.
 */
package tech.ixleren.voip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

final class PhotoCropView extends View {
    private final Bitmap source;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF image = new RectF();
    /**
     * At zoom 1 the photo's shorter side exactly fills the frame; x and y are the pixel offsets of
     * the photo's centre from the view's centre.
     */
    private float zoom = 1, x, y;
    private float lastX, lastY;

    PhotoCropView(Context context, Bitmap photo) {
        super(context);
        source = photo;
        setContentDescription("معاينة الصورة. اسحب لتحديد الجزء الظاهر.");
    }

    /**
     * value must be non-zero; for example going from zoom 1 to 2 with x = 30 gives x = 60.
     */
    void zoom(float value) {
        // Scale the pan offset so the same point of the photo stays centered.
        float ratio = value / zoom;
        x *= ratio;
        y *= ratio;
        zoom = value;
        invalidate();
    }

    private void frame() {
        // Example: in a 1080×1200 view, a 2000×1000 photo at zoom 1 gives frame 1080, scale 1.08
        // and a 2160×1080 image. maximumX is then 540 and maximumY is 0, so only horizontal drags
        // move it.
        float frame = Math.min(getWidth(), getHeight());
        float scale = zoom * frame / Math.min(source.getWidth(), source.getHeight());
        float width = source.getWidth() * scale;
        float height = source.getHeight() * scale;
        float maximumX = Math.max(0, (width - frame) / 2);
        float maximumY = Math.max(0, (height - frame) / 2);
        // Clamping keeps the frame square covered and writes back, so drags past an edge do not
        // build up hidden offset.
        x = Math.max(-maximumX, Math.min(maximumX, x));
        y = Math.max(-maximumY, Math.min(maximumY, y));
        image.set(
                (getWidth() - width) / 2 + x,
                (getHeight() - height) / 2 + y,
                (getWidth() + width) / 2 + x,
                (getHeight() + height) / 2 + y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        frame();
        paint.setAlpha(255);
        canvas.drawBitmap(source, null, image, paint);
        Path shade = new Path();
        // Even-odd fill turns the circle into a hole, so the dimming covers only the area outside
        // it.
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        shade.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        paint.setColor(0xA0000000);
        canvas.drawPath(shade, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX(); lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Deltas are added unclamped here; the next onDraw clamps them through frame.
                x += event.getX() - lastX; y += event.getY() - lastY;
                lastX = event.getX(); lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // Routes the tap through performClick so accessibility services see a click.
                performClick();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override public boolean performClick() { super.performClick(); return true; }

    /**
     * Call only after layout; before that the frame is zero and the output scale is undefined.
     */
    Bitmap exportCrop() {
        frame();
        float frame = Math.min(getWidth(), getHeight());
        Bitmap result = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(0xffffffff);
        float output = 256f / frame;
        canvas.scale(output, output);
        // Shifts the frame's top-left corner to the origin before scaling; for a 1080×1200 view
        // this translates by (0, −60), then scales by 256/1080.
        canvas.translate((frame - getWidth()) / 2f, (frame - getHeight()) / 2f);
        paint.setAlpha(255);
        canvas.drawBitmap(source, null, image, paint);
        return result;
    }
}

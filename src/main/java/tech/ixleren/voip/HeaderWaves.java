/*
 * Draws a base drawable and then two translucent sine-wave bands over it, clipped to a rounded
 * rectangle. A looping animator shifts the waves sideways and invalidates each frame until stop
 * cancels it.
 */
package tech.ixleren.voip;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

final class HeaderWaves extends Drawable {
    private final Drawable base; private final float radius; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF(); private final Path clip = new Path(), wave = new Path();
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f); private float phase;

    HeaderWaves(Drawable base, float radius) {
        // Phase runs from 0 to 1 linearly over 9.5 seconds and repeats forever, moving each wave
        // one full period per cycle.
        this.base = base; this.radius = radius; animator.setDuration(9_500); animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> { phase = (float) a.getAnimatedValue(); invalidateSelf(); });
    }
    /**
     * The isStarted check keeps a repeated start from restarting the loop midway.
     */
    void start() { if (!animator.isStarted()) animator.start(); }
    void stop() { animator.cancel(); }

    @Override public void draw(Canvas canvas) {
        base.setBounds(getBounds()); base.draw(canvas); bounds.set(getBounds());
        int save = canvas.save(); clip.reset(); clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        canvas.clipPath(clip); drawWave(canvas, .54f, 0x1779E5B7, 0f); drawWave(canvas, .78f, 0x224CFFC9, .37f);
        canvas.restoreToCount(save);
    }
    private void drawWave(Canvas canvas, float surface, int color, float offset) {
        wave.reset(); float width = bounds.width(), height = bounds.height();
        for (int i = 0; i <= 24; i++) {
            float t = i / 24f, x = bounds.left + width*t;
            // Each wave swings 0.12 of the height around its surface line: with surface .54, phase
            // 0 and t = 0.25, sin gives 1 and y = top + 0.66 height.
            float y = bounds.top + height*(surface + .12f*(float)Math.sin((t+phase+offset)*Math.PI*2));
            if (i == 0) wave.moveTo(x, y); else wave.lineTo(x,y);
        }
        // Closing down to the bottom corners fills everything below the curve.
        wave.lineTo(bounds.right, bounds.bottom); wave.lineTo(bounds.left, bounds.bottom); wave.close();
        paint.setColor(color); canvas.drawPath(wave, paint);
    }
    /**
     * Alpha and colour filter reach only the base, and the waves keep their colours.
     */
    @Override public void setAlpha(int alpha) { base.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { base.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

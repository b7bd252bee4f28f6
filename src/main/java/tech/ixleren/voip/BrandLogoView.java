/*
 * Draws only a cropped middle region of the logo bitmap, scaled evenly to fit the padded area and
 * centred in the view.
 */
package tech.ixleren.voip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

final class BrandLogoView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.najat_voip_logo);
	/**
	 * The crop spans 20–78% of the width and 12–72% of the height, truncated by integer division,
	 * so a 1000×800 logo gives (200, 96, 780, 576).
	 */
	private final Rect emblem = new Rect(logo.getWidth() * 20 / 100, logo.getHeight() * 12 / 100,
			logo.getWidth() * 78 / 100, logo.getHeight() * 72 / 100);
	private final RectF display = new RectF();

	BrandLogoView(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		// The smaller ratio makes the crop fit both ways: a 580×480 crop in an unpadded 300×300
		// view gives scale ≈ 0.517 and a 300×248 box centred vertically.
		float scale = Math.min((width - getPaddingLeft() - getPaddingRight()) / (float) emblem.width(),
				(height - getPaddingTop() - getPaddingBottom()) / (float) emblem.height());
		float halfWidth = emblem.width() * scale / 2.0f, halfHeight = emblem.height() * scale / 2.0f;
		display.set(width / 2.0f - halfWidth, height / 2.0f - halfHeight,
				width / 2.0f + halfWidth, height / 2.0f + halfHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(logo, emblem, display, paint);
	}
}

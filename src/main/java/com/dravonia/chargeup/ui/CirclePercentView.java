/*
 * Draws a pie-style percentage circle behind its text, in a square of side min(width, height) at
 * the top-left. percent and startPercent are fractions of a full turn, and drawArc measures
 * clockwise from three o'clock, so startPercent 0.25 with percent 0.5 fills from 90 to 270
 * degrees.
 */
package com.dravonia.chargeup.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

public final class CirclePercentView extends TextView {
   private float percent;
   private float startPercent;

   private Paint paint;

   public final float getPercent() {
      return this.percent;
   }

   public final void setPercent(float percent) {
      this.percent = percent;
   }

   public final float getStartPercent() {
      return this.startPercent;
   }

   public final void setStartPercent(float startPercent) {
      this.startPercent = startPercent;
   }

   public final Paint getArcPaint() {
      return this.paint;
   }

   public final void setColor(int color) {
      this.paint.setColor(color);
   }

   public final void setPaint(Paint paint) {
      this.paint = paint;
   }

   @Override
   protected void onDraw(Canvas canvas) {
      float size = Math.min(this.getWidth(), this.getHeight());
      RectF rect = new RectF(0.0F, 0.0F, size, size);
      canvas.drawArc(rect, 360 * this.startPercent, 360 * this.percent, true, this.paint);
      // The rest of the circle is drawn faint at alpha 10, then the paint's alpha is put back; this
      // is skipped only at exactly 1.0.
      if (percent != 1.0F) {
         int alpha = paint.getAlpha();
         paint.setAlpha(10);
         canvas.drawArc(rect, 360 * this.startPercent + 360 * this.percent, 360 * (1 - this.percent), true, this.paint);
         paint.setAlpha(alpha);
      }
      // The text is drawn after the slices, so it sits on top of them.
      super.onDraw(canvas);
   }

   public CirclePercentView(Context context, AttributeSet attrs) {
      super(context, attrs);
      // Anti-aliased paint with the default color; setColor and setPaint change how both slices
      // are drawn.
      this.paint = new Paint();
      this.setTextColor(Color.WHITE);
      this.paint.setAntiAlias(true);
   }
}

/*
 * Draws a full-screen dimming mask with a transparent hole over one rectangle, an outline around
 * the hole, and a line leading to a tip text beside, above or below it. Builder collects the
 * settings in a GuideConfig, and build() gives the view a copy of it. That copy shares the Paint
 * and the list of later steps with the builder. The first highlight set or added is shown at once,
 * and each further add queues a Step. advance() moves to the next Step and redraws; after the last
 * Step it hides the view and notifies the DismissListener.
 */
package com.dravonia.chargeup.common.userguideview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dravonia.lib.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class UserGuideView extends View implements View.OnClickListener,View.OnTouchListener {
    UserGuideView(Context context) {
        super(context);
        initView();
    }
    private void initView(){
        // Fills its parent, so the mask covers the whole area the view is added to.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A software layer gives the view its own bitmap, so the CLEAR transfer mode in onDraw
        // erases the mask to transparent pixels inside the highlight.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setOnTouchListener(this);
    }

    /**
     * Shows the next queued Step and redraws; when no Step is left, the same call dismisses
     * instead, so callers can invoke it once per tap.
     */
    public void advance() {
        if (config.hasNext()) {
            config.advance();
            invalidate();
        } else {
            dismiss();
        }
    }
    /**
     * True only when dismissOnLast is set and no Step follows; with two Steps that is stepIndex 1,
     * since 2 < 2 is false.
     */
    public boolean shouldDismiss() {
        return config.dismissOnLast && !config.hasNext();
    }

    /**
     * Hides the view but keeps it in its parent; the listener, when set, receives this view.
     */
    public void dismiss(){
        setVisibility(GONE);
        if (config.dismissListener != null) {
            config.dismissListener.onDismiss(this);
        }
    }

    /**
     * Set only through GuideConfig.applyTo from Builder.build(). onDraw treats null as nothing to
     * show, while advance, shouldDismiss, dismiss and onTouch expect it to be set.
     */
    GuideConfig config;
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Fades from fully transparent to opaque over 1000 ms each time the view is attached.
        ObjectAnimator anim = ObjectAnimator
                .ofFloat(this, "alpha", 0f, 1f);
        anim.setDuration(1000);
        anim.start();
    }

    @Override
    public void onClick(View v) {
        advance();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a config there is nothing to draw, so the view hides itself.
        if (config == null) {
            setVisibility(GONE);
            return;
        }
        // With no highlight the view draws nothing at all, not even the dimming.
        if (config.highlightRect != null) {
            // Dims everything with black at maskAlpha; the default 0.5 gives alpha (int) 127.5 =
            // 127.
            canvas.drawARGB((int) (config.maskAlpha * 255), 0 , 0 , 0);
            // Each shape is drawn twice with the shared paint. The first pass uses FILL with CLEAR
            // to punch the hole; the second, with the transfer mode reset, uses STROKE in
            // maskColor to outline it.
            if(config.shape == 1){
                //圆角矩形
                float r = DisplayUtil.dp2px(config.context, 5);
                // Keeps the corner radius at least 1 px on screens where 5 dp converts to less.
                if(r < 1) r = 1;
                config.paint.setStyle(Paint.Style.FILL);
                config.paint.setColor(config.maskColor);
                config.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawRoundRect(new RectF(config.highlightRect),r,r, config.paint);
                // The transfer mode must be reset before the outline, the line and the text, or
                // they would also erase pixels.
                config.paint.setXfermode(null);
                config.paint.setColor(config.maskColor);
                config.paint.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(new RectF(config.highlightRect),r,r, config.paint);
            }else if(config.shape == 0){
                //矩形
                config.paint.setStyle(Paint.Style.FILL);
                config.paint.setColor(config.maskColor);
                config.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawRect(config.highlightRect.left,config.highlightRect.top,config.highlightRect.right,config.highlightRect.bottom, config.paint);
                config.paint.setXfermode(null);
                config.paint.setColor(config.maskColor);
                config.paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(config.highlightRect.left,config.highlightRect.top,config.highlightRect.right,config.highlightRect.bottom, config.paint );
            }else if(config.shape == 2){
                //圆形
                config.paint.setStyle(Paint.Style.FILL);
                config.paint.setColor(config.maskColor);
                config.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                // Half the diagonal of highlightRect, so the circle passes through the rectangle's
                // corners; a 60 by 80 rectangle gives sqrt(900 + 1600) = 50.
                float radius = (float)Math.sqrt(Math.pow(config.highlightRect.width(), 2)/4 + Math.pow(config.highlightRect.height(), 2)/4);
                canvas.drawCircle(config.highlightRect.centerX(), config.highlightRect.centerY(), radius, config.paint);
                config.paint.setXfermode(null);
                config.paint.setColor(config.maskColor);
                config.paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(config.highlightRect.centerX(), config.highlightRect.centerY(), radius, config.paint);
            }

            // start is where the connector line leaves the highlight edge, end lies textOffset
            // further out, and text is the baseline origin of the tip.
            float startX, startY, endX, endY, textX, textY, textWidth;
            // The horizontal layout is chosen in two cases: preferHorizontal is set and the
            // highlight is narrower than the screen, or it is not set and the highlight is at
            // least as tall as the screen. With preferHorizontal false and a 200 px tall highlight
            // on a 1920 px screen, the vertical branch runs.
            if ((config.preferHorizontal && config.highlightRect.width() < config.screenWidth) || (!config.preferHorizontal && config.highlightRect.height() >= config.screenHeight)) {
                //水平方向
                if (config.highlightRect.right > config.screenWidth / 2) {
                    //点在右边，绘制左边的提示
                    if (config.shape == 2) {
                        // For a circle the line starts at the circle's leftmost point rather than
                        // at the rectangle edge.
                        float radius = (float)Math.sqrt(Math.pow(config.highlightRect.width(), 2)/4 + Math.pow(config.highlightRect.height(), 2)/4);
                        startX = config.highlightRect.centerX() - radius;
                        endY = config.highlightRect.centerY();
                    } else {
                        startX = config.highlightRect.left;
                        endY = config.highlightRect.centerY();
                    }
                    endX = startX - config.textOffset;
                    textWidth = config.paint.measureText(config.tipText);
                    // The text ends a quarter text size before the line end, so it does not touch
                    // the line.
                    textX = endX - textWidth - config.paint.getTextSize() / 4;
                    // The baseline sits a third of the text size below the line, which roughly
                    // centres the glyphs on it.
                    textY = config.paint.getTextSize() / 3 + endY;
                    startY = endY;
                }else{
                    //点在左边，绘制右边的提示
                    if (config.shape == 2) {
                        float radius = (float)Math.sqrt(Math.pow(config.highlightRect.width(), 2)/4 + Math.pow(config.highlightRect.height(), 2)/4);
                        startX = config.highlightRect.centerX() + radius;
                        endY = config.highlightRect.centerY();
                    } else {
                        startX = config.highlightRect.right;
                        endY = config.highlightRect.centerY();
                    }
                    endX = startX + config.textOffset;
                    textWidth = config.paint.measureText(config.tipText);
                    // On this side the text starts a quarter text size past the line end.
                    textX = endX + config.paint.getTextSize() / 4;
                    textY = config.paint.getTextSize() / 3 + endY;
                    startY = endY;
                }
            }else{
                //垂直方向
                if (config.highlightRect.bottom > config.screenHeight / 2) {
                    //点在下边，绘制上边的提示
                    if (config.shape == 2) {
                        float radius = (float)Math.sqrt(Math.pow(config.highlightRect.width(), 2)/4 + Math.pow(config.highlightRect.height(), 2)/4);
                        startX = config.highlightRect.centerX();
                        startY = config.highlightRect.centerY() - radius;
                    } else {
                        startX = config.highlightRect.centerX();
                        startY = config.highlightRect.top;
                    }
                    endY = startY - config.textOffset;
                    textWidth = config.paint.measureText(config.tipText);
                    // The baseline sits one text size above the line end, leaving room for the
                    // glyphs.
                    textY = endY - config.paint.getTextSize();
                    // The text is centred horizontally on the highlight's centre.
                    textX = startX - textWidth / 2;
                    endX = startX;
                } else {
                    //点在上边，绘制下边的提示
                    if (config.shape == 2) {
                        float radius = (float)Math.sqrt(Math.pow(config.highlightRect.width(), 2)/4 + Math.pow(config.highlightRect.height(), 2)/4);
                        startX = config.highlightRect.centerX();
                        startY = radius + config.highlightRect.centerY();
                    } else {
                        startX = config.highlightRect.centerX();
                        startY = config.highlightRect.bottom;
                    }
                    endY = startY + config.textOffset;
                    textWidth = config.paint.measureText(config.tipText);
                    // Below the highlight the baseline is one text size past the line end, so the
                    // glyph tops clear the line.
                    textY = config.paint.getTextSize() + endY;
                    textX = startX - textWidth / 2;
                    endX = startX;
                }
            }
            // After a shape outline the paint is in STROKE style, so the line is stroked and the
            // style is then switched to FILL for the text.
            canvas.drawLine(startX, startY, endX, endY, config.paint);
            config.paint.setStyle(Paint.Style.FILL);
            //提示文字超出屏幕右边时左移
            if (textX + textWidth >= config.screenWidth) {
                textX = config.screenWidth - textWidth - 10;
            }
            // textX at or below zero means one line does not fit. This includes text wider than
            // the screen after the shift above.
            if (textX <= 0) {
                // Equal start and end y marks the horizontal layout, where the text is stacked in
                // a column instead.
                if (startY == endY) {
                    //水平方向放不下时竖排显示：多于三个单词时按单词分行，否则按字符分行
                    String[] words = config.tipText.split(" ");
                    // More than three space-separated words go one per row. Rows are 1.5 text
                    // sizes apart, the block is centred on textY, and x sits two text sizes before
                    // the end of the measured width.
                    if (words.length > 3) {
                        float wordX = textX + (textWidth - config.paint.getTextSize() * 2);
                        float wordTop = (float) (textY - words.length * 1.5 * config.paint.getTextSize() / 2);
                        for (int i = 0; i < words.length; i++) {
                            canvas.drawText(words[i], wordX, i * 1.5f * config.paint.getTextSize() + wordTop, config.paint);
                        }
                    } else {
                        // Otherwise each character gets its own row, one text size apart; 3
                        // characters at size 54 start 3 * 54 / 2 = 81 px above textY.
                        float charX = textWidth - config.paint.getTextSize() + textX;
                        float charTop = textY - config.tipText.length() * config.paint.getTextSize() / 2;
                        for (int i = 0; i < config.tipText.length(); i++) {
                            canvas.drawText(config.tipText.substring(i, i + 1), charX, i * config.paint.getTextSize() + charTop, config.paint);
                        }
                    }
                } else {
                    // In the vertical layout the whole text is drawn on one line from x 10.
                    canvas.drawText(config.tipText, 10, textY, config.paint);
                }
            } else {
                canvas.drawText(config.tipText, textX, textY, config.paint);
            }
        }
    }

    /**
     * Holds the display settings and the step queue. stepIndex starts at -1, so the first
     * advance() shows steps.get(0), while the tip shown before any advance comes from
     * highlightRect and tipText.
     */
    private static class GuideConfig implements Cloneable {
        private int stepIndex = -1;
        List<Step> steps;
        DismissListener dismissListener;
        Paint paint;
        /**
         * highlightRect and tipText describe the current tip and are replaced by each advance().
         */
        Rect highlightRect;
        int screenWidth;
        int screenHeight;
        //0: 矩形, 1: 圆角矩形, 2: 圆形
        int shape;
        /**
         * Used as the colour of the outline, connector line and tip text; the dimming itself is
         * drawn black.
         */
        int maskColor;
        String tipText;
        boolean dismissOnLast;
        Context context;
        /**
         * Length in pixels of the connector line between the highlight and the text.
         */
        float textOffset;
        boolean preferHorizontal;
        float maskAlpha;

        static class Step {
            Rect rect;
            String text;
        }

        public GuideConfig(Context context) {
            this.context = context;
            // Defaults: rounded rectangle, 5 px stroke, 18 dp text, red, 50 dp line,
            // half-transparent mask and an empty step list.
            shape = 1;
            // The screen size is read once here and is the reference for choosing sides and for
            // clamping the text.
            screenWidth = DisplayUtil.getScreenWidth(context);
            screenHeight = DisplayUtil.getScreenHeight(context);

            paint = new Paint();
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeWidth(5);
            paint.setTextSize(DisplayUtil.dp2px(context, 18));
            maskColor = Color.RED;
            textOffset = DisplayUtil.dp2px(context, 50);
            maskAlpha = 0.5f;
            steps = new ArrayList<>();
        }

        void applyTo(UserGuideView view) {
            // The view gets its own GuideConfig, so its step position moves independently of the
            // builder's.
            view.config = copy();
        }

        /**
         * With two Steps this is true at stepIndex -1 and 0, and false at 1.
         */
        boolean hasNext() {
            return (stepIndex + 1) < steps.size();
        }

        void advance() {
            if (hasNext()) {
                stepIndex++;
                Step step = steps.get(stepIndex);
                // The Step's rect and text become the current highlight and tip; the list itself
                // is left unchanged.
                highlightRect = step.rect;
                tipText = step.text;
            }
        }

        /**
         * Fields are assigned by reference, so paint, highlightRect and the steps list are shared
         * with the source. stepIndex is not assigned, so the copy starts at -1.
         */
        protected GuideConfig copy() {
            GuideConfig copy = new GuideConfig(this.context);
            copy.highlightRect = this.highlightRect;
            copy.paint = this.paint;
            copy.screenWidth = this.screenWidth;
            copy.screenHeight = this.screenHeight;
            copy.shape = this.shape;
            copy.maskColor = this.maskColor;
            copy.tipText = this.tipText;
            copy.textOffset = this.textOffset;
            copy.context = this.context;
            copy.preferHorizontal = this.preferHorizontal;
            copy.maskAlpha = this.maskAlpha;
            copy.dismissListener = this.dismissListener;
            copy.steps = this.steps;
            copy.dismissOnLast = this.dismissOnLast;
            return copy;
        }

        @Override
        protected Object clone() {
            // Delegates to copy(), so this clone() does not throw CloneNotSupportedException.
            return copy();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true, consuming the event, when the raw touch point lies outside highlightRect;
        // inside it, the view does not claim the touch.
        return !config.highlightRect.contains((int)event.getRawX(),(int)event.getRawY());
    }

    /**
     * Each setter edits one GuideConfig and returns the builder for chaining. build() can be
     * called again, and each call gives a new view with its own copy.
     */
    public static class Builder {
        public Builder(Context context){
            config = new GuideConfig(context);
        }

        GuideConfig config;

        public Builder setMaskAlpha(float alpha) {
            config.maskAlpha = alpha;
            return this;
        }

        /**
         * @param shape 0: 矩形, 1: 圆角矩形, 2: 圆形
         */
        public Builder setShape(int shape) {
            config.shape = shape;
            return this;
        }

        public Builder setDismissListener(DismissListener dismissListener) {
            config.dismissListener = dismissListener;
            return this;
        }

        /**
         * 设置要引导到的区域，并设置引导词。
         *
         * @param useRes 为true时不做任何设置
         * @param highlightRect 引导的区域
         * @param text 引导词的字符串资源id
         */
        public Builder setHighlightRect(boolean useRes, Rect highlightRect, int text) {
            // The string resource is resolved before delegating, so the lookup runs even when
            // useRes is true and the value is then ignored.
            return setHighlightRectText(useRes, highlightRect, config.context.getString(text));
        }

        public Builder setHighlightRectText(boolean useRes, Rect highlightRect, String text) {
            // useRes true leaves the config untouched.
            if(!useRes) {
                config.highlightRect = highlightRect;
                config.tipText = text;
            }
            return this;
        }

        /**
         * 设置要引导到的View，并设置引导词。
         *
         * @param useRes 为true时不做任何设置
         * @param view 引导的view
         * @param text 引导词的字符串资源id
         */
        public Builder setHighlightView(boolean useRes, View view, int text) {
            return setHighlightViewText(useRes, view, config.context.getString(text));
        }

        public Builder setHighlightViewText(boolean useRes, View view, String text) {
            if(!useRes) {
                config.highlightRect = new Rect();
                // The rect is captured once, at call time, from the view's visible part; later
                // layout changes of the view are not followed.
                view.getGlobalVisibleRect(config.highlightRect);
                config.tipText = text;
            }
            return this;
        }

        /**
         * Returns null until a highlight has been set or added, so callers must check the result.
         */
        public UserGuideView build() {
            if(config.highlightRect != null) {
                UserGuideView guideView = new UserGuideView(config.context);
                config.applyTo(guideView);
                return guideView;
            }else{
                return null;
            }
        }

        public Builder setMaskColor(int rawColor) {
            config.maskColor = rawColor;
            return this;
        }

        /**
         * 添加一个引导区域及引导词；尚未设置引导词时，直接作为当前引导。
         *
         * @param useRes 为true时不做任何设置
         * @param highlightRect 引导的区域
         * @param text 引导词的字符串资源id
         */
        public Builder addHighlightRect(boolean useRes, Rect highlightRect, int text) {
            return addHighlightRectText(useRes, highlightRect, config.context.getString(text));
        }

        /**
         * The first add, while no tip text is set, becomes the current highlight; each later one
         * is queued. Adding A, B and C shows A, then B and C on successive advance() calls.
         */
        public Builder addHighlightRectText(boolean useRes, Rect highlightRect, String text) {
            if(!useRes) {
                if(config.tipText == null) {
                    return setHighlightRectText(useRes, highlightRect, text);
                }else {
                    GuideConfig.Step step = new GuideConfig.Step();
                    step.text = text;
                    step.rect = highlightRect;
                    config.steps.add(step);
                }
            }
            return this;
        }

        /**
         * 添加一个引导的View及引导词；尚未设置引导词时，直接作为当前引导。
         *
         * @param useRes 为true时不做任何设置
         * @param view 引导的view
         * @param text 引导词的字符串资源id
         */
        public Builder addHighlightView(boolean useRes, View view, int text) {
            return addHighlightViewText(useRes, view, config.context.getString(text));
        }
        /**
         * Same queueing as addHighlightRectText; a queued view's rect is captured now, not when
         * its step is shown.
         */
        public Builder addHighlightViewText(boolean useRes, View view, String text) {
            if(!useRes) {
                if(config.tipText == null) {
                    return setHighlightViewText(useRes, view, text);
                }else {
                    GuideConfig.Step step = new GuideConfig.Step();
                    step.text = text;
                    Rect rect = new Rect();
                    view.getGlobalVisibleRect(rect);
                    step.rect = rect;
                    config.steps.add(step);
                }
            }
            return this;
        }
    }
    /**
     * Called from dismiss() with the guide view that was just hidden.
     */
    public interface DismissListener {
        void onDismiss(View view);
    }
}

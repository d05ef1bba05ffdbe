/*
 * Builds a row of scrollable number wheels for picking a time of day (hours, minutes) or a date
 * (year, month, day), chosen by the pickerWheelMode attribute. The constructor fills values with
 * zero-padded strings for each wheel, then adds one WheelView per list with a text separator
 * between wheels, reversing the on-screen order for an English default locale. Each WheelView
 * draws its list as a looping drum and scrolls by touch. It settles through a Timer that posts to
 * a Handler, and when it comes to rest it tells the shared wheelListener, which in date mode
 * rebuilds the day list to fit the chosen month. Callers read the row with getSelectedTime or
 * getSelects and preset it with setCurrentTime.
 */
package com.dravonia.chargeup.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravonia.lib.util.DisplayUtil;
import com.dravonia.chargeup.R;
import com.dravonia.chargeup.common.prefs.DateUtil;
import com.dravonia.chargeup.common.prefs.LocaleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TimePickerView extends LinearLayout {
    /**
     * Text placed between wheels and between values in getSelectedTime; ":" is used when the
     * attribute is unset or empty.
     */
    private final String separator;
    /**
     * Kept in the same order as values, so wheels.get(i) shows values.get(i) whatever order the
     * wheels appear in on screen.
     */
    private List<WheelView> wheels;
    private List<List<String>> values;
    private OnSelectTimeListener selectTimeListener;
    private int textSize, itemColor, separatorColor;
    private List<Integer> selectedValues;
    /**
     * 0 gives hours and minutes, 1 gives year, month and day; any other value leaves the picker
     * with no wheels.
     */
    private final int mode;

    public TimePickerView(Context context) {
        this(context, null);
    }

    public TimePickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TimePickerView);
        itemColor = ta.getColor(R.styleable.TimePickerView_pickerItemColor, Color.BLACK);
        separatorColor = ta.getColor(R.styleable.TimePickerView_pickerSeparatorColor, Color.BLACK);
        separator = ta.getString(R.styleable.TimePickerView_pickerSeparatorText);
        textSize = ta.getDimensionPixelSize(R.styleable.TimePickerView_pickerTextSize, DisplayUtil.dp2px(context, 20.0F));
        mode = ta.getInt(R.styleable.TimePickerView_pickerWheelMode, 0);
        ta.recycle();
        setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The same params object is passed for every wheel and separator, so each gets a 10 px
        // right margin.
        params.rightMargin = 10;
        wheels = new ArrayList<>();
        values = new ArrayList<>();
        selectedValues = new ArrayList<>();
        if (mode == 0) {
            List<String> hours = new ArrayList<>();
            List<String> minutes = new ArrayList<>();
            // One loop builds both lists: every value from 00 to 59 goes to minutes, and those
            // under 24 also go to hours.
            for (int i = 0; i < 60; i++) {
                String num = i >= 10 ? i + "" : "0" + i;
                if (i < 24) {
                    hours.add(num);
                }
                minutes.add(num);
            }
            values.add(hours);
            values.add(minutes);
            selectedValues.add(Integer.valueOf(hours.get(0)));
            selectedValues.add(Integer.valueOf(minutes.get(0)));
        } else if (mode == 1) {
            List<String> years = new ArrayList<>();
            List<String> months = new ArrayList<>();
            List<String> days = new ArrayList<>();
            // Years cover 2000 to 2099 and need no padding.
            for (int y = 2000; y < 2100; y++) {
                years.add(y + "");
            }

            // Months reuse the 01 to 12 prefix of the day loop; days start as the full 01 to 31
            // and are trimmed per month later.
            for (int d = 1; d <= 31; d++) {
                String day = d >= 10 ? d + "" : "0" + d;
                if (d < 13) {
                    months.add(day);
                }
                days.add(day);
            }
            values.add(years);
            values.add(months);
            values.add(days);
            selectedValues.add(Integer.valueOf(years.get(0)));
            selectedValues.add(Integer.valueOf(months.get(0)));
            selectedValues.add(Integer.valueOf(days.get(0)));
        }
        // In an English locale, wheels are added last list first with the separator skipped after
        // list 0, so the row reads in reverse, and reversing wheels afterwards restores index
        // order. Other locales add in list order and skip the separator after the last list.
        if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            for (int i = values.size() - 1; i >= 0; i--) {
                addWheel(context, params, i, 0);
            }
            Collections.reverse(wheels);
        } else {
            for (int i = 0; i < values.size(); i++) {
                addWheel(context, params, i, values.size() - 1);
            }
        }
    }

    /**
     * Adds the wheel for values.get(i), then a separator unless i equals lastIndex, the wheel that
     * ends the row.
     */
    private void addWheel(Context context, LinearLayout.LayoutParams params, int i, int lastIndex) {
        WheelView wheel = new WheelView(context, textSize, itemColor, wheelListener);
        wheel.setItems(values.get(i), 0);
        addView(wheel, params);
        wheels.add(wheel);
        if (i != lastIndex) {
            TextView view = new TextView(context);
            view.setText(TextUtils.isEmpty(separator) ? ":" : separator);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(separatorColor);
            // textSize is in pixels while setTextSize takes sp, so the value is converted to make
            // separators match the wheel text.
            view.setTextSize(DisplayUtil.px2sp(context, textSize));
            view.getPaint().setFakeBoldText(true);
            addView(view, params);
        }
    }

    /**
     * Joins the wheels in index order, not screen order, so in date mode it gives year, month, day
     * even when an English row shows them reversed.
     */
    public String getSelectedTime() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < wheels.size(); i++) {
            sb.append(wheels.get(i).getSelected());
            if (i != wheels.size() - 1) {
                sb.append(TextUtils.isEmpty(separator) ? ":" : separator);
            }
        }
        return sb.toString();
    }

    public List<String> getSelects() {
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < wheels.size(); i++) {
            strings.add(wheels.get(i).getSelected());
        }
        return strings;
    }

    /**
     * Each argument is an index into that wheel's list, not a value, and arguments map to wheels
     * by position. An index past the end is clamped to the last item by setItems.
     */
    public void setCurrentTime(int... selects) {
        if (selectedValues == null) {
            selectedValues = new ArrayList<>();
        } else {
            selectedValues.clear();
        }
        for (int i = 0; i < selects.length; i++) {
            selectedValues.add(selects[i]);
            wheels.get(i).setItems(values.get(i), selects[i]);
        }
    }

    /**
     * Each argument must match an entry of that wheel's list exactly, padding included, such as
     * "05". Passing fewer than three strings also removes the trailing wheels and their
     * separators, which fits the three-wheel date layout.
     */
    public void setCurrentTime(String... selects) {
        if (selectedValues == null) {
            selectedValues = new ArrayList<>();
        } else {
            selectedValues.clear();
        }
        for (int i = 0; i < selects.length; i++) {
            selectedValues.add(values.get(i).indexOf(selects[i]));
            wheels.get(i).setItemsByText(values.get(i), selects[i]);
        }
        // Two values drop the day wheel. In the English row, the day wheel and its separator are
        // the first two children. Otherwise the wheel is removed by reference, and the separator
        // before it becomes the new last child.
        if (selects.length == 2) {
            if (LocaleUtils.isEnglish()) {
                removeViewAt(0);
                removeViewAt(0);
                wheels.remove(2);
            } else {
                removeView(wheels.get(2));
                wheels.remove(2);
                removeViewAt(getChildCount() - 1);
            }
        } else if (selects.length == 1) {
            if (LocaleUtils.isEnglish()) {
                removeViewAt(0);
                removeViewAt(0);
                removeViewAt(0);
                removeViewAt(0);
                wheels.remove(2);
                wheels.remove(1);
            } else {
                removeView(wheels.get(2));
                removeViewAt(getChildCount() - 1);
                wheels.remove(2);
                removeView(wheels.get(1));
                removeViewAt(getChildCount() - 1);
                wheels.remove(1);
            }
        }
    }

    public void setOnSelectTimeListener(OnSelectTimeListener selectTimeListener) {
        this.selectTimeListener = selectTimeListener;
    }


    /**
     * Shared by every wheel; a wheel is identified by its position in wheels.
     */
    private WheelListener wheelListener = new WheelListener() {

        // Works as a carry: when a wheel wraps from its lowest value to its highest, as minutes
        // going back from 00 to 59, the wheel before it in index order steps back one, as hours
        // from 10 to 09. The first wheel has none before it.
        @Override
        public void onWheelPrevious(View view) {
            int index = wheels.indexOf(view);
            if (index > 0) {
                wheels.get(index - 1).selectPrevious();
            }
        }

        // The forward carry: minutes passing 59 to 00 move the previous wheel one step on.
        @Override
        public void onWheelNext(View view) {
            int index = wheels.indexOf(view);
            if (index > 0) {
                wheels.get(index - 1).selectNext();
            }
        }

        @Override
        public void onValueChanged(View v, int newVal) {
            // When the year or month wheel settles, the day list is rebuilt to that month's length.
            // For February 2001 that is "01" to "28", padded as built. The selected day is
            // clamped, so day 31 becomes index 27.
            if (mode == 1 && wheels.size() == 3 && wheels.indexOf(v) < 2) {
                int max = DateUtil.getMonthMaxDay(Integer.parseInt(wheels.get(0).getSelected()),
                        Integer.parseInt(wheels.get(1).getSelected()));
                List<String> days = new ArrayList<>();
                // The list is rebuilt only when the month length differs from the current day
                // list.
                if (values.get(2).size() != max) {
                    for (int i = 1; i <= max; i++) {
                        days.add(i >= 10 ? i + "" : "0" + i);
                    }
                    values.set(2, days);
                    int index = Integer.parseInt(wheels.get(2).getSelected()) - 1;
                    index = index > days.size() - 1 ? days.size() - 1 : index;
                    wheels.get(2).setItems(days, index);
                }
            }
        }

    };

    public interface OnSelectTimeListener {

    }

    /**
     * Draws one looping list: the selected item at the centre and six neighbours each way,
     * shrinking and fading with distance from the centre. A drag shifts scrollOffset, and each
     * time the offset passes half an item step the items rotate one place, so selectedIndex keeps
     * pointing at the middle. Release starts a ScrollTask that eases the offset back to zero.
     */
    private class WheelView extends View {
        /**
         * Item spacing is speed times textSizeMin; with a 60 px text size, textSizeMin becomes 30
         * and items sit 84 px apart.
         */
        private static final float speed = 2.8f;
        private int itemHeight, itemWidth;
        public WheelListener listener;
        private Timer timer;
        private Paint paint;
        private float textSizeMax = 80f;
        private float textSizeMin = 40f;
        private float alphaMax = 255f;
        private float alphaMin = 120f;
        private int dimColor = 0x333333;
        private List<String> items;
        /**
         * Index of the centre item; drags rotate items around it instead of moving it.
         */
        private int selectedIndex;
        /**
         * Value reported by getSelected. It is updated by setIndex, setItems and when a scroll
         * settles, not during a drag.
         */
        private String selectedText;
        /**
         * Pixels the list is dragged from rest, positive downward, kept within half an item step
         * by onTouchMove.
         */
        private float scrollOffset = 0.0f;
        private float lastTouchY;
        private int visibleAbove = 5;
        private int visibleBelow = 5;
        private ScrollTask scrollTask;
        private int itemTextSize;
        private int itemColor;

        public WheelView(Context context, int textSize, int itemColor, WheelListener listener) {
            this(context, null, textSize, itemColor);
            this.listener = listener;
        }

        public WheelView(Context context, AttributeSet attrs, int itemTextSize, int itemColor) {
            super(context, attrs);
            this.itemTextSize = itemTextSize;
            this.itemColor = itemColor;
            initPaint();
        }

        /**
         * Returns 1 - (r/b)² clamped at 0, which is 1 at the centre and 0 at distance b and
         * beyond; with b = 60, r = 30 gives 0.75.
         */
        private float scaleFactor(float b, float r) {
            double ret = (float) (1.0f - Math.pow(r / b, 2.0));
            return (ret < 0.0f) ? 0.0f : (float) ret;
        }


        private void drawCenter(Canvas cv) {
            // A quarter of itemHeight equals textSizeMax, so text reaches minimum size and alpha
            // one full text height from the centre.
            float factor = scaleFactor(itemHeight / 4.0f, scrollOffset);
            float size = ((textSizeMax - textSizeMin) * factor + textSizeMin);
            paint.setTextSize(size);
            paint.setAlpha((int) ((alphaMax - alphaMin) * factor + alphaMin));
            float x = (float) (itemWidth / 2.0);
            float y = (float) (itemHeight / 2.0 + scrollOffset);
            Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
            // Centres the text vertically on y by shifting it by half the font's top-plus-bottom
            // extent.
            float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));
            cv.drawText(items.get(selectedIndex), x, baseline, paint);
            // Six neighbours are drawn on each side, visibleAbove or visibleBelow plus one.
            for (int i = 1; i <= visibleAbove + 1; ++i) {
                drawItem(cv, i, -1);
            }
            for (int j = 1; j <= visibleBelow + 1; ++j) {
                drawItem(cv, j, 1);
            }
        }

        /**
         * position is the distance in items from the centre and index the side, -1 above and 1
         * below. The item index p wraps around the list, so with 60 minutes and index 0 selected,
         * position 1 above shows index 59.
         */
        private void drawItem(Canvas canvas, int position, int index) {
            // On either side this makes y equal the centre plus position steps in that direction
            // plus scrollOffset, so all items move together with the drag.
            float offset = speed * textSizeMin * position + index * scrollOffset;
            float factor = scaleFactor(itemHeight / 4.0f, offset);
            float size = (textSizeMax - textSizeMin) * factor + textSizeMin;
            paint.setTextSize(size);
            paint.setAlpha((int) ((alphaMax - alphaMin) * factor + alphaMin));
            float y = (float) (itemHeight / 2.0 + offset * index);
            Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
            float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));
            int p = selectedIndex + index * position;
            canvas.drawText(items.get((p < 0) ? (p + items.size()) : (p % items.size())),
                    (float) (itemWidth / 2.0), baseline, paint);
        }

        private void onTouchDown(MotionEvent evt) {
            // A new touch stops any settle animation, so the finger takes over at the current
            // offset.
            if (scrollTask != null) {
                scrollTask.cancel();
                scrollTask = null;
            }
            lastTouchY = evt.getY();
        }

        private void onTouchMove(MotionEvent evt) {
            // With an 84 px step, once the offset passes 42 the items rotate one place and the
            // offset drops by 84, so a drag to 50 leaves -34 with the neighbouring item centred.
            scrollOffset += (evt.getY() - lastTouchY);
            if (scrollOffset > textSizeMin * speed / 2.0f) {
                // Dragging down brings the previous value to the centre; dragging up brings the
                // next.
                shiftUp();
                scrollOffset -= (textSizeMin * speed);
            } else if (scrollOffset < -textSizeMin * speed / 2.0f) {
                shiftDown();
                scrollOffset += (textSizeMin * speed);
            }
            lastTouchY = evt.getY();
            invalidate();
        }

        private void onTouchUp(MotionEvent evt) {
            // An offset already at rest ends the gesture at once, without calling the listener.
            if (Math.abs(scrollOffset) < 0.0001) {
                scrollOffset = 0.0f;
            } else {
                if (scrollTask != null) {
                    scrollTask.cancel();
                    scrollTask = null;
                }
                scrollTask = new ScrollTask(touchHandler);
                // Ticks every 10 ms until touchHandler finds the wheel at rest.
                timer.schedule(scrollTask, 0, 10);
            }
        }

        // Moves the offset back towards zero in steps of 2 until the wheel rests
        Handler touchHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Within 2 px the wheel snaps to rest, stops the task and records the centre item
                // as selected; the listener then gets that item parsed as a number. From an offset
                // of 7 the steps go 5, 3, 1, then rest.
                if (Math.abs(scrollOffset) < 2.0f) {
                    scrollOffset = 0f;
                    if (scrollTask != null) {
                        scrollTask.cancel();
                        scrollTask = null;
                        selectedText = items.get(selectedIndex);
                    }
                    if (listener != null) {
                        listener.onValueChanged(WheelView.this, Integer.parseInt(selectedText));
                    }
                } else {
                    // Subtracts 2 in the offset's own sign.
                    scrollOffset -= (scrollOffset / Math.abs(scrollOffset) * 2.0f);
                }
                invalidate();
            }
        };

        /**
         * Rotates items left by one, so the next value takes the centre index. Landing on a value
         * smaller than both neighbours means the list wrapped from its highest to its lowest, and
         * the listener hears onWheelNext.
         */
        private void shiftDown() {
            String o = items.get(0);
            items.remove(0);
            items.add(o);
            String selected = items.get(selectedIndex);
            if (Integer.parseInt(selected) < Integer.parseInt(nextItem()) && Integer.parseInt(selected) < Integer.parseInt(previousItem())) {
                if (listener != null) {
                    listener.onWheelNext(this);
                }
            }
        }

        /**
         * Rotates items right by one, bringing the previous value to the centre; landing on a
         * value larger than both neighbours means a wrap from lowest to highest.
         */
        private void shiftUp() {
            String o = items.get(items.size() - 1);
            items.remove(items.size() - 1);
            items.add(0, o);
            String selected = items.get(selectedIndex);
            if (Integer.parseInt(selected) > Integer.parseInt(previousItem()) && Integer.parseInt(selected) > Integer.parseInt(nextItem())) {
                if (listener != null) {
                    listener.onWheelPrevious(this);
                }
            }
        }

        private void initPaint() {
            timer = new Timer();
            items = new ArrayList<>();
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(itemColor);
        }

        /**
         * Wraps to the first item when the centre is the last.
         */
        public String nextItem() {
            if (selectedIndex == items.size() - 1) {
                return items.get(0);
            } else {
                return items.get(selectedIndex + 1);
            }
        }

        public void setIndex(int index) {
            this.selectedIndex = index;
            selectedText = items.get(selectedIndex);
            invalidate();
        }


        /**
         * Copies the list into this wheel's own items, so rotating them on drag leaves the
         * caller's list untouched. A null selection picks the middle, and an index past the end
         * picks the last item.
         */
        public void setItems(List<String> items, Integer selected) {
            this.items.clear();
            this.items.addAll(items);
            if (selected == null) {
                selectedIndex = items.size() / 2;
            } else if (selected > items.size() - 1) {
                selectedIndex = items.size() - 1;
            } else {
                selectedIndex = selected;
            }
            selectedText = this.items.get(selectedIndex);
            invalidate();
        }

        /**
         * An empty text selects the middle; otherwise the index of the exact text is selected,
         * with selectedText taken from the argument.
         */
        public void setItemsByText(List<String> items, String select) {
            this.items.clear();
            this.items.addAll(items);
            if (TextUtils.isEmpty(select)) {
                selectedIndex = items.size() / 2;
            } else {
                selectedIndex = items.indexOf(select);
            }
            selectedText = select;
            invalidate();
        }

        public String previousItem() {
            if (selectedIndex == 0) {
                return items.get(items.size() - 1);
            } else {
                return items.get(selectedIndex - 1);
            }
        }

        /**
         * Moves the centre index by one without rotating the list; this is the step the carry from
         * another wheel uses.
         */
        public void selectNext() {
            int index = items.indexOf(nextItem());
            setIndex(index);
        }

        public void selectPrevious() {
            int index = items.indexOf(previousItem());
            setIndex(index);
        }

        public String getSelected() {
            return selectedText;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawCenter(canvas);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Recreates the timer that onDetachedFromWindow cancels and clears.
            if (timer == null) {
                timer = new Timer();
            }
        }

        // The timer's thread ends with the wheel's window, and a wheel attached again gets a new one.
        @Override
        protected void onDetachedFromWindow() {
            timer.cancel();
            timer = null;
            super.onDetachedFromWindow();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Sizes the wheel from the text size: four text heights tall, and one text size wide
            // per character of the current selection, so "2000" with 60 px text is 240 px wide.
            // textSizeMin is reset to half of textSizeMax.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            textSizeMax = itemTextSize;
            itemHeight = (int) (textSizeMax * 4);
            itemWidth = itemTextSize * selectedText.length();
            textSizeMin = textSizeMax / 2.0f;
            setMeasuredDimension(itemWidth, itemHeight);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    onTouchDown(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    onTouchMove(event);
                    break;
                case MotionEvent.ACTION_UP:
                    onTouchUp(event);
                    break;
            }
            // Claiming every event keeps the whole gesture coming to this wheel.
            return true;
        }

        /**
         * Runs on the Timer's thread and only posts an empty message, leaving all state changes to
         * touchHandler on the thread the view was created on.
         */
        class ScrollTask extends TimerTask {
            Handler handler;

            public ScrollTask(Handler handler) {
                this.handler = handler;
            }

            @Override
            public void run() {
                handler.sendMessage(handler.obtainMessage());
            }
        }
    }

    public interface WheelListener {

        void onWheelPrevious(View view);

        void onWheelNext(View view);

        void onValueChanged(View v, int newValue);
    }
}

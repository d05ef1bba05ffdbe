/*
 * Lets the user type an amount on a keypad grid whose last key opens a date picker, then hands the
 * amount and a timestamp to a TypeChooseFragment, either through the confirm button or by swiping
 * up. Swiping left, the back action and one button reveal the fragment found at R.id.cq and exit
 * this one. The amount text, clear button and keypad share animation state through slideDistance,
 * which is measured on first use. selectedDate is set by the picker and read when handing over. A
 * subscription on the event bus resets the input whenever a record-added message arrives, and
 * onDestroy unregisters it.
 */
package com.dravonia.chargeup.fragment;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravonia.lib.util.DisplayUtil;
import com.dravonia.chargeup.App;
import com.dravonia.chargeup.R;
import com.dravonia.chargeup.common.BaseFragment;
import com.dravonia.chargeup.common.prefs.DateUtil;
import com.dravonia.chargeup.common.prefs.EventBus;
import com.dravonia.chargeup.common.prefs.Flags;
import com.dravonia.chargeup.common.prefs.HintPreferences;
import com.dravonia.chargeup.common.userguideview.UserGuideView;
import com.dravonia.chargeup.util.DateDialogs;
import com.dravonia.chargeup.util.FragmentAnimator;
import com.dravonia.chargeup.ui.ItemViewHolder;
import com.dravonia.chargeup.ui.OnTouchFrameLayout;
import com.dravonia.chargeup.ui.SwipeTouchListener;

import java.util.Calendar;
import java.util.List;

/**
 * add账目界面
 */
public class AddFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Gates only the Log.d call in the fast-swipe branch.
     */
    private static final boolean debugEnabled = Flags.ENABLED;
    TextView amountText;
    View clearButton;
    RecyclerView keypad;
    ViewGroup container;
    View confirmButton;
    /**
     * Set in onCreateView and used as the denominator of getVerticalRatio.
     */
    int screenHeight;
    /**
     * Set in onCreateView and used as the denominator of the left-swipe alpha ratio.
     */
    int screenWidth;
    /**
     * Zero means not yet measured. It is computed lazily as half the container height minus half
     * the amount height: container 1000 px and text 100 px give 450 px.
     */
    float slideDistance;
    /**
     * Stays null until a date is picked, in which case the current time is used for the record.
     */
    Calendar selectedDate;
    Observable<Long> dataSubscription;
    Fragment slideFragment;
    /**
     * Filled from a string array in onCreateView. The adapter treats its last entry as the date
     * key and every other entry as text to append.
     */
    public String[] keys;
    /**
     * Kept from onCreateView so the adapter can inflate key views.
     */
    private LayoutInflater inflater;

    /**
     * Shows the other fragment first, then animates this one out, both without listeners.
     */
    private void closeSelf() {
        FragmentAnimator.showFragment(getFragmentManager(), getFragmentManager().findFragmentById(R.id.cq),null);
        FragmentAnimator.exitFragment(getFragmentManager(), this, null);
    }

    /**
     * Removes the last character. The clear button is visible only while text exists, so the field
     * is never empty here.
     */
    private void deleteDigit() {
        String num = amountText.getText().toString();
        // With one character left, removing it empties the field, so the clear button hides.
        // afterTextChanged hides the confirm button.
        if (num.length() == 1) {
            clearButton.setVisibility(View.GONE);
        }
        amountText.setText(num.substring(0, num.length() - 1));
    }

    /**
     * Plays the same end state that a fast swipe-up reaches: the clear button and keypad fade out
     * while the amount rises by slideDistance plus its own height. When the animation ends, the
     * type chooser opens.
     */
    private void confirmAmount() {
        // animator: amount up

        if (slideDistance == 0) {
            slideDistance = container.getHeight()/2 - amountText.getHeight()/2;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(clearButton, "alpha",1.0f,0.0f),
                ObjectAnimator.ofFloat(keypad, "alpha",1.0f,0.0f),
                ObjectAnimator.ofFloat(amountText, "translationY",0.0f,-slideDistance-amountText.getHeight())
        );
        set.setDuration(200);
        set.start();
        // The listener is attached after start(), but the 200 ms animation ends on later frames,
        // so onAnimationEnd still reaches it.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Parsing relies on the keypad keeping the text numeric. For example, "12." parses
                // to 12.0.
                openTypeChooseFragment(Float.parseFloat(amountText.getText().toString()));
            }
        });

    }

    /**
     * Packs "money" and "datetime" into the arguments, adds the new fragment to R.id.co and
     * animates it in. This fragment is hidden only once that animation ends.
     */
    private void openTypeChooseFragment(float amount) {
        Bundle bundle = new Bundle();
        bundle.putFloat("money",amount);
        if (selectedDate != null) {
            // keep the picked date, take the time of day from now
            Calendar now = Calendar.getInstance();
            // Only hour, minute and second are replaced, so the milliseconds left from when the
            // picker's Calendar was created stay in the timestamp.
            selectedDate.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
            selectedDate.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
            selectedDate.set(Calendar.SECOND, now.get(Calendar.SECOND));
        }
        // Without a picked date, the record time is simply now.
        bundle.putLong("datetime", selectedDate == null?System.currentTimeMillis():selectedDate.getTimeInMillis());
        final Fragment typeChooseFragment = new TypeChooseFragment();
        typeChooseFragment.setArguments(bundle);
        getFragmentManager().beginTransaction().add(R.id.co, typeChooseFragment).commit();
        FragmentAnimator.showFragment(getFragmentManager(), typeChooseFragment,new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Hiding waits for the end of the show animation so this view stays underneath
                // during the transition.
                getFragmentManager().beginTransaction().hide(AddFragment.this).commit();
            }
        });

        // Uses the same "up_slide_hint" key whose flag is passed to the guide built in
        // onTextChanged.
        showGuideOnce("up_slide_hint");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ak, parent, false);
        keys = getResources().getStringArray(R.array.b);
        keypad = (RecyclerView) view.findViewById(R.id.dj);
        amountText = (TextView) view.findViewById(R.id.dh);
        amountText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The guide is built on a text change only when none exists. Its dismiss listener
                // removes it from the root view and clears the field, so a later change can build
                // it again.
                if (guideView == null) {
                    guideView = new UserGuideView.Builder(App.self())
                            .setShape(1)
                            .setDismissListener(new UserGuideView.DismissListener() {
                                @Override
                                public void onDismiss(View guideView) {
                                    ((ViewGroup) getView()).removeView(guideView);
                                    AddFragment.this.guideView = null;
                                }
                            })
                            .setMaskColor(Color.WHITE)
                            .setMaskAlpha(0.8f)
                            .setHighlightRect(HintPreferences.getInstance(App.self()).getFlag("up_slide_hint"),
                                    new Rect(App.AppConfig.screenWidth / 3, 0,App.AppConfig.screenWidth * 2/3, App.AppConfig.screenHeight)
                            ,R.string.bb)
                            .build();
                    // The guide is added to the root view only when build() returned one.
                    if (guideView != null) {
                        ((ViewGroup) getView()).addView(guideView);
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The confirm button is shown exactly while the amount is non-empty.
                if (s == null || s.length() == 0) {
                    confirmButton.setVisibility(View.GONE);
                } else {
                    confirmButton.setVisibility(View.VISIBLE);
                }
            }
        });
        clearButton = view.findViewById(R.id.di);
        container = (ViewGroup) view.findViewById(R.id.dg);
        confirmButton = view.findViewById(R.id.df);
        // These three clicks are routed to the id switch in onClick.
        clearButton.setOnClickListener(this);
        view.findViewById(R.id.de).setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        OnTouchFrameLayout touchLayout = (OnTouchFrameLayout) view.findViewById(R.id.dd);
        touchLayout.setTouchListener(new SwipeTouchListener() {
            @Override
            public boolean isLocked() {
                return false;
            }

            @Override
            public boolean canSwipeUp() {
                // Swipe-up is allowed only with an amount, so parseFloat in onSwipeComplete always
                // gets text.
                return !TextUtils.isEmpty(amountText.getText());
            }

            @Override
            public boolean canSwipeRight() {
                return false;
            }

            @Override
            public boolean onSwipeUp(View view, float dy) {
                // dy is negative while moving up. With slideDistance 450, dy -150 gives alpha
                // 0.667 and dy -600 gives a negative value that is clamped to 0.
                if (slideDistance == 0) {
                    slideDistance = container.getHeight() / 2 - amountText.getHeight() / 2;
                }
                amountText.setTranslationY(dy);
                float delta = (slideDistance + dy) / slideDistance;
                if (delta < 0) {
                    delta = 0;
                }
                clearButton.setAlpha(delta);
                keypad.setAlpha(delta);
                return true;
            }

            @Override
            public void onSwipeComplete(View view, float dy) {
                // A swipe that completed goes straight on, without the fade animation that
                // confirmAmount plays.
                if (swipingUp) {
                    openTypeChooseFragment(Float.parseFloat(amountText.getText().toString()));
                } else if (swipingLeft) {
                    closeSelf();
                }
            }

            @Override
            public void onSwipeCancel(View view, float dy) {

                if (swipingUp) {
                    // offsetY is the positive distance the text has moved up.
                    float offsetY = -dy;
                    // fast swipe beyond the threshold: go on to the next page
                    if (offsetY > DisplayUtil.dp2px(App.self(), 100.0f)
                            && System.currentTimeMillis() - getDownTime() < 100) {
                        // delta is the alpha still left. With slideDistance 450 and offsetY 300,
                        // delta is 0.333, which gives a 66 ms finish. Past slideDistance, delta
                        // becomes 0, so the duration is 0 and the start is clamped to
                        // slideDistance.
                        float delta = (slideDistance - offsetY) / slideDistance;
                        if (delta < 0) {
                            delta = 0;
                            offsetY = slideDistance;
                        }
                        if (debugEnabled)
                            Log.d("AddFragment", "onTouch: go to next   " + slideDistance + " " + offsetY);
                        AnimatorSet set = new AnimatorSet();
                        set.playTogether(
                                ObjectAnimator.ofFloat(clearButton, "alpha", delta, 0.0f),
                                ObjectAnimator.ofFloat(keypad, "alpha", delta, 0.0f),
                                ObjectAnimator.ofFloat(amountText, "translationY",
                                        -offsetY, -slideDistance - amountText.getHeight())
                        );
                        set.setDuration((long) (delta * 200));
                        set.start();
                        set.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                openTypeChooseFragment(Float.parseFloat(amountText.getText().toString()));

                            }
                        });

                    } else {
                        // delta is the fraction moved. With offsetY 90 and slideDistance 450 it is
                        // 0.2, so alpha returns from 0.8 in 40 ms. A swipe that ended below its
                        // start clamps to 0 and snaps back.
                        float delta = offsetY / slideDistance;
                        if (delta < 0) {
                            delta = 0;
                            offsetY = 0;
                        }
                        restoreInputPosition(offsetY, delta);
                    }
                } else if (swipingLeft) {
                    // A cancelled left swipe hides the revealed fragment again and puts this view
                    // back fully opaque in place.
                    getFragmentManager().beginTransaction().hide(slideFragment).commit();
                    getView().setAlpha(1);
                    getView().setTranslationX(0);
                }
            }

            @Override
            public float getVerticalRatio() {
                // This is the full upward travel as a share of screen height: (450 + 100) / 2000 =
                // 0.275.
                return (slideDistance + amountText.getHeight()) / screenHeight;
            }

            @Override
            public boolean onSwipeLeft(View view, float dx) {
                // dx grows toward the left. Its ratio to screen width, clamped to 0..1, fades this
                // view out and the revealed fragment in. With width 1080 and dx 270, the alphas
                // are 0.75 and 0.25.
                getView().setTranslationX(-dx);
                float alphaRatio = dx / screenWidth;
                if (alphaRatio > 1) {
                    alphaRatio = 1;
                }
                if (alphaRatio < 0) alphaRatio = 0;
                getView().setAlpha(1 - alphaRatio);

                // The fragment is looked up again if it was not found in onCreateView.
                if (slideFragment == null) {
                    slideFragment = getFragmentManager().findFragmentById(R.id.cq);
                }
                // The other fragment is shown on the first movement, so its view can take the
                // alpha.
                if (slideFragment.isHidden()) {
                    getFragmentManager().beginTransaction().show(slideFragment).commit();
                }
                slideFragment.getView().setAlpha(alphaRatio);

                return true;


            }
        });
        this.inflater = inflater;
        // The keypad is laid out in three columns.
        keypad.setLayoutManager(new GridLayoutManager(App.self(), 3));
        keypad.setAdapter(new KeypadAdapter());
        screenHeight = DisplayUtil.getScreenHeight(App.self());
        screenWidth = DisplayUtil.getScreenWidth(App.self());

        // A record added clears the input back to its starting state.
        dataSubscription = EventBus.getInstance().toObservable(MainFragment.RECORD_ADDED_MSG);
        // The emitted Long is ignored. Each message only triggers resetInput.
        dataSubscription.subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) {
                resetInput();
            }
        });

        // This is the first lookup. onSwipeLeft repeats it while the field is still null.
        slideFragment = getFragmentManager().findFragmentById(R.id.cq);

        return view;
    }

    /**
     * offsetY is how far above rest the text currently sits, and delta is the fraction already
     * faded. Both scale the return, up to 200 ms at delta 1.
     */
    public void restoreInputPosition(float offsetY, float delta) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(clearButton, "alpha", 1 - delta, 1.0f),
                ObjectAnimator.ofFloat(keypad, "alpha", 1 - delta, 1.0f),
                ObjectAnimator.ofFloat(amountText, "translationY", -offsetY, 0.0f)
        );
        set.setDuration((long) (delta * 200));
        set.start();
    }

    @Override
    public boolean handleBack() {
        closeSelf();
        return true;
    }

    public void resetInput() {
        // Alphas are restored because the swipe and confirm animations leave them at 0. Clearing
        // the text also hides confirm through afterTextChanged.
        clearButton.setAlpha(1.0f);
        clearButton.setVisibility(View.GONE);
        keypad.setAlpha(1.0f);
        amountText.setTranslationY(0);
        amountText.setText("");
    }


    /**
     * Animates back from the fully raised end state: alphas go from 0 to 1 and the text returns
     * from slideDistance plus its height over 200 ms.
     */
    public void collapseInput() {
        restoreInputPosition(slideDistance + amountText.getHeight(), 1.0f);

    }

    @Override
    public void onClick(View view) {

        // di deletes, df confirms, de closes.
        switch (view.getId()) {
            case R.id.di:
                deleteDigit();
                break;
            case R.id.df:
                confirmAmount();
                break;
            case R.id.de:
                closeSelf();
                break;
        }

    }

    @Override
    public void onDestroy() {
        // The subscription is unregistered before super.onDestroy().
        EventBus.getInstance().unregister(Long.class, dataSubscription);

        super.onDestroy();
    }

    /**
     * Binds one TextView per key. The last position opens the date picker, and every other
     * position appends its label to the amount.
     */
    class KeypadAdapter extends RecyclerView.Adapter {


        @Override
        public int getItemCount() {
            return keys.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createKeyViewHolder(parent, viewType);
        }

        public ItemViewHolder createKeyViewHolder(ViewGroup parent, int type) {
            return new ItemViewHolder(inflater.inflate(R.layout.a2, parent, false));

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindKey((ItemViewHolder) holder, position);
        }

        public void bindKey(ItemViewHolder itemViewHolder, final int position) {
            // The item layout's root is used directly as the key's TextView.
            TextView view = (TextView) itemViewHolder.itemView;
            view.setText(keys[position]);
            // Only the last position has view type 1, as getItemViewType shows.
            if (getItemViewType(position) == 1) {
                // date type
                view.setTextSize(DisplayUtil.px2sp(AddFragment.this.getContext(), view.getTextSize() * 0.6f));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View clickView) {
                        final TextView dateView = (TextView) clickView;
                        final Calendar calendar = Calendar.getInstance();
                        int month;
                        int day;
                        // The tag stays null until a date has been picked on this key.
                        if (dateView.getTag() == null) {
                            // no date selected yet
                            month = calendar.get(Calendar.MONTH) + 1;
                            day = calendar.get(Calendar.DATE);
                        } else {
                            // date selected
                            String tag = (String) dateView.getTag();
                            // The first two characters are read as the month. This holds when the
                            // picker's month value has two digits: "03" plus "05" gives month 3,
                            // day 5.
                            month = Integer.parseInt(tag.substring(0, 2));
                            day = Integer.parseInt(tag.substring(2));
                        }
                        // The month is passed 1-based. The year is always the current one, even
                        // when a date was picked before.
                        DateDialogs.INSTANCE.showPicker(AddFragment.this.getActivity(),
                                calendar.get(Calendar.YEAR), month, day, new DateDialogs.OnDateSelectedListener() {

                            @Override
                            public void onDateSelected(Dialog dialog, List<String> values) {
                                // Picker values are year, 1-based month and day, so the month is
                                // shifted to Calendar's 0-based form.
                                calendar.set(Integer.parseInt(values.get(0)),
                                        Integer.parseInt(values.get(1)) - 1,
                                        Integer.parseInt(values.get(2)));
                                // This Calendar is created on each key press, so the field does
                                // not share it with an earlier pick.
                                selectedDate = calendar;

                                String dayName = DateUtil.getRelativeDayName(AddFragment.this.getContext(), calendar.getTimeInMillis());
                                // date selected
                                dateView.setTag(values.get(1) + values.get(2));
                                // The relative day name is shown when DateUtil gives one.
                                // Otherwise the month and day are formatted.
                                if (TextUtils.isEmpty(dayName)) {
                                    dateView.setText(DateUtil.formatMonthDay(calendar.getTimeInMillis()));
                                } else {
                                    dateView.setText(dayName);
                                }

                                dialog.dismiss();
                            }
                        }).show();
                    }
                });
            } else {
                // digit type
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView digitView = (TextView) view;
                        String key = digitView.getText().toString();
                        // The amount must stay a number for parseFloat: a second "." is ignored,
                        // and a "." typed first comes as "0.".
                        if (key.equals(".") && amountText.getText().toString().contains(".")) {
                            return;
                        }
                        // Empty text means this key starts the amount, so the clear button appears
                        // with it.
                        if (amountText.getText().length() == 0) {
                            clearButton.setVisibility(View.VISIBLE);
                            key = key.equals(".") ? "0." : key;
                        }
                        // Appending fires the TextWatcher, which shows confirm and may add the
                        // guide.
                        amountText.setText(amountText.getText() + key);
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The last key gets type 1. Every other key keeps the default type from super.
            return position == getItemCount() - 1 ? 1 : super.getItemViewType(position);
        }
    }
}

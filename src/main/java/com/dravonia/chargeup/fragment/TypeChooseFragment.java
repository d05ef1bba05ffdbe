/*
 * Lets the user file a new record, whose date and amount come in the fragment arguments, under an
 * expense or income type picked from one of two swipeable pages. onCreateView builds both pages
 * with createTypePage, wires them to a LineViewPagerIndicator, and adds swipe, close and first-run
 * guide handling. Tapping a type cell saves a ChargeUpRecord on an IO thread, then on the main
 * thread removes this fragment and posts RECORD_ADDED_MSG with the date. Swiping up, pressing
 * close or pressing back instead hands control to the AddFragment found by id R.id.aa, showing it
 * while this fragment is removed.
 */
package com.dravonia.chargeup.fragment;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dravonia.chargeup.App;
import com.dravonia.chargeup.R;
import com.dravonia.chargeup.common.BaseFragment;
import com.dravonia.chargeup.common.prefs.Flags;
import com.dravonia.chargeup.common.prefs.EventBus;
import com.dravonia.chargeup.common.prefs.HintPreferences;
import com.dravonia.chargeup.common.prefs.KeyboardUtils;
import com.dravonia.chargeup.common.prefs.SimpleObserver;
import com.dravonia.chargeup.common.userguideview.UserGuideView;
import com.dravonia.chargeup.data.ChargeUpRecord;
import com.dravonia.chargeup.data.ChargeUpRecordDao;
import com.dravonia.chargeup.data.GreenDaoManager;
import com.dravonia.chargeup.data.EventRecord;
import com.dravonia.chargeup.repository.EventRecordBizImpl;
import com.dravonia.chargeup.ui.LineViewPagerIndicator;
import com.dravonia.chargeup.ui.SwipeTouchListener;
import com.dravonia.chargeup.ui.ViewPagerAdapter;
import com.dravonia.lib.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 新增记录时选择支出或收入类型
 */
public class TypeChooseFragment extends BaseFragment implements LineViewPagerIndicator.PageChangeListener, LineViewPagerIndicator.TabClickListener {
    /**
     * Gates the error log in the save observer; the failure toast is shown either way.
     */
    private static final boolean DEBUG = Flags.ENABLED;

    LineViewPagerIndicator indicator;
    ViewPager viewPager;
    EditText expenseNote;
    EditText incomeNote;

    /**
     * Both are read from the arguments in onCreateView before the pages are built, because
     * createTypePage formats money and the save step reads both.
     */
    Long dateTime;
    Float money;
    /**
     * Looked up on the first swipe-up and reused for later swipe frames; moveAddFragment and
     * dismissAddFragment do their own lookup.
     */
    AddFragment addFragment;
    /**
     * Divisor that turns a swipe distance into the fade scale.
     */
    int screenWidth;

    /**
     * Reports the adapter, holder, position and the parsed type code of a tapped cell.
     */
    interface OnItemClickListener {
        void onItemClick(RecyclerView.Adapter parent, TypeAdapter.TypeViewHolder view, int position, int type);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Tapping a tab scrolls the pager to that page with animation.
     */
    @Override
    public void onTabItemClick(View view, int position) {
        viewPager.setCurrentItem(position, true);
    }


    /**
     * Grid adapter over entries shaped "code label"; it shows one cell per entry plus an extra
     * last cell.
     */
    class TypeAdapter extends RecyclerView.Adapter<TypeAdapter.TypeViewHolder> {
        private String[] types;
        private OnItemClickListener itemClickListener;

        class TypeViewHolder extends RecyclerView.ViewHolder {
            TextView label;

            public TypeViewHolder(View itemView) {
                super(itemView);
                label = (TextView) itemView.findViewById(R.id.d9);
            }
        }

        public TypeAdapter(String[] types) {
            super();
            this.types = types;
        }

        @Override
        public int getItemCount() {
            // One more than the array so the extra button has a slot; an empty array gives just
            // that button.
            return types.length + 1;
        }

        @Override
        public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        public TypeViewHolder newViewHolder(ViewGroup parent, int viewType) {
            return new TypeViewHolder(LayoutInflater.from(App.self()).inflate(R.layout.b2, parent, false));
        }

        @Override
        public void onBindViewHolder(TypeViewHolder holder, int position) {
            bindItem(holder, position);
        }

        public void setItemClickListener(OnItemClickListener listener) {
            this.itemClickListener = listener;
        }

        // 在最后一个位置添加额外的按钮
        public void bindItem(final TypeViewHolder holder, final int position) {
            // Worked example: an entry "3 Food" becomes type 3 with label "Food"; only the second
            // space-separated token is shown, and a first token that is not an integer throws
            // NumberFormatException during binding.
            int type;
            if (position == getItemCount() - 1) {
                holder.label.setText(getResources().getString(R.string.ay)); // 额外添加的按钮
                // The extra cell gets code 1000 and goes through the same click path as the
                // others.
                type = 1000;
            } else {
                String[] split = this.types[position].split(" ");
                type = Integer.parseInt(split[0]);
                holder.label.setText(split[1]);
            }
            // The listener has to be set before binding; createTypePage sets it before setAdapter,
            // so every cell gets a click handler.
            if (itemClickListener != null) {
                final int finalType = type;
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(TypeAdapter.this, holder, position, finalType);
                    }
                });
            }
        }
    }

    /**
     * Builds one page: type 0 is expense and any other value income; it also stores the page's
     * note field for the save step.
     */
    private View createTypePage(LayoutInflater inflater, final int type, final String name) {
        View view = inflater.inflate(R.layout.a3, null);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.cu);

        TextView moneyLabel = (TextView) view.findViewById(R.id.cs);
        String moneyStr = "";
        // Whole amounts drop the decimal: 12.0 shows as "12", 12.5 as "12.5"; expense gets a "-"
        // prefix and income a "+".
        if (money.intValue() == money.floatValue())
            moneyStr = "" + money.intValue();
        else
            moneyStr = "" + money;
        if (type == 0) {
            moneyLabel.setText("-" + moneyStr);
            // Both pages use the same note id R.id.ct, so each page keeps its own reference; only
            // the expense note triggers the note guide on typing.
            expenseNote = (EditText) view.findViewById(R.id.ct);
            expenseNote.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    showGuideOnce("note_input_hint");
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        } else {
            moneyLabel.setText("+" + moneyStr);
            incomeNote = (EditText) view.findViewById(R.id.ct);
        }
        recyclerView.setLayoutManager(new GridLayoutManager(App.self(), 3));
        // Expense pages list R.array.c and income pages R.array.a.
        int arrayRes = type == 0 ? R.array.c : R.array.a;
        TypeAdapter adapter = new TypeAdapter(getResources().getStringArray(arrayRes));
        adapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.Adapter parent, TypeAdapter.TypeViewHolder view, int position, final int value) {
                showGuideOnce("type_choose_hint");
                // Runs the insert on Schedulers.io() and delivers the result on the main thread.
                Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) {
                        ChargeUpRecordDao dao = GreenDaoManager.getInstance().getDaoSession().getChargeUpRecordDao();
                        ChargeUpRecord data = new ChargeUpRecord();
                        data.setDateTime(dateTime);
                        Editable editable;
                        // The captured page type decides which type column gets the code and which
                        // note field is read; an empty note leaves the record's note unset.
                        if (type == 0) {
                            data.setSpentType(value);
                            editable = expenseNote.getText();
                        } else {
                            data.setIncomeType(value);
                            editable = incomeNote.getText();
                        }
                        if (!TextUtils.isEmpty(editable)) {
                            data.setNote(editable.toString());
                        }
                        data.setMoney(money);
                        // Links the record to an event found at the same date time, if any.
                        EventRecord event = new EventRecordBizImpl().findEventAt(data.getDateTime());
                        boolean hasEvent = false;
                        if (event != null) {
                            hasEvent = true;
                            data.setEventId(event.getId());
                        }
                        dao.insert(data);
                        // The reload happens only when an event was linked, and only after the
                        // insert.
                        if (hasEvent)
                            GreenDaoManager.getInstance().reload();
                        emitter.onNext(true);
                        emitter.onComplete();
                        Log.d("TypeChooseFragment", "subscribe: " + Thread.currentThread().getName());
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SimpleObserver() {
                            // On failure only a toast is shown and this fragment stays open.
                            @Override
                            public void onError(Throwable e) {
                                Toast.makeText(App.self(), "添加失败", Toast.LENGTH_LONG).show();
                                if (DEBUG) {
                                    Log.e("TypeChooseFragment", "onError: " + e.getMessage());
                                }
                            }

                            @Override
                            public void onNext(Object aBoolean) {
                                Toast.makeText(App.self(), "添加成功", Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onComplete() {
                                KeyboardUtils.hideKeyboard(getActivity(), getView(), 0);
                                super.onComplete();
                                getFragmentManager().beginTransaction()
                                        .remove(TypeChooseFragment.this)
                                        .commit();
                                EventBus.getInstance().post(MainFragment.RECORD_ADDED_MSG, dateTime);
                            }
                        });
            }
        });
        recyclerView.setAdapter(adapter);
        view.setTag(R.id.page_title, name);
        return view;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ap, container, false);
        indicator = (LineViewPagerIndicator) view.findViewById(R.id.dx);
        viewPager = (ViewPager) view.findViewById(R.id.dy);
        // getArguments() must hold "datetime" and "money"; a missing key reads as 0.
        dateTime = getArguments().getLong("datetime");
        money = getArguments().getFloat("money");
        List<View> views = new ArrayList<>();
        views.add(createTypePage(inflater, 0, getString(R.string.b2)));
        views.add(createTypePage(inflater, 1, getString(R.string.ar)));
        // Tapping empty space on either page hides the soft keyboard.
        for (View v : views) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KeyboardUtils.hideKeyboard(getActivity(), v, 0);
                }
            });
        }
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(views);
        viewPager.setAdapter(viewPagerAdapter);
        indicator.setViewPager(viewPager);
        indicator.setOnTabItemClickListener(this);
        indicator.setOnPageChangeListener(this);
        screenWidth = DisplayUtil.getScreenWidth(App.self());
        // Swipe-up fades this view while moving the add panel's input along; with screenWidth
        // 1080, a 270-pixel swipe gives scale 0.25 and alpha 0.75.
        view.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public boolean isLocked() {
                return false;
            }

            @Override
            public boolean onSwipeUp(View view, float distance) {
                if (addFragment == null)
                    addFragment = (AddFragment) getFragmentManager()
                            .findFragmentById(R.id.aa);
                float scale = distance / screenWidth;
                getView().setAlpha(1 - scale);
                addFragment.restoreInputPosition(distance, scale);
                return super.onSwipeUp(view, distance);
            }

            @Override
            public void onSwipeComplete(View view, float distance) {
                moveAddFragment(distance, distance / screenWidth);
            }

            @Override
            public void onSwipeCancel(View view, float distance) {
                getView().setAlpha(1f);
            }
        });
        // The close control returns to the add panel with its input collapsed.
        view.findViewById(R.id.de).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAddFragment();
            }
        });

        // Posted so the note field has been laid out and its on-screen rect is known before the
        // guide is built.
        view.post(new Runnable() {
            @Override
            public void run() {
                Rect noteRect = new Rect();
                expenseNote.getGlobalVisibleRect(noteRect);
                // The first highlight covers the note field and the second spans from the note's
                // bottom to the screen's bottom, each tied to its hint flag; dismissing removes
                // the guide and clears guideView, and a null build result is not added.
                guideView = new UserGuideView.Builder(getContext())
                        .setShape(1)
                        .setDismissListener(new UserGuideView.DismissListener() {
                            @Override
                            public void onDismiss(View view) {
                                ((ViewGroup) getView()).removeView(view);
                                guideView = null;
                            }
                        }).setMaskColor(Color.WHITE)
                        .setMaskAlpha(0.8f) // 背景 alpha
                        .setHighlightRect(HintPreferences.getInstance(getContext()).getFlag("note_input_hint"),
                                noteRect, R.string.ax)
                        .addHighlightRect(HintPreferences.getInstance(getContext()).getFlag("type_choose_hint"),
                                new Rect(0, noteRect.bottom, App.AppConfig.screenWidth, App.AppConfig.screenHeight),
                                R.string.ba).build();
                if (guideView != null)
                    ((ViewGroup) getView()).addView(guideView);
            }
        });
        return view;
    }

    /**
     * Shows the AddFragment and removes this one in one transaction, then passes the swipe
     * distance and scale on so the input keeps its place.
     */
    private void moveAddFragment(float moveX, float scale) {
        AddFragment addFragment = (AddFragment) getFragmentManager()
                .findFragmentById(R.id.aa);
        getFragmentManager().beginTransaction()
                .show(addFragment)
                .remove(this)
                .commit();
        addFragment.restoreInputPosition(moveX, scale);
    }

    /**
     * Same hand-back as moveAddFragment, but it hides the keyboard first and collapses the add
     * panel's input instead.
     */
    private void dismissAddFragment() {
        KeyboardUtils.hideKeyboard(getActivity(), getView(), 0);
        AddFragment addFragment = (AddFragment) getFragmentManager()
                .findFragmentById(R.id.aa);
        getFragmentManager().beginTransaction()
                .show(addFragment)
                .remove(this)
                .commit();
        addFragment.collapseInput();
    }

    @Override
    public boolean handleBack() {
        dismissAddFragment();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}

/*
 * Shows charge records for a chosen time range with expense and income totals, and lets the user
 * change the range, switch to an events view, and open the account and event panels. Clicks, long
 * clicks and pull-to-refresh on the date header change startTime, endTime, dateLabel and mode,
 * then ask RecordListPresenter to load. The fragment passes itself to the presenter, and its
 * PanelCallback methods (showItems, removeItem and the error handlers) fill RecordAdapter and the
 * totals. mode decides whether showItems shows the range label with totals or the events label
 * without them. Records created elsewhere arrive over EventBus and are appended by addRecordAt
 * when their time falls inside the shown range.
 */
package com.dravonia.chargeup.fragment;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Process;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dravonia.lib.util.DisplayUtil;
import com.dravonia.chargeup.App;
import com.dravonia.chargeup.R;
import com.dravonia.chargeup.util.DateDialogs;
import com.dravonia.chargeup.util.FragmentAnimator;
import com.dravonia.chargeup.common.BaseFragment;
import com.dravonia.chargeup.common.back.GestureItemTouchListener;
import com.dravonia.chargeup.common.prefs.DateUtil;
import com.dravonia.chargeup.common.prefs.EventBus;
import com.dravonia.chargeup.common.prefs.Flags;
import com.dravonia.chargeup.common.prefs.HintPreferences;
import com.dravonia.chargeup.common.prefs.LocaleUtils;
import com.dravonia.chargeup.common.userguideview.UserGuideView;
import com.dravonia.chargeup.data.ChargeUpRecord;
import com.dravonia.chargeup.data.EventRecord;
import com.dravonia.chargeup.presenter.RecordListPresenter;
import com.dravonia.chargeup.ui.RecordAdapter;
import com.dravonia.chargeup.ui.SlidingButtonView;
import com.dravonia.chargeup.ui.SwipeTouchListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * MainFragment shows the records of the selected period with their expense and income summary.
 */
public class MainFragment extends BaseFragment implements View.OnClickListener, PanelCallback {

    /**
     * Only gates the extra Log.e output in showLoadError and showDeleteError; the toasts are shown either
     * way.
     */
    private static final boolean debugEnabled = Flags.ENABLED;
    /**
     * Created in onCreateView before initViews and reload, because both call it. It is built with
     * this fragment as its callback.
     */
    private RecordListPresenter presenter;
    /**
     * Message ids passed to EventBus.toObservable in onCreateView. EVENT_SAVED_MSG carries an
     * EventRecord and RECORD_ADDED_MSG carries a record time in milliseconds.
     */
    final static int EVENT_SAVED_MSG = 2;
    final static int RECORD_ADDED_MSG = 1;
    /**
     * MODE_NORMAL lists records of the startTime to endTime range and shows the totals.
     * MODE_THIS_YEAR lists events from presenter.loadEvents and hides the totals. Pull-to-refresh
     * flips between the two.
     */
    private final static int MODE_NORMAL = 1;
    private final static int MODE_THIS_YEAR = 2;
    int mode = MODE_NORMAL;

    /**
     * Created lazily by initAdapter on the first showItems or addRecordAt. Its data list holds
     * ChargeUpRecord and EventRecord objects, and an expanded event's children sit directly after
     * it.
     */
    RecordAdapter adapter;

    /**
     * Range bounds in epoch milliseconds. initViews sets only startTime, so endTime stays 0 until
     * a range is chosen. addRecordAt treats 0 as "now".
     */
    long startTime;
    long endTime;
    /**
     * Text for the date header. Besides display, it marks year mode: the year string resource, or
     * a four-character label such as a picked year "2023", stops addRecordAt and limits the
     * long-click picker to a year.
     */
    String dateLabel = "";
    /**
     * Kept so onDestroy can unregister the same observables from EventBus.
     */
    Observable<Long> recordAddedSubject;
    Observable<EventRecord> eventSavedSubject;

    TextView dateText;
    TextView expenseText;
    TextView incomeText;
    RecyclerView recyclerView;
    /**
     * Screen width in pixels, set in onCreateView. onSwipeRight divides the drag distance by it to
     * get alpha and offset.
     */
    int slideDistance;

    /**
     * The panel in container R.id.aa, looked up once in onCreateView. The swipe listener shows it,
     * moves it and hides it again.
     */
    Fragment accountFragment;

    private void reload() {
        // Loads the current range without the summary flag. The first call comes from
        // onCreateView, when startTime is today's start and endTime is still 0.
        loadRecords(false);
    }

    private void initAdapter() {
        // Runs only once, so the delete and touch listeners are attached to the RecyclerView a
        // single time, however many loads follow.
        if (adapter == null) {
            adapter = new RecordAdapter(new ArrayList<Object>());
            adapter.setOnDeleteClickListener(new RecordAdapter.OnDeleteClickListener() {
                @Override
                public void onDeleteClick(RecordAdapter.RecordHolder holder, Object description) {
                    // The presenter receives the clicked item, its current adapter position and
                    // its row type. Removal from the list happens later in removeItem. The sliding
                    // row is reset right away so its delete button closes.
                    presenter.deleteItem(description, holder.getAdapterPosition(), holder.getItemViewType());
                    ((SlidingButtonView) holder.itemView).reset();
                }
            });
            recyclerView.setAdapter(adapter);
            GestureItemTouchListener gestureItemTouchListener = new GestureItemTouchListener(recyclerView) {
                @Override
                public void onItemClick(RecyclerView.ViewHolder holder) {
                    int position = holder.getAdapterPosition();

                    Object clickedRecord = adapter.getDatas().get(position);
                    // Only event rows react to a click; plain record rows are ignored. The
                    // itemView tag holds a Boolean expanded flag, and a missing tag counts as
                    // collapsed.
                    if (clickedRecord instanceof EventRecord) {
                        EventRecord event = (EventRecord) clickedRecord;
                        if (holder.itemView.getTag() != null && ((Boolean) holder.itemView.getTag())) {
                            holder.itemView.setTag(false);
                            // Collapsing removes the event's child records from the data list by
                            // equality and announces a removed range starting just after the event
                            // row.
                            adapter.getDatas().removeAll(event.getRecords());
                            adapter.notifyItemRangeRemoved(position + 1, event.getRecords().size());
                        } else {
                            holder.itemView.setTag(true);
                            // Expanding inserts the children right after the event. For example,
                            // an event at position 2 with 3 children puts them at positions 3 to
                            // 5.
                            adapter.getDatas().addAll(position + 1, event.getRecords());
                            adapter.notifyItemRangeInserted(position + 1, event.getRecords().size());
                        }
                    }
                }

                @Override
                public void onItemLongClick(RecyclerView.ViewHolder holder) {
                    int position = holder.getAdapterPosition();

                    Object clickedRecord = adapter.getDatas().get(position);
                    // A long click on an event opens it in the event editor. A long click on a
                    // record does nothing.
                    if (clickedRecord instanceof EventRecord) {
                        showEventDetail((EventRecord)clickedRecord);
                    }
                }
            };
            recyclerView.addOnItemTouchListener(gestureItemTouchListener);
        }
    }

    /**
     * Rounds half-up to two decimals through BigDecimal and returns a float. The text then prints
     * it with Float.toString, so 1.5 shows as "1.5", not "1.50".
     */
    private float roundToTwoDecimals(float number) {
        return new BigDecimal(number).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    private void initViews(View v) {
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.dv);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The first pull switches to the events list and saves the current header text, so
                // the next pull can restore it when showItems puts the range label back.
                if (mode == MODE_NORMAL) {
                    presenter.loadEvents();
                    mode = MODE_THIS_YEAR;
                    dateLabel = dateText.getText().toString();
                } else if (mode == MODE_THIS_YEAR) {

                    // 364 days is 31,449,600,000 ms, so a
                    // Jan 1 to Dec 31 range counts as a year and is loaded with the flag set.
                    if (endTime - startTime >= DateUtils.DAY_IN_MILLIS * 364) {
                        // Reloads the range that was shown before the events view. Only a span of
                        // 364 days or more passes the summary flag.
                        presenter.loadRecords(startTime, endTime, true);
                    }else{
                        presenter.loadRecords(startTime, endTime, false);
                    }
                    mode = MODE_NORMAL;
                }

                // Stops the spinner at once instead of waiting for the load to finish.
                refreshLayout.setRefreshing(false);
                showGuideOnce("down_slide_2_event_hint");
            }
        });

        // Seeds dateLabel from the layout's initial header text, so the first showItems in normal
        // mode writes the same text back.
        dateLabel = dateText.getText().toString();
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while the header shows the events label, the text showItems
                // sets in MODE_THIS_YEAR.
                if (!dateText.getText().toString().equals(getString(R.string.av))) {
                    // Fades the header out and slides it up by its own height. The range is
                    // switched only when this animation ends, and then the header animates back
                    // in.
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(
                            ObjectAnimator.ofFloat(view, "alpha", 1, 0),
                            ObjectAnimator.ofFloat(view, "translationY", 0, -view.getHeight())

                    );
                    animatorSet.setDuration(200);
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            boolean summary = false;
                            TextView textView = ((TextView) view);
                            String currentTime = textView.getText().toString();
                            // Cycles day, week, month, year, day. The week check compares the
                            // header text because a week's 7-day span would also pass the 31-day
                            // test below and jump straight to year. For example, today (span up to
                            // one day) goes to this week; the week label then goes to this month;
                            // a month (span up to 31 days) goes to this year with summary on; a
                            // year span goes back to today.
                            if(endTime - startTime <= DateUtils.DAY_IN_MILLIS){
                                dateLabel = getString(R.string.b6);
                                startTime = DateUtil.getWeekStart();
                                endTime = DateUtil.getNextWeekStart();
                            }else if(TextUtils.equals(currentTime, getString(R.string.b6))){
                                dateLabel = getString(R.string.b5);
                                textView.setText(R.string.b5);
                                startTime = DateUtil.getMonthStart();
                                endTime = DateUtil.getMonthEnd();
                            }
                            else if (endTime - startTime <= DateUtils.DAY_IN_MILLIS*31) {
                                dateLabel = getString(R.string.b7);
                                textView.setText(R.string.b7);
                                startTime = DateUtil.getYearStart();
                                endTime = DateUtil.getYearEnd();
                                summary = true;
                            } else {
                                dateLabel = getString(R.string.b9);
                                startTime = DateUtil.getTodayStart();
                                endTime = DateUtil.getTomorrowStart();
                            }

                            // Clears the list and loads the new range. In normal mode showItems
                            // later writes dateLabel into the header, which is why the week and
                            // today branches do not set the text themselves.
                            loadRecords(summary);

                            AnimatorSet animatorSet1 = new AnimatorSet();
                            animatorSet1.playTogether(
                                    ObjectAnimator.ofFloat(view, "alpha", 0, 1),
                                    ObjectAnimator.ofFloat(view, "translationY", -view.getHeight(), 0)

                            );
                            animatorSet1.setDuration(200);
                            animatorSet1.start();
                        }
                    });
                    animatorSet.start();
                    showGuideOnce("time_switch_hint");
                }
            }
        });
        dateText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final Calendar calendar = Calendar.getInstance();
                Integer month = null;
                Integer day = null;

                // Is single day mode?
                if (endTime - startTime <= DateUtils.DAY_IN_MILLIS) {
                    month = calendar.get(Calendar.MONTH) + 1;
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                } else if (endTime - startTime <= DateUtils.DAY_IN_MILLIS*31) {
                    // month mode
                    month = calendar.get(Calendar.MONTH) + 1;
                } else if (dateLabel.equals(getString(R.string.b7))) {
                    // year mode
                } else if (dateLabel.length() == 4) {
                    // year mode
                } else {
                    return true;
                }

                // The picker starts at the current year, with today's month and day where those
                // fields are asked for. A null month or day leaves that field out, and dateStrings
                // then has one, two or three entries.
                Dialog dialog = DateDialogs.INSTANCE.showPicker(getActivity(), calendar.get(Calendar.YEAR),
                        month, day, new DateDialogs.OnDateSelectedListener() {
                            @Override
                            public void onDateSelected(final Dialog dialog,
                                                       final List<String> dateStrings) {
                                boolean summary = false;

                                // set time
                                if (dateStrings.size() == 3) {
                                    calendar.set(Integer.parseInt(dateStrings.get(0)),
                                            Integer.parseInt(dateStrings.get(1)) - 1,
                                            Integer.parseInt(dateStrings.get(2)));
                                    calendar.set(Integer.parseInt(dateStrings.get(0)),
                                            Integer.parseInt(dateStrings.get(1)) - 1,
                                            Integer.parseInt(dateStrings.get(2)), 0, 0, 0);
                                    startTime = calendar.getTimeInMillis();
                                    endTime = startTime + 24*60*60*1000 - 1000;
                                } else if (dateStrings.size() == 2) {
                                    // Month start is the 1st at midnight. getActualMaximum gives
                                    // the month's real length, so February 2024 ends on the 29th
                                    // at 23:59:59.
                                    calendar.set(Integer.parseInt(dateStrings.get(0)),
                                            Integer.parseInt(dateStrings.get(1)) - 1, 1, 0, 0, 0);
                                    startTime = calendar.getTimeInMillis();
                                    // last day of the chosen month, up to its last second as for a day
                                    calendar.set(Calendar.DAY_OF_MONTH,
                                            calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                                    endTime = calendar.getTimeInMillis() + 24*60*60*1000 - 1000;
                                } else if (dateStrings.size() == 1) {
                                    // A year runs from Jan 1 00:00:00 to Dec 31 23:59:59, and the
                                    // time fields stay at 0 from the first set call. Only this
                                    // case turns on the summary flag.
                                    calendar.set(Integer.parseInt(dateStrings.get(0)), 0, 1, 0, 0, 0);
                                    startTime = calendar.getTimeInMillis();
                                    calendar.set(Integer.parseInt(dateStrings.get(0)), 11, 31);
                                    endTime = calendar.getTimeInMillis() + 24*60*60*1000 - 1000;
                                    summary = true;
                                }

                                // set date label
                                dateLabel = "";
                                // English labels reverse the picked parts, so year 2024, month 05,
                                // day 17 becomes "17/05/2024". Other locales keep "2024/05/17".
                                if (LocaleUtils.isEnglish()) {
                                    for (int i = dateStrings.size() - 1; i >= 0; i--) {
                                        dateLabel += dateStrings.get(i);
                                        if (i != 0) {
                                            dateLabel += "/";
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < dateStrings.size(); i++) {
                                        dateLabel += dateStrings.get(i);
                                        if (i != dateStrings.size() - 1) {
                                            dateLabel += "/";
                                        }
                                    }
                                }
                                // A picked day shows a relative name when DateUtil returns a
                                // non-empty one. A picked current year or current year-month shows
                                // the same resource labels as the click cycle, so year mode checks
                                // still match.
                                if (dateStrings.size() == 3) {
                                    String relativeDayName = DateUtil.getRelativeDayName(getContext(),
                                            startTime);
                                    if (!TextUtils.isEmpty(relativeDayName)) {
                                        dateLabel = relativeDayName;
                                    }
                                } else if (dateLabel.equals(DateUtil.getCurrentYear())) {
                                    dateLabel = getString(R.string.b7);
                                } else if (dateLabel.equals(DateUtil.getCurrentYearMonth())) {
                                    dateLabel = getString(R.string.b5);
                                }

                                // The dialog is closed before loading. The dismiss listener added
                                // below then shows the long-click hint.
                                dialog.dismiss();
                                loadRecords(summary);
                            }
                        });
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showGuideOnce("long_click_time_switch_hint");
                    }
                });
                return true;
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(App.self(), LinearLayoutManager.VERTICAL, false));
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        // Only the start is set here. endTime stays 0, which addRecordAt reads as "now".
        startTime = DateUtil.getTodayStart();

        // onSwipeRight drags the account panel in from the left while this fragment fades out. With
        // slideDistance 1080 and distance 270, this fragment has alpha 0.75, and the panel sits at
        // -810 with alpha 0.25.
        v.findViewById(R.id.ds).setOnTouchListener(new SwipeTouchListener() {
            @Override
            public boolean isLocked() {
                return false;
            }

            @Override
            public void onSwipeComplete(View view, float distance) {
                // A finished swipe animates this fragment away and puts the panel fully visible at
                // offset 0. The add-account hint waits for the hide animation to end.
                FragmentAnimator.hideFragment(getFragmentManager(), MainFragment.this, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        showGuideOnce("slide_add_account_hint");
                    }
                });
                accountFragment.getView().setAlpha(1f);
                accountFragment.getView().setTranslationX(0);
            }

            @Override
            public boolean canSwipeUp() {
                return false;
            }

            @Override
            public void onSwipeCancel(View view, float distance) {
                // A cancelled swipe brings this fragment back and hides the panel again, undoing
                // the show made in onSwipeRight.
                FragmentAnimator.showFragment(getFragmentManager(), MainFragment.this,null);
                getFragmentManager().beginTransaction().hide(accountFragment).commit();
            }

            @Override
            public boolean onSwipeRight(View view, float distance) {
                getView().setAlpha(1 - distance/slideDistance);
                // The panel is shown only once per drag; later move events just update its offset
                // and alpha.
                if (accountFragment.isHidden()) {
                    getFragmentManager().beginTransaction().show(accountFragment).commit();
                }
                accountFragment.getView().setTranslationX(distance -slideDistance);
                accountFragment.getView().setAlpha(distance/slideDistance);
                return true;
            }
        });

        v.findViewById(R.id.dq).setOnClickListener(this);
        v.findViewById(R.id.dr).setOnClickListener(this);
    }

    private void loadRecords(boolean summary) {
        // Old rows are cleared at once so the previous range's items do not stay on screen while
        // the presenter loads. The adapter can still be null before the first showItems.
        if (adapter != null) {
            adapter.getDatas().clear();
            adapter.notifyDataSetChanged();
        }
        // The summary flag is passed on unchanged. It is true for year ranges from the click cycle
        // and the picker.
        if(summary){
            presenter.loadRecords(startTime, endTime, true);
        }else {
            presenter.loadRecords(startTime, endTime, false);
        }
    }

    private void showSummary(Float[] summaryInfo) {
        // Index 0 is expense and index 1 is income. Both must be non-null, because unboxing a null
        // Float throws NullPointerException. Whole numbers print with no decimal part.
        if (summaryInfo[0].intValue() == summaryInfo[0]) {
            // Amounts of 10000 or more are shown in units of ten thousand with a "w" suffix. In
            // this whole-number branch the integer division truncates first: 12345 becomes 123,
            // then 1.23, giving "-1.23w", and 12399 also gives "-1.23w".
            if (summaryInfo[0] >= 10000) {
                expenseText.setText("-" + roundToTwoDecimals(summaryInfo[0].intValue() / 100 / 100f) + "w");
            } else {
                expenseText.setText("-" + summaryInfo[0].intValue());
            }
        } else {
            // Fractional amounts are divided as floats and then rounded half-up. Below 10000 they
            // print as is, such as "-12.5".
            if (summaryInfo[0] >= 10000) {
                expenseText.setText("-" + roundToTwoDecimals(summaryInfo[0] / 100f / 100f) + "w");
            } else {
                expenseText.setText("-" + summaryInfo[0]);
            }
        }

        // Income follows the same rules with a "+" sign, so 250 shows as "+250" and 25000 as
        // "+2.5w".
        if (summaryInfo[1].intValue() == summaryInfo[1]) {
            if (summaryInfo[1] >= 10000) {
                incomeText.setText("+" + roundToTwoDecimals(summaryInfo[1].intValue() / 100 / 100f) + "w");
            } else {
                incomeText.setText("+" + summaryInfo[1].intValue());
            }
        } else {
            if (summaryInfo[1] >= 10000) {
                incomeText.setText("+" + roundToTwoDecimals(summaryInfo[1] / 100f / 100f) + "w");
            } else {
                incomeText.setText("+" + summaryInfo[1]);
            }
        }
    }

    public void addAccount() {
        // Only asks the presenter. The panel appears when the presenter calls showAddPanel.
        presenter.openAddPanel();
    }

    public void startAddEvent() {
        // A null record opens the event editor without loading an existing event, which starts a
        // new one.
        showEventDetail(null);
    }

    public void showList(){
        if (getFragmentManager() == null && getActivity() == null) {
            return;
        }
        // Falls back to getActivity().getSupportFragmentManager() when getFragmentManager() is null. The early return above covers the case where
        // both are null.
        FragmentAnimator.showFragment(getFragmentManager()==null?getActivity().getSupportFragmentManager() : getFragmentManager(), this, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and the presenter must exist before initViews, which wires listeners to these
        // fields, and before reload, which calls the presenter.
        View view = inflater.inflate(R.layout.am, container, false);
        // A double tap on R.id.dp opens the backup and restore dialog. A backup success shows a
        // snackbar for 7000 ms. A restore success, and any other success code, shows a toast and
        // ends the process 3 seconds later.
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                BackupRestoreFragment backupRestoreFragment = new BackupRestoreFragment();
                backupRestoreFragment.show(getFragmentManager(), "dialog");
                backupRestoreFragment.setResultListener(new BackupRestoreFragment.BackupResultListener() {
                    @Override
                    public void onSuccess(int code) {
                        if (code == BackupRestoreFragment.Companion.getCodeBackup()) {
                            Snackbar.make(getView(), R.string.a5,
                                    7000).show();
                        } else if(code == BackupRestoreFragment.Companion.getCodeRestore()){
                            Toast.makeText(getContext(), R.string.a8, Toast.LENGTH_LONG).show();
                            getView().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Process.killProcess(Process.myPid());
                                }
                            }, 3000);
                        }else{
                            Toast.makeText(getContext(), R.string.at, Toast.LENGTH_LONG).show();
                            getView().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Process.killProcess(Process.myPid());
                                }
                            }, 3000);
                        }
                    }

                    @Override
                    public void onFailure(int code) {
                        // Only the failed code gives feedback; other failure codes are silent.
                        if (code == BackupRestoreFragment.Companion.getCodeFailed()) {
                            Snackbar.make(getView(), R.string.aw,
                                    7000).show();
                        }
                    }
                });
                backupRestoreFragment.setCloseListener(new BackupRestoreFragment.CloseListener() {
                    @Override
                    public void onClosed(DialogFragment f) {
                        showGuideOnce("double_backup_hint");
                    }
                });
                return true;
            }
        });
        // Returning true for every event keeps the whole touch sequence coming to this view,
        // starting with the down event, which the GestureDetector needs to recognise a double tap.
        view.findViewById(R.id.dp).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        presenter = new RecordListPresenter(this);
        dateText = (TextView) view.findViewById(R.id.b9);
        recyclerView = (RecyclerView) view.findViewById(R.id.dw);
        expenseText = (TextView) view.findViewById(R.id.dt);
        incomeText = (TextView) view.findViewById(R.id.du);
        // Screen width is the full swipe distance, so a drag across the whole screen brings the
        // panel to offset 0 with alpha 1.
        slideDistance = DisplayUtil.getScreenWidth(App.self());
        // Must be found before initViews, whose swipe callbacks use it directly.
        accountFragment = getFragmentManager().findFragmentById(R.id.aa);
        initViews(view);
        reload();

        recordAddedSubject = EventBus.getInstance().toObservable(RECORD_ADDED_MSG);
        // RECORD_ADDED_MSG carries the new record's time in milliseconds, which goes through
        // addRecordAt's range check.
        recordAddedSubject.subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long longValue) {
                addRecordAt(longValue);
            }
        });

        eventSavedSubject = EventBus.getInstance().toObservable(EVENT_SAVED_MSG);
        // Saved events are appended only while the events list is shown. In normal mode, and for a
        // null event, the message is ignored.
        eventSavedSubject.subscribe(new Consumer<EventRecord>() {
            @Override
            public void accept(EventRecord eventRecord) {
                if(mode == MODE_THIS_YEAR){
                    if(eventRecord != null){
                        adapter.getDatas().add(eventRecord);
                        adapter.notifyItemInserted(adapter.getDatas().size() - 1);
                    }
                }
            }
        });

        // init UserGuideView
        view.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the view's queue so it runs after layout; before that getHeight
                // returns 0 and the backup hint rectangle would be empty.
                if (guideView == null) {
                    Rect backupHintRect = new Rect();
                    backupHintRect.top = 0;
                    backupHintRect.left = 0;
                    backupHintRect.right = App.AppConfig.screenWidth;
                    // The double-tap hint covers the full width, from the top of R.id.dp down to
                    // its height minus the add-event button's height.
                    backupHintRect.bottom = getView().findViewById(R.id.dp).getHeight()
                            - getView().findViewById(R.id.dr).getHeight();
                    // Each hint is added with its flag from HintPreferences under the same key
                    // that showGuideOnce uses. On dismiss, the guide view removes itself from the
                    // fragment's root and clears guideView.
                    guideView = (new UserGuideView.Builder(getContext()))
                            .setShape(1)
                            .setDismissListener(new UserGuideView.DismissListener() {
                                @Override
                                public void onDismiss(View view) {
                                    ((ViewGroup)getView()).removeView(view);
                                    guideView = null;
                                }
                            })
                            .setMaskColor(Color.WHITE)
                            .setMaskAlpha(0.80f)
                            .setHighlightView(HintPreferences.getInstance(getContext())
                                    .getFlag("add_account_hint"), getView().findViewById(R.id.dq),
                                    R.string.x)
                            .addHighlightView(HintPreferences.getInstance(getContext())
                                    .getFlag("add_event_hint"), getView().findViewById(R.id.dr),
                                    R.string.y)
                            .addHighlightView(HintPreferences.getInstance(getContext())
                                    .getFlag("time_switch_hint"), getView().findViewById(R.id.b9),
                                    R.string.b8)
                            .addHighlightView(HintPreferences.getInstance(getContext())
                                    .getFlag("long_click_time_switch_hint"), getView().findViewById(R.id.b9),
                                    R.string.au)
                            .addHighlightRect(HintPreferences.getInstance(getContext())
                                    .getFlag("down_slide_2_event_hint"),
                                    new Rect(App.AppConfig.screenWidth / 3, 0, App.AppConfig.screenWidth * 2 / 3, App.AppConfig.screenHeight),
                                    R.string.ab)
                            .addHighlightRect(HintPreferences.getInstance(getContext())
                                    .getFlag("double_backup_hint"), backupHintRect,
                                    R.string.a4)
                            .build();
                    // build can return null, and then nothing is added.
                    if (guideView != null) {
                        ((ViewGroup) getView()).addView(guideView);
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void removeItem(int position) {
        // Removing an event row also removes its children while expanded, so the removed range
        // is the rows that left the list: children.size() + 1, or 1 when collapsed.
        if (adapter.getItemViewType(position) ==
                RecordAdapter.Companion.getEventType()) {
            final EventRecord event = ((EventRecord) adapter.getDatas().get(position));
            int count = adapter.getItemCount();
            adapter.getDatas().remove(position);
            adapter.getDatas().removeAll(event.getRecords());
            adapter.notifyItemRangeRemoved(position, count - adapter.getItemCount());
        } else if (adapter.getItemViewType(position) ==
                RecordAdapter.Companion.getRecordAfterEventType()) {
            // A child row under an event is removed without updating the totals.
            adapter.getDatas().remove(position);
            adapter.notifyDataSetChanged();
        } else {
            adapter.getDatas().remove(position);
            adapter.notifyDataSetChanged();
            // Totals are recomputed only for plain records in normal mode, because the events view
            // hides them.
            if(mode == MODE_NORMAL) {
                showSummary(adapter.getTotals());
            }
        }
        // The deletion toast appears for every row type.
        Toast.makeText(getActivity(), R.string.a_,
                Toast.LENGTH_SHORT).show();
    }

    public void addRecordAt(final long dateTime) {
        // The list is shown first, even when the record then falls outside the range and is not
        // added.
        showList();
        // If enter in year month or year mode, just do nothing.
        if (dateLabel.equals(getString(R.string.b7))
                || dateLabel.length() == 4) {
            return;
        }
        // Records are added only while a single range is shown in MODE_NORMAL; year labels and
        // MODE_THIS_YEAR return early.
        if(mode != MODE_NORMAL){
            return;
        }
        // The range is half-open [startTime, finalEndTime). On first launch, with today's start
        // and endTime 0, a record made at 14:00 today passes whenever the current time is later.
        long finalEndTime = (endTime == 0) ? System.currentTimeMillis() : endTime;
        if (dateTime >= startTime
                && dateTime < finalEndTime) {
            initAdapter();
            // The presenter looks up the record by its time. It is appended at the end, the totals
            // are refreshed from all items, and the list scrolls to it.
            ChargeUpRecord record = presenter.findRecord(dateTime);
            adapter.getDatas().add(record);
            showSummary(adapter.getTotals());
            adapter.notifyItemInserted(adapter.getDatas().size() - 1);
            // scroll the list to the last position
            recyclerView.scrollToPosition(adapter.getDatas().size() - 1);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void showItems(List<Object> records, boolean summary) {

        // Runs before the null check so the adapter exists for getTotals in normal mode.
        initAdapter();
        // If there are records in the day.
        if (records != null) {
            // When records is null, the items are left unchanged (an empty adapter the first
            // time), and only the label and totals below are updated.
            adapter.setEditMode(summary);
            adapter.setDatas(records);
            adapter.notifyDataSetChanged();
            recyclerView.scheduleLayoutAnimation();
        }

        // Normal mode shows the range label and totals and makes the totals visible again after
        // the events view. The events view shows its own label and hides both totals.
        if(mode == MODE_NORMAL) {
            dateText.setText(dateLabel);
            if (expenseText.getVisibility() == View.GONE) {
                expenseText.setVisibility(View.VISIBLE);
                incomeText.setVisibility(View.VISIBLE);
            }
            showSummary(adapter.getTotals());
        }else{
            dateText.setText(R.string.av);
            expenseText.setVisibility(View.GONE);
            incomeText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean handleBack() {
        boolean consume = false;
        // While the guide overlay is visible, back is always consumed, but the overlay closes only
        // when shouldDismiss allows it.
        if (guideView != null && guideView.getVisibility() == View.VISIBLE) {
            if (guideView.shouldDismiss()) {
                guideView.dismiss();
            }
            consume = true;
        }
        return consume;
    }

    /**
     * Opens the editor, then animates this fragment away. It always returns true.
     */
    public boolean showEventDetail(EventRecord eventRecord) {
        openEventEditor(eventRecord);

        hide();

        return true;
    }

    @Override
    public void showLoadError(String info) {
        if (debugEnabled) {
            Log.e("MainFragment", "update datas error : " + info);
        }
        // The toast is built from the application context and shows the message whatever
        // debugEnabled is.
        Toast.makeText(App.self(), "update datas error : " + info,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void hide() {
        FragmentAnimator.hideFragment(getFragmentManager(), this, null);
    }

    public void openEventEditor(EventRecord record) {
        // The editor lives in container R.id.cp and is animated in before editRecord, so the
        // passed event is loaded into an editor that is already showing.
        EventFragment eventFragment = (EventFragment) getFragmentManager().findFragmentById(R.id.cp);
        FragmentAnimator.enterFragment(getFragmentManager(), eventFragment, null);
        if (record != null) {
            eventFragment.editRecord(record);
        }
    }

    @Override
    public void showDeleteError(String info) {
        if (debugEnabled) {
            Log.e("MainFragment", "delete data error : " + info);
        }
        Toast.makeText(App.self(), "delete data error : " + info, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The adapter is refreshed only when the list is shown again.
        if (!hidden) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void showAddPanel() {
        // Uses the same container R.id.aa as accountFragment, entered here with FragmentAnimator
        // instead of the swipe.
        Fragment rightPanelFragment = getFragmentManager()
                .findFragmentById(R.id.aa);
        FragmentAnimator.enterFragment(getFragmentManager(), rightPanelFragment, null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Each button first opens its panel, then shows its hint one second later.
            case R.id.dq:
                addAccount();
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showGuideOnce("add_account_hint");
                    }
                }, 1000);
                break;
            case R.id.dr:
                startAddEvent();
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showGuideOnce("add_event_hint");
                    }
                }, 1000);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Releases the two observables from onCreateView so EventBus stops delivering to this
        // destroyed fragment.
        EventBus.getInstance().unregister(Long.class, recordAddedSubject);
        EventBus.getInstance().unregister(EventRecord.class, eventSavedSubject);
        super.onDestroy();
    }
}

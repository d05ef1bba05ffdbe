/*
 * Drives the app's first-use guides from start to finish under Robolectric. Each step taps or
 * swipes through the decor view as a finger would. It then reads which guide text sits over a
 * fragment, and for some guides it checks that the highlight frame lies on the target view. The
 * guides come one after another, so each assertion depends on every action before it. The second
 * start in the first test relies on the hint flags the first run stored, and the second test
 * stores such flags by hand.
 */
package com.dravonia.chargeup;

import static com.dravonia.chargeup.SwipeTest.swipe;
import static com.dravonia.chargeup.SwipeTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Rect;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dravonia.chargeup.common.prefs.HintPreferences;
import com.dravonia.chargeup.common.userguideview.UserGuideView;
import com.dravonia.chargeup.data.ChargeUpRecord;
import com.dravonia.chargeup.data.GreenDaoManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The first-use guides over the list, the add panel and the type page. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /**
     * Set by start(), so after a restart every field refers to the newest activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private FragmentManager fm;
    private View decor;

    @After
    public void tearDown() {
        RobolectricHost.stop(controller);
    }

    private void start() {
        // A restart inside one test ends the running activity first, so two MainActivity instances
        // never run at once.
        if (controller != null) {
            RobolectricHost.stop(controller);
        }
        controller = RobolectricHost.startMain();
        main = controller.get();
        fm = main.getSupportFragmentManager();
        decor = main.getWindow().getDecorView();
        // Touch coordinates only mean something once the window is laid out, and a zero width
        // would make every tap miss.
        assertTrue(decor.getWidth() > 0);
    }

    /** The text of the guide shown over the fragment's view, or null with none. */
    private static String hint(Fragment fragment) {
        ViewGroup root = (ViewGroup) fragment.getView();
        // A guide is added as the root's last child, so only that child is checked, and a guide
        // anywhere else counts as none.
        View last = root.getChildAt(root.getChildCount() - 1);
        if (!(last instanceof UserGuideView)) {
            return null;
        }
        assertEquals(View.VISIBLE, last.getVisibility());
        // tipText is read through the guide's config field by reflection, so renaming either field
        // breaks this helper at run time, not at compile time.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(last, "config"), "tipText");
    }

    /** The guide over the fragment draws its frame, in its own coordinates, on the target. */
    private static void assertFramed(Fragment fragment, View target) {
        ViewGroup root = (ViewGroup) fragment.getView();
        View guide = root.getChildAt(root.getChildCount() - 1);
        // Copied, so that the offset below does not move the guide's own rectangle.
        Rect frame = new Rect(ReflectionHelpers.<Rect>getField(
                ReflectionHelpers.getField(guide, "config"), "highlightRect"));
        int[] at = new int[2];
        guide.getLocationInWindow(at);
        // highlightRect is in the guide's coordinates. Adding the guide's window position makes it
        // comparable with the target's global rect: a guide at (0, 75) with a frame top of 40
        // gives a top of 115.
        frame.offset(at[0], at[1]);
        Rect shown = new Rect();
        target.getGlobalVisibleRect(shown);
        assertEquals(shown, frame);
    }

    private String text(int id) {
        return main.getString(id);
    }

    private Fragment list() {
        return fm.findFragmentById(R.id.cq);
    }

    /** Types 7 on the keypad and swipes the amount up, past its threshold, to the type page. */
    private Fragment typeAmountAndSwipeUp(String expectedHint) {
        ((RecyclerView) main.findViewById(R.id.dj)).getChildAt(6).performClick();
        assertEquals(expectedHint, hint(fm.findFragmentById(R.id.aa)));
        Rect amount = new Rect();
        main.findViewById(R.id.dh).getGlobalVisibleRect(amount);
        // Drags from the centre of the amount to y = 10, far beyond the 30 px that SwipeTest shows
        // springing back.
        swipe(decor, amount.centerX(), amount.centerY(), amount.centerX(), 10);
        // Null if the swipe did not open the type page.
        return fm.findFragmentById(R.id.co);
    }

    @Test
    public void guidesFollowTheUserAndStayDoneAfterRestart() {
        start();
        assertEquals(text(R.string.x), hint(list()));
        assertFramed(list(), main.findViewById(R.id.dq));
        // A touch outside the highlight is swallowed, one inside reaches the add button.
        tap(decor, main.findViewById(R.id.dr));
        // cp stays hidden because the guide blocked the tap on dr, which opens cp later once no
        // guide is in the way.
        assertTrue(fm.findFragmentById(R.id.cp).isHidden());
        tap(decor, main.findViewById(R.id.dq));
        assertFalse(fm.findFragmentById(R.id.aa).isHidden());
        // The list's guide moves on as soon as the add panel opens.
        assertEquals(text(R.string.y), hint(list()));

        Fragment type = typeAmountAndSwipeUp(text(R.string.bb));
        // Opening the type page takes the add panel's guide away.
        assertNull(hint(fm.findFragmentById(R.id.aa)));
        assertEquals(text(R.string.ax), hint(type));
        assertFramed(type, type.getView().findViewById(R.id.ct));
        // A tap on de is held back as well, so the page stays added.
        tap(decor, type.getView().findViewById(R.id.de));
        assertTrue(type.isAdded());
        ((EditText) type.getView().findViewById(R.id.ct)).setText("lunch");
        // Typing the note advances the guide without any tap.
        assertEquals(text(R.string.ba), hint(type));
        tap(decor, ((RecyclerView) type.getView().findViewById(R.id.cu)).getChildAt(0));
        // Choosing the first type saves the record and closes the page.
        assertFalse(type.isAdded());
        List<ChargeUpRecord> records = GreenDaoManager.getInstance().getDaoSession()
                .getChargeUpRecordDao().loadAll();
        // Row 0 is taken to be the record just saved, and both the note and the 7 from the keypad
        // must have reached it.
        assertEquals("lunch", records.get(0).getNote());
        assertEquals(7f, records.get(0).getMoney(), 0f);

        tap(decor, main.findViewById(R.id.dr));
        assertFalse(fm.findFragmentById(R.id.cp).isHidden());
        // Back closes cp, after which the list shows its next guide.
        main.onBackPressed();
        RobolectricHost.idle(1000);
        assertEquals(text(R.string.b8), hint(list()));
        TextView date = main.findViewById(R.id.b9);
        tap(decor, date);
        // Tapping the date switches its label to b6 and advances the guide.
        assertEquals(text(R.string.b6), date.getText().toString());
        assertEquals(text(R.string.au), hint(list()));
        date.performLongClick();
        // The long click opens a dialog, and cx in it is clicked directly rather than tapped
        // through the guide.
        ShadowDialog.getLatestDialog().findViewById(R.id.cx).performClick();
        RobolectricHost.idle(1000);
        assertEquals(text(R.string.ab), hint(list()));
        // A pull down through the guide. Robolectric runs the spinner's view animation without
        // the view's own onAnimationEnd, which on a device ends it and tells the list to refresh.
        swipe(decor, 160, 270, 160, 460);
        ReflectionHelpers.callInstanceMethod(((ViewGroup) main.findViewById(R.id.dv)).getChildAt(1),
                "onAnimationEnd");
        RobolectricHost.idle(1000);
        // After the refresh the date label reads av and the guide moves to the header.
        assertEquals(text(R.string.av), date.getText().toString());
        assertEquals(text(R.string.a4), hint(list()));
        Rect header = new Rect();
        main.findViewById(R.id.dp).getGlobalVisibleRect(header);
        tap(decor, header.left + 5, header.top + 5);
        tap(decor, header.left + 5, header.top + 5);
        // After the two taps in the header's corner, a dialog tagged dialog is showing. Backing
        // out of it ends the last guide.
        Dialog backup = ((DialogFragment) fm.findFragmentByTag("dialog")).getDialog();
        backup.onBackPressed();
        RobolectricHost.idle(1000);
        assertNull(hint(list()));

        // After a restart every hint is stored: no guide over the list, the panel or the page.
        start();
        assertNull(hint(list()));
        // With no guide up there is nothing to tap through, so a plain click opens the panel.
        main.findViewById(R.id.dq).performClick();
        RobolectricHost.idle(1000);
        // Passing null also asserts that the add panel shows no guide.
        assertNull(hint(typeAmountAndSwipeUp(null)));
    }

    @Test
    public void storedHintsAreLeftOutAndActingOnThemAgainMovesNothing() {
        HintPreferences hints = HintPreferences.getInstance(RuntimeEnvironment.getApplication());
        // Stores three hint flags before the activity starts, as finished guides would.
        for (String key : new String[]{"add_account_hint", "time_switch_hint", "note_input_hint"}) {
            hints.setFlag(key, true);
        }
        start();
        // With these three flags stored, the list opens on y and skips x, which the first test
        // shows before the add button is used.
        assertEquals(text(R.string.y), hint(list()));
        main.findViewById(R.id.b9).performClick();
        RobolectricHost.idle(1000);
        // Clicking the date leaves the guide at y.
        assertEquals(text(R.string.y), hint(list()));
        main.findViewById(R.id.dr).performClick();
        RobolectricHost.idle(1000);
        // Opening cp through dr moves the list's guide to au.
        assertEquals(text(R.string.au), hint(list()));

        main.onBackPressed();
        main.findViewById(R.id.dq).performClick();
        RobolectricHost.idle(1000);
        // On the type page, the guide ax over the note field is left out and ba shows at once.
        assertEquals(text(R.string.ba), hint(typeAmountAndSwipeUp(text(R.string.bb))));
    }
}

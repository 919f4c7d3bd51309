/*
 * Robolectric tests that drive MainActivity's favorites and history lists with real touch events
 * sent to the RecyclerView, and that check the LocationStore behind them. Each test seeds the
 * store, opens a list through the options menu with open, and then acts through tap, swipe and
 * drag. All three go through touch, which idles the main looper after every event so that work
 * posted by the list runs at once. The list is found by its position in listContainer, so findList
 * has to be called again after anything that replaces the list's views.
 */
package com.valmerio.fakeGPS;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.valmerio.fakeGPS.helpers.LocationStore;
import com.valmerio.fakeGPS.helpers.SavedLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers give a 1000 by 1000 px screen at mdpi, where 1dp is 1px, so the pixel coordinates
 * below, such as x=500 or a swipe to x=900, fall inside the list's rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Fixtures.FakeGeocoder.class, qualifiers = "w1000dp-h1000dp-mdpi")
public class ListsTest {
    /**
     * Seeds places before a list opens and reads back what swipes left behind; every check calls
     * load again rather than keeping an earlier list.
     */
    private final LocationStore store = new LocationStore();
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        Fixtures.reset();
        Fixtures.bindService();
        // setup() takes the activity through create, start and resume, so the screen is laid out
        // before any test touches it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the list behind the given menu item, as the options menu does. */
    private void open(int menuItem) {
        // A MenuBuilder takes the place of the menu the system would inflate; onCreateOptionsMenu
        // fills it so that findItem can resolve the item id.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(menuItem));
        // Lets posted work, such as the fragment change behind the menu item, run before the new
        // list is looked up.
        idle(Duration.ZERO);
        findList();
    }

    /** The list that the container shows now. */
    private void findList() {
        // Takes the container's first child as the list; a reference kept from before a back press
        // would point at views that are no longer shown.
        list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.listContainer)).getChildAt(0);
    }

    private static void idle(Duration duration) {
        // The extra 10 ms lets timers that fall due exactly at the given time fire as well;
        // idle(Duration.ofSeconds(3)) runs the clock 3010 ms, and Duration.ZERO still runs it 10
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(duration.plusMillis(10));
    }

    private void touch(int action, float x, float y, long downTime) {
        // DOWN, MOVE and UP share one downTime so the list treats them as one gesture; the event
        // is recycled only after it has been dispatched.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        idle(Duration.ZERO);
    }

    private float rowY(int index) {
        View row = list.getChildAt(index);
        // Vertical centre of the row in list coordinates; a row with top 120 and height 80 gives
        // 160.
        return row.getTop() + row.getHeight() / 2f;
    }

    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        touch(MotionEvent.ACTION_UP, x, y, down);
    }

    private void swipe(int index) {
        // A horizontal drag at the row's centre from x=100 to x=900, across most of the 1000 px
        // list.
        drag(100, rowY(index), 900, rowY(index));
    }

    /** A finger pressed at one point, moved in 15 steps to another and lifted. */
    private void drag(float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, fromX, fromY, down);
        for (int step = 1; step <= 15; step++) {
            // Linear steps of one fifteenth each; a drag from y=800 to y=100 puts step 1 at 800 -
            // 700/15 ≈ 753.3. Many small moves let the list pass its touch slop and measure speed
            // as it would for a real finger.
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 15, fromY + (toY - fromY) * step / 15, down);
        }
        touch(MotionEvent.ACTION_UP, toX, toY, down);
    }

    private void openTwoFavorites() {
        store.addIfAbsent(activity, Fixtures.place(48.8606, 2.3376, "Rue de Rivoli"), "Favorite");
        store.addIfAbsent(activity, Fixtures.place(43.2965, 5.3698, "Quai du Port"), "Favorite");
        open(R.id.action_favorites);
    }

    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void favoritesShowTheSavedPlacesAndATapSelectsOne() {
        openTwoFavorites();
        assertEquals(2, list.getChildCount());
        // Row 0 holds the place added last, and the street text keeps its trailing space.
        assertEquals("Quai du Port ", text(0, R.id.streetAddress));
        assertEquals("Paris, France", text(0, R.id.cityAddress));

        // Row 1 holds Rue de Rivoli. Its coordinates appear with six decimals, and a back stack
        // count of 0 shows that selecting the place closed the list.
        tap(500, rowY(1));
        assertEquals("48.860600, 2.337600", ((TextView) activity.findViewById(R.id.coordinates)).getText().toString());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void listsRebuiltFromTheBackStackStillSelectATappedRow() {
        store.pushToFront(activity, Fixtures.place(45.764, 4.8357, "Place Bellecour"), "History");
        openTwoFavorites();
        open(R.id.action_history);
        open(R.id.action_favorites);

        // Back leaves the second favorites list for the history list, whose views are rebuilt, so
        // the list has to be looked up again before the tap.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle(Duration.ZERO);
        findList();
        tap(500, rowY(0));
        assertEquals("45.764000, 4.835700", ((TextView) activity.findViewById(R.id.coordinates)).getText().toString());

        // Selecting from history returns to the first favorites list, rebuilt in its turn; its row
        // 1 is Rue de Rivoli.
        findList();
        tap(500, rowY(1));
        assertEquals("48.860600, 2.337600", ((TextView) activity.findViewById(R.id.coordinates)).getText().toString());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void favoritesSwipeUndoArchiveAndTimeout() {
        openTwoFavorites();

        swipe(0);
        // The swiped row's first child is the undo layer that the swipe reveals.
        View undoLayer = ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, undoLayer.getVisibility());
        // x is taken 5 px inside the left edge of the undo text.
        tap(undoLayer.findViewById(R.id.txt_undo).getLeft() + 5, rowY(0));
        assertEquals(View.GONE, undoLayer.getVisibility());
        // After the 4 s wait both places are still stored, so undo cancelled the removal the swipe
        // had started.
        idle(Duration.ofSeconds(4));
        assertEquals(2, store.load(activity, "Favorite").size());

        swipe(0);
        // A tap at x=100 on a swiped row removes the place at once, without waiting for the
        // timeout.
        tap(100, rowY(0));
        assertEquals(1, store.load(activity, "Favorite").size());
        assertEquals("Rue de Rivoli ", store.load(activity, "Favorite").get(0).getLabel());

        idle(Duration.ofSeconds(1));
        swipe(0);
        // Left alone, a swiped row is removed once about 3 s have passed. The empty list then
        // shows one placeholder row that carries the empty text.
        idle(Duration.ofSeconds(3));
        assertTrue(store.load(activity, "Favorite").isEmpty());
        assertEquals(activity.getString(R.string.favorites_empty_list), text(0, R.id.intoText));

        swipe(0);
        // Swiping and tapping the placeholder neither removes it nor selects anything: the adapter
        // still holds 1 item and the bottom sheet stays hidden.
        tap(500, rowY(0));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.bottomSheet).getVisibility());
    }

    @Test
    public void historyListsNewestFirstAndSwipeRemoves() {
        store.pushToFront(activity, Fixtures.place(48.8606, 2.3376, "Rue de Rivoli"), "History");
        // The place pushed last, Quai du Port, becomes row 0, so the first swipe removes it.
        store.pushToFront(activity, Fixtures.place(43.2965, 5.3698, "Quai du Port"), "History");
        open(R.id.action_history);
        assertEquals(2, list.getChildCount());

        swipe(0);
        idle(Duration.ofSeconds(3));
        assertEquals("Rue de Rivoli ", store.load(activity, "History").get(0).getLabel());
        assertEquals(1, list.getAdapter().getItemCount());

        swipe(0);
        idle(Duration.ofSeconds(3));
        assertEquals(activity.getString(R.string.search_history_empty_list), text(0, R.id.intoText));
    }

    @Test
    public void scrollingAListDownHidesTheStartButtonAndUpOrClosingShowsIt() {
        // Twenty entries, at latitudes 40 to 59, make the list longer than the screen so that it
        // can scroll.
        for (int i = 0; i < 20; i++) store.pushToFront(activity, Fixtures.place(40 + i, 2, "Street " + i), "History");
        open(R.id.action_history);
        View button = activity.findViewById(R.id.startButton);
        // An upward drag scrolls the content down; the 1 s wait lets the button's hide or show
        // run, and any state other than VISIBLE is accepted.
        drag(500, 800, 500, 100);
        idle(Duration.ofSeconds(1));
        assertNotEquals(View.VISIBLE, button.getVisibility());
        drag(500, 100, 500, 800);
        idle(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, button.getVisibility());

        drag(500, 800, 500, 100);
        idle(Duration.ofSeconds(1));
        assertNotEquals(View.VISIBLE, button.getVisibility());
        // Closing the list brings the button back even though the last scroll had hidden it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle(Duration.ofSeconds(1));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void storeRefusesRepeatsMovesThemToTheFrontAndTrimsByOne() {
        SavedLocation rivoli = Fixtures.place(48.8606, 2.3376, "Rue de Rivoli");
        // The return value is true when the place was already stored and so refused: the first add
        // returns false, and a second add with the same coordinates but a new label returns true
        // and leaves 1 entry.
        assertFalse(store.addIfAbsent(activity, rivoli, "Favorite"));
        assertTrue(store.addIfAbsent(activity, Fixtures.place(48.8606, 2.3376, "Other name"), "Favorite"));
        assertEquals(1, store.load(activity, "Favorite").size());

        store.pushToFront(activity, Fixtures.place(1, 1, "A"), "History");
        store.pushToFront(activity, Fixtures.place(2, 2, "B"), "History");
        // Pushing coordinates that are already present moves them to the front under the new label
        // instead of adding a third entry.
        store.pushToFront(activity, Fixtures.place(1, 1, "A again"), "History");
        List<SavedLocation> history = store.load(activity, "History");
        assertEquals(2, history.size());
        assertEquals("A again ", history.get(0).getLabel());

        List<SavedLocation> many = new ArrayList<>();
        for (int i = 0; i < 23; i++) many.add(Fixtures.place(i, i, "P" + i));
        store.save(activity, many, "History");
        List<SavedLocation> trimmed = store.load(activity, "History");
        // Saving 23 places and loading gives 22, with P22 dropped from the end; loading again
        // gives 21, so each load of an over-long list drops one entry and stores the shorter list.
        assertEquals(22, trimmed.size());
        assertEquals("P21 ", trimmed.get(21).getLabel());
        assertEquals(21, store.load(activity, "History").size());
    }
}

/*
 * Robolectric tests of MyGridView's touch handling on a two-column grid of three items, measured
 * and laid out at 400 by 800 pixels. Touches on an item are handled by the grid and never reach
 * the invalid-position listener. Touches below the items go to the listener, and its return value
 * becomes the grid's answer for that event. A disabled grid answers by its clickable state and
 * never calls the listener.
 */
package com.mironix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyGridViewTest {

    /**
     * Records the actions the listener received, in order.
     */
    private final List<Integer> heard = new ArrayList<Integer>();
    /**
     * Holds what the listener returns; the tests change it between events.
     */
    private boolean answer;

    private MyGridView grid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyGridView grid = new MyGridView(activity, null);
        activity.setContentView(grid);
        grid.setNumColumns(2);
        grid.setAdapter(new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
        grid.setOnTouchInvalidPositionListener(new MyGridView.OnTouchInvalidPositionListener() {
            @Override
            public boolean onTouchInvalidPosition(int action) {
                heard.add(action);
                return answer;
            }
        });
        // Measuring and laying out by hand creates the children and the empty area below them
        // without a real window pass.
        grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 400, 800);
        return grid;
    }

    private static boolean touch(MyGridView grid, int action, float y) {
        // x 100 falls in the first of two 200-pixel columns; the event's times and meta state are
        // 0.
        return grid.onTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
    }

    @Test
    public void touchOnItemGoesToGridAndBelowItemsToListener() {
        MyGridView grid = grid();
        View first = grid.getChildAt(0);
        assertTrue(touch(grid, MotionEvent.ACTION_DOWN, first.getTop() + 1));
        assertTrue(touch(grid, MotionEvent.ACTION_UP, first.getTop() + 1));
        assertTrue(heard.isEmpty());

        answer = true;
        // y 790 lies below the two rows that hold the three items, where there is no item.
        assertTrue(touch(grid, MotionEvent.ACTION_DOWN, 790));
        answer = false;
        // The grid's result follows the listener's answer for each event: true for the down, false
        // for the up.
        assertFalse(touch(grid, MotionEvent.ACTION_UP, 790));
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), heard);
    }

    @Test
    public void disabledGridAnswersClickableWithoutListener() {
        MyGridView grid = grid();
        grid.setEnabled(false);
        grid.setClickable(true);
        // A disabled grid still consumes the touch while clickable or long-clickable, as a
        // disabled stock view does.
        assertTrue(touch(grid, MotionEvent.ACTION_DOWN, 790));
        grid.setClickable(false);
        grid.setLongClickable(false);
        assertFalse(touch(grid, MotionEvent.ACTION_DOWN, 790));
        assertTrue(heard.isEmpty());
    }
}

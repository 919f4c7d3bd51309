/*
 * Lists favorite locations, deletes one on a swipe, and reports a tapped row to the hosting
 * activity. onAttach captures that activity as the selection listener, and onCreate reads the
 * column count and creates the store helper. onCreateView loads the "Favorite" list and wires the
 * swipe handler and click handler around one shared adapter instance. The adapter's empty flag
 * gates both handlers, so the placeholder row does nothing.
 */
package com.valmerio.fakeGPS;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmerio.fakeGPS.helpers.LocationStore;
import com.valmerio.fakeGPS.helpers.SavedLocation;
import com.valmerio.fakeGPS.helpers.touch.ItemClickListener;
import com.valmerio.fakeGPS.helpers.touch.ItemGestureListener;
import com.valmerio.fakeGPS.helpers.touch.RecyclerViewTarget;
import com.valmerio.fakeGPS.helpers.touch.SwipeDismissTouchListener;

import java.util.ArrayList;

public class FavoritesFragment extends Fragment {

    private LocationStore dataHelper;
    /**
     * Read from the "column-count" argument: 1 or less gives a vertical list, and a larger value
     * gives a grid with that many columns.
     */
    private int columnCount = 1;
    /**
     * Filled in onAttach; the click handler calls it when an address row is tapped.
     */
    private OnItemSelectedListener listener;

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach, not with the view: a view rebuilt from the back stack gets no new
        // onAttach and still needs it. The fragment holds no reference to the activity from here on.
        listener = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_search);
        item.setVisible(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        dataHelper = new LocationStore();

        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The setup below happens only when the layout's root is itself a RecyclerView; otherwise
        // the view is returned as inflated.
        View view = inflater.inflate(R.layout.favorites_fragment_item_list, container, false);
        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }

            // Loaded anew each time the view is created, including when it is rebuilt from the
            // back stack.
            final ArrayList<SavedLocation> items = dataHelper.load(getActivity(), "Favorite");

            final AddressAdapter adapter = new AddressAdapter(items, listener, getActivity(), this);
            recyclerView.setAdapter(adapter);

            // The swipe handler and the click handler both close over the same adapter, so swipes,
            // archive and undo taps, and row taps all act on one list.
            final SwipeDismissTouchListener touchListener =
                    new SwipeDismissTouchListener<>(
                            new RecyclerViewTarget(recyclerView),
                            new SwipeDismissTouchListener.Callback<RecyclerViewTarget>() {
                                @Override
                                public boolean canSwipe(int position) {
                                    return !adapter.empty;
                                }

                                @Override
                                public void onSwiped(RecyclerViewTarget view, int position) {
                                    // Deletes the row from the adapter's list and from the
                                    // "Favorite" store together.
                                    adapter.removeItem(position);
                                }

                                @Override
                                public void onSwipeEnded(RecyclerViewTarget view, int position) {
                                }
                            });
            touchListener.setUndoTimeout(3000);
            recyclerView.setOnTouchListener(touchListener);
            recyclerView.setOnScrollListener(touchListener.getScrollListener());
            recyclerView.addOnItemTouchListener(new ItemGestureListener(context, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (!adapter.empty) {
                        // Taps on the archive and undo controls go to the swipe handler; taps on
                        // the row or on either address text select the location.
                        if (view.getId() == R.id.txt_archived) {
                            touchListener.archive();
                        } else if (view.getId() == R.id.txt_undo) {
                            touchListener.undo();
                        } else if (view.getId() == R.id.listRow || view.getId() == R.id.streetAddress ||
                                view.getId() == R.id.cityAddress) {
                            listener.onItemSelected(adapter.getItem(position));
                        }
                    }
                }
            }));
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without OnItemSelectedListener makes this throw, so the missing listener fails at
        // attach rather than at the first tap.
        if (context instanceof OnItemSelectedListener) {
            listener = (OnItemSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnItemSelectedListener");
        }
    }

    /**
     * Implemented by the host activity to receive the location tapped in this list or in
     * HistoryFragment.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(SavedLocation address);
    }
}

/*
 * Shows the search history as a list where a swipe removes an entry and a tap passes the entry to
 * the host activity. onAttach casts the host to FavoritesFragment.OnItemSelectedListener, and that
 * host is the only receiver of taps. onCreate prepares the store helper and column count.
 * onCreateView loads the "History" entries into an AddressAdapter that the swipe and click
 * handlers share, and neither handler acts while the adapter reports empty.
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
import com.valmerio.fakeGPS.helpers.touch.ItemClickListener;
import com.valmerio.fakeGPS.helpers.touch.ItemGestureListener;
import com.valmerio.fakeGPS.helpers.touch.RecyclerViewTarget;
import com.valmerio.fakeGPS.helpers.touch.SwipeDismissTouchListener;

public class HistoryFragment extends Fragment {

    public interface HistoryListener {

    }

    /**
     * Read from the "column-count" argument in onCreate when arguments are present.
     */
    private int columnCount = 1;
    /**
     * Uses the favorites listener type, so one host implementation serves both lists.
     */
    private FavoritesFragment.OnItemSelectedListener listener;
    private LocationStore dataHelper;
    /**
     * Set in onCreateView, and only when the inflated root is a RecyclerView.
     */
    private RecyclerView recyclerView;
    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach, not with the view: a view rebuilt from the back stack gets no new
        // onAttach and still needs it. The fragment holds no reference to the activity from here on.
        listener = null;
    }
    /**
     * Hides the search action; it is called only because onCreate opts into the options menu.
     */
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
        // Everything below needs the root of history_fragment_item_list to be a RecyclerView; any
        // other root is returned with no adapter or listeners.
        View view = inflater.inflate(R.layout.history_fragment_item_list, container, false);

        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            LinearLayoutManager llm = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(llm);

            // Passing this fragment makes the adapter show the history empty message and delete
            // swiped rows from the "History" store.
            final AddressAdapter adapter = new AddressAdapter(
                    dataHelper.load(getActivity(), "History"),
                    listener, getActivity(), this);
            recyclerView.setAdapter(adapter);

            final SwipeDismissTouchListener touchListener =
                    new SwipeDismissTouchListener<>(
                            new RecyclerViewTarget(recyclerView),
                            new SwipeDismissTouchListener.Callback<RecyclerViewTarget>() {
                                @Override
                                public boolean canSwipe(int position) {
                                    // Returns false for the placeholder, so an empty history
                                    // cannot be swiped.
                                    return !adapter.empty;
                                }

                                @Override
                                public void onSwiped(RecyclerViewTarget view, int position) {
                                    // removeItem absorbs index errors from a stale position and
                                    // leaves the list and store as they were.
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
                    // The empty flag keeps taps on the placeholder from reaching getItem, which
                    // would fail on an empty list.
                    if (!adapter.empty) {
                        if (view.getId() == R.id.txt_archived) {
                            touchListener.archive();
                        } else if (view.getId() == R.id.txt_undo) {
                            touchListener.undo();
                        } else if (view.getId() == R.id.listRow || view.getId() == R.id.streetAddress ||
                                view.getId() == R.id.cityAddress) {
                            // Hands the tapped SavedLocation to the host activity.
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
        // Attaching to a host without the listener throws immediately, before any view is created.
        if (context instanceof FavoritesFragment.OnItemSelectedListener) {
            listener = (FavoritesFragment.OnItemSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnItemSelectedListener");
        }
    }
}

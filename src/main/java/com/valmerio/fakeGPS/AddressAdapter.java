/*
 * Shows saved locations in a RecyclerView, or a single placeholder row when the list is empty, and
 * deletes swiped rows from both the list and the persistent store. getItemCount and
 * getItemViewType together make an empty list report one row of view type 10. onCreateViewHolder
 * inflates that row from the empty layout, and onBindViewHolder fills it with a message chosen by
 * the owning fragment's class. The list passed in is used directly, so removals here also change
 * the caller's list.
 */
package com.valmerio.fakeGPS;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.valmerio.fakeGPS.helpers.LocationStore;
import com.valmerio.fakeGPS.helpers.SavedLocation;

import java.util.ArrayList;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.BaseViewHolder> {

    /**
     * Set to true by getItemViewType when there are no items; the fragments read it to ignore
     * swipes and taps on the placeholder row.
     */
    public boolean empty = false;
    private final ArrayList<SavedLocation> items;
    private final FragmentActivity activity;
    private final LocationStore storage;
    /**
     * Its class picks the placeholder message and the store category, "Favorite" or "History",
     * that removals go to.
     */
    private final Fragment fragment;

    public AddressAdapter(ArrayList<SavedLocation> items,
                          FavoritesFragment.OnItemSelectedListener listener,
                          FragmentActivity activity, Fragment fragment) {
        this.items = items;
        this.activity = activity;
        this.fragment = fragment;
        this.storage = new LocationStore();
    }


    @Override
    public void onBindViewHolder(final BaseViewHolder holder, final int position) {
        // With no items, position 0 is the placeholder, so it must never reach items.get.
        if (getItemViewType(position) == 10) {
            EmptyViewHolder h = (EmptyViewHolder) holder;
            if (fragment instanceof FavoritesFragment) {
                h.emptyText.setText(activity.getResources().getString(R.string.favorites_empty_list));
            } else if (fragment instanceof HistoryFragment) {
                h.emptyText.setText(activity.getResources().getString(R.string.search_history_empty_list));
            }

        } else {
            ItemViewHolder h = (ItemViewHolder) holder;
            h.item = items.get(position);
            h.streetAddressView.setText(items.get(position).getLabel());
            h.cityAddressView.setText(items.get(position).getDisplayAddress());
        }
    }

    public SavedLocation getItem(int position) {
        return items.get(position);
    }

    /**
     * Removes from the in-memory list, then from the store, then notifies RecyclerView so only
     * that row animates out. In a three-item list, removing position 1 moves the last item to
     * position 1. A position outside the list is caught and ignored, and both the list and the
     * store stay unchanged.
     */
    public void removeItem(int position) {
        try {
            SavedLocation item = items.get(position);
            if (items.contains(item)) {
                items.remove(position);

                // remove item from permanent store
                if (this.fragment instanceof FavoritesFragment) {
                    storage.remove(activity, item, "Favorite");
                } else if (this.fragment instanceof HistoryFragment) {
                    storage.remove(activity, item, "History");
                }
                notifyItemRemoved(position);
            }
        } catch (IndexOutOfBoundsException indexEx) {
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder;

        // Type 10 comes from getItemViewType; any other type gets the normal address row.
        if (viewType == 10) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_item, parent, false);
            holder = new EmptyViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.single_item, parent, false);
            holder = new ItemViewHolder(view);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        if (items.size() == 0) {
            empty = true;
            return 10;
        }
        // The base adapter returns 0, so every real row shares one view type.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // The extra row gives the placeholder a slot: two items count as 2, and none counts as 1.
        if (items.size() == 0)
            return 1;
        return items.size();
    }

    public class ItemViewHolder extends BaseViewHolder {
        public final TextView streetAddressView;
        public final TextView cityAddressView;
        public SavedLocation item;

        public ItemViewHolder(View view) {
            super(view);
            streetAddressView = view.findViewById(R.id.streetAddress);
            cityAddressView = view.findViewById(R.id.cityAddress);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + streetAddressView.getText() + "'";
        }
    }

    public class EmptyViewHolder extends BaseViewHolder {
        private final TextView emptyText;

        public EmptyViewHolder(View view) {
            super(view);
            emptyText = view.findViewById(R.id.intoText);
        }
    }

    /**
     * A common parent lets onCreateViewHolder return either holder type through one generic
     * signature.
     */
    public static class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }
}

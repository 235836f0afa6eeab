/*
 * Case-insensitive title search shared by the list adapters: subclasses give an item's title and
 * receive the matches.
 */
package com.apps.iman.imuslim.adapters;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * The search boxes' filter: keeps the items whose title holds the typed text, ignoring case;
 * empty text keeps all.
 */
abstract class titleFilter<T> extends Filter {
    private final List<T> all;

    titleFilter(List<T> all) {
        this.all = all;
    }

    abstract String title(T item);

    abstract void show(List<T> found);

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // A null constraint becomes empty text, which every title contains, so all items are kept.
        String query = constraint == null ? "" : constraint.toString().toLowerCase();
        List<T> found = new ArrayList<>();
        // Runs off the main thread, as Filter does; publishResults then hands the new list to show
        // on the main thread.
        for (T item : all) {
            if (title(item).toLowerCase().contains(query)) found.add(item);
        }
        FilterResults results = new FilterResults();
        results.values = found;
        results.count = found.size();
        return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        show((List<T>) results.values);
    }
}

/*
 * Wraps another SpinnerAdapter and puts a prompt row in front of its items: position 0 shows an
 * inflated prompt layout, and each later position p is served by the wrapped adapter at p - 1. The
 * prompt row is disabled and has a null item, so it can show in the closed spinner while only real
 * items can be picked. Data-set observers go straight to the wrapped adapter, so its change
 * notifications reach the spinner unchanged.
 */
package com.quaderio.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

public class PromptSpinnerAdapter implements ListAdapter, SpinnerAdapter {

    protected static final int VIEW_TYPE_PROMPT = 1;

    protected SpinnerAdapter wrappedAdapter;
    protected Context context;
    protected int promptLayoutId;
    protected int dropDownLayoutId;
    protected LayoutInflater layoutInflater;

    public PromptSpinnerAdapter(SpinnerAdapter wrappedAdapter, int promptLayoutId, Context context) {
        this(wrappedAdapter, promptLayoutId, -1, context);
    }

    /**
     * A dropDownLayoutId of -1 means there is no drop-down prompt layout; the three-argument
     * constructor passes that.
     */
    public PromptSpinnerAdapter(SpinnerAdapter wrappedAdapter, int promptLayoutId, int dropDownLayoutId, Context context) {
        this.wrappedAdapter = wrappedAdapter;
        this.context = context;
        this.promptLayoutId = promptLayoutId;
        this.dropDownLayoutId = dropDownLayoutId;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return createPromptView(parent);
        } else {
            // convertView is not passed on: with one reported view type the recycled view could be
            // the inflated prompt, so the wrapped adapter always builds a fresh view.
            return wrappedAdapter.getView(position - 1, null, parent);
        }
    }

    protected View createPromptView(ViewGroup parent) {
        return layoutInflater.inflate(promptLayoutId, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            if (dropDownLayoutId == -1) {
                // Without a drop-down prompt layout, the first list row is a bare View with no
                // content.
                return new View(context);
            } else {
                return createDropDownPromptView(parent);
            }
        } else {
            return wrappedAdapter.getDropDownView(position - 1, null, parent);
        }
    }

    protected View createDropDownPromptView(ViewGroup parent) {
        return layoutInflater.inflate(dropDownLayoutId, parent, false);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }

    @Override
    public int getCount() {
        int count = wrappedAdapter.getCount();
        // No prompt is added for an empty wrapped adapter, so 0 items give 0 rows, while 3 items
        // give 4.
        return count == 0 ? 0 : count + 1;
    }

    @Override
    public Object getItem(int position) {
        if (position == 0) {
            return null;
        } else {
            return wrappedAdapter.getItem(position - 1);
        }
    }

    @Override
    public long getItemId(int position) {
        // The prompt row's id is 0 - 1 = -1; row 2 reports the wrapped adapter's id for its item
        // 1.
        return position >= 1 ? wrappedAdapter.getItemId(position - 1) : position - 1;
    }

    @Override
    public boolean hasStableIds() {
        return wrappedAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return wrappedAdapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        wrappedAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        wrappedAdapter.unregisterDataSetObserver(observer);
    }

}

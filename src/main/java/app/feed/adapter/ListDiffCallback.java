package app.feed.adapter;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * A diff between a list's new and old rows; subclasses say which rows are the same and when
 * they are unchanged.
 */
public abstract class ListDiffCallback<T> extends DiffUtil.Callback {
    protected final List<T> newItems;
    protected final List<T> oldItems;

    protected ListDiffCallback(List<T> newItems, List<T> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }
}

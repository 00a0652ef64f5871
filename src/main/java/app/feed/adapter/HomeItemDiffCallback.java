package app.feed.adapter;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

import app.feed.HomeData.HomeItem;

/**
 * Home rows are the same row when they are equal (type and title), and unchanged when their
 * subtitle, badge, selected mark and images are too.
 */
public class HomeItemDiffCallback extends DiffUtil.Callback {
    private final List<HomeItem> newItems;
    private final List<HomeItem> oldItems;

    public HomeItemDiffCallback(List<HomeItem> newItems, List<HomeItem> oldItems) {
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

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        return oldItems.get(oldPosition).equals(newItems.get(newPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        HomeItem oldItem = oldItems.get(oldPosition);
        HomeItem newItem = newItems.get(newPosition);
        return Objects.equals(oldItem.subtitle, newItem.subtitle) && Objects.equals(oldItem.badgeText, newItem.badgeText)
                && oldItem.selected == newItem.selected && Objects.equals(oldItem.images, newItem.images);
    }
}

package app.feed.adapter;

import java.util.List;
import java.util.Objects;

import app.feed.HomeData.HomeItem;

/**
 * Home rows are the same row when they are equal (type and title), and unchanged when their
 * subtitle, badge, selected mark and images are too.
 */
public class HomeItemDiffCallback extends ListDiffCallback<HomeItem> {
    public HomeItemDiffCallback(List<HomeItem> newItems, List<HomeItem> oldItems) {
        super(newItems, oldItems);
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

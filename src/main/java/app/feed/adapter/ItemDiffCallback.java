package app.feed.adapter;

import java.util.List;
import java.util.Objects;

import app.feed.ListData.ListItem;

/**
 * Item rows are the same row when their ids are; rows without an id when both are headers or
 * both are not. A row is unchanged when its title, badge text and images are.
 */
public class ItemDiffCallback extends ListDiffCallback<ListItem> {
    public ItemDiffCallback(List<ListItem> newItems, List<ListItem> oldItems) {
        super(newItems, oldItems);
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        ListItem oldItem = oldItems.get(oldPosition);
        ListItem newItem = newItems.get(newPosition);
        if (oldItem.id == null || newItem.id == null) {
            return oldItem.id == newItem.id && oldItem.header == newItem.header;
        }
        return oldItem.id.equals(newItem.id);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        ListItem oldItem = oldItems.get(oldPosition);
        ListItem newItem = newItems.get(newPosition);
        return Objects.equals(oldItem.title, newItem.title) && Objects.equals(oldItem.subtitle, newItem.subtitle)
                && Objects.equals(oldItem.images, newItem.images);
    }
}

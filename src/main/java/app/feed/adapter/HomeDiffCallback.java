package app.feed.adapter;

import java.util.List;

import app.feed.HomeData.HomeItem;

/**
 * The explore list's diff (HomeListAdapter2): its rows compare as the home list's do.
 */
public class HomeDiffCallback extends HomeItemDiffCallback {

    public HomeDiffCallback(List<HomeItem> newItems, List<HomeItem> oldItems) {
        super(newItems, oldItems);
    }
}

package app.feed.adapter;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import java.util.List;
import java.util.Objects;

/**
 * Feed rows are the same row when their items are equal (same id); the null entries, the spacer
 * and the ads, match each other. A row changes when what it shows does, or when the media player
 * started or stopped playing its item since it was bound.
 */
public class FeedItemDiffCallback extends ListDiffCallback<FeedItem> {
    private final ApplicationContext context;

    public FeedItemDiffCallback(ApplicationContext context, List<FeedItem> newItems, List<FeedItem> oldItems) {
        super(newItems, oldItems);
        this.context = context;
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        return Objects.equals(oldItems.get(oldPosition), newItems.get(newPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        FeedItem oldItem = oldItems.get(oldPosition);
        FeedItem newItem = newItems.get(newPosition);
        if (oldItem == null || newItem == null) {
            return oldItem == newItem;
        }
        boolean playing = newItem.getFeedItemId() != null && newItem.getFeedItemId().equals(context.playingFeedItemId);
        return oldItem.isPlaying == playing
                && Objects.equals(oldItem.getTitle(), newItem.getTitle())
                && Objects.equals(oldItem.getSnippet(), newItem.getSnippet())
                && Objects.equals(oldItem.getThumbnail(), newItem.getThumbnail())
                && oldItem.getIsRead() == newItem.getIsRead()
                && oldItem.getIsStar() == newItem.getIsStar()
                && oldItem.getArticleStatus() == newItem.getArticleStatus()
                && Objects.equals(oldItem.getEnclosureCurrentPosition(), newItem.getEnclosureCurrentPosition())
                && oldItem.DownloadState == newItem.DownloadState;
    }
}

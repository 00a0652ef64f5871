package app.feed;

import java.util.List;

/**
 * The rows of an item list (ItemListAdapter).
 */
public class ListData {

    /**
     * A header row, or an item with a title, a badge text (subtitle) and its images, best first.
     * Items compare by identity.
     */
    public static class ListItem {
        public Long id;
        public boolean header;
        public String title;
        public String subtitle;
        public List<String> images;

        public ListItem(Long id, boolean header, String title) {
            this.id = id;
            this.header = header;
            this.title = title;
        }
    }
}

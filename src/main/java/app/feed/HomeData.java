package app.feed;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.feed.adapter.HomeListAdapter;

/**
 * The home list's rows, all of them, and the search over them: the adapter set here shows the
 * rows that match.
 */
public class HomeData {
    private final List<HomeItem> allItems;
    private HomeListAdapter adapter;

    /**
     * @param items all the home rows; they are copied, so the adapter may be given the same list
     */
    public HomeData(List<HomeItem> items) {
        this.allItems = new ArrayList<>(items);
    }

    public void setAdapter(HomeListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Shows the header and search rows and the items whose title holds the keyword, ignoring
     * case; a null or empty keyword shows all the rows again.
     */
    public void search(String keyword) {
        List<HomeItem> shown = new ArrayList<>();
        for (HomeItem item : allItems) {
            if (keyword == null || keyword.isEmpty() || "_HEADER".equals(item.type) || "_SEARCH".equals(item.type)
                    || (!"_GROUP".equals(item.type) && item.title != null
                    && item.title.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT)))) {
                shown.add(item);
            }
        }
        adapter.replaceItems(shown);
    }

    /**
     * A row of the home list: its type ("_HEADER", "_GROUP", "_SEARCH", or another value for an
     * item), title, subtitle, badge text, selected mark and images, best first. Rows are the same
     * when their type and title are.
     */
    public static class HomeItem {
        public String type;
        public String title;
        public String subtitle;
        public String badgeText;
        public boolean selected;
        public List<String> images;

        public HomeItem(String type, String title) {
            this.type = type;
            this.title = title;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof HomeItem)) {
                return false;
            }
            HomeItem other = (HomeItem) o;
            return Objects.equals(type, other.type) && Objects.equals(title, other.title);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, title);
        }
    }
}

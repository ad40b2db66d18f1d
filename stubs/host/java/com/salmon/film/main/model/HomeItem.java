// Stand-in for an item of the first host app's home list: a video, a link or a section.
package com.salmon.film.main.model;

public class HomeItem {
    public String title;
    public String url;
    public Header header;

    public static class Header {
        public String title;
    }

    public HomeItem(String title, String url) { this.title = title; this.url = url; }

    public static HomeItem section(String title) {
        HomeItem item = new HomeItem(title, "");
        item.header = new Header();
        item.header.title = title;
        return item;
    }

    @Override public String toString() { return title; }
}

// Stand-in for a menu item of the first host app's mine page.
package com.c.data;

public class UserMenuItem {
    public String title;
    public String url;

    public UserMenuItem(String title, String url) { this.title = title; this.url = url; }

    @Override public String toString() { return title; }
}

// Stand-in for a promo item of the first host app.
package com.c.data;

public class AppMkItem {
    public String title;

    public AppMkItem(String title) { this.title = title; }

    @Override public String toString() { return title; }
}

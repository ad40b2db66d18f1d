// Stand-in for the other host app's social page, whose tabs come from a List of menu items.
package com.demo.video;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SocialFragment extends Fragment {
    public final List<MenuBean> menus = new ArrayList<>();

    public SocialFragment() {
        menus.add(new MenuBean("关注", "native", "follow"));
        menus.add(new MenuBean("商城", "web_link", "shop"));
        menus.add(new MenuBean("广场", "native", "square"));
        menus.add(new MenuBean("活动", "page", "https://example.invalid/event"));
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        LinearLayout tabs = new LinearLayout(getActivity());
        for (MenuBean m : menus) {
            TextView t = new TextView(getActivity());
            t.setText(m.name);
            tabs.addView(t);
        }
        return tabs;
    }

    public static class MenuBean {
        public final String name;
        public final String type;
        public final String path;

        MenuBean(String name, String type, String path) {
            this.name = name;
            this.type = type;
            this.path = path;
        }

        @Override public String toString() {
            return "MenuBean{name=" + name + ", type=" + type + ", path=" + path + "}";
        }
    }
}

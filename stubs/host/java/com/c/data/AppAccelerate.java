// Stand-in for the first host app's config (only what the module and its jobs use).
package com.c.data;

import java.util.ArrayList;
import java.util.List;

public class AppAccelerate {
    private final List<String> splash = new ArrayList<>();
    private final List<String> dhz = new ArrayList<>();

    /** The config as the host's server sends it: one splash ad and one float ad. */
    public static AppAccelerate load() {
        AppAccelerate a = new AppAccelerate();
        a.splash.add("开屏广告");
        a.dhz.add("悬浮广告");
        return a;
    }

    public List<String> getSplash() { return splash; }
    public boolean hasSplash() { return !splash.isEmpty(); }
    public List<String> getDhz() { return dhz; }
    public boolean hasDhz() { return !dhz.isEmpty(); }
}

// Stand-in for the support library's ActionBar (shrunk name): wraps a framework ActionBar.
package android.support.v7.app;

import android.app.ActionBar;

public class a {
    private final ActionBar bar;

    a(ActionBar bar) {
        this.bar = bar;
    }

    public void b() {
        bar.hide();
    }

    public void a(int resId) {
        bar.setTitle(resId);
    }
}

// Stand-in for the support library's ActionBar: wraps a framework ActionBar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void hide() {
        bar.hide();
    }

    public void setTitle(int resId) {
        bar.setTitle(resId);
    }
}

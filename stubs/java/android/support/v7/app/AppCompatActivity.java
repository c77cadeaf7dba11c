// Stand-in for the support library's AppCompatActivity: its action bar wraps the framework one.
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.k;

public class AppCompatActivity extends k {
    public a g() {
        ActionBar bar = getActionBar();
        return bar == null ? null : new a(bar);
    }
}

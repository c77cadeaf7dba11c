// Stand-in for the support library's FragmentActivity (shrunk name): a plain framework Activity.
package android.support.v4.app;

import android.app.Activity;

public class k extends Activity {
}

// Stand-in for the StartApp SDK's Ad interface.
package com.startapp.android.publish;

public interface Ad {
}

/*
 * Checks a permission against this process's own pid and uid, and returns
 * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
 */
package com.uk.sachikahani.permission;

import android.content.Context;
import android.os.Process;

public class PermissionChecker
{
	public static int checkPermission(Context context, String permission)
	{
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}

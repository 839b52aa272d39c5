// Stand-in for the Umeng feedback SDK's reply-notification style.
package com.umeng.fb;

public enum NotificationType {
	AlertDialog
}

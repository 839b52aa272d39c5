/*
 * When the boot-completed broadcast arrives, starts RemwordService with op 2; any other intent
 * reaching this receiver does nothing.
 */
package com.altavel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 开机后以 op 2 启动复习提醒服务 (服务按设置 autostartup 决定是否运行). */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
			context.startService(new Intent(context, RemwordService.class).putExtra("op", 2));
	}
}

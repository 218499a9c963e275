/*
 * Starts CloudService when the device finishes booting. When the login accounts change, it starts
 * the service and then broadcasts the SYNC_ACCOUNDMANAGER action, in that order.
 */
package com.melrolia.cloudagent.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class BootCompleteBroadcastReceiver extends BroadcastReceiver{
	public static final String SYNC_ACCOUNDMANAGER =
        "com.melrolia.cloudagent.SYNC_ACCOUNTMANAGER";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Cloud_BroadcastReceiver","onReceive="+intent.getAction());
		Intent theIntent=new Intent(context,CloudService.class);		
		if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
			context.startService(theIntent);
		} else if (android.accounts.AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(intent.getAction())){			
				// startService returns null when no matching service can be found. In that case
				// the receiver only logs and waits 20 ms, and it still sends the sync broadcast.
				if (context.startService(theIntent) == null) {
					Log.d("Cloud_BroadcastReceiver","Service Start Running...");
					SystemClock.sleep(20);
				}
				Intent syncIntent = new Intent(SYNC_ACCOUNDMANAGER);
				context.sendBroadcast(syncIntent);
		} 
		
	}

}

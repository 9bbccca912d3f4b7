/*
 * Runs a started Android service that, once created, listens for the system's once-a-minute
 * time-tick broadcast and, whenever a network connection is up, runs an upload through one
 * SyncEngine shared by every instance of the service. The receiver is registered in onCreate and
 * unregistered in onDestroy, so it lives exactly as long as the service.
 */
package nari.mip.util.sync.engine;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import nari.mip.util.exception.ErrorHandler;

public class DataSyncService extends Service {
	private static SyncEngine syncEngine = new SyncEngine();

	/**
	 * Counts ticks since the last upload attempt; it goes back to zero after each attempt made
	 * while connected.
	 */
	int tickCount = 0;
	private BroadcastReceiver broadcastReceiver = null;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	public void timingUpLoad(){
		broadcastReceiver = new BroadcastReceiver(){
			public void onReceive(Context context, Intent intent){
				String action = intent.getAction();
				if(action.equals(Intent.ACTION_TIME_TICK)){
					tickCount ++ ;
					// Connectivity is checked on every tick, so after the network returns the
					// upload waits for the next minute's tick.
					ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo netinfo = conMan.getActiveNetworkInfo();
					if(tickCount >= 1 && netinfo != null && netinfo.isAvailable() && netinfo.isConnected()){
						try {
							syncEngine.execute();
						}
						catch(Exception ex) {
							ErrorHandler.getInstance().handle(ex);
						}
						tickCount = 0;
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		this.registerReceiver(broadcastReceiver, filter);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		timingUpLoad();
	}

	@Override
	public void onDestroy() {
		this.unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
}

/*
 * Android service that uploads log text passed in start intents, posting each as JSON with the
 * device ID and brand code on a background AsyncTask. Every started log string is added to a
 * shared pending list. A successful response removes that string, and the service stops itself
 * once the list is empty.
 */
package com.nortetec.mm.android.library.services.impl;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.nortetec.localpoint.sdk.core.impl.LPDevice;
import com.nortetec.mm.android.library.controller.impl.NortetecController;
import com.nortetec.mm.android.library.utils.HttpRequests;
import com.nortetec.mm.android.library.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UploadLogsService extends Service {

	/**
	 * One minute between a failed upload and its retry.
	 */
	private static final long RETRY_DELAY_MS = 60000;

	/**
	 * Pending log strings, read and changed only from main-thread callbacks (onStartCommand and
	 * onPostExecute).
	 */
	private	List<String>	mLogMessages;
	
	private class SendLogsTask extends AsyncTask<String, Integer, Integer>
	{
		private	String			mLogs;
		private	JSONObject		mResponse;
		
		@Override
		protected Integer doInBackground(String... params){
			try
			{
				// The string is kept in a field so onPostExecute can retry or remove exactly this
				// entry.
				mLogs = params[0];
				JSONObject		data = new JSONObject();
				
				data.put("DeviceID", 	LPDevice.getInstance(UploadLogsService.this).getID().getValue());
				data.put("LogMessages", mLogs);
				data.put("BrandCode",		NortetecController.getInstance(UploadLogsService.this).getSettings().getBrandCode());
				
				mResponse = HttpRequests.post("https://remoteinstaller.example/Scripts/UploadLogs.php", data.toString(), UploadLogsService.this);
			}
			catch(Exception e){Logger.Error("SendLogsTask_doInBackground", e);}
			
			// The result is always 1. Success is judged from mResponse instead, which stays null
			// if any step above throws.
			return 1;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {}

		@Override
		protected void onPostExecute(Integer result) {
			try
			{
				// No answer or a non-200 ResponseCode sends the same logs again after a delay, in a
				// new task, because an AsyncTask can run only once. There is no retry limit.
				if(mResponse == null || mResponse.getInt("ResponseCode") != 200)
				{
					Logger.Debug("Send logs failed, re-sending", UploadLogsService.this);
					new Handler(Looper.getMainLooper()).postDelayed(() -> (new SendLogsTask()).execute(mLogs), RETRY_DELAY_MS);
				}
				else
				{
					Logger.Debug("Send logs successful", UploadLogsService.this);
					// remove(Object) drops only the first equal string, so two identical pending
					// logs each need their own successful upload.
					mLogMessages.remove(mLogs);
					
					if(mLogMessages.isEmpty())
					{
						Logger.Debug("List empty, so stopping service", UploadLogsService.this);
						stopSelf();
					}
				}
			}
			catch(Exception e){Logger.Error("SendLogsTask_onPostExecute", e);}
		}
	}
	
	@Override
	public void onCreate(){mLogMessages = new ArrayList<String>();}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		try
		{
			// The string is added before the task starts, so the entry exists by the time
			// onPostExecute removes it.
			mLogMessages.add(intent.getStringExtra("Logs"));
			(new SendLogsTask()).execute(intent.getStringExtra("Logs"));
		}
		catch(Exception e){Logger.Error("UploadLogsService_onStartCommand", e);}
		
		// START_REDELIVER_INTENT asks the system to recreate the service if it is killed, with
		// the intents of the uploads not yet done.
		return(START_REDELIVER_INTENT);
	}
	
	@Override
	public void onDestroy(){
		try{Logger.Debug("UploadLogsService_onDestroy", UploadLogsService.this);}
		catch(Exception e){Logger.Error("UploadLogsService_onDestroy", e);}
	}

	@Override
	public IBinder onBind(Intent intent){return(null);}

}

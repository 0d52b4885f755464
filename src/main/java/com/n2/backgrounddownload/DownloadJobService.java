package com.n2.backgrounddownload;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class DownloadJobService extends JobService {
	
	public interface Callback {
		void FinishDownloadCallback(String fileName, int downloadCount, int failedCount/*=0:success 1:failed*/);
	}
	private static Callback _callback = null;
	public static void SetFinishDownloadCallback(Callback callback) {
		_callback = callback;
	}
	public static void RunCallback(String fileName, int downloadCount, int failedCount/*=0:success 1:failed*/) {
		if (_callback == null) return;
		_callback.FinishDownloadCallback(fileName, downloadCount, failedCount);
	}
	
	
	private static ArrayList<AsyncBackgroundDownload> 	downloads = new ArrayList<AsyncBackgroundDownload>();
	private static ArrayList<Integer> 					downloadsRetries = new ArrayList<Integer>();
	static int  maxMultiCount = 4;
	static boolean isTaskModified = true;
    public static int TYPE_NOT_CONNECTED = 0;
    public static int TYPE_CONNECTED = 1;
    static Context GetApplicationContext() { return UnityPlayer.currentActivity != null ? UnityPlayer.currentActivity.getApplicationContext() : null; }
    static Activity GetMainActivity() { return UnityPlayer.currentActivity; }
	
	private JobParameters _jobParams;
	int loopStartIndex = 0;
	int networkErrorCount = 0;
    
	private static int CreateDownload(String url, String fileName) {
		int index = downloads.size();
		Util.Log("CreateDownload url="+url+" index="+index);
		AsyncBackgroundDownload in = AsyncBackgroundDownload.Create(url, fileName);
		downloads.add(in);
		downloadsRetries.add(0);
		return index;
	}

	public static int GetConnectivityStatus() {		
		Context context = GetApplicationContext();
        if (context == null) return TYPE_NOT_CONNECTED;

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
	        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	        if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
	            return TYPE_CONNECTED;
	        }
        }
        return TYPE_NOT_CONNECTED;
    }
	
	//0:start 1:downloading 2:finished success 3:finished failed
	private static int GetDownloadStatus(int index) {
		if (index >= 0 && index < downloads.size()) {
			AsyncBackgroundDownload in = downloads.get(index);
			if (in != null) {
				return in.GetDownloadStatus();
			}
		}
		return 3;
	}

	private static float GetDownloadProgress(int index) {
		if (index >= 0 && index < downloads.size()) {
			AsyncBackgroundDownload in = downloads.get(index);
			if (in != null) {
				return in.GetDownloadProgress();	
			}
		}
		return 0.0f;
	}
	
	private static String GetDownloadError(int index) {
		if (index >= 0 && index < downloads.size()) {
			AsyncBackgroundDownload in = downloads.get(index);
			if (in != null) {
				return in.GetDownloadError();	
			}
		}
		return "index error";
	}
	
	private static void SetMultiCount(int count) {
		maxMultiCount = count;
	}
	
	private static int StartJobScheduler() {
		Util.Log("StartJobScheduler. downloadcount="+downloads.size());
		if (downloads.size() == 0) return 0;
		JobScheduler mJobScheduler = (JobScheduler) GetMainActivity().getSystemService(Context.JOB_SCHEDULER_SERVICE); //We want a handle to the JobScheduler.
	    return mJobScheduler.schedule(new JobInfo.Builder(1 //job id
	    , new ComponentName(GetApplicationContext(), DownloadJobService.class))
	            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY) //this will let the JobScheduler service know that we're ok with any type of network
	            .setOverrideDeadline(100) //run the job at the latest after this deadline, even if the other criteria are not met
	            .setBackoffCriteria(1, JobInfo.BACKOFF_POLICY_LINEAR)
	            .setMinimumLatency(100)
	            .build());
	}
	
	public void StartJobDownload() {
		Util.Log("StartJobDownload(). checking new downloads... loopstart="+loopStartIndex);
		
		if (GetConnectivityStatus() == TYPE_NOT_CONNECTED) {
			
			//네트워크가 연결되지 않았을 경우 대기
			if(networkErrorCount > 100){
				//long network error
				Util.Log("StartJobDownload(). long network error. stop download.");
				RunCallback("DownloadService. network net connected.", /*active*/ 0, /*result*/ 1);
				if (_jobParams != null) {
					jobFinished(_jobParams, false);
					_jobParams = null;
				}
				if (Thread.currentThread() instanceof DownloadRunner) {
					((DownloadRunner) Thread.currentThread()).isRunning = false;
				}
			}else{
				Util.Log("StartJobDownload(). network not connected skip. errcount="+networkErrorCount);
				isTaskModified = true;
				networkErrorCount++;
			}
		} else {
			//네트워크가 연결 가능하다면
			Util.Log("network Error Count :" + networkErrorCount);
			networkErrorCount = 0;			
			int active = 0;
			boolean isFinished = false;
			boolean isFailed = false;
			String lastCallbackFileName = "";

			for (int icount = 0; icount < downloads.size(); ++icount) {
				int i = (loopStartIndex + icount) % downloads.size();
				AsyncBackgroundDownload in = downloads.get(i);

				//재시도가 필요한 경우
				if (in.GetDownloadStatus() == 4) {
					loopStartIndex = i+1;
					Integer retryCount = downloadsRetries.get(i);
					if (retryCount < 3) {
						Util.Log("SetRetry index="+i+" retryCount="+retryCount);
						++retryCount;
						AsyncBackgroundDownload newTask = AsyncBackgroundDownload.Create(in._hostFileName, in._localFileName);
						downloads.set(i, newTask);
						downloadsRetries.set(i, retryCount);
						isTaskModified = true;
						continue;
					} else if (retryCount >= 3) {
						//status는 failed인데 retryCount가 3회 이상이면
						downloadsRetries.set(i, retryCount + 1);
						in.SetAsFailedStatus();
						Util.Log("StopRetry index="+i+" url="+in._localFileName);	
					}
				}

				if (in.GetDownloadStatus() == 1) {
					active++;
				} else if (in.GetDownloadStatus() == 0) {
					Util.Log("TryExec index="+i+" url="+in._hostFileName);
					active++;

					if (in.getStatus() == AsyncTask.Status.PENDING){
						try {
							in.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} catch(Exception e) {
							Util.Log("executeOnExecutor exception index="+i+" exception="+e.toString());
						}
					} else {
						if (in.isCancelled()) { //cancelled
							Util.Log("Cancelled but not downloading. ForceSetAsFailed. index="+i+" url="+in._hostFileName);
							in.SetAsFailedStatus();
						}
					}
				} else if (in.GetDownloadStatus() == 2 || in.GetDownloadStatus() == 3) {
					if (in.isCallbackCalled == false) {
						lastCallbackFileName = in._localFileName;
						isFinished = true;
						in.isCallbackCalled = true;
					}
					if (in.GetDownloadStatus() == 3) {
						isFailed = true;
					}
				}

				if (active >= maxMultiCount) {
					break;
				}
			}
			
			if (isFinished) {
				int fc = isFailed == true ? 1:0;
				RunCallback(lastCallbackFileName, /*active*/ active, /*result*/fc);
				
				if (active == 0) {
					if (_jobParams != null) {
						jobFinished(_jobParams, false);
						_jobParams = null;
					}
					if (!isTaskModified && Thread.currentThread() instanceof DownloadRunner) {
						((DownloadRunner) Thread.currentThread()).isRunning = false;
					}
				}
			}
		}
	}
	private void StopJobDownload() {
		Util.Log("StopJobDownload!");
		for (int i = 0; i < downloads.size(); ++i) {
			AsyncBackgroundDownload in = downloads.get(i);
			if (in.GetDownloadStatus() == 0 || in.GetDownloadStatus() == 1) {
				if (in.getStatus() != AsyncTask.Status.PENDING) {
					in.cancel(false);
				}
			}
		}
	}

	static DownloadRunner runner = null;
	static private Object lock = new Object();
	static void StopRunnerThread() {		
		synchronized (lock) {
			if(runner != null) {
				runner.isRunning = false;
				runner.interrupt();
				while(!runner.isFinished) {
					try {
						Thread.sleep(100);
					}
					catch(InterruptedException e){
					}
				}
				runner = null;
			}
		}
	}

	private static void ClearData() {
		StopRunnerThread();
		downloads.clear();
		downloadsRetries.clear();
	}
	
	public class DownloadRunner extends Thread {
		public boolean isRunning = true;
		public boolean isFinished = false;				
		@Override
		public void run () {
			Util.Log("DownloadRunner.run()!");			
			while(isRunning) {
				if (isTaskModified || AsyncBackgroundDownload.isTaskFinished) {
					isTaskModified = false;
					AsyncBackgroundDownload.isTaskFinished = false;
					StartJobDownload();
				}
				try {
					Thread.sleep(100);
				}
				catch(InterruptedException e){
				}
			}
			isFinished = true;
		}
	}	
	
	@Override
	public boolean onStartJob(final JobParameters params) {
		Util.Log("onStartJob!");
		isTaskModified = true;
		_jobParams = params;
		synchronized (lock) {
			StopRunnerThread();
			runner = new DownloadRunner();
			runner.start();	
		}
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		Util.Log("onStopJob!");
		StopRunnerThread();
		StopJobDownload();
		return true;
	}
	 
	
}

package com.n2.backgrounddownload;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 파일 하나를 받는 AsyncTask. _hostFileName (url) 을 _localFileName 에 저장.
 * 상대 경로는 앱의 files 디렉터리 아래에 저장.
 */
public class AsyncBackgroundDownload extends AsyncTask<Void, Void, Void> {

	//0:start 1:downloading 2:finished success 3:finished failed 4:failed, need retry
	static final int STATUS_START = 0;
	static final int STATUS_DOWNLOADING = 1;
	static final int STATUS_SUCCESS = 2;
	static final int STATUS_FAILED = 3;
	static final int STATUS_RETRY = 4;

	//task 하나가 끝나면 true. DownloadRunner 가 확인 후 false 로 되돌림
	public static volatile boolean isTaskFinished = false;

	public String _hostFileName;
	public String _localFileName;
	public boolean isCallbackCalled = false;

	private volatile int status = STATUS_START;
	private volatile float progress = 0.0f;
	private volatile String error = "";

	public static AsyncBackgroundDownload Create(String url, String localFileName) {
		AsyncBackgroundDownload download = new AsyncBackgroundDownload();
		download._hostFileName = url;
		download._localFileName = localFileName;
		return download;
	}

	public int GetDownloadStatus() {
		return status;
	}

	public float GetDownloadProgress() {
		return progress;
	}

	public String GetDownloadError() {
		return error;
	}

	public void SetAsFailedStatus() {
		status = STATUS_FAILED;
	}

	@Override
	protected Void doInBackground(Void... params) {
		status = STATUS_DOWNLOADING;
		HttpURLConnection connection = null;
		File file = GetLocalFile();
		File tempFile = new File(file.getPath() + ".download");
		try {
			connection = (HttpURLConnection) new URL(_hostFileName).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				//4xx 는 다시 받아도 같으므로 실패, 그 외는 재시도
				Finish(responseCode >= 400 && responseCode < 500 ? STATUS_FAILED : STATUS_RETRY, "HTTP " + responseCode + " " + _hostFileName);
				return null;
			}
			long total = connection.getContentLengthLong();
			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			long received = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					if (isCancelled()) {
						tempFile.delete();
						Finish(STATUS_RETRY, "cancelled");
						return null;
					}
					out.write(buffer, 0, read);
					received += read;
					if (total > 0) {
						progress = (float) received / total;
					}
				}
			}
			if (file.exists()) {
				file.delete();
			}
			if (!tempFile.renameTo(file)) {
				Finish(STATUS_FAILED, "rename failed " + file);
				return null;
			}
			progress = 1.0f;
			Finish(STATUS_SUCCESS, "");
		} catch (Exception e) {
			tempFile.delete();
			Finish(STATUS_RETRY, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	private File GetLocalFile() {
		File file = new File(_localFileName);
		Context context = DownloadJobService.GetApplicationContext();
		if (!file.isAbsolute() && context != null) {
			file = new File(context.getFilesDir(), _localFileName);
		}
		return file;
	}

	private void Finish(int result, String message) {
		error = message;
		status = result;
		Util.Log("Download finished status=" + result + " url=" + _hostFileName + " error=" + message);
		isTaskFinished = true;
	}
}

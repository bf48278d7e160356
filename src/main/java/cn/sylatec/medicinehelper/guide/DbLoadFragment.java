/*
 * Extracts the bundled drug database from the app's assets to external storage while showing an
 * animation and a simulated percentage. onCreateView calls startLoad, which checks storage and
 * then runs loadTask on a worker thread, next to a second thread that feeds made-up progress to
 * ProgressHandler until dbLoaded is set. loadTask deletes old database files, unpacks drug.db from
 * drug.zip and then compares database versions; markLoaded stops the animation and tells the host
 * activity through DbLoadListener. Errors and a missing asset are shown as alert dialogs on the
 * main thread.
 */
package cn.sylatec.medicinehelper.guide;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.data.DataManagerHolder;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.zeroturnaround.zip.ZipUtil;

/**
 * DB Load
 */

public class DbLoadFragment extends BaseFragment {

	private TextView progressText;
	private AnimationDrawable loadAnimation;
	/**
	 * Null when the host activity does not implement DbLoadListener, because onAttach swallows the
	 * cast failure; markLoaded then skips the callback.
	 */
	private DbLoadListener loadListener;
	private String dataDir = FilePaths.getDrugsDir();
	private ResultHandler resultHandler;
	private ProgressHandler progressHandler;
	/**
	 * Set by markLoaded; it ends the progress thread's loop and makes ProgressHandler ignore
	 * updates that arrive late.
	 */
	private boolean dbLoaded;

	public static Fragment newInstance() {
		return new DbLoadFragment();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Handlers are created before onCreateView starts loading, so the worker threads always
		// have somewhere to send messages; each holds the fragment weakly, so a queued message
		// does not keep a removed fragment alive.
		resultHandler=new ResultHandler(this);
		progressHandler=new ProgressHandler(this);
		try{
			loadListener=(DbLoadListener)context;
		}catch(ClassCastException cce){
			//do nothing
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_db_load, container, false);
		progressText= (TextView) rootView.findViewById(R.id.progress_hint);
		ImageView imageView= (ImageView) rootView.findViewById(R.id.iv_anim);
		imageView.setImageResource(R.drawable.db_load);
		loadAnimation=(AnimationDrawable)imageView.getDrawable();
		loadAnimation.start();
		// Called after progressText is assigned, because the progress and error paths write to it.
		startLoad();
		return rootView;
	}

	/**
	 * With no drug.db it loads again; otherwise it compares the stored version with
	 * R.string.db_version, e.g. stored 5 and bundled 6 reloads, while 6 and 6 marks loading as
	 * done.
	 */
	private void checkDbVersion() {
		File file = new File(dataDir + "drug.db");
		if (!file.exists()){
			startLoad();
		}else{
			addDisposable(DataRepository.getInstance()
					.loadDbVersion(new ResultCallback<String>() {
						@Override
						public void onSuccess(String result) {
							// Both versions must be decimal integers, or parseInt throws
							// NumberFormatException inside onSuccess.
							int oldVersion= Integer.parseInt(result);
							int newVersion= Integer.parseInt(getResources().getString(R.string.db_version));
							if (newVersion>oldVersion){
								startLoad();
							}else{
								markLoaded();
							}
						}

						@Override
						public void onError(Throwable error) {
							postMessage(getString(R.string.app_error));
						}
					}));
		}
	}
	private void markLoaded(){
		dbLoaded=true;
		if(loadAnimation!=null){
			loadAnimation.stop();
			progressText.setText(R.string.str_db_load_finish);
		}
		if(loadListener!=null){
			loadListener.onFinish();
		}
	}

	/**
	 * Posting through progressText runs the alert on the main thread even when the caller is a
	 * worker, and the isAdded check drops it if the fragment has left by then.
	 */
	private void postMessage(final String text) {
		progressText.post(new Runnable() {
			@Override
			public void run() {
				if (isAdded() && !isDetached()) {
					showAlert(text);
				}
			}
		});
	}

	/**
	 * Checks in order that the fragment is attached, external storage is mounted and at least 150
	 * MB is free; only then do the progress thread and the load thread start.
	 */
	private void startLoad() {
		if (!isAdded() || isDetached()) {
			return;
		}

		if (!FilePaths.isExternalStorageMounted()) {
			postMessage(getString(R.string.check_sdcard));
		} else if (!hasEnoughStorage(150)) {
			postMessage(getString(R.string.unzip_failed_storage));
		} else {
			startProgressAnimation();
			new Thread(null, loadTask, "init").start();
		}
	}

	Runnable loadTask = new Runnable() {
		@Override
		public void run() {
			if (!isAdded() || isDetached()) {
				return;
			}
			// Old files are removed before the asset check, so a stale database does not stay
			// behind even when the zip is missing and an error is reported.
			deleteOldDbFiles();// 删除旧的数据库
			if (!hasAssetZip()) {
				// In ResultHandler, what 1 shows the error alert and what 0 marks the load as
				// finished.
				Message message = Message.obtain(resultHandler);
				message.what = 1;
				resultHandler.sendMessage(message);
				return;
			}
			try {
				copyDbFromAssets();
				checkDbVersion();
			} catch (Exception ex) {
				if (isAdded() && !isDetached()) {
					postMessage(getString(R.string.app_error));
				}
			}
		}
	};

	private static class ProgressHandler extends Handler {
		private final WeakReference<DbLoadFragment> messageRef;

		ProgressHandler(DbLoadFragment fragment){
			messageRef=new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			DbLoadFragment fragment = messageRef.get();
			if (fragment!=null && fragment.isAdded() && !fragment.dbLoaded) {
				// msg.what carries whole percent, e.g. an internal progress of 457 arrives as 45
				// and shows as 45%; %% prints a literal percent sign.
				fragment.progressText.setText(String.format(Locale.CHINA,"正在载入用药数据%d%%",msg.what));
			}
		}
	}

	private static class ResultHandler extends Handler {
		private final WeakReference<DbLoadFragment> messageRef;

		ResultHandler(DbLoadFragment fragment){
			messageRef=new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			DbLoadFragment fragment = messageRef.get();
			if (fragment == null || !fragment.isAdded() || fragment.isDetached()) {
				return;
			}
			switch (msg.what) {
				case 0:
					fragment.markLoaded();
					break;
				case 1:
					fragment.showAlert(fragment.getString(R.string.app_error));
					break;
			}
		}
	}

	/**
	 * 删除旧的数据库文件（如果存在）
	 */
	private void deleteOldDbFiles() {
		File drugDB = new File(dataDir + "drug.db");
		File extraDB = new File(dataDir + "extra.db");
		File extraZip = new File(dataDir + "extra.zip");
		if (drugDB.exists()) {
			drugDB.delete();
		}
		if (extraDB.exists()) {
			extraDB.delete();
		}
		if (extraZip.exists()) {
			extraZip.delete();
		}
	}

	private void copyDbFromAssets() throws IOException {
		final String dirPath = FilePaths.getDrugsDir();
		final String targetPath = dirPath + "drug.db";
		File directory = new File(dirPath);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		InputStream zipInputStream = null;
		try {
			// The data manager is released before drug.db is overwritten, so it no longer holds
			// the old file while the new one is written.
			DataManagerHolder.create().releaseDataManager();
			final String zipName = "drug.zip";
			zipInputStream = getResources().getAssets().open(zipName);
			// Only the drug.db entry is taken from the zip and written straight to the target
			// path.
			ZipUtil.unpackEntry(zipInputStream, "drug.db", new File(targetPath));
		} finally {
			if (zipInputStream != null) {
				try {
					zipInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private boolean hasAssetZip() {
		if (!isAdded() || isDetached()) {
			return false;
		}
		try {
			// Lists the asset root and looks for drug.zip by exact name; a null listing or an
			// IOException counts as missing.
			final String[] assetNames = getResources().getAssets().list("");
			if (assetNames == null) {
				return false;
			}
			for (String s : assetNames) {
				if (s.equals("drug.zip")) {
					return true;
				}
			}
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	private void showAlert(String message) {
		if (!isAdded() || isDetached()) {
			return;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setTitle(getString(R.string.prompt));
		builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Check the memory disk size
	 *
	 * @param needMemorySize need memory size(MB)
	 * @return return true if disk size is big enough
	 */

	private boolean hasEnoughStorage(int needMemorySize) {
		try {
			File path = Environment.getExternalStorageDirectory();
			// Free megabytes are available blocks times block size divided by 1048576, e.g. 100000
			// blocks of 4096 bytes give about 390 MB, which passes a 150 MB need; any exception
			// counts as not enough space.
			return (double) needMemorySize < (SystemUtils.getAvailableBlocks(path) * SystemUtils.getBlockSize(path) / 1048576L) ? true : false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * This implements a pseudo progress bar.
	 * We will move the progress bar with fixed increment rate, and
	 * the only purpose is to let users know the app is surely working and it is not stuck.
	 */
	private void startProgressAnimation() {
		// progress counts tenths of a percent: steps shrink from 29 below 333, stay at 10 up to
		// 667, shrink from 19 up to 876, then fall from 19 toward 1, e.g. 29, 57, 84 show as 2%,
		// 5%, 8%. The last value sent is 991 (99%), and the next step passes 998, so the loop ends
		// without ever showing 100%. Sleeps lengthen from 50 to 100 ms early on to 2 s near the
		// end.
		new Thread() {
			public void run() {
				int progress = 0;
				int big1 = 30;
				int big2 = 20;
				int mid = 10;
				int small = 10;
				int tiny = 20;
				while (!dbLoaded) {
					if (progress < 333) {
						progress += big1 > small ? (--big1) : small;
					} else if (progress < 667) {
						progress += mid;
					} else if (progress < 876) {
						progress += big2 > small ? (--big2) : small;
					} else {
						progress += tiny > 1 ? (--tiny) : 1;
					}
					if (progress > 998) {
						break;
					}
					Message message = Message.obtain(progressHandler);
					message.what = progress / 10;
					progressHandler.sendMessage(message);
					try {
						if (progress < 101) {
							Thread.sleep(100);
						} else if (progress < 701) {
							Thread.sleep(50);
						} else if (progress < 801) {
							Thread.sleep(100);
						} else if (progress < 851) {
							Thread.sleep(200);
						} else if (progress < 901) {
							Thread.sleep(500);
						} else if (progress < 961) {
							Thread.sleep(1000);
						} else {
							Thread.sleep(2000);
						}
					} catch (InterruptedException e) {
						// An interrupt only skips the rest of the sleep, and the loop continues
						// with the next step.
						continue;
					}
				}
			}
		}.start();
	}

}

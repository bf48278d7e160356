/*
 * Unpacks the bundled drug database on first start and then sends the user onward. onCreate starts
 * unzipTask on a worker thread once storage is available. The task checks the asset list and free
 * space, then calls unzipDrugData, which deletes any old drug.db and calls extractZip. extractZip
 * writes each entry, recurses into nested archives and runs runSqlScript as soon as drug.db is
 * written. Progress and failures reach the UI thread as Messages to two handlers, and the
 * unzipFailed flag stops the task before launchNextScreen picks login, order guide, WeChat binding
 * or the main tabs.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.dao.DatabaseDao;
import cn.sylatec.medicinehelper.model.NewsItem;
import cn.sylatec.medicinehelper.share.wechat.WeChatHelper;
import cn.sylatec.medicinehelper.util.OrderUtil;
import cn.sylatec.sso.v2.activity.SSOActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压数据
 *
 */
public class UnzipActivity extends BaseActivity {

	private ProgressBar progressBar;
	private TextView messageView;

	/**
	 * Both handlers are built while the activity is constructed on the main thread, so their
	 * messages are handled there. Each holds the activity only weakly, so queued messages don't
	 * keep a closed screen alive.
	 */
	private DialogHandler dialogHandler = new DialogHandler(this);
	private ProgressHandler progressHandler = new ProgressHandler(this);

	/**
	 * unzipDrugData sets this on any exception, and unzipTask reads it right after that call to
	 * stop before any navigation, since the error dialog is already queued.
	 */
	private boolean unzipFailed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.unzip);
		context = this;

		progressBar = (ProgressBar) findViewById(R.id.unzip_progressbar);
		messageView = (TextView) findViewById(R.id.unzip_message);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            //设置状态栏可绘制
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置状态栏颜色
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.color_c6c6c6));
        }

		// When storage is missing, isSdCardReady shows its own dialog and no work starts.
		if (isSdCardReady()) new Thread(null, unzipTask, "init").start();

	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true swallows every key event, back included, so the user cannot leave while
        // the database is being written.
        return true;
    }

    /**
     * Shows a modal error whose confirm button exits the whole app. msg.obj carries the text, and
     * a missing or empty obj, as sent by sendEmptyMessage(0), falls back to the generic
     * initial_faild message.
     */
    private static class DialogHandler extends Handler {

		private final WeakReference<UnzipActivity> activityRef;

		public DialogHandler(UnzipActivity activity) {
			activityRef = new WeakReference<UnzipActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final UnzipActivity activity = activityRef.get();
			if (activity != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				if (msg.obj != null && msg.obj.toString().length() > 0) {
					builder.setMessage(msg.obj.toString());
				} else {
					builder.setMessage(R.string.initial_faild);
				}
				builder.setTitle(R.string.prompt);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
                        MyApplication.appManager.exitApp();
                        activity.finish();
					}
				});

				builder.create().show();
			}

		}

	}

	/**
	 * Applies progress on the UI thread. arg1 of 1 labels the release-file phase, 2 labels the
	 * index-creation phase and any other value leaves the label as it is; arg2 sets the bar out of
	 * 100 and obj is the percent text placed after the label.
	 */
	private static class ProgressHandler extends Handler {

		private final WeakReference<UnzipActivity> activityRef;

		public ProgressHandler(UnzipActivity activity) {
			activityRef = new WeakReference<UnzipActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final UnzipActivity activity = activityRef.get();
			if (activity != null) {
				if (msg.arg1 == 1) {
					activity.messageView.setText(String.format("%s...%s", activity.getString(R.string.release_db_file), msg.obj));
				} else if (msg.arg1 == 2) {
					activity.messageView.setText(String.format("%s...%s", activity.getString(R.string.create_db_index), msg.obj));
				}

				activity.progressBar.setProgress(msg.arg2);
			}
		}

	}

	/**
	 * Runs on the worker thread that ran unzipTask. On first launch, a logged-in user goes to
	 * OrderGuideActivity only when needsOrderGuide returns false, and to launchMainOrBind
	 * otherwise. Later launches go straight to MainTabs and forward any "push" NewsItem extra. A
	 * user who isn't logged in goes to goToLogin or to SSOActivity with request code 1028.
	 */
	private void launchNextScreen() {
		if (MyApplication.config.isFirstLaunch()) {
			if (MyApplication.getInstance().isLoggedIn()) {
				if (!needsOrderGuide()) {
					startActivity(OrderGuideActivity.newIntent(context));
					finish();
				} else launchMainOrBind();
			} else {
				goToLogin();
			}
		} else {
			if (MyApplication.getInstance().isLoggedIn()) {
				Intent intent = new Intent(this, MainTabs.class);
				NewsItem newsitem = (NewsItem) getIntent().getSerializableExtra("push");
				if (newsitem != null) {
					intent.putExtra("push", newsitem);
				}
				startActivity(intent);
				finish();
			} else {
				startActivityForResult(new Intent(getApplicationContext(), SSOActivity.class), 1028);
			}
		}
	}

	/**
	 * The bind screen is chosen only when WeChat is installed, no account is bound yet and the
	 * config still allows the prompt. setWeChatBindShown is recorded at that moment, and the
	 * BIND_LAUNCHER action tells that screen to continue to MainTabs.
	 */
	private void launchMainOrBind() {
		if (MyApplication.getInstance().isLoggedIn()) {
			Intent intent;
			if (WeChatHelper.isWeChatInstalled(this) && !MyApplication.config.isWeChatBound() && MyApplication.config.shouldShowWeChatBind()) {
				intent = new Intent(this, WeChatBindActivity.class);
				intent.putExtra("we_chat_bind_action_name", "BIND_LAUNCHER");
				MyApplication.config.setWeChatBindShown();
			} else intent = new Intent(this, MainTabs.class);
			startActivity(intent);
			finish();
		} else {
			startActivityForResult(new Intent(this, SSOActivity.class), 1028);
		}
	}

	// 外部存储可用空间是否大于 mb 兆
	private boolean isStorageLow(int mb) {
		// Any exception, such as an unreadable storage path, makes the method report not enough
		// space.
		try {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			double availSize;
			// The long-returning StatFs methods exist only from API 18; below that the int
			// versions are used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				availSize = (double) stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
			} else {
				availSize = (double) stat.getAvailableBlocks() * stat.getBlockSize();
			}
			// Free bytes divided by 1024*1024 gives megabytes: 30,000 blocks of 4096 bytes is
			// about 117 MB, so a check for 100 passes.
			return mb < availSize / (1024 * 1024);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Runs off the UI thread and needs drug.zip at the root of the assets. If the file is absent
	 * the task reports app_error, and with 100 MB or less free it reports unzip_failed_storage and
	 * stops. If listing the assets throws, assets stays null and the task ends with no dialog and
	 * no navigation.
	 */
	private Runnable unzipTask = new Runnable() {
		public void run() {
			String[] assets = null;
			try {
				assets = getResources().getAssets().list("");
			} catch (IOException e1) {
			}
			if (assets != null) {
				boolean init_success = false;
				for (String s : assets) {
					if (s.equals("drug.zip")) {
						if (isStorageLow(100)) {
							unzipDrugData();
							// unzipDrugData has already queued the failure dialog, so returning
							// here keeps the next screen from also launching.
							if (unzipFailed) return;
							init_success = true;
						}else {
							Message msg = new Message();
							msg.obj = getString(R.string.unzip_failed_storage);
							dialogHandler.sendMessage(msg);
							return;
						}
						
						break;
					}
				}
				if (init_success) {
					launchNextScreen();
				} else {
					Message msg = new Message();
					msg.obj = getString(R.string.app_error);
					dialogHandler.sendMessage(msg);
				}
			}
		}
	};

	/**
	 * The database path is built by plain concatenation, so getDrugDbDir is expected to end with a
	 * separator. Any exception while opening or extracting deletes the partly written drug.db,
	 * sets unzipFailed and sends an empty message, which shows the default failure text.
	 */
	private void unzipDrugData() {
		String drug_dir = MyApplication.getDrugDbDir();
		File dir = new File(drug_dir);
		if (!dir.exists()) dir.mkdirs();

		try {
			File file = new File(drug_dir + "drug.db");
			if (file.exists()) file.delete();

			progressBar.setMax(100);
			progressBar.setProgress(0);

			// Puts the label and bar at the start of the release phase before any bytes are
			// written.
			Message msg = new Message();
			msg.what = -3;
			msg.arg1 = 1;
			msg.arg2 = 0;
			msg.obj = "0%";
			progressHandler.sendMessage(msg);

			extractZip(getAssets().open("drug.zip"), drug_dir);
		} catch (Exception e) {
			File file = new File(drug_dir + "drug.db");
			file.delete();
			unzipFailed = true;
			dialogHandler.sendEmptyMessage(0);
		}
	}

	private boolean isSdCardReady() {
		if (!MyApplication.isSdCardAvailable()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.check_sdcard));
			builder.setTitle(getString(R.string.prompt));
			builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});

			builder.create().show();

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Each entry is written under dir with its own name. An entry ending in .zip is first saved to
	 * disk and then extracted by a recursive call into the same dir, so nested archives unpack
	 * beside the outer one. Both streams are closed in finally blocks, and exceptions pass up to
	 * unzipDrugData.
	 */
	private void extractZip(InputStream is, String dir) throws Exception {
		ZipInputStream zin = new ZipInputStream(is);
		try {
		ZipEntry ze = zin.getNextEntry();
		// The app's database is closed before the first entry is written over its file.
		MyApplication.closeDatabase();
		while (ze != null) {
			String in_file_name = ze.getName();

			// The entry's declared uncompressed size is the divisor for the percent figures below.
			Long file_size = ze.getSize();
			File unzipFile = new File(dir);
			if (!unzipFile.exists()) unzipFile.mkdir();
			if (ze.getName().endsWith(".zip")) {
				File tmpzip = new File(dir + File.separator + ze.getName());
				tmpzip.createNewFile();
				FileOutputStream out = new FileOutputStream(tmpzip);
				try {
				byte buf[] = new byte[1024 * 100];
				int len;
				int count = 0;
				while ((len = zin.read(buf)) != -1) {
					out.write(buf, 0, len);
					// A progress message goes out first on the 102nd read and then after every 101
					// further reads, so the UI thread isn't flooded. Percent is bytes written
					// times 100 over the entry size in integer math: 25,000,000 of 50,000,000
					// gives 50 and the text 50%.
					if (count > 100) {
						Message msg = new Message();
						msg.what = -3;
						msg.arg1 = 1;
						msg.arg2 = (int) (100 * tmpzip.length() / file_size);
						msg.obj = (100 * tmpzip.length() / file_size) + "%";

						progressHandler.sendMessage(msg);
						count = 0;
					}
					count++;
				}
				out.flush();
				} finally {
				out.close();
				}

				// 嵌套的压缩包继续解压
				extractZip(new FileInputStream(tmpzip), dir);
			} else {
				if (!ze.isDirectory()) {
					File file = new File(dir + File.separator + ze.getName());
					file.createNewFile();
					FileOutputStream out = new FileOutputStream(file);
					try {
					byte buf[] = new byte[1024 * 100];
					int len;
					int count = 0;
					while ((len = zin.read(buf)) != -1) {
						out.write(buf, 0, len);
						// Same throttled progress reporting as for nested archives, measured
						// against this file's length.
						if (count > 100) {
							Message msg = new Message();
							msg.what = -3;
							msg.arg1 = 1;
							msg.arg2 = (int) (100 * file.length() / file_size);
							msg.obj = (100 * file.length() / file_size) + "%";

							progressHandler.sendMessage(msg);
							count = 0;
						}
						count++;
					}
					out.flush();
					} finally {
					out.close();
					}
					// Writing drug.db triggers firstrun.sql against it at once, with the bar reset
					// for the index phase.
					if (ze.getName().equals("drug.db")) {
						progressBar.setMax(100);
						progressBar.setProgress(0);
						runSqlScript(getAssets().open("firstrun.sql"));
					}
				} else {
					// Directory entry names end with a slash, which is cut off here. mkdir creates
					// only one level, so a parent directory must already exist from an earlier
					// entry.
					in_file_name = in_file_name.substring(0, in_file_name.length() - 1);
					File temp = new File(dir + File.separator + in_file_name);
					temp.mkdir();
				}
			}

			ze = zin.getNextEntry();
		}
		} finally {
		zin.close();
		}
	}

	/**
	 * The whole script is read into memory first so the line total is known for progress. Each
	 * non-blank line then runs as one statement, so a statement must not span lines. A
	 * SQLiteException on one line is ignored and the rest still run, while an IOException during
	 * reading ends the method before anything runs.
	 */
	private void runSqlScript(InputStream is) {
		try {
			InputStreamReader reader = new InputStreamReader(is);
			BufferedReader in = new BufferedReader(reader);
			DatabaseDao disease_dao = MyApplication.getInstance().getDatabaseDao();
			List<String> raws = new ArrayList<String>();

			String temp;
			while ((temp = in.readLine()) != null) {
				raws.add(temp);
			}

			in.close();

			for (int i = 0; i < raws.size(); i++) {
				String tmpsql = raws.get(i);
				if (tmpsql.trim().length() > 0) {

					Message msg = new Message();
					msg.arg1 = 2;
					String p = String.format("%.0f", (double) (i + 1) / (double) raws.size() * 100);
					msg.arg2 = Integer.parseInt(p);
					msg.obj = p + "%";
					progressHandler.sendMessage(msg);

					try {
						disease_dao.execSQL(tmpsql.trim());
					} catch (SQLiteException ex) {
					}
				}
			}
			disease_dao.close();
		} catch (IOException e) {
		}

	}

	/**
	 * Returns true when a purchase is recorded or OrderUtil.getOrders(context, 7, 1) returns any
	 * order; launchNextScreen shows the order guide only when this is false.
	 */
	private boolean needsOrderGuide() {
		return MyApplication.config.hasPurchased() || !OrderUtil.getOrders(context, 7, 1).isEmpty();
	}
}

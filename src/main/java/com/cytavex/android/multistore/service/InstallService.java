/*
 * Runs app installs and uninstalls one at a time in the background. Start intents become Operation
 * entries in a queue. A message to ServiceHandler, on its own thread, takes the head of the queue
 * and starts an install or a delete; the operation stays at the head until an ApplicationManager
 * callback polls it and sends the next message. Failed installs go through a second message that
 * marks the app INSTALLING_FAILED, shows a notification and moves on. The service stops itself
 * when it finds the queue empty, and the static helpers send intents only when the app runs as a
 * system app.
 */
package com.cytavex.android.multistore.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.cytavex.android.multistore.StoreApplication;
import com.cytavex.android.multistore.db.entity.MyAppsTable;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.AppStateEnum;
import com.cytavex.android.multistore.installer.ApplicationManager;
import com.cytavex.android.multistore.installer.OnDeleteFinished;
import com.cytavex.android.multistore.installer.OnInstalledPackaged;
import com.cytavex.android.multistore.util.NotificationHelper;
import com.cytavex.android.multistore.util.PreferencesHelper;
import com.cytavex.android.multistore.util.Tools;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class InstallService extends Service {

	private static final String TAG = InstallService.class.getName();
	
	private static final String ACTION_START_INSTALL = TAG + ".ACTION_START_INSTALL";
	private static final String ACTION_DELETE = TAG + ".ACTION_DELETE";
	private static final String BUNDLE_APK_PATH = TAG + ".BUNDLE_APK_PATH";
	private static final String BUNDLE_DOWNLOAD_ID = TAG + ".BUNDLE_DOWNLOAD_ID";
	private static final String BUNDLE_PACKAGE_NAME = TAG + ".BUNDLE_PACKAGE_NAME";


	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;

	private UIHandler uiHandler;

	private ApplicationManager applicationManager;
	
	/**
	 * Written by onStartCommand on the main thread and read and polled by the handler thread and
	 * the installer callbacks, hence a concurrent queue; its head is the operation in progress.
	 */
	private ConcurrentLinkedQueue<Operation> operationQueue;

    /**
     * Only the first start command starts processing; later commands just enqueue, and the running
     * chain of messages reaches them in turn.
     */
    private volatile boolean firstCommand = true;

    private  OnInstalledPackaged installedPackaged = new OnInstalledPackaged() {
        @Override
        public void packageInstalled(String packageName, int returnCode) {

            // delete installed package from queue
            Operation queueOperation = operationQueue.poll();
            // The head polled above is the install that just finished, on success and on failure
            // alike.
            Long downloadId = queueOperation.id;

            // 1 is the package manager's "install succeeded" code
            if (packageName != null && returnCode == 1) {
                // Success needs both a package name and code 1; the next operation is requested
                // first, and the downloaded file is then removed by package name.
                sendInstallMessage();
                StoreApplication.getDownloadManager().removeDownloadedFile(packageName);

                PackagesChangeService.packageChanged(getApplicationContext(), packageName, false);

            } else {
                // Failure goes to the handler thread keyed by download id, since packageName may
                // be null here.
                sendBadINstallMessage(downloadId, returnCode);
            }
        }
    };

    private OnDeleteFinished deleteFinished = new OnDeleteFinished() {
        @Override
        public void onDelete(String packageName, int returnCode) {

            // Any return code counts as finished: the head is polled and processing continues.
            PackagesChangeService.packageChanged(getApplicationContext(), packageName, true);

            // remove finished operation from queue
            operationQueue.poll();
            sendInstallMessage();
        }
    };

	@Override
	public void onCreate() {
		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler 
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		
		
		uiHandler = new UIHandler(getMainLooper());

        operationQueue = new ConcurrentLinkedQueue<Operation>();

        try {
            // If construction throws, applicationManager stays null, and startInstallation and
            // deleteApp then fail or skip each operation so the queue keeps moving.
            applicationManager = new ApplicationManager(getApplicationContext());
            applicationManager.setOnInstalledPackaged(installedPackaged);
            applicationManager.setOnUninstalledPackaged(deleteFinished);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A null intent comes from a sticky restart and is ignored.
		if (intent != null) {
			
			String action = intent.getAction();
			String filePath = intent.getStringExtra(BUNDLE_APK_PATH);
			
			long id = intent.getLongExtra(BUNDLE_DOWNLOAD_ID, 0);
			
			String packageName = intent.getStringExtra(BUNDLE_PACKAGE_NAME);

            // An install needs a file path and a delete needs a non-empty package name; any other
            // intent throws.
            if (ACTION_START_INSTALL.equals(action) && filePath != null) {
				operationQueue.add(new Operation(filePath, null, id));
			} else if (ACTION_DELETE.equals(action) && !TextUtils.isEmpty(packageName)){

                operationQueue.add(new Operation(null, packageName, id));
			} else {
				// unsupported
				throw new UnsupportedOperationException(action + " unsupported action");
			}

            if(firstCommand){
                firstCommand = false;
                sendInstallMessage();
            }
        }

        // Sticky, so the system recreates the service if it is killed; the queue is an instance
        // field and starts empty in the new instance.
        return START_STICKY;
    }

    private void startInstallation(String filePath) {
        if (applicationManager == null) {
            // the installer could not be built on this platform: the install fails
            installedPackaged.packageInstalled(null, -110);
            return;
        }
        try {
            applicationManager.installPackage(filePath);
        } catch (IllegalArgumentException e) {
            // the package file is missing: the install fails
            installedPackaged.packageInstalled(null, -3);
        } catch (IllegalAccessException e) {
            // installation could not be started: the install fails
            installedPackaged.packageInstalled(null, -110);
        } catch (InvocationTargetException e) {
            // installation could not be started: the install fails
            installedPackaged.packageInstalled(null, -110);
        }
    }

    private void deleteApp(String packageName) {
        if (applicationManager == null) {
            // the installer could not be built on this platform: the next operation runs
            operationQueue.poll();
            sendInstallMessage();
            return;
        }

        try {
            applicationManager.uninstallPackage(packageName);

            // Marked UNINSTALLING only after the uninstall call returns without throwing.
            MyAppsTable.updateAppState(getApplicationContext(), packageName, AppStateEnum.UNINSTALLING, true);
        } catch (IllegalArgumentException e) {
            // uninstallation could not be started
        } catch (IllegalAccessException e) {
            // uninstallation could not be started
        } catch (InvocationTargetException e) {
            // uninstallation could not be started
        }
    }

    private void sendInstallMessage() {
        Message msg = mServiceHandler.obtainMessage();
        // A what of 1 means process the head of the queue; 2 means handle a failed install.
        msg.what = 1;
        mServiceHandler.sendMessage(msg);
    }

    private void sendBadINstallMessage(Long downloadId, int returnCode) {
        Message msg = mServiceHandler.obtainMessage();
        msg.what = 2;
        msg.obj = downloadId;
        msg.arg1 = returnCode;
        mServiceHandler.sendMessage(msg);
    }
	
	private final class ServiceHandler extends Handler {
	    
		public ServiceHandler(Looper looper) {
	        super(looper);
	    }
		
	    @Override
	    public void handleMessage(Message msg) {

            switch (msg.what){

                case 1:
                    // An empty queue ends the service; this is the only call to stopSelf.
                    if(operationQueue.isEmpty()){
                        stopSelf();
                        return;
                    }

                    // peek, not poll: the completion callback removes the operation.
                    Operation operation = operationQueue.peek();

                    if(operation.fileName != null){
                        msg.obj = operation.fileName;
                        // Called directly, not posted, so startInstallation runs synchronously on
                        // this handler thread with the file path taken from msg.obj.
                        InstallService.this.uiHandler.handleMessage(msg);

                        // update app state
                        MyAppsTable.updateAppStateDownloadId(getApplicationContext(), operation.id, AppStateEnum.INSTALLING);

                        App processingApp = MyAppsTable.getAppByDownloadId(getApplicationContext(), operation.id);
                        NotificationHelper.showInstallNotification(getApplicationContext(), processingApp, 0);

                    } else {
                        deleteApp(operation.packageName);

                        // Runs after deleteApp, so this overwrites any UNINSTALLING state it
                        // wrote.
                        MyAppsTable.updateAppState(getApplicationContext(), operation.packageName, AppStateEnum.NOT_INSTALLED, true);
                    }
                    return;

                case 2:
                    // Boxed download id and installer return code from sendBadINstallMessage; the
                    // code is shown in the failure notification.
                    Long downloadId = (Long)msg.obj;
                    int returnCode = msg.arg1;
                    // set app state to install failed
                    MyAppsTable.updateAppStateDownloadId(getApplicationContext(), downloadId, AppStateEnum.INSTALLING_FAILED);
                    App processingApp = MyAppsTable.getAppByDownloadId(getApplicationContext(), downloadId);

                    NotificationHelper.showInstallNotification(getApplicationContext(), processingApp, returnCode);

                    // The stored row is found by download id, and its package name selects the
                    // file to remove.
                    StoreApplication.getDownloadManager().removeDownloadedFile(processingApp.getPackageName());
                    // The failed operation was already polled, so this moves on to the next one.
                    sendInstallMessage();
                    PreferencesHelper.setStoreUpdateState(getApplicationContext(),false);
                    return;
            }
	    }
	}

	private final class UIHandler extends Handler {

		public UIHandler(Looper looper) {
	        super(looper);
	    }
		
		@Override
	    public void handleMessage(Message msg) {

            switch (msg.what){
                case 1:
                    startInstallation((String) msg.obj);
            }
		}
	}
	
	/**
	 * A set fileName means install; otherwise packageName names the app to delete and id is 0,
	 * since delete intents carry no download id.
	 */
	private class Operation{
		
		String fileName;
		long id;
		String packageName;
		
		Operation(String fileName, String packageName, long id){
			this.fileName = fileName;
			this.id = id;
			this.packageName = packageName;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// we do not bind
		return null;
	}

	@Override
	public void onDestroy() {
		// Ends the handler thread; messages still pending are discarded.
		mServiceLooper.quit();
	}
	
	public static void startInstall(Context context, String localFilePath, long downloadId) {
		// Both static helpers do nothing unless Tools.isSystemApp holds for this app.
		if (Tools.isSystemApp(context)) {
			Intent intent = new Intent(context, InstallService.class);
			intent.setAction(ACTION_START_INSTALL);
			intent.putExtra(BUNDLE_APK_PATH, localFilePath);
			intent.putExtra(BUNDLE_DOWNLOAD_ID, downloadId);

			context.startService(intent);
		}
	}

    public static void deleteApp(Context context, String packageName) {
        if (Tools.isSystemApp(context)) {
            Intent intent = new Intent(context, InstallService.class);
            intent.setAction(ACTION_DELETE);
            intent.putExtra(BUNDLE_PACKAGE_NAME, packageName);

            context.startService(intent);
        }
    }
}

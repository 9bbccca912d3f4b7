/*
 * Lazily created process-wide singleton that boots the mobile platform. On the caller's thread it
 * registers a fixed list of services with ServiceManager and can start DataSyncService as an
 * Android service. A separate thread then schedules a one-shot background sync for five seconds
 * later. Startup failures are logged, passed to ErrorHandler and shown in a non-cancelable dialog
 * whose OK button finishes the activity. A failure on the worker thread reaches the user through a
 * temporary looper thread. The instance also holds a few flags and fronts a static key/value
 * property map that all callers share, where the RPC timeout defaults to 8000 ms.
 */
package nari.mip.util.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import nari.mip.util.bus.Bus;
import nari.mip.util.bus.invocation.SyncInvocationHandler;
import nari.mip.util.exception.BaseException;
import nari.mip.util.exception.ErrorHandler;
import nari.mip.util.orm.DataAccessManager;
import nari.mip.util.service.IService;
import nari.mip.util.service.ServiceManager;
import nari.mip.util.sync.engine.DataSyncService;
import nari.mip.util.sync.schedule.BackgroundSync;
import nari.mip.util.sync.schedule.Scheduler;

/*
 * 平台服务
 */
public class PlatformService
	{

		/**
		 * Key that setDefaultRpcTimeout writes; getDefaultRpcTimeout casts its value to Integer,
		 * so anything stored here through setProperty must be an Integer.
		 */
		public static final String KEY_RPC_TIMEOUT = "DEFAULT.RPC.TIMEOUT";

		/**
		 * Timeout in milliseconds, returned while KEY_RPC_TIMEOUT is absent from the property map.
		 */
		public static final int DEFAULT_RPC_TIMEOUT_VALUE = 8000;
		/** 平台单例对象 */
		private static PlatformService singleton;
		/** 系统级属性，以Key Value对存储. */
		private static Map<String, Object> properties = new HashMap<String, Object>();

		/** 是否调试模式 */
		private boolean isDebugModel = false;
		/** 是否Gzip模式 */
		private boolean isGzip = true;
		/** 是否进行SQL注入检测模式 */
		private boolean isSqlInjection = true;

		/**
		 * Runs only when getInstance creates the singleton, so DataAccessManager.init() happens on
		 * first access.
		 */
		private PlatformService ()
			{
				DataAccessManager.init();
			}

		public static PlatformService getInstance ()
			{
				// The unlocked check skips synchronization once the instance exists; the second
				// check inside the lock stops two racing threads from both constructing it.
				if (PlatformService.singleton == null)
					{
						synchronized (PlatformService.class)
							{
								if (PlatformService.singleton == null)
									{
										PlatformService.singleton = new PlatformService();
									}
							}
					}
				return PlatformService.singleton;
			}

		/*
		 * 启动移动平台服务
		 */
		public void start ( final Activity p_context, boolean p_isStartBackgroundSync )
			{
				// If bootstrapContainer throws, the sync service and application thread are never
				// started and the close-app dialog is shown instead.
				try
					{
						// Start Bus Container
						this.bootstrapContainer(p_context);

						// start(Activity) always passes true here.
						if (p_isStartBackgroundSync)
							{
								// Start Sync Service
								this.bootstrapDataSyncService(p_context);
							}

						// Start Application 在独立线程中初始化应用程序
						final Thread applicationThread = new Thread(new Runnable()
							{
								public void run ()
									{
										try
											{
												// Runs off the caller's thread; all it does is
												// schedule the delayed BackgroundSync.
												PlatformService.this.bootstrapApplication(p_context);
											}
										catch (final Throwable e)
											{

												e.printStackTrace(System.out);

												ErrorHandler.getInstance().handle(new BaseException(this.getClass().getName(), "start",
												        new Object[] { "Message:" + e.getMessage(), "Exception:" + e.toString() }));

												// A dialog cannot be shown from this plain thread,
												// so a helper thread with its own Looper is started
												// and polled in a busy loop until its Handler
												// exists.
												ShowErrorLooper looper = new ShowErrorLooper();
												looper.start();
												while (true)
													{
														if (looper.isReady())
															{
																break;
															}
													}
												// ShowError then runs on the helper thread and quits
												// its looper when the dialog is dismissed, which
												// ends that thread.
												looper.handler.post(new ShowError(p_context));
											}
									}
							});
						applicationThread.start();
					}
				catch (Throwable e)
					{
						e.printStackTrace(System.out);
						ErrorHandler.getInstance().handle(
						        new BaseException(this.getClass().getName(), "start", new Object[] { "Message:" + e.getMessage(), "Exception:" + e.toString() }));
						PlatformService.getOkModalWithCloseApp(p_context, "Platform Error", e.getMessage()).show();
					}
			}

		/**
		 * Same as start(p_context, true), so the background sync service is started.
		 */
		public void start ( final Activity p_context )
			{
				this.start(p_context, true);
			}

		/*
		 * 启动平台收发数据任务
		 */
		private void bootstrapDataSyncService ( Activity p_context )
			{
				// A failure here is reported and shows the dialog but does not throw, so start
				// still goes on to launch the application thread.
				try
					{
						// 启动数据同步后台服务
						Intent intent = new Intent(p_context, DataSyncService.class);
						p_context.startService(intent);
					}
				catch (Exception e)
					{
						e.printStackTrace(System.out);
						ErrorHandler.getInstance().handle(
						        new BaseException(this.getClass().getName(), "bootstrapDataSyncService", new Object[] { "Message:" + e.getMessage(),
										"Exception:" + e.toString() }));
						PlatformService.getOkModalWithCloseApp(p_context, "Platform Error", e.getMessage()).show();
					}
			}

		/**
		 * Registers the container services only, with no sync service and no scheduled background
		 * sync.
		 */
		public void startContainer ( final Activity p_context )
			{
				try
					{
						// Start Bus Container
						this.bootstrapContainer(p_context);
					}
				catch (Throwable e)
					{
						e.printStackTrace(System.out);
						ErrorHandler.getInstance().handle(
						        new BaseException(this.getClass().getName(), "start", new Object[] { "Message:" + e.getMessage(), "Exception:" + e.toString() }));
						PlatformService.getOkModalWithCloseApp(p_context, "Platform Error", e.getMessage()).show();
					}
			}

		/**
		 * Does nothing; nothing started by start is stopped here.
		 */
		public void stop ( Context context )
			{

			}

		/**
		 * Bootstrap Container
		 * 
		 * @param context
		 *            {@link Activity}
		 */
		private void bootstrapContainer ( Activity context )
			{

				// Hold on Service Manager instance
				ServiceManager.getInstance(context);

				// Prepare system reference
				List<IService> references = new ArrayList<IService>();

				// ServiceManager.getInstance(context) is called first, and then
				// getActiveInstance().start receives these four services in this order.
				references.add(new Bus());
				references.add(new SyncInvocationHandler());// 同步调用入口
				references.add(new SyncService());
				references.add(new Scheduler());
				// Start Container and Reference System
				ServiceManager.getActiveInstance().start(references);

			}

		/*
		 * 应用程序的初始化
		 * 
		 * @param context
		 * 
		 * @throws Exception
		 */
		private void bootstrapApplication ( Context context ) throws Exception
			{
				Timer backgroundSync = new Timer();
				// The delay is 5000 ms and the task runs once; the Timer is not kept, so it cannot
				// be cancelled later.
				backgroundSync.schedule(new BackgroundSync(), 5000);// 5秒延迟后自动开始同步
			}

		/*
		 * 带消息循环的线程,用于在后台线程中弹出错误提示框
		 */
		private class ShowErrorLooper extends Thread
			{
				/**
				 * Volatile so the polling thread in start sees the Handler as soon as run assigns
				 * it.
				 */
				private volatile Handler handler;

				public void run ()
					{
						// prepare must come before new Handler(), which binds to this thread's
						// Looper; loop then blocks until ShowError quits it.
						Looper.prepare();
						this.handler = new Handler();
						Looper.loop();
					}

				/**
				 * Turns true once run has created the handler, meaning the looper is ready to take
				 * posts.
				 */
				public boolean isReady ()
					{
						if (this.handler != null)
							{
								return true;
							}
						else
							{
								return false;
							}
					}

			}

		/**
		 * Posted to ShowErrorLooper's handler, so run executes on that looper thread.
		 */
		private class ShowError implements Runnable
			{
				private Activity currentActivity;

				public ShowError(Activity currentActivity)
					{
						super();
						this.currentActivity = currentActivity;
					}

				@Override
				public void run ()
					{
						// Captures the helper thread's looper so the dismiss listener can stop it.
						final Looper looper = Looper.myLooper();
						AlertDialog dialog = PlatformService.getOkModalWithCloseApp(this.currentActivity, "Platform Error", "启动发送未知异常，请重启");
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
							{
								@Override
								public void onDismiss ( DialogInterface p_dialog )
									{
										looper.quit();
									}
							});
						dialog.show();
					}
			}

		// / <summary>
		// / 带"确定"按钮的提示框
		// / </summary>
		// / <param name="currentActivity">当前Activity</param>
		// / <param name="title">标题</param>
		// / <param name="message">信息</param>
		// / <returns>当前Dialog</returns>
		public static AlertDialog getOkModalWithCloseApp ( final Activity currentActivity, String title, String message )
			{
				// Not cancelable, so the back key cannot close it and the user can only leave
				// through OK.
				AlertDialog okModal = new AlertDialog.Builder(currentActivity).setTitle(title).setMessage(message).setCancelable(false).create();

				okModal.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick ( DialogInterface dialog, int status )
							{
								dialog.dismiss();
								// The dialog is dismissed first, then the activity passed in is
								// finished.
								currentActivity.finish();
							}
					});

				return okModal;
			}

		@Deprecated
		public void setDebugModel ( boolean p_isDebug )
			{
				// Still writes the flag that isDebugModel reads.
				this.isDebugModel = p_isDebug;
			}

		public boolean isDebugModel ()
			{
				return this.isDebugModel;
			}

		/**
		 * True unless changed by setRpcAcceptEncodingGzip.
		 */
		public boolean isRpcAcceptEncodingGzip ()
			{
				return this.isGzip;
			}

		public void setRpcAcceptEncodingGzip ( boolean p_isGzip )
			{
				this.isGzip = p_isGzip;
			}

		@Deprecated
		public void setSqlInjection ( boolean p_isSqlInjection )
			{
				this.isSqlInjection = p_isSqlInjection;
			}

		/**
		 * True unless changed by the deprecated setter.
		 */
		public boolean isSqlInjection ()
			{
				return this.isSqlInjection;
			}

		/**
		 * 取系统级别默认RPC Timeout(单位毫秒).
		 * 
		 * @return
		 */
		public int getDefaultRpcTimeout ()
			{
				// Returns the stored Integer if the key is present, else 8000; for example, after
				// setDefaultRpcTimeout(15000) it returns 15000. A key present with a null value
				// fails on unboxing.
				return PlatformService.properties.containsKey(PlatformService.KEY_RPC_TIMEOUT) ? (Integer) PlatformService.properties.get(PlatformService.KEY_RPC_TIMEOUT)
						: PlatformService.DEFAULT_RPC_TIMEOUT_VALUE;
			}

		/**
		 * 设置系统级别默认RPC Timeout(单位毫秒).
		 * 
		 * @param p_timeout
		 */
		public void setDefaultRpcTimeout ( int p_timeout )
			{
				// Stored autoboxed in the static map, so it applies to every caller.
				PlatformService.properties.put(PlatformService.KEY_RPC_TIMEOUT, p_timeout);
			}

		/**
		 * 设置属性值.
		 * 
		 * @param p_key
		 * @param p_value
		 * @return
		 */
		public Map<String, Object> setProperty ( String p_key, Object p_value )
			{
				PlatformService.properties.put(p_key, p_value);
				// Returns the live shared map itself, so a caller's edits to it change the
				// platform properties.
				return PlatformService.properties;
			}

		/**
		 * 合并属性值；传入空Map时替换全部属性.
		 * 
		 * @param p_properties
		 * @return
		 */
		public Map<String, Object> setProperty ( Map<String, Object> p_properties )
			{
				// Null is ignored. An empty map replaces the shared map with the caller's own
				// object, so {a=1} becomes empty and later writes go into that object. A non-empty
				// map is merged, overwriting equal keys.
				if (p_properties != null)
					{
						if (p_properties.isEmpty())
							{
								PlatformService.properties = p_properties;
							}
						else
							{
								PlatformService.properties.putAll(p_properties);
							}
					}
				return PlatformService.properties;
			}

		/**
		 * 取属性值.
		 * 
		 * @param p_key
		 * @return
		 */
		public Object getProperty ( String p_key )
			{
				// Returns null both when the key is absent and when it maps to null.
				return PlatformService.properties.get(p_key);
			}

		/**
		 * 取属性值.
		 *
		 * @param <T>
		 * @param p_key
		 * @param p_classType
		 * @return
		 */
		@SuppressWarnings("unchecked")
		public <T> T getProperty ( String p_key, Class<T> p_classType )
			{
				// The cast is unchecked, so a value of another type is returned as is and fails
				// only where the caller uses it as T.
				if (PlatformService.properties.containsKey(p_key))
					{
						return (T) PlatformService.properties.get(p_key);
					}
				return null;
			}

		/**
		 * 取属性值.
		 *
		 * @param <T>
		 * @param p_key
		 * @param p_defaultValue
		 * @return
		 */
		@SuppressWarnings("unchecked")
		public <T> T getProperty ( String p_key, Class<T> p_classType, Object p_defaultValue )
			{
				// The default is used only when the key is absent; a key mapped to null returns
				// null, not p_defaultValue.
				if (PlatformService.properties.containsKey(p_key))
					{
						return (T) PlatformService.properties.get(p_key);
					}
				else
					{
						return (T) p_defaultValue;
					}
			}
	}

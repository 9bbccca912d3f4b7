/*
 * Registers itself with the Bus on start and turns sync invocations into change-log work.
 * handleInvocation reads its parameters from the Invocation. For types 6, 9 and 11 it records a
 * change log through SyncService, then hands that log to the Scheduler (6) or to SynchronousSync
 * (11). Type 10 schedules initiation with no logs. Failures inside the switch go to ErrorHandler,
 * and the method returns null.
 */
package nari.mip.util.bus.invocation;

import java.util.ArrayList;
import java.util.List;

import nari.mip.util.bus.Bus;
import nari.mip.util.bus.Invocation;
import nari.mip.util.bus.InvocationHandler;
import nari.mip.util.bus.InvocationResponse;
import nari.mip.util.exception.BaseException;
import nari.mip.util.exception.ErrorHandler;
import nari.mip.util.orm.model.DataLog;
import nari.mip.util.orm.model.DataOperationType;
import nari.mip.util.service.IService;
import nari.mip.util.sync.SyncException;
import nari.mip.util.sync.SyncService;
import nari.mip.util.sync.schedule.Scheduler;
import nari.mip.util.sync.schedule.SynchronousSync;

//数据同步相关的bus
public class SyncInvocationHandler extends IService implements InvocationHandler {

	@Override
	public void start() {
		// A registration failure is rethrown as a BaseException carrying the cause's message.
		try {
			Bus.getInstance().register(this);
		} catch (Exception e) {
			throw new BaseException(getClass().getName(), "start", new Object[]{e.getMessage()});
		}
	}

	@Override
	public void stop() {

	}

	
	/**
	 * The URI is the fully qualified class name, e.g.
	 * nari.mip.util.bus.invocation.SyncInvocationHandler.
	 */
	public String getUri() {
		return getClass().getName();
	}


	/**
	 * A missing or blank "type" becomes null and makes parseInt throw NumberFormatException. This
	 * happens before the try block, so the exception reaches the caller.
	 */
	public InvocationResponse handleInvocation(Invocation invocation) {
		//同步类型
		int syncType = Integer.parseInt(invocation.getValue("type"));
		String service = invocation.getValue("service");	//平台service
		//数据
		String data = invocation.getValue("data");
		//目标类
		String targetClass = invocation.getValue("targetClass");	
		//数据源
		String dataSource = invocation.getValue("dataSource");
		String recordId = invocation.getValue("recordId");
		boolean isBackground = false;
		String backgroundStatus = invocation.getValue("backgroundSync");
		// Only the text "true", in any case, sets background mode; a missing value leaves it
		// false.
		if(backgroundStatus != null && backgroundStatus.equalsIgnoreCase("true")){
			isBackground  = true;
		}
		// Unboxing happens before the try block. A missing operation throws NullPointerException,
		// and a non-Integer value throws ClassCastException, both to the caller.
		int operation = invocation.getValue("operation", Integer.class);
		
		DataLog dataLog = null;

		try{
			// Any type other than 6, 9, 10 or 11 does nothing.
			switch(syncType){
			case 6:
				dataLog = SyncService.getInstance().updateChangeLog(data, targetClass, DataOperationType.valueOf(operation), recordId, dataSource);
				scheduleSyncInitiation(dataLog);
				break;
			// Type 9 records the change log only and starts no sync.
			case 9:
				dataLog = SyncService.getInstance().updateChangeLog(data, targetClass, DataOperationType.valueOf(operation), recordId, dataSource);
				break;
			case 10:
				Scheduler.getInstance().scheduleSyncInitiation(null);
				break;
			case 11:
				dataLog = SyncService.getInstance().updateChangeLog(data, targetClass, DataOperationType.valueOf(operation), recordId, dataSource);
				synchronousSync(dataLog);
				break;
			}
		}catch(SyncException synce){
			ErrorHandler.getInstance().handle(synce);
		}catch(Exception e){
			ErrorHandler.getInstance().handle(new BaseException(getClass().getName(), "数据同步", new Object[]{"Exception=" + e.toString(), "Message=" + e.getMessage()}));
		}
		return null;

	}

	/**
	 * A null log schedules nothing here, whereas type 10 passes null straight to the Scheduler.
	 */
	private final void scheduleSyncInitiation(DataLog dataLog){
		if(dataLog!=null){
			List<DataLog> changeLogs = new ArrayList<DataLog>();
			changeLogs.add(dataLog);
			Scheduler.getInstance().scheduleSyncInitiation(changeLogs);
		}
	}
	
	/**
	 * Uses the same one-element list as scheduleSyncInitiation but passes it to
	 * SynchronousSync.sync.
	 */
	private final void synchronousSync(DataLog dataLog){
		if(dataLog!=null){
			List<DataLog> changeLogs = new ArrayList<DataLog>();
			changeLogs.add(dataLog);
			SynchronousSync.getInstance().sync(changeLogs);
		}
	}
}

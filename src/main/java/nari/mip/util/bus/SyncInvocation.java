/*
 * Builds an invocation that carries a data-sync request as named values. The short constructor
 * sets only the sync type and a NONE operation. The full one adds the entity's service, its JSON
 * data, its class name, the record id, the operation and the data source.
 */
package nari.mip.util.bus;

import java.io.Serializable;

import nari.mip.util.orm.model.BusinessEntity;
import nari.mip.util.orm.model.DataOperationType;

/**
 * 数据同步调用：携带同步类型、实体、记录 ID、操作类型与数据源。
 */
public class SyncInvocation extends Invocation {

	public SyncInvocation(Serializable target, int type) {
		super(target);
		// The type is stored as text, and the operation is stored as an Integer.
		setValue("type", String.valueOf(type));
		setValue("operation", Integer.valueOf(DataOperationType.NONE.value()));
	}

	public SyncInvocation(Serializable target, int type, BusinessEntity entity, Serializable recordId,
			DataOperationType operation, String dataSource) {
		// The chained constructor first writes the NONE operation, and the operation line below
		// then overwrites it.
		this(target, type);
		setValue("service", entity.getService());
		setValue("data", entity.toJSONString());
		setValue("targetClass", entity.getClass().getName());
		// A null recordId is stored as the text "null", by String.valueOf.
		setValue("recordId", String.valueOf(recordId));
		setValue("operation", Integer.valueOf(operation.value()));
		setValue("dataSource", dataSource);
	}
}

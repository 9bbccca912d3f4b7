/*
 * Runtime-retained annotation for types that names a service, with an optional plugin name.
 */
package nari.mip.util.sync;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <strong>The <code>ServiceInfo</code> interface.</strong> <br/>
 * <br/>
 */
@Target(ElementType.TYPE)
// 表示该注释可以加在什么地方
@Retention(RetentionPolicy.RUNTIME)
// 表示注释保留的时长
public @interface ServiceInfo
	{
		String service();

		String plugin() default "";
	}

/*
 * Marks a field at runtime with an optional url, which is empty unless one is given.
 */
package squirrel.wpcf.dubbo;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})  
@Retention(RetentionPolicy.RUNTIME)   
@Documented
public @interface DubboInject {

	String url() default "";
}

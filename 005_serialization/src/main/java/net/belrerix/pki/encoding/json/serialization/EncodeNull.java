package net.belrerix.pki.encoding.json.serialization;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p> 指定空字段也需要编码</p>
 * <p>示例</p>
 * <pre>
 * &#064;EncodeNull
 * private String myname;
 * </pre>
 */
@Target(java.lang.annotation.ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EncodeNull {

}

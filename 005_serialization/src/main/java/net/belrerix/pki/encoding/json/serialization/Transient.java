package net.belrerix.pki.encoding.json.serialization;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>指定字段是一个 JSON 编码中的临时字段</p>
 * <p>示例</p>
 * <pre>
 * &#064;Transient
 * private int tempTest;
 * </pre>
 */
@Target(java.lang.annotation.ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Transient {

}

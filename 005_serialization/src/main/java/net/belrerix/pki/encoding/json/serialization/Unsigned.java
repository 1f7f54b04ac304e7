package net.belrerix.pki.encoding.json.serialization;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>指定数字字段的编码是没有符号的
 * <ul>
 * <li>int，float</li>
 * <li>short，整数类型</li>
 * <li>long，double</li>
 * <li>byte</li>
 * </ul>
 * <font color=red><strong>注意：无符号编码的数字不能为负数！
 * </strong></font>
 * </p>
 * <p>示例</p>
 * <pre>
 * &#064;Unsigned
 * private short unsigned;
 * </pre>
 */
@Target(java.lang.annotation.ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Unsigned {

}

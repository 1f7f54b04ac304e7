package net.belrerix.pki.encoding.json.serialization;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>此注解说明了类支持编码到 JSON</p>
 * <p>示例</p>
 * <pre>
 * public &#064;Serializable class CA {
 *     public String name;
 * }
 * </pre>
 * <p>本注解不同于 Java 语言自带的 Serializable 接口</p>
 */
@Target(java.lang.annotation.ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Serializable {

    /** <p>可选参数：类是否允许出现其他未知的字段</p>
     * <p>默认值为 false</p>
     */
    boolean extensible() default false;

}

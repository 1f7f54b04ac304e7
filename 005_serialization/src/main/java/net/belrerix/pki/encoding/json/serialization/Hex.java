package net.belrerix.pki.encoding.json.serialization;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>指定字段使用 HEX 编码下列类型的字段（还需要有 Base64，ElementType 或 DateFormat 注解的配合）
 * <ul>
 * <li>java.lang.String</li>
 * <li>byte[]</li>
 * <li>net.belrerix.pki.encoding.json.JSONValue</li>
 * </ul>
 * <p>示例</p>
 * <pre>
 * &#064;Hex
 * private String myname;
 * </pre>
 */
@Target(java.lang.annotation.ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Hex {

    /**
     * <b>可选参数：</b>当编码为 HEX 字符串时，是否使用大写字母
     * <p>默认值为 true</p>
     */
    public boolean value() default true;

}

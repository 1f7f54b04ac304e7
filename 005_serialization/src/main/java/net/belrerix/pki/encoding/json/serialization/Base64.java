package net.belrerix.pki.encoding.json.serialization;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>指定字段使用 Base64 编码下列类型的字段（还需要有 Hex，ElementType 或 DateFormat 注解的配合）
 * <ul>
 * <li>java.lang.String</li>
 * <li>byte[]</li>
 * <li>net.belrerix.pki.encoding.json.JSONValue</li>
 * </ul>
 * <p>示例</p>
 * <pre>
 * &#064;Base64(includeCrlf = false)
 * private String myname;
 * </pre>
 */
@Target(java.lang.annotation.ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Base64 {

    /**
     * <b>可选参数：</b>当编码为 Base64 形式时，是否包含回车符和换行符？
     * <p>默认值为 false </p>
     */
    public boolean includeCrlf() default false;

}

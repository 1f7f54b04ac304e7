package net.belrerix.pki.encoding.json.serialization;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p> 指定字段以指定的格式编码下列类型的字段（还需要与 Base64，ElementType 或 Hex 注解的配合 ）：
 * <ul>
 * <li>java.util.Date</li>
 * </ul>
 * <p>示例</p>
 * <pre>
 * &#064;DateFormat(value = "YYMMDDhhmmss'Z'")
 * private Date time;
 * </pre>
 */
@Target(java.lang.annotation.ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DateFormat {

    /**
     * <b>必需参数：</b>字段编码时使用的日期格式
     */
    public String value();

}

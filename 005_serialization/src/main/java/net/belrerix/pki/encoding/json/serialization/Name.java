package net.belrerix.pki.encoding.json.serialization;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>指定了成员变量被编码为 JSON 中的哪一个键</p>
 */
@Target(java.lang.annotation.ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Name {
    /**
     * <b>必需参数：</b>指定了成员变量被编码为 JSON 中的哪一个键
     */
    public String value();

}

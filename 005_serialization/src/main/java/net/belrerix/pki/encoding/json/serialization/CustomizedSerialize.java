package net.belrerix.pki.encoding.json.serialization;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>指定字段使用自定义序列化类来进行序列化和反序列化</p>
 * <p>
 * 自定义序列化的字段不支持 Base64，ElementType，Unsigned，EncodeNull 注解
 * </p>
 */
@Target(java.lang.annotation.ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomizedSerialize {
    /** 自定义的序列化类的类型名称，必须实现 ISerialize */
    String value();
}

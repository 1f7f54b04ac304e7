package net.belrerix.pki.encoding.json.serialization;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p> 指定字段是必选的</p>
 */
@Target(java.lang.annotation.ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Required {

    /** <p>可选参数：范围</p>
     * <p>注意：多个范围可以使用 "|" 符号连锁，例如 Scope.SELF|Scope.SUB_ELEMENT</p>
     * <ul>
     * <li>SELF 是以本身作为范围</li>
     * <li>SUB_ELEMENT 则包括了其下的子元素范围</li>
     * </ul>
     */
    public int value() default Scope.SELF;

}

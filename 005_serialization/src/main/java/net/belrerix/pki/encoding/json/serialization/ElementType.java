package net.belrerix.pki.encoding.json.serialization;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>指定数组元素的类型：
 * <ul>
 * <li>byte[]
 * <li>java.lang.Object[]，是Object[]才行哦，不是java.lang.Object
 * <li>java.util.Collection
 * </ul>
 * <p>ElementType 和 Base64，DateFormat，Hex 注解可以嵌套使用
 * </p>
 * <p>示例</p>
 * <pre>
 * &#064;ElementType(value = "byte[]")
 * &#064;Base64
 * public byte[][] base64bytes;    //对象的基本成员
 * public ArrayList&lt;byte[]&gt; listOfBytes;  //使用了java.util.Collection，不需要使用泛型
 * public Object[] hex; //使用了java.lang.Object[]，不是java.lang.Object
 * </pre>
 */
@Target(java.lang.annotation.ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ElementType {

    /**
     * <b>必需参数：</b>数组元素的类型
     */
    public String value();

}

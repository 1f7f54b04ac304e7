/*
 * Bit flags for Required's scope; distinct bits let SELF|SUB_ELEMENT combine into 0x03.
 */
package net.belrerix.pki.encoding.json.serialization;

public final class Scope {

    /** 编码范围限定于本身 */
    public static final int SELF = 0x01;

    /** 编码范围包括所有的子元素 */
    public static final int SUB_ELEMENT = 0x02;
}

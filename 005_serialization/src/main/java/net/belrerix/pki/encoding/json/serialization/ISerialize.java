package net.belrerix.pki.encoding.json.serialization;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.json.JSON;

/**
 * <p>自定义的序列化类接口</p>
 */
public interface ISerialize {
    /**
     * 反序列化
     * @param json 待反序列的 JSON
     * @param clazz 目标类型
     * @return 反序列化的对象
     * @throws PkiException
     */
    public <T> T parse(JSON json, Class<T> clazz) throws PkiException;

    /**
     * 序列化
     * @param obj 待序列化的对象
     * @return 序列化得到的 JSON
     * @throws PkiException
     */
    public JSON encode(Object obj) throws PkiException;
}

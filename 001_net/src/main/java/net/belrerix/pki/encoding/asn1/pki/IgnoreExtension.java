/*
 * Marks listed extension OIDs as handled without acting on them: canProcess answers true for any
 * OID in the list, and process then does nothing, so such an extension is accepted but leaves the
 * certificates unchanged.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;

/**
 * 忽略证书或CRL的扩展（extensions）
 *
 */
public class IgnoreExtension implements IProcessExtension {
    
    public ArrayList<String> list = new ArrayList<String>();

    /**
     * 构造
     */
    public IgnoreExtension() {
        
    }

    /**
     * 构造，忽略扩展项extensionId
     * @param extensionId 扩展项的OID
     */
    public IgnoreExtension(String extensionId) {
        this.list.add(extensionId);
    }
    
    /**
     * 忽略扩展项extensionId
     * @param extensionId 扩展项的OID
     */
    public void add(String extensionId) {
        this.list.add(extensionId);
    }

    @Override
    public boolean canProcess(String oid) {
        // Linear scan with exact string match; adding the same OID twice is harmless, and an empty
        // list rejects every OID.
        for (int i = 0, size = this.list.size(); i < size; i++) {
            if (this.list.get(i).equals(oid)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void process(Extension ext, X509Certificate[] certs, int certIndex) {
        // 什么都不做
    }

}

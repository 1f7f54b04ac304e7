/*
 * Wraps a native XML signature handle, held as a long, and forwards every operation to JNI methods
 * in a library loaded when the class initialises. The static verify, sign and counter-sign methods
 * reject null required arguments. They encode strings as UTF-8 bytes and certificates as DER, pass
 * node and document handles as longs, and map the native return code to a boolean. Instance
 * methods first confirm the handle is nonzero, then query the native object. After free() zeroes
 * the handle, every later instance call except free throws PkiException.
 */
package net.belrerix.pki.xml;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.xml.util.CheckUtil;
import net.belrerix.pki.xml.util.StringUtil;

public class XMLSignature implements Freeable{
    static final String DLL_NAME = "BelrerixJXML";
    static final String CHARSET = "utf-8";

    static final int BELRERIX_OK = 1;
    static final int BELRERIX_FAIL = 0;
    static final int BELRERIX_NEEDMOREDATA = -100;
    static final int BELRERIX_ERROR_OUTOFMEMORY = 0x10000;
    static final int BELRERIX_ERROR_BADLENGTH = 0x10001;
    static final int BELRERIX_ERROR_NULLPOINT = 0x10002;/* NULL pointer */
    static final int BELRERIX_ERROR_UNSUPPORTMETHOD = 0x10003;
    static final int BELRERIX_ERROR_UNEXPECT = 0x10004;/* Unexpect error */
    static final int BELRERIX_ERROR_TIMEOUT = 0x10005;/* Time out */
    static final int BELRERIX_ERROR_ACCESSDENIED = 0x10006;/* Access denied */
    static final int BELRERIX_ERROR_VERIFYCERTFAIL = 0x10007;/* verify cert fail */
    static final int BELRERIX_ERROR_RECURSIVE_TOO_DEEP = 0x10008;/* recursive too deep */

    /**
     * Native handle of the signature object. Zero marks an instance that was freed, and every
     * instance method other than free tests it through checkIsFree before use.
     */
    long hsignVerify;
    static{
        // Runs once at class initialisation, before any native method can be called. If the
        // library cannot be found, the class fails to initialise with an UnsatisfiedLinkError.
        System.loadLibrary(DLL_NAME);
    }

    /**
     * Wraps an existing handle without checking it. getOrNull and getOrException filter out zero
     * before calling this.
     */
    XMLSignature(long hsignVerify){
        this.hsignVerify = hsignVerify;
    }

    public XMLSignature(Node signNode) throws PkiException{
        signNode.checkIsFree();
        // init may return 0. checkInitSuccess turns that into an exception, so this constructor
        // never yields an instance with a zero handle.
        hsignVerify = init(signNode.hNode);
        checkInitSuccess(hsignVerify);
    }

    void checkIsFree() throws PkiException{
        if(hsignVerify == 0){
            throw new PkiException("XMLSignature was freeed");
        }
    }

    static void checkInitSuccess(long hsignVerify) throws PkiException{
        if(hsignVerify == 0){
            throw new PkiException("XMLSignature init fail");
        }
    }

    /**
     * Maps a zero handle to null instead of throwing. dup and getSignedInfo use this pattern for
     * native results that may be empty.
     */
    static XMLSignature getOrNull(long hsignVerify){
        if(hsignVerify == 0){
            return null;
        }
        return new XMLSignature(hsignVerify);
    }

    /**
     * Same wrapping as getOrNull, but a zero handle raises PkiException instead of returning null.
     */
    static XMLSignature getOrException(long hXmlSignature) throws PkiException{
        if(hXmlSignature == 0){
            throw new PkiException("XMLSignature was freeed");
        }
        return new XMLSignature(hXmlSignature);
    }

    /**
     * Native entry points. Text arrives as UTF-8 byte arrays, certificates as DER bytes and XML
     * objects as raw handles. The Java wrappers below treat an int result of exactly 1 as success.
     */
    private static native int verifyXMLFile(byte[] filePath, byte[] cert) throws PkiException;

    private static native int verifyXMLData(byte[] xmlData, byte[] cert) throws PkiException;

    private static native int signXMLDataBySignInfo(long doc, long parent, long leftNode, long signInfo, byte[] cert, byte[] password) throws PkiException;

    private static native int signXMLDataByJson(long signNode, byte[] jsonParam, byte[] cert, byte[] password) throws PkiException;

    private static native int counterSign(long signNode, byte[] cert, int hashAlgo, byte[] counterSignId, byte[] param, byte[] password) throws PkiException;

    private static native long init(long signNode) throws PkiException;

    public static native long getSignedInfo(long hsignVerify) throws PkiException;

    public static native int setBasePath(long hsignVerify, byte[] basePath) throws PkiException;

    public static native byte[] getCertificateValue(long hsignVerify, int index) throws PkiException;

    public static native int getCertificateValuesCount(long hsignVerify) throws PkiException;

    private static native int getCounterSignCount(long hsignVerify) throws PkiException;

    private static native boolean hasSigningCertificate(long hsignVerify) throws PkiException;

    private static native boolean verifyCounterSign(long hsignVerify, int index, byte[] cert) throws PkiException;

    private static native void free(long hsignVerify) throws PkiException;

    private static native long dup(long hsignVerify) throws PkiException;

    /**
     * 释放
     */
    public void free() {
        // A PkiException from the native free is printed and swallowed. In that case the handle is
        // not reset, and the instance still looks live.
        try {
            XMLSignature.free(hsignVerify);
            // Resetting to zero after a successful native free makes later instance calls fail in
            // checkIsFree rather than reach a released native object.
            hsignVerify = 0;
        } catch (PkiException e) {
            e.printStackTrace();
        }
    }

    /**
     * 对XMLSignature对象深度克隆
     * @return 返回新对象
     */
    public XMLSignature dup() throws PkiException{
        checkIsFree();
        long xmlSignature = XMLSignature.dup(hsignVerify);
        // A zero handle from the native dup yields null here, not an exception, so callers must
        // check the returned clone.
        return XMLSignature.getOrNull(xmlSignature);
    }

    /**
     * 验证xml文件
     *
     * @param filePath xml文件路径
     * @param cert     证书
     * @return 是否验证成功
     */
    public static boolean verifyXMLFile(String filePath, Certificate cert) throws PkiException {
        CheckUtil.check(filePath, "filePath is null");
        // The certificate is optional. When it is absent, a null array reaches the native verifier
        // instead of DER bytes.
        byte[] bCert = null;
        if(cert != null){
            bCert = cert.derEncode();
        }
        // The path is passed to native code as UTF-8 bytes, not as a Java String.
        byte[] bFilePath = StringUtil.getBytesOrNull(filePath, CHARSET);
        int result = verifyXMLFile(bFilePath, bCert);
        // Only BELRERIX_OK (1) counts as success. BELRERIX_FAIL, BELRERIX_NEEDMOREDATA and every error code
        // give false.
        if(result == 1){
            return true;
        }
        return false;
    }

    /**
     * 验证xml数据
     *
     * @param xmlData xml数据
     * @param cert    证书
     * @return 是否验证成功
     */
    public static boolean verifyXMLByteArray(byte[] xmlData, Certificate cert) throws PkiException {
        CheckUtil.check(xmlData, "xmlData is null");
        byte[] bCert = null;
        if(cert != null){
            bCert = cert.derEncode();
        }
        // The success rule is the same as in verifyXMLFile: only a native result of 1 yields true.
        int result = verifyXMLData(xmlData, bCert);
        if(result == 1){
            return true;
        }
        return false;
    }

    /**
     * 以JsonArray的形式，对指定的节点内容做签名，并将签名值数据插入到指定的节点位置
     *
     * @param signNode   签名值挂接节点
     * @param jsonParam  签名信息表。例子：[{"signNodeuri":"#_ODATA","elementType":"XMLElement"}]。其中KEY有signNodeuri和elementType,分别代表需要签名的节点uri和节点的类型。节点类型有XMLElement和XMLRawElement，XMLElement表示签名节点内的数据做转成标准格式,XMLRawElement表示签名节点数据为原样转换(支持gb2312节点的签名)
     * @param cert       签名证书
     * @param password   口令信息
     * @return 是否签名成功
     */
    public static boolean signXMLDataByJson(Node signNode, String jsonParam, Certificate cert, String password) throws PkiException{
        CheckUtil.check(signNode, "signNode is null");
        CheckUtil.check(jsonParam, "jsonParam is null");
        CheckUtil.check(cert, "cert is null");
        CheckUtil.check(password, "password is null");
        // All four arguments are checked non-null above, so these conversions get real strings. A
        // null array could only come from a failed charset lookup.
        byte[] bJsonParam = StringUtil.getBytesOrNull(jsonParam, CHARSET);
        byte[] bPassword = StringUtil.getBytesOrNull(password, CHARSET);
        // The node must still be live before its hNode handle is read and passed to native code.
        signNode.checkIsFree();
        int result = XMLSignature.signXMLDataByJson(signNode.hNode, bJsonParam, cert.derEncode(), bPassword);
        if(result == 1){
            return true;
        }
        return false;
    }

    /**
     * 签名sinatureInfo节点，并将签名值数据插入到指定的节点位置
     * @param doc 签名值节点视属文档
     * @param parent 签名值待插入节点
     * @param leftNode 排列在目标节点后的节点。NULL时，将放在目标节点的最后一个子节点处
     * @param signInfo 签名信息节点
     * @param cert 签名证书
     * @param password 口令信息
     * @return 是否签名成功
     */
    public static boolean signXMLDataBySignedInfo(Document doc, Node parent, Node leftNode, SignedInfo signInfo, Certificate cert, String password) throws PkiException{
        CheckUtil.check(cert, "cert is null");
        CheckUtil.check(parent, "parent is null");
        CheckUtil.check(signInfo, "signInfo is null");
        CheckUtil.check(password, "password is null");
        // doc and leftNode are optional and are passed as handle 0 when null. parent, signInfo,
        // cert and password are mandatory.
        long lDoc = 0;
        if(doc != null){
            lDoc = doc.hDocument;
        }
        long lLeftNode = 0;
        if(leftNode != null){
            lLeftNode = leftNode.hNode;
        }
        byte[] bPassword = StringUtil.getBytesOrNull(password, CHARSET);
        // Unlike signXMLDataByJson, this method does not call checkIsFree on the parent node
        // before reading its handle.
        int result = XMLSignature.signXMLDataBySignInfo(lDoc, parent.hNode, lLeftNode, signInfo.hSignedInfo, cert.derEncode(), bPassword);
        if(result == 1){
            return true;
        }
        return false;
    }

    /**
     * 会签，并将会签值数据插入到指定节点位置
     *
     * @param signNode        待会签签名的节点
     * @param cert            会签证书
     * @param hashAlgo        摘要算法
     * @param counterSignId   会签Id
     * @param param           XMLRawElement+-+<URI>,XMLElement+-+<URI>,表示摘要计算方式，<URI>表示待计算的节点uri，可为空
     * @param password        口令信息
     * @return 是否签名成功
     */
    public static boolean counterSign(Node signNode, Certificate cert, int hashAlgo, String counterSignId, String param, String password) throws PkiException{
        CheckUtil.check(signNode, "signNode is null");
        CheckUtil.check(cert, "cert is null");
        CheckUtil.check(counterSignId, "counterSignId is null");
        CheckUtil.check(param, "param is null");
        // password is not among the checked arguments. A null password is therefore sent to native
        // code as a null byte array.
        byte[] bPassword = StringUtil.getBytesOrNull(password, CHARSET);
        signNode.checkIsFree();
        byte[] bCounterSignId = StringUtil.getBytesOrNull(counterSignId, CHARSET);
        byte[] bParam = StringUtil.getBytesOrNull(param, CHARSET);
        int result = XMLSignature.counterSign(signNode.hNode, cert.derEncode(), hashAlgo, bCounterSignId, bParam, bPassword);
        if(result == 1){
            return true;
        }
        return false;
    }

    /**
     * 获取getSignedInfo
     * @return getSignedInfo
     */
    public SignedInfo getSignedInfo() throws PkiException{
        checkIsFree();
        long hSignedInfo = XMLSignature.getSignedInfo(hsignVerify);
        // A zero handle from the native call becomes null, so a signature without signed info
        // returns null rather than throwing.
        SignedInfo signedInfo = SignedInfo.getOrNull(hSignedInfo);
        return signedInfo;
    }

    /**
     * 设置资源文件的基础路径，用于XMLSignature对象获取引用文件的数据
     *
     * @param basePath 基础路径
     */
    public void setBasePath(String basePath) throws PkiException{
        CheckUtil.check(basePath, "basePath is null");
        checkIsFree();
        byte[] bBasePath = StringUtil.getBytesOrNull(basePath, CHARSET);
        int result = XMLSignature.setBasePath(hsignVerify, bBasePath);
        // Any native result other than 1, including the fail and error codes, is reported as a
        // PkiException.
        if(result != 1){
            throw new PkiException("setBasePath error");
        }
    }

    /**
     * 获取指定索引的证书
     *
     * @param index 索引号
     * @return 证书，失败则返回null
     */
    public Certificate getCertificateValue(int index) throws PkiException{
        checkIsFree();
        byte[] result = XMLSignature.getCertificateValue(hsignVerify, index);
        // A null array from native code means no certificate at that index. Otherwise the bytes
        // are wrapped in a new Certificate.
        if(result == null){
            return null;
        }
        return new Certificate(result);
    }

    /**
     * 获取内嵌证书数量
     * @return 内嵌证书数量
     */
    public int getCertificateValuesCount() throws PkiException{
        checkIsFree();
        return XMLSignature.getCertificateValuesCount(hsignVerify);
    }

    /**
     * 获取会签数量
     * @return 会签数量
     */
    public int getCounterSignCount() throws PkiException{
        checkIsFree();
        return XMLSignature.getCounterSignCount(hsignVerify);
    }

    /**
     * 获取是否包含signingCertificate属性
     * @return 是否包含signingCertificate属性
     */
    public boolean hasSigningCertificate() throws PkiException{
        checkIsFree();
        return XMLSignature.hasSigningCertificate(hsignVerify);
    }

    /**
     * 验证指定索引的会签的合法性
     * @param index 索引号
     * @param cert 验证用的证书，不可为空
     * @return 合法返回 true，不合法返回 false
     */
    public boolean verifyCounterSign(int index, Certificate cert) throws PkiException{
        CheckUtil.check(cert, "cert is null");
        checkIsFree();
        // Unlike verifyXMLFile, this method requires a certificate. Its DER encoding goes straight
        // to the native check, whose boolean is returned unchanged.
        return XMLSignature.verifyCounterSign(hsignVerify, index, cert.derEncode());
    }
}

/*
 * Builds certificate chains that run from trusted root certificates down to a given end
 * certificate, using a breadth-first search over the registered CA certificates. Before the search
 * it can fetch more CA certificates over HTTP or LDAP from URLs that the certificates carry. Roots
 * and CAs are kept in two lists that are deduplicated by DER encoding. Each root starts one
 * partial chain, and a chain grows whenever its last certificate's subject equals the next
 * certificate's issuer. The search stops once maxPathCount chains are found.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.cms.CertificateSet;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;

public class X509CertificatePathBuilder {

	/**
	 * Zero or negative values given to setMaxPathCount are ignored, so the limit stays at least 1
	 * and the equality checks in build can be reached.
	 */
	private int maxPathCount = 1;
	private ArrayList<X509Certificate> rootCertList = new ArrayList<X509Certificate>();
	private ArrayList<X509Certificate> caCertList = new ArrayList<X509Certificate>();
	private IHttp http = new SimpleHttp();
	
	/**
	 * 设置最多返回多少条证书链
	 * @param maxPathCount 最多返回多少条证书链，默认为1条
	 */
	public void setMaxPathCount(int maxPathCount) {
		if(maxPathCount > 0) {
			this.maxPathCount = maxPathCount;
		}
	}
	
	/**
	 * 添加信任根证书
	 * @param rootCert 信任根证书
	 */
	public void addRootCert(X509Certificate rootCert) {
		if(rootCert != null) {
			addCertInList(rootCertList, rootCert);
		}
	}
	
	/**
	 * Duplicates are found by comparing whole DER encodings byte for byte, and a certificate
	 * already present is silently not added again. Every member is re-encoded on each call.
	 */
	private void addCertInList(ArrayList<X509Certificate> list,X509Certificate cert) {
		byte[] encode1 = cert.derEncode();
		int count = list.size();
		for(int i = 0; i < count; i++) {
			byte[] encode2 = list.get(i).derEncode();
			if(Arrays.equals(encode1, encode2)) {
				return;
			}
		}
		list.add(cert);
	}
	
	/**
	 * 添加证书链中的一张CA证书
	 * @param caCert CA证书， 需是对应的bc 标志为证书主体类型设置为CA 
	 * @throws PkiException
	 */
	public void addCACert(X509Certificate caCert) throws PkiException {
		if(caCert != null) {
			Extensions exts = caCert.getExtensions();
			if(exts == null) {
				throw new PkiException("no extension");
			}
			// Only certificates whose basic constraints mark them as a CA are accepted. A missing
			// extension throws instead of being skipped.
			Extension ext = exts.get("2.5.29.19");
			if(ext == null) {
				throw new PkiException("no basic constaraint extension");
			}
			BasicConstraintsExtension bc = (BasicConstraintsExtension)ext.getExtensionObject();
			if(!bc.isCA()) {
				throw new PkiException("not ca cert");
			}
			addCertInList(caCertList, caCert);
		}
	}
	
	/**
	 * Chases issuer URLs recursively and adds what it finds to caCertList. Each added certificate
	 * lowers maxCount before the recursive call, so with 16 the recursion goes at most 16 levels
	 * deep. Any fetch or parse failure for a URL is swallowed and the next URL is tried.
	 */
	private void addCACertOnline(X509Certificate cert, int maxCount) {
		if(maxCount <= 0) {
			return;
		}
		String[] urls;
		try {
			urls = cert.getCACertUrl();
		} catch (PkiException ex) {
			return;
		}
		int count = urls.length;
		for(int i = 0; i < count; i++) {
			String url = urls[i];
			if(SimpleHttp.isHttp(url)) {
				//http url
				try {
					byte[] data = this.http.getData(url);
					try {
						// The response is first parsed as a single certificate. If that or
						// addCACert throws, it is parsed again as a CMS SignedData bundle, and
						// every X.509 certificate inside is added and chased.
						X509Certificate caCert = new X509Certificate(data);
						addCACert(caCert);
						maxCount--;
						addCACertOnline(caCert, maxCount);
					} catch(PkiException notX509Ex) {
						//尝试p7
						try {
							SignedData signedData = new SignedData(data);
							CertificateSet certs = signedData.getCertificates();
							int certCount = certs.size();
							for(int j = 0; j < certCount; j++) {
								X509Certificate caCert = certs.get(j).getX509PublicKeyCert();
								if(caCert != null) {
									addCACert(caCert);
									maxCount--;
									addCACertOnline(caCert, maxCount);
								}
							}
						}catch(PkiException p7Ex) {
						}
					}
				}catch(IOException ioEx) {
				}catch(PkiException ex) {	
				}
			}
			else if(isLdap(url)) {
				//ldap url
				ArrayList<byte[]> list = getDataFromLDAP(url);
				if(list != null) {
					int certCount = list.size();
					for(int j = 0; j < certCount; j++) {
						byte[] data = list.get(j);
						try {
							X509Certificate caCert = new X509Certificate(data);
							addCACert(caCert);
							maxCount--;
							addCACertOnline(caCert, maxCount);
						} catch(PkiException notCertException) {
							//尝试交叉证书对
							try {
								// LDAP values that do not parse as certificates are tried as
								// cross-certificate pairs, and their issuedToThisCA member is
								// added.
								CertificatePair certPair = CertificatePair.decode(data);
								X509Certificate caCert = certPair.getIssuedToThisCA();
								addCACert(caCert);
								maxCount--;
								addCACertOnline(caCert, maxCount);
							} catch(PkiException noCrossCertException){
							}
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Returns every binary attribute value of every entry that the URL search yields, following
	 * referrals. Returns null if any naming step throws. The finally block closes the enumeration
	 * and context on both paths.
	 */
	static ArrayList<byte[]>getDataFromLDAP(String ldapurl) {

        DirContext ctx = null;
        NamingEnumeration<SearchResult> e = null;
        try {
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put("java.naming.referral", "follow");
            
            ctx = new InitialDirContext(env);
            e = ctx.search(ldapurl, (String)null, (SearchControls)null);
            ArrayList<byte[]> list = new ArrayList<byte[]>();
            while (e.hasMore() ) {
                SearchResult result = e.next();
                Attributes attrs = result.getAttributes();
                NamingEnumeration<? extends Attribute> attrEnum = attrs.getAll();
                while (attrEnum.hasMore()) {
                    Attribute attr = attrEnum.next();
                    for (int k = 0; k < attr.size(); k++) {

                        Object value = attr.get(k);
                        if (value instanceof byte[]) {
                        	byte[] data = (byte[])value;
                        	list.add(data);
                        }
                    }
                }
            }
            return list;
        } catch (Exception ex) {
        } finally {
            if (e != null) {
                try {
                    e.close();
                } catch (Exception ex) {
                }
            }
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }
	
	static boolean isLdap(String url) {
		String head = url.substring(0, 7);
		if(head.equalsIgnoreCase("ldap://")) {
			return true;
		}
		head = url.substring(0, 8);
		if(head.equalsIgnoreCase("ldaps://")) {
			return true;
		}
		return false;
	}
	
	/**
	 * 根据末端证书查找证书链(不尝试从目录或网络获取)
	 * @param cert 末端证书
	 * @return 证书链
	 * @throws PkiException 没有信任根证书
	 */
	public ArrayList<X509Certificate[]> build(X509Certificate cert) throws PkiException {
		return build(false, cert);
	}
	
	/**
	 * 根据末端证书查找证书链
	 * @param onlineGetCACert 是否尝试从目录或网络获取
	 * @param cert 末端证书
	 * @return 证书链
	 * @throws PkiException 没有信任根证书
	 */
	public ArrayList<X509Certificate[]> build(boolean onlineGetCACert, X509Certificate cert) throws PkiException {
		int rootCertCount = rootCertList.size();
		if(rootCertCount == 0) {
			throw new PkiException("no root cert");
		}
		if(onlineGetCACert) {
			// The count is taken before the end certificate's URLs are fetched, so only CAs
			// registered before this call get their own URLs fetched here. CAs found from the end
			// certificate were already chased by the recursion.
			int caCertCount = caCertList.size();
			//尝试从末端证书开始构造
			addCACertOnline(cert, 16);
			for(int i = 0; i< caCertCount; i++) {
				addCACertOnline(caCertList.get(i), 16);
			}
		}
		ArrayList<X509Certificate[]> certPaths = new ArrayList<X509Certificate[]>();
		Queue<ArrayList<X509Certificate>> queue = new LinkedList<ArrayList<X509Certificate>>();
		int certPathCount = 0;
		for(int i = 0; i< rootCertCount; i++) {
			X509Certificate rootCert = rootCertList.get(i);
			// When the end certificate is itself a root, it yields a one-element chain and is not
			// queued.
			if(Arrays.equals(rootCert.derEncode(), cert.derEncode())) {
				//只有一级证书链
				certPaths.add(new X509Certificate[]{rootCert});
				certPathCount++;
				if(certPathCount == maxPathCount) {
					//已找足够的证书链
					return certPaths;
				}
			}
			else {
				ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
				list.add(rootCert);
				queue.add(list);
			}
		}
		// Read after online fetching, so fetched CAs take part in the search.
		int caCertCount = caCertList.size();
		//开始广度优先搜索证书链
		while(!queue.isEmpty()) {
			ArrayList<X509Certificate> list = queue.remove();
			// Shorter chains leave the queue first, so results come out shortest first. For
			// example, with root R, CA A issued by R and end E issued by A: the queue holds [R], E
			// does not match R but A does, so [R,A] is queued; then E matches A and the result is
			// [R,A,E].
			if(isCertPath(list, cert)) {
				//找到一条证书链
				certPaths.add(newCertPath(list, cert));
				certPathCount++;
				if(certPathCount == maxPathCount) {
					//已找足够的证书链
					return certPaths;
				}
			}
			for(int i = 0; i< caCertCount; i++) {
				X509Certificate caCert = caCertList.get(i);
				// isCertPath rejects a CA already in the chain, so no chain repeats a certificate
				// and the search ends once the CA list is used up.
				if(isCertPath(list, caCert)) {
					queue.add(newCertPathList(list, caCert));
				}
			}
		}
		//找到的证书链数量不到maxPathCount
		return certPaths;
	}
	
	
	/**
	 * Linking is decided only by equals between the last certificate's subject and the candidate's
	 * issuer. A name that cannot be read counts as no link.
	 */
	private boolean isCertPath(ArrayList<X509Certificate> list, X509Certificate cert) {
		for(int i = 0; i< list.size(); i++) {
			//不能存有同样的两张证书,防止死循环
			if(Arrays.equals(list.get(i).derEncode(), cert.derEncode())) {
				return false;
			}
		}
		try {
			//链中最后一张证书的主体须为该证书的颁发者
			return list.get(list.size() - 1).getSubject().equals(cert.getIssuer());
		} catch(PkiException ex) {
			return false;
		}
	}
	
	/**
	 * The array is ordered root first and ends with the end certificate.
	 */
	private X509Certificate[] newCertPath(ArrayList<X509Certificate> list, X509Certificate cert) {
		int count = list.size();
		X509Certificate[] certs = new X509Certificate[count + 1];
		for(int i = 0; i< count; i++) {
			certs[i] = list.get(i);
		}
		certs[count] = cert;
		return certs;
	}
	
	/**
	 * A fresh copy keeps queued chains that share a prefix from changing one another.
	 */
	private ArrayList<X509Certificate> newCertPathList(ArrayList<X509Certificate> list, X509Certificate cert) {
		ArrayList<X509Certificate> newList = new ArrayList<X509Certificate>();
		for(int i = 0; i < list.size(); i++) {
			newList.add(list.get(i));
		}
		newList.add(cert);
		return newList;
	}
	
	/**
	 * 设置网络获取接口实现,不设置则使用默认实现
	 * @param http 网络获取接口实现
	 */
	public void setHttpImplement(IHttp http) {
		// Replaces the fetcher used for HTTP URLs, which build only uses when online fetching is
		// requested.
		this.http = http;
	}
}

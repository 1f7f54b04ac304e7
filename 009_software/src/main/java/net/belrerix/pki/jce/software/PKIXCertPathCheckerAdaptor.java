/*
 * Lets the library's certificate-extension processing hand single extensions to a JCE
 * PKIXCertPathChecker. The constructor initialises the checker for reverse (non-forward) checking
 * and ignores failure. canProcess asks the checker's supported-extension set. process wraps the
 * certificate at position deep and passes it with that one extension's OID.
 */
package net.belrerix.pki.jce.software;

import java.security.cert.CertPathValidatorException;
import java.security.cert.PKIXCertPathChecker;
import java.util.ArrayList;
import java.util.Set;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.IProcessExtension;

class PKIXCertPathCheckerAdaptor implements IProcessExtension {
	
	private PKIXCertPathChecker checker;
	
	PKIXCertPathCheckerAdaptor(PKIXCertPathChecker checker){
		try {
			checker.init(false);
		} catch (CertPathValidatorException e) {
			//忽视
		}
		this.checker = checker;
	}
	
	@Override
	public boolean canProcess(String oid) {
		Set<String> set = checker.getSupportedExtensions();
		if(set == null) {
			return false;
		}
		return set.contains(oid);
	}

	@Override
	public void process(Extension ext, net.belrerix.pki.encoding.asn1.pki.X509Certificate[] chain, int deep) throws PkiException {
		String oid = ext.getOid();
		// The list holds only this extension's OID, so the checker sees one unresolved critical
		// extension per call.
		ArrayList<String> unresolvedCritExts = new ArrayList<String>();
		unresolvedCritExts.add(oid);
		try {
			checker.check(new net.belrerix.pki.jce.software.X509Certificate(chain[deep]), unresolvedCritExts);
		} catch (CertPathValidatorException e) {
			throw new PkiException("check extesion fail,oid: " + oid, e);
		}
	}

}

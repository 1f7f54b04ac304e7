package net.belrerix.pki.encoding.asn1;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class ASN1CertificateTest {

	static byte[] resource(String name) throws Exception {
		try (InputStream in = ASN1CertificateTest.class.getResourceAsStream(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}

	@Test
	public void certificateDecodesAndEncodesBackToTheSameBytes() throws Exception {
		byte[] der = resource("testca.der");
		ASN1Type type = ASN1TypeManager.getInstance().get("Certificate");
		ASN1Object cert = ASN1Object.decode(der, type);
		assertArrayEquals(der, cert.encode());
	}
}

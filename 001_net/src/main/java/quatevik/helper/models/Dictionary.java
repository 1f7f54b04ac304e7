/*
 * Extends UserCert with one extra string property, signFlow, exposed through a plain getter and
 * setter.
 */
package quatevik.helper.models;

public class Dictionary extends UserCert{
	
	private String signFlow;

	public String getSignFlow() {
		return signFlow;
	}

	public void setSignFlow(String signFlow) {
		this.signFlow = signFlow;
	}

}

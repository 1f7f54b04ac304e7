/*
 * Pairs a name string with an ASN1Type, with no validation.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * 选择项元素类
 */
class ChoiceItem {
	String name;
	ASN1Type type;
	
	ChoiceItem(String name,ASN1Type type) {
		this.name = name;
		this.type = type;
	}
}

/*
 * A PkiException subtype with a message constructor and an empty one.
 */
package net.belrerix.pki;

/**
 * 表示JNI访问Native代码时发生的异常
 */
public class JniException extends PkiException {
	private static final long serialVersionUID = 7695208225883924693L;
	public JniException(String msg)
	{
		super(msg);
	}
	public JniException(){}
}

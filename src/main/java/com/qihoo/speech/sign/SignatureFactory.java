/*
 * Maps the applicator code in a configuration to a signer: 0 and 1 both build Inter360cnSignature,
 * 2 builds Dev360cnSignature, and any other code or a null configuration yields null.
 */
package com.qihoo.speech.sign;

public class SignatureFactory {
	
	public static int INTER_360_CN = 0;
    public static int OPEN_360_CN = 1;
	public static int DEV_360_CN = 2;
	
	public static Signature create(SignatureConfiger signConfiger) {
		if (null == signConfiger) {
			return null;
		}
		
		if (INTER_360_CN == signConfiger.getmApplicator()) {
			return new Inter360cnSignature(signConfiger);
		} else if (OPEN_360_CN == signConfiger.getmApplicator()) {
			return new Inter360cnSignature(signConfiger);
		} else if (DEV_360_CN == signConfiger.getmApplicator()) {
			return new Dev360cnSignature(signConfiger);
		} else {
			return null;
		}
	}

}

/*
 * Signs a digest with a key held on a Device, behind the ISignHash interface. It keeps its own
 * duplicate of the device from dup(), which free releases. Each sign call gets a Signature for the
 * certificate, forces a user-password check, signs, and then frees the Signature.
 */
package net.belrerix.pki;

class SignFromDevice implements ISignHash,Freeable {

    private Device device=null;
    SignFromDevice(Device device)throws PkiException{
        this.device=device.dup();
    }

    @Override
    public byte[] sign(Certificate cert, int sigAlgorithm, Object param,byte[] digestToSign) throws PkiException {
        Signature signature = null;
        try{
            signature = device.getSignatureObjectForSign(cert,sigAlgorithm,param);
            device.forceVerifyUserPwd("签名");
            return signature.signHash(digestToSign);
        }catch (NonExistentException e){
            // Passed through unchanged so a caller such as SignFromDeviceList can tell a missing
            // key apart and try another device.
            throw e;
        }catch (Exception e){
            // Every other failure, including other PkiException subclasses, is
            // rewrapped as a plain PkiException.
            throw new PkiException(e);
        }finally{
            if(signature != null ){
                signature.free();
            }
        }
    }

    @Override
    public void free() {
        this.device.free();
    }
}

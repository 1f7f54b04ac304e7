/*
 * Tries each device in list order and returns the first signature made. A NonExistentException
 * moves on to the next device, and any other exception ends the loop. An empty list, or no match,
 * throws NonExistentException.
 */
package net.belrerix.pki;

import java.util.List;

class SignFromDeviceList implements ISignHash {

    private List<GeneralDevice> deviceList=null;
    SignFromDeviceList(List<GeneralDevice> deviceList){
        this.deviceList=deviceList;
    }

    @Override
    public byte[] sign(Certificate cert, int sigAlgorithm, Object param,byte[] digestToSign) throws PkiException {
        ISignHash sh = null;
        for(GeneralDevice device : deviceList){
            try{
                sh = device.getSignHashObject();
                return sh.sign(cert, sigAlgorithm, param, digestToSign);
            }catch (NonExistentException e){
            }finally{
                if(sh instanceof Freeable){
                    ((Freeable)sh).free();
                }
                // Reset so that if the next getSignHashObject throws, finally does not free the
                // previous object a second time.
                sh = null;
            }
        }
        throw new NonExistentException("no such keypair");
    }

}

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.util.Arrays;

import javax.crypto.Cipher;

/*
 * Waits on the port for one device. The device proves that it scanned the current QR code by
 * sending a 4-byte big-endian length followed by the 8-byte big-endian passphrase, encrypted with
 * the QR's public key. A match is reported as connected and the connection is held until the
 * device goes away; anything else is a failed attempt. After close no callback is made, so
 * closing from a callback or from the window never starts another attempt.
 */
public class NetworkListener extends Thread {
    private final ServerSocket serverSocket;
    private final KeyPair keyPair;
    private final long calibrationPassphrase;
    private final Receiver receiver;
    private volatile Socket deviceSocket;
    private volatile boolean closed;

    public NetworkListener(int port, KeyPair keyPair, long calibrationPassphrase, Receiver receiver) throws IOException {
        // Bound here so that a busy port fails in the caller rather than in run.
        serverSocket = new ServerSocket(port);
        this.keyPair = keyPair;
        this.calibrationPassphrase = calibrationPassphrase;
        this.receiver = receiver;
    }

    @Override
    public void run(){
        boolean paired = false;
        try{
            deviceSocket = serverSocket.accept();
            DataInputStream in = new DataInputStream(deviceSocket.getInputStream());
            // readNBytes grows as data arrives, so a garbage length cannot make a huge buffer.
            byte[] encryptedPassphrase = in.readNBytes(in.readInt());
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            paired = Arrays.equals(cipher.doFinal(encryptedPassphrase), MulticastHandshakeHelper.bigEndianBytesFromLong(calibrationPassphrase));
            if(paired){
                receiver.setStateConnected();
                while(in.read() != -1){
                    // Nothing more is expected; the loop only notices when the device goes away.
                }
            }
        }
        catch(Exception e){
            // Bad data, a closed socket or a device that went away end the attempt below.
        }
        if(closed){
            return;
        }
        if(paired){
            receiver.connectionLost();
        }
        else{
            receiver.failedToConnect();
        }
    }

    public void close(){
        closed = true;
        try{
            serverSocket.close();
            if(deviceSocket != null){
                deviceSocket.close();
            }
        }
        catch(IOException e){
            e.printStackTrace();
        }
        // A thread blocked in accept keeps the port bound until it wakes, so wait for it before
        // the caller binds the same port again; the timeout keeps a stuck callback from hanging
        // the window.
        if(Thread.currentThread() != this){
            try{
                join(1000);
            }
            catch(InterruptedException e){
                Thread.currentThread().interrupt();
            }
        }
    }
}

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/*
 * Sends the encrypted session block as one UDP datagram to the multicast group about once a
 * second, so that a device on the network can find this computer, until finish is called. Only
 * the newest instance runs. The group and port are the system properties solo.multicast.address
 * and solo.multicast.port, so that a run on a machine without a network can point them at
 * 127.0.0.1.
 */
public class MulticastHandshakeHelper extends Thread {
    private static MulticastHandshakeHelper instance;

    private final byte[] block;
    private final DatagramSocket socket;
    private volatile boolean finished;

    private MulticastHandshakeHelper(byte[] block) throws IOException {
        this.block = block;
        socket = new DatagramSocket();
    }

    public static synchronized void createNewInstance(byte[] block) throws IOException {
        if(instance != null){
            instance.finish();
        }
        instance = new MulticastHandshakeHelper(block);
    }

    public static synchronized MulticastHandshakeHelper getInstance(){
        return instance;
    }

    @Override
    public void run(){
        try{
            InetAddress group = InetAddress.getByName(System.getProperty("solo.multicast.address", "239.255.80.88"));
            int port = Integer.getInteger("solo.multicast.port", 8089);
            DatagramPacket packet = new DatagramPacket(block, block.length, group, port);
            while(!finished){
                socket.send(packet);
                Thread.sleep(1000);
            }
        }
        catch(Exception e){
            // finish closes the socket and interrupts the sleep; only other errors are printed.
            if(!finished){
                e.printStackTrace();
            }
        }
    }

    public void finish(){
        finished = true;
        interrupt();
        socket.close();
    }

    public static byte[] bigEndianBytesFromLong(long value){
        return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
    }

    public static byte[] bigEndianBytesFromInt(int value){
        return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
    }
}

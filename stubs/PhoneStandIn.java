/*
 * A stand-in for the phone app that pairs with SoloDesktop; it is no part of the program and no
 * test uses it. It scans the QR code off the screen, hears one multicast session block, connects
 * and sends the passphrase as NetworkListener expects, then holds the connection until a line is
 * entered or standard input ends. Start it on the same display as the program, with the same
 * solo.multicast.address and solo.multicast.port settings.
 */
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class PhoneStandIn {
    public static void main(String[] argv) throws Exception {
        Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(new Robot().createScreenCapture(screen))));
        String[] qr = new QRCodeReader().decode(bitmap).getText().split(" ");
        System.out.println("QR code: IP " + qr[0] + ", port " + qr[1] + ", public key " + qr[2] + ", passphrase " + qr[3]
                + ", version " + qr[4] + ", computer name " + qr[5] + ", station ID " + qr[6]);
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(qr[2])));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        InetAddress group = InetAddress.getByName(System.getProperty("solo.multicast.address", "239.255.80.88"));
        try (MulticastSocket multicast = new MulticastSocket(Integer.getInteger("solo.multicast.port", 8089))) {
            if(group.isMulticastAddress()){
                multicast.joinGroup(new InetSocketAddress(group, 0), null);
            }
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            multicast.receive(packet);
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            ByteBuffer block = ByteBuffer.wrap(cipher.doFinal(packet.getData(), 0, packet.getLength()));
            System.out.println("Multicast block: passphrase " + block.getLong() + ", port " + block.getInt()
                    + ", \"" + new String(block.array(), 12, block.remaining()) + "\"");
        }

        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encryptedPassphrase = cipher.doFinal(ByteBuffer.allocate(8).putLong(Long.parseLong(qr[3])).array());
        try (Socket socket = new Socket(qr[0], Integer.parseInt(qr[1]))) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(encryptedPassphrase.length);
            out.write(encryptedPassphrase);
            out.flush();
            System.out.println("Sent the passphrase; enter a line or end the input to disconnect.");
            int c;
            do {
                c = System.in.read();
            } while(c != -1 && c != '\n');
        }
        System.out.println("Disconnected.");
    }
}

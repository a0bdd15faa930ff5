/*
 * Each test points user.home at a fresh folder and the multicast group at a loopback UDP socket it
 * owns, so the program's data files and broadcasts land where the test can read them. start runs
 * main and takes the newest frame as the window under test. Helpers read the QR label back into
 * its space-separated fields, decrypt a heard block with the QR's public key, and send an
 * RSA-encrypted passphrase with a 4-byte length prefix. The tests check the data folder, a busy
 * port, right and wrong passphrases, a device going away, disconnect and reconnect. stop tears
 * down the window, the shared helper thread and the socket after each test.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/*
 * Drives the window as main builds it, with the test playing the phone: it reads the QR code off
 * the window, hears the multicast block on 127.0.0.1 and pairs over TCP.
 */
class SoloDesktopTest {
    /**
     * JUnit makes a new folder for each test, so every test begins without a data folder.
     */
    @TempDir
    Path tmp;
    String home;
    DatagramSocket multicast;
    SoloDesktop window;

    @BeforeEach
    void settings() throws Exception {
        home = tmp.resolve("home").toString();
        // This must be set before main runs, or the program's files would go under the real home
        // folder.
        System.setProperty("user.home", home);
        System.setProperty("solo.multicast.address", "127.0.0.1");
        // Binding port 0 on loopback lets the system pick a free port; the 3-second timeout makes
        // receive throw SocketTimeoutException rather than block forever.
        multicast = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        multicast.setSoTimeout(3000);
        System.setProperty("solo.multicast.port", Integer.toString(multicast.getLocalPort()));
    }

    @AfterEach
    void stop() {
        if(window != null){
            // Clicking disconnect first releases the listener's port before the next test binds
            // it.
            window.disconnectButton.doClick();
            window.dispose();
        }
        MulticastHandshakeHelper helper = MulticastHandshakeHelper.getInstance();
        if(helper != null){
            // The helper instance is static and outlives the window; until finish, its thread
            // keeps sending once a second.
            helper.finish();
        }
        multicast.close();
    }

    /* Writes the port file when port is not 0, then starts the program as its users do. */
    SoloDesktop start(int port) throws Exception {
        // With 0 no port file is written, so the program chooses its own port; one test expects
        // 8088 to be stored then.
        if(port != 0){
            Files.writeString(data("solo_port_number.txt").toPath(), port + "\n");
        }
        SoloDesktop.main(new String[0]);
        Frame[] frames = Frame.getFrames();
        // The last frame is taken as the one main just made; earlier tests' frames may still be
        // listed.
        window = (SoloDesktop) frames[frames.length - 1];
        return window;
    }

    File data(String name) {
        // Backslashes are written literally, giving home\.SoloDesktop\name.
        return new File(home + "\\.SoloDesktop\\" + name);
    }

    static int freePort() throws Exception {
        // The socket closes when the try block ends, which leaves the port free for the program to
        // bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 100 times at 100 ms, about 10 seconds; the last check runs after the loop,
        // so a condition met during the final sleep still passes.
        for(int i = 0; i < 100 && !condition.getAsBoolean(); i++){
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /* Closes the modal warning the window shows and returns its message. */
    static String closeDialog() throws Exception {
        for(int i = 0; i < 100; i++){
            for(Window w : Window.getWindows()){
                if(w instanceof JDialog && w.isShowing()){
                    // The message pane is expected as the dialog content pane's first component.
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    // Disposing the modal dialog releases the thread that is blocked showing it.
                    w.dispose();
                    return pane.getMessage().toString();
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog");
    }

    Object field(String name) throws Exception {
        // Reflection reads private fields such as QRLabel and placeHolderConnected.
        java.lang.reflect.Field field = SoloDesktop.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(window);
    }

    Image shownImage() throws Exception {
        return ((ImageIcon) ((JLabel) field("QRLabel")).getIcon()).getImage();
    }

    /* IP, port, key, passphrase, version, name and ID as the QR code on screen holds them. */
    String[] scanQRCode() throws Exception {
        // The cast holds only while the label's icon wraps a BufferedImage.
        BufferedImage image = (BufferedImage) shownImage();
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)));
        // The label holds the generated code alone, which PURE_BARCODE reads without guessing.
        String text = new QRCodeReader().decode(bitmap, Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        // The fields are IP, port, key, passphrase, version, name and ID at indices 0 to 6.
        return text.split(" ");
    }

    static Key publicKey(String[] qr) throws Exception {
        // qr[2] is the Base64 text of an X.509-encoded RSA public key.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(qr[2])));
    }

    static Socket sendPassphrase(String[] qr, long passphrase) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey(qr));
        // bigEndianBytesFromLong gives 8 bytes, so passphrase 1 becomes seven zero bytes then 01;
        // PKCS1 output is the key's modulus size.
        byte[] encrypted = cipher.doFinal(MulticastHandshakeHelper.bigEndianBytesFromLong(passphrase));
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(qr[1]));
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // The int prefix matches the readInt with which NetworkListener reads the length.
        out.writeInt(encrypted.length);
        out.write(encrypted);
        out.flush();
        // The socket is left open; closing it is how the device goes away.
        return socket;
    }

    /* Waits for the next multicast block and returns it decrypted with the QR's public key. */
    ByteBuffer hearBlock(String[] qr) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        multicast.receive(packet);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey(qr));
        // Only packet.getLength bytes are decrypted; the block holds an 8-byte passphrase, a
        // 4-byte port, then text from offset 12.
        return ByteBuffer.wrap(cipher.doFinal(packet.getData(), 0, packet.getLength()));
    }

    static boolean portIsFree(int port) {
        // Binding succeeds only if nothing listens on the port; the socket closes at once.
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        }
        catch(Exception e){
            return false;
        }
    }

    void connected() throws Exception {
        // A free port written to the port file keeps these tests off 8088.
        start(freePort()).connectButton.doClick();
    }

    void assertIdle() throws Exception {
        // assertSame checks that the very placeholder icon object is back on the label.
        assertSame(window.placeholderIcon, ((JLabel) field("QRLabel")).getIcon());
        assertEquals("Connect", window.connectButton.getText());
        assertFalse(window.disconnectButton.isEnabled());
    }

    @Test
    void firstStartMakesTheDataFolderAndLaterStartsKeepIt() throws Exception {
        start(0);
        assertEquals("Solo Desktop", window.getTitle());
        byte[] id = Files.readAllBytes(data("solo_ID_number.txt").toPath());
        byte[] publicKey = Files.readAllBytes(data("public.key").toPath());
        byte[] privateKey = Files.readAllBytes(data("private.key").toPath());
        assertEquals(37, id.length);
        window.dispose();

        start(0);
        window.connectButton.doClick();
        String[] qr = scanQRCode();
        // trim drops whitespace around the stored ID before comparing with field 6.
        assertEquals(new String(id).trim(), qr[6]);
        assertEquals(Base64.getEncoder().encodeToString(publicKey), qr[2]);
        // An unchanged private key shows the second start loaded the pair rather than making a new
        // one.
        assertArrayEquals(privateKey, Files.readAllBytes(data("private.key").toPath()));
    }

    @Test
    void connectListensOnTheStoredPortShowsTheQRCodeAndBroadcasts() throws Exception {
        start(0);
        window.connectButton.doClick();
        assertEquals("8088", Files.readString(data("solo_port_number.txt").toPath()).trim());
        // The port is busy because the listener now holds 8088.
        assertFalse(portIsFree(8088));
        assertEquals("Reconnect", window.connectButton.getText());
        assertTrue(window.disconnectButton.isEnabled());

        String[] qr = scanQRCode();
        assertEquals(7, qr.length);
        assertEquals("8088", qr[1]);
        assertEquals("2.2", qr[4]);
        ByteBuffer block = hearBlock(qr);
        assertEquals(Long.parseLong(qr[3]), block.getLong());
        assertEquals(8088, block.getInt());
        assertEquals(qr[0] + " " + qr[6] + " 2.2", new String(block.array(), 12, block.remaining()));
    }

    @Test
    void aBusyPortIsReportedAndNothingIsBroadcast() throws Exception {
        try (ServerSocket busy = new ServerSocket(0)) {
            start(busy.getLocalPort());
            // The click runs off the test thread because the modal warning blocks its caller until
            // closeDialog disposes it.
            CompletableFuture.runAsync(window.connectButton::doClick);
            assertEquals("Connection Failed: Unable to establish a connection on port: " + busy.getLocalPort() + " !", closeDialog());
            // Nothing arrives within the 3-second timeout, so no block was broadcast.
            assertThrows(SocketTimeoutException.class, () -> multicast.receive(new DatagramPacket(new byte[1024], 1024)));
            assertIdle();
        }
    }

    @Test
    void theRightPassphraseConnectsAndStopsTheBroadcast() throws Exception {
        connected();
        String[] qr = scanQRCode();
        try (Socket phone = sendPassphrase(qr, Long.parseLong(qr[3]))) {
            waitFor(() -> {
                try {
                    // Images are compared by identity against the connected placeholder.
                    return shownImage() == field("placeHolderConnected");
                }
                catch(Exception e){
                    return false;
                }
            });
            // join waits up to 3 seconds for the helper thread to stop sending.
            MulticastHandshakeHelper.getInstance().join(3000);
            assertFalse(MulticastHandshakeHelper.getInstance().isAlive());
        }
    }

    @Test
    void aWrongPassphraseOrGarbageFails() throws Exception {
        connected();
        String[] qr = scanQRCode();
        // Adding 1 makes the decrypted 8 bytes differ from the passphrase, so the attempt fails.
        try (Socket phone = sendPassphrase(qr, Long.parseLong(qr[3]) + 1)) {
            assertEquals("Attempt to connect with DOTKey device failed!", closeDialog());
        }
        waitFor(() -> "Connect".equals(window.connectButton.getText()));
        assertIdle();
        // After a failed attempt the listener has released the port.
        assertTrue(portIsFree(Integer.parseInt(qr[1])));

        window.connectButton.doClick();
        try (Socket phone = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(qr[1]))) {
            // readInt takes garb as length 0x67617262, 1734439522; shutdownOutput ends the stream,
            // so readNBytes returns only age and newline, which cannot decrypt to the passphrase.
            phone.getOutputStream().write("garbage\n".getBytes());
            phone.shutdownOutput();
            assertEquals("Attempt to connect with DOTKey device failed!", closeDialog());
        }
        waitFor(() -> "Connect".equals(window.connectButton.getText()));
        assertIdle();
    }

    @Test
    void aPairedDeviceGoingAwayStartsANewSessionOnTheSamePort() throws Exception {
        connected();
        String[] qr = scanQRCode();
        // Closing right after sending makes the paired device go away at once.
        sendPassphrase(qr, Long.parseLong(qr[3])).close();
        waitFor(() -> {
            try {
                return !scanQRCode()[3].equals(qr[3]);
            }
            catch(Exception e){
                return false;
            }
        });
        String[] next = scanQRCode();
        // The new session reuses the port of the first.
        assertEquals(qr[1], next[1]);
        // Blocks of the first session may still wait in the socket; the timeout ends the loop.
        while(hearBlock(next).getLong() != Long.parseLong(next[3])){
        }
        // Pairing ends the new session's broadcast too.
        try (Socket phone = sendPassphrase(next, Long.parseLong(next[3]))) {
            waitFor(() -> !MulticastHandshakeHelper.getInstance().isAlive());
        }
    }

    @Test
    void disconnectFreesThePortAndDoesNotReconnect() throws Exception {
        connected();
        String[] qr = scanQRCode();
        try (Socket phone = sendPassphrase(qr, Long.parseLong(qr[3]))) {
            waitFor(() -> !MulticastHandshakeHelper.getInstance().isAlive());
            // Disconnect while paired must leave the window idle with no new session.
            window.disconnectButton.doClick();
            assertIdle();
        }
        // The pause gives a late connection-lost callback time to act; the window must still be
        // idle.
        Thread.sleep(500);
        assertIdle();
        assertTrue(portIsFree(Integer.parseInt(qr[1])));
    }

    @Test
    void reconnectReplacesTheListenerOnTheSamePort() throws Exception {
        connected();
        String[] qr = scanQRCode();
        // The second click replaces the listener and passphrase while keeping the port.
        window.connectButton.doClick();
        String[] next = scanQRCode();
        assertEquals(qr[1], next[1]);
        assertNotEquals(qr[3], next[3]);
        try (Socket phone = sendPassphrase(next, Long.parseLong(next[3]))) {
            waitFor(() -> !MulticastHandshakeHelper.getInstance().isAlive());
        }
    }

    @Test
    void aSavedKeyPairLoadsBackEqual() throws Exception {
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The window is built directly, without main, only to reach the key pair methods.
        SoloDesktop window = new SoloDesktop();
        window.SaveKeyPair(home, keyPair);
        KeyPair loaded = window.LoadKeyPair(home, "RSA");
        assertEquals(keyPair.getPublic(), loaded.getPublic());
        assertEquals(keyPair.getPrivate(), loaded.getPrivate());
    }

    @Test
    void bytesToHexWritesTwoUpperCaseDigitsAByte() {
        // 0x0A gives 0A, 0xFF gives FF without sign extension, and 0 gives 00.
        assertEquals("0AFF00", SoloDesktop.bytesToHex(new byte[] {0x0A, (byte) 0xFF, 0}));
    }
}

/*
 * Shows a Swing window that lets a remote device pair with this computer by scanning a QR code. On
 * startup it builds the UI; initConnectionConfiguration then reads or creates a per-user data
 * folder that holds a station ID, a port number and an RSA key pair. Each Connect click, and each
 * lost connection, runs connectOrReconnect. That method closes any earlier NetworkListener, draws
 * a fresh passphrase and starts a listener on the stored port. It then renders the session details
 * into a QR code and broadcasts a private-key-encrypted copy of them through
 * MulticastHandshakeHelper. The Receiver callbacks switch the display to a connected image or back
 * to the placeholder, and stop the multicast helper.
 */
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class SoloDesktop extends JFrame implements Receiver {
    /**
     * Sent both in the QR text and in the multicast session block.
     */
    private final String version = "2.2";

    /**
     * Used only when no saved key pair can be loaded from the data folder.
     */
    private final int RSA_KEYSIZE = 2048;
    /**
     * Static and set in main before the frame is built, because initConnectionConfiguration may
     * need it to make a new key pair.
     */
    private static KeyPairGenerator RSAKeyPairGenerator;
    private KeyPair keyPair;
    private RSAPublicKey rsaPublicKey;
    /**
     * Read from the first line of solo_ID_number.txt, which gets a random UUID the first time it
     * is created.
     */
    private String uniqueStationID;
    private String computerName;
    /**
     * Dotted IPv4 text of the local host, sent in the QR text and in the multicast block.
     */
    private String IPAddress;
    private int portNumber;
    private String appDataDirectoryString;
    private String QR_CODE_IMAGE_PATH = "testImage.png";

    /**
     * Holds the current listener; connectOrReconnect sets it to null at the start of each attempt
     * and it stays null if binding fails.
     */
    private NetworkListener listener;

    private BufferedImage placeHolder;
    private BufferedImage placeHolderConnected;
    private JLabel QRLabel;
    private JLabel ConnectionInformation;
    JButton connectButton;
    JButton disconnectButton;
    ImageIcon placeholderIcon;

    /**
     * Byte widths of the big-endian int port and long passphrase at the front of the multicast
     * session block.
     */
    private final int PORT_NUMBER_SIZE = 4;
    private final int CALIBRATION_PASSPHRASE_SIZE = 8;
    /**
     * Written to the port file only when that file does not exist yet.
     */
    private final int SOLO_STANDARD_PORT = 8088;

    public static void main(String[] argv) throws NoSuchAlgorithmException
    {
        // Created before run so that key generation in initConnectionConfiguration has a
        // generator.
        RSAKeyPairGenerator = KeyPairGenerator.getInstance("RSA");

        new SoloDesktop().run();
    }

    private void run()
    {
        try{
            // A missing icon is only logged; the rest of the window is still built.
            BufferedImage appIcon = ImageIO.read(getClass().getResource("NewLogo32.png"));
            setIconImage(appIcon);
            setTitle("Solo Desktop");
        }
        catch(Exception e){
            System.out.println("Unable to set icon image...");
        }


        Container contentPane = getContentPane();
        // Stacks the QR panel, the info label and the button row from top to bottom.
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));


        try {
            JPanel QRPanel = new JPanel();
            QRPanel.setLayout(new FlowLayout());

            // The placeholder is shown while idle, after a failure or after Disconnect;
            // ConnectedLogo is shown once setStateConnected runs.
            placeHolder = ImageIO.read(getClass().getResource("placeholderQRCode.png"));
            placeHolderConnected = ImageIO.read(getClass().getResource("ConnectedLogo.png"));
            placeholderIcon = new ImageIcon(placeHolder);
            QRLabel = new JLabel();
            QRLabel.setIcon(placeholderIcon);
            QRPanel.add(QRLabel);

            contentPane.add(QRPanel);

            JPanel connectionInfoPanel = new JPanel();
            connectionInfoPanel.setLayout(new FlowLayout());
            ConnectionInformation = new JLabel(" ", SwingConstants.CENTER);

            connectButton = new JButton("Connect");
            disconnectButton = new JButton("Disconnect");
            // Enabled only after a listener has been created.
            disconnectButton.setEnabled(false);

            connectionInfoPanel.add(ConnectionInformation);
            JPanel connectionButtonsPanel = new JPanel();
            connectionButtonsPanel.setLayout(new FlowLayout());
            connectionButtonsPanel.add(connectButton);
            connectionButtonsPanel.add(disconnectButton);

            contentPane.add(connectionInfoPanel);
            contentPane.add(connectionButtonsPanel);

            setSize(400, 500);
            setDefaultCloseOperation(EXIT_ON_CLOSE);
            setVisible(true);

            // Fills IPAddress, computerName, the data folder path, the station ID and keyPair, all
            // of which connectOrReconnect reads, so Connect stays disabled when it fails.
            if(!initConnectionConfiguration()){
                connectButton.setEnabled(false);
            }

            connectButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    connectOrReconnect();
                }
            });

            disconnectButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The display is reset even with no listener; the button state changes only
                    // when one exists.
                    QRLabel.setIcon(placeholderIcon);
                    if(listener != null){
                        listener.close();
                        connectButton.setText("Connect");
                        disconnectButton.setEnabled(false);
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void connectOrReconnect(){
        // Closing the old listener first releases its port before a new one binds to the same
        // stored port.
        if(listener != null){
            listener.close();
        }

        rsaPublicKey = (RSAPublicKey) keyPair.getPublic();
        // Base64 of the X.509-encoded public key; this is the key field in the QR text.
        String b64EncodedRSAPubKey = new String(Base64.getEncoder().encode(rsaPublicKey.getEncoded()));
        Random random = new SecureRandom();
        // A new 64-bit value on each attempt, passed to the listener and put in both the QR text
        // and the multicast block; it may be negative, so its decimal text can start with '-'.
        long calibrationPassphrase = random.nextLong();

        // Reset so that a failed attempt below reaches the null check and stops before the QR code
        // and multicast steps.
        listener = null;

        // The port comes from the file's first line; for example, a file holding "9000" makes the
        // listener bind to 9000, and a new file holds 8088.
        File portFile = new File(appDataDirectoryString + "\\solo_port_number.txt");
        try {
            if(!portFile.exists()){
                portFile.createNewFile();
                try (PrintWriter printWriter = new PrintWriter(portFile)) {
                    printWriter.println(Integer.toString(SOLO_STANDARD_PORT));
                }
            }
            try (BufferedReader fileReader = new BufferedReader(new FileReader(portFile))) {
                portNumber = Integer.valueOf(fileReader.readLine());
            }
            try{
                listener = new NetworkListener(portNumber, keyPair, calibrationPassphrase, this);
                connectButton.setText("Reconnect");
                disconnectButton.setEnabled(true);
            }catch(IOException ex){
                // A bind failure gives a port-specific message, while an error reading the file
                // goes to the no-argument failedToConnect, which also stops any multicast helper.
                failedToConnect("Connection Failed: Unable to establish a connection on port: " + portNumber + " !");
            }
        }catch(IOException ex){
            failedToConnect();
        }

        if(listener == null){
            return;
        }

        try {
            BufferedImage QRImage = generateQRCodeImage(this.IPAddress + " " + portNumber + " " + b64EncodedRSAPubKey + " " + calibrationPassphrase + " " + version + " " + computerName + " " + uniqueStationID,
                    350, 350, QR_CODE_IMAGE_PATH);
            ImageIcon imageIcon = new ImageIcon(QRImage);
            QRLabel.setIcon(imageIcon);
            QRLabel.setText("");
            ConnectionInformation.setText("Scan With DOTKey to Connect...");
        } catch (WriterException e) {
            System.out.println("Could not generate QR Code, WriterException :: " + e.getMessage());
            // Returns before the listener is started and before any multicast is sent.
            return;
        }

        // The listener starts only after the QR code is on screen.
        listener.start();

        String ipAddressStationIDVersion = IPAddress + " " + uniqueStationID + " " + version;
        byte[] ipAddressStationIDVersionBytes = ipAddressStationIDVersion.getBytes();

        // Layout is bytes 0–7 passphrase, bytes 8–11 port, then "IP stationID version" in the
        // default charset; with an 11-character IP, a 36-character UUID and "2.2", the text is 52
        // bytes and the block is 64, under the 245-byte limit of PKCS#1 padding with a 2048-bit
        // key.
        byte[] sessionInformation = new byte[CALIBRATION_PASSPHRASE_SIZE + PORT_NUMBER_SIZE + ipAddressStationIDVersionBytes.length];
        System.arraycopy(MulticastHandshakeHelper.bigEndianBytesFromLong(calibrationPassphrase), 0, sessionInformation, 0, CALIBRATION_PASSPHRASE_SIZE);
        System.arraycopy(MulticastHandshakeHelper.bigEndianBytesFromInt(portNumber), 0, sessionInformation, CALIBRATION_PASSPHRASE_SIZE, PORT_NUMBER_SIZE);
        System.arraycopy(ipAddressStationIDVersionBytes, 0, sessionInformation, CALIBRATION_PASSPHRASE_SIZE + PORT_NUMBER_SIZE, ipAddressStationIDVersionBytes.length);

        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Uses the private key, so anyone holding the public key from the QR code can decrypt
            // the block.
            cipher.init(Cipher.ENCRYPT_MODE, this.keyPair.getPrivate());
            byte[] encryptedSessionInformation = cipher.doFinal(sessionInformation);

            MulticastHandshakeHelper.createNewInstance(encryptedSessionInformation);
            MulticastHandshakeHelper.getInstance().start();
        }
        catch(Exception e){
            // Encryption or multicast errors are only printed; the listener and QR code stay
            // active.
            e.printStackTrace();
        }
    }

    @Override
    public void failedToConnect(){
        MulticastHandshakeHelper helper = MulticastHandshakeHelper.getInstance();
        if(helper != null){
            helper.finish();
        }

        failedToConnect("Attempt to connect with DOTKey device failed!");
    }

    @Override
    public void failedToConnect(String errorMessage){
        // The dialog is modal, so the display reset below happens after the user dismisses it; the
        // buttons revert even when binding left no listener to close.
        JOptionPane.showMessageDialog(this, errorMessage, "WARNING", JOptionPane.WARNING_MESSAGE);

        QRLabel.setIcon(placeholderIcon);

        if(listener != null){
            listener.close();
        }
        connectButton.setText("Connect");
        disconnectButton.setEnabled(false);
    }

    @Override
    public void setStateConnected(){
        MulticastHandshakeHelper.getInstance().finish();

        ImageIcon imageIcon = new ImageIcon(placeHolderConnected);
        QRLabel.setIcon(imageIcon);
        ConnectionInformation.setText(" ");
    }

    /**
     * Encodes the text into a QR BitMatrix of the given pixel size and converts it into a
     * black-and-white image.
     */
    private BufferedImage generateQRCodeImage(String text, int width, int height, String filePath) throws WriterException {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, width, height);

        return MatrixToImageWriter.toBufferedImage(bitMatrix);
    }

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte is masked with 0xFF so that negative values map to 0–255, and the high nibble is
     * written first; for example, {0x0A, (byte)0xFF} becomes "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads public.key as X.509 and private.key as PKCS#8 from path; an IOException, such as
     * missing files on a first run, returns null silently so the caller makes a new pair, and
     * other errors like bad key data show a dialog and also return null.
     */
    public KeyPair LoadKeyPair(String path, String algorithm) {
        try {

            File filePublicKey = new File(path + "\\public.key");
            FileInputStream fis = new FileInputStream(path + "\\public.key");
            byte[] encodedPublicKey = new byte[(int) filePublicKey.length()];
            fis.read(encodedPublicKey);
            fis.close();

            File filePrivateKey = new File(path + "\\private.key");
            fis = new FileInputStream(path + "\\private.key");
            byte[] encodedPrivateKey = new byte[(int) filePrivateKey.length()];
            fis.read(encodedPrivateKey);
            fis.close();

            KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
            PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPrivateKey);
            PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);

            return new KeyPair(publicKey, privateKey);
        } catch (IOException ex) {
            return null;
        } catch (Exception ex) {
            genericErrorMessageHandler("Error attempting to initialized encryption key pair: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Writes the encoded public and private keys in the formats that LoadKeyPair expects; on an
     * IOException it shows a dialog, and the caller keeps using the pair it has in memory.
     */
    public void SaveKeyPair(String path, KeyPair keyPair){
        try{
            PrivateKey privateKey = keyPair.getPrivate();
            PublicKey publicKey = keyPair.getPublic();

            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publicKey.getEncoded());
            FileOutputStream fos = new FileOutputStream(path + "\\public.key");
            fos.write(x509EncodedKeySpec.getEncoded());
            fos.close();

            PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
            fos = new FileOutputStream(path + "\\private.key");
            fos.write(pkcs8EncodedKeySpec.getEncoded());
            fos.close();
        }
        catch(IOException ex){
            genericErrorMessageHandler("Error attempting to save encryption key pair: " + ex.getMessage());
        }
    }

    public void genericErrorMessageHandler(String errorMessage){
        JOptionPane.showMessageDialog(this, errorMessage, "WARNING", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Checks COMPUTERNAME first, then HOSTNAME, and falls back to a fixed label.
     */
    private String getComputerName() {
        Map<String, String> env = System.getenv();
        if (env.containsKey("COMPUTERNAME"))
            return env.get("COMPUTERNAME");
        else if (env.containsKey("HOSTNAME"))
            return env.get("HOSTNAME");
        else
            return "Unknown Computer";
    }

    private boolean initConnectionConfiguration(){
        try{
            // If this fails, the method returns early and the station ID and keys stay unset.
            IPAddress = Inet4Address.getLocalHost().getHostAddress();
        }
        catch(UnknownHostException hostE){
            System.out.println("Unable to determine IP address.");
            return false;
        }

        // Keeps the name a single space-free token in the space-separated QR text.
        this.computerName = getComputerName().replaceAll(" ", "_");

        appDataDirectoryString = System.getProperty("user.home") + "\\.SoloDesktop";
        // mkdirs creates the folder if needed; the paths built from it use backslash separators.
        new File(appDataDirectoryString).mkdirs();

        File uniqueStationIDFile = new File(appDataDirectoryString + "\\solo_ID_number.txt");
        try {
            if(!uniqueStationIDFile.exists()){
                uniqueStationIDFile.createNewFile();
                try (PrintWriter printWriter = new PrintWriter(uniqueStationIDFile)) {
                    // Written only once, so later runs read the same first line and the station ID
                    // stays stable across runs.
                    printWriter.println(UUID.randomUUID().toString());
                }
            }
            try (BufferedReader fileReader = new BufferedReader(new FileReader(uniqueStationIDFile))) {
                uniqueStationID = fileReader.readLine();
            }
        }
        catch(IOException ex){
            genericErrorMessageHandler("Unable to establish unique ID for this computer: " + ex.getMessage());
            return false;
        }

        keyPair = LoadKeyPair(appDataDirectoryString, "RSA");
        if(keyPair == null){
            // Runs only when loading fails; the new pair is saved so later runs load the same key.
            RSAKeyPairGenerator.initialize(RSA_KEYSIZE);
            keyPair = RSAKeyPairGenerator.generateKeyPair();
            SaveKeyPair(appDataDirectoryString, keyPair);
        }

        return true;
    }

    @Override
    public void connectionLost() {
        connectOrReconnect();
    }
}

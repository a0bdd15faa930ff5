/*
 * The callbacks through which a NetworkListener tells the window how a pairing attempt went.
 */
public interface Receiver {
    void failedToConnect();

    void failedToConnect(String errorMessage);

    void setStateConnected();

    void connectionLost();
}

/*
 * Stand-in for the desktop program (another program, not part of this project): it only sends the
 * desktop's LAN heartbeat that MainActivity listens for, CB|836215|<port>[|<school code>[|<embedded code>]],
 * to UDP port 39518 of the host every 2 seconds until it is stopped.
 *
 * Run: java stubs/DesktopHeartbeat.java [host] [port] [school code] [embedded code]
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class DesktopHeartbeat {

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        StringBuilder msg = new StringBuilder("CB|836215|").append(args.length > 1 ? args[1] : "18090");
        for (int i = 2; i < args.length && i < 4; i++) msg.append('|').append(args[i]);
        byte[] data = msg.toString().getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            while (true) {
                try {
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), 39518));
                    System.out.println("sent " + msg + " to " + host + ":39518");
                } catch (Exception e) {
                    System.out.println("send failed: " + e);
                }
                Thread.sleep(2000);
            }
        }
    }
}

// Stand-in for the robot on the Wi-Fi: answers discovery broadcasts (UDP 7777) and commands
// (UDP 9999), joins the Wi-Fi it is given (cmd1 20, see DalmeliaService) and answers on it,
// holds the TCP link with heartbeats carrying its versions (10086) and stores files
// sent to it (8890) under a root folder. It lives on a loopback address of its own (default
// 127.0.0.2) so that it and the app can both use port 9999. Frames: see DataProcess.
// Run: java -cp target/classes standin.RobotStandIn [ip] [type] [root folder]
package standin;

import com.dalmelia.apdemo.data.DataProcess;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RobotStandIn {
    public final InetAddress address;
    public final int type;
    public final File root;
    public String name = "StandIn robot";
    public int brainVersion = 3;
    public String stm32Version = "1.0.0.1";
    /** The Wi-Fi it joined, or null. */
    public volatile String wifi;
    /** false: it answers no Wi-Fi frame, as a robot that never gets onto the Wi-Fi. */
    public volatile boolean answerWifi = true;
    private DatagramSocket discovery;
    private DatagramSocket command;
    private final List<Closeable> open = new ArrayList<>();

    public RobotStandIn(String ip, int type, File root) throws IOException {
        this.address = InetAddress.getByName(ip);
        this.type = type;
        this.root = root;
    }

    public synchronized void start() throws IOException {
        discovery = udp(new InetSocketAddress(7777));
        command = udp(new InetSocketAddress(address, 9999));
        ServerSocket link = tcp(10086);
        ServerSocket files = tcp(8890);
        thread(() -> answer(discovery));
        thread(() -> answer(command));
        thread(() -> accept(link, true));
        thread(() -> accept(files, false));
    }

    public synchronized void stop() {
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        open.clear();
    }

    private DatagramSocket udp(InetSocketAddress at) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(at);
        open.add(socket);
        return socket;
    }

    private ServerSocket tcp(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        open.add(server);
        return server;
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private byte[] frame(int cmd1, int cmd2, byte[] data) {
        return DataProcess.buildProtocol((byte) type, (byte) cmd1, (byte) cmd2, data);
    }

    /**
     * Replies from port 9999 to the sender's port 9999: A0 00 with data = the request's cmd1,
     * cmd2 and data (a discovery request, cmd1 C0, gets C0 00 and the robot's name instead);
     * A0 FF with no data when the request is no frame.
     */
    private void answer(DatagramSocket socket) {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] request = DataProcess.getFullData(Arrays.copyOf(buffer, packet.getLength()));
                byte[] reply;
                if (request == null) {
                    reply = frame(0xA0, 0xFF, null);
                } else if ((request[5] & 0xFF) == 0x20) {
                    reply = joinWifi(request);
                } else if ((request[5] & 0xFF) == 0xC0) {
                    reply = frame(0xA0, 0x00, ByteBuffer.allocate(2 + name.getBytes(StandardCharsets.UTF_8).length)
                            .put((byte) 0xC0).put((byte) 0).put(name.getBytes(StandardCharsets.UTF_8)).array());
                } else {
                    byte[] data = Arrays.copyOfRange(request, 8, request.length - 2);
                    data[0] = request[5];
                    data[1] = request[6];
                    reply = frame(0xA0, 0x00, data);
                }
                System.out.println("robot: " + packet.getAddress().getHostAddress() + " asked " + hex(request));
                if (reply != null) {
                    command.send(new DatagramPacket(reply, reply.length, packet.getAddress(), 9999));
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Data = Wi-Fi name, 00, password. A WPA password has 8 to 63 characters: then it "joins"
     * and answers A0 00, else A0 FF; data 20 00 either way. Trying takes a second.
     */
    private byte[] joinWifi(byte[] request) {
        if (!answerWifi) {
            return null;
        }
        String[] given = new String(request, 10, request.length - 12, StandardCharsets.UTF_8).split("\0", 2);
        boolean joins = given.length == 2 && given[1].length() >= 8 && given[1].length() <= 63;
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }
        wifi = joins ? given[0] : null;
        return frame(0xA0, joins ? 0x00 : 0xFF, new byte[]{0x20, 0x00});
    }

    private void accept(ServerSocket server, boolean link) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                synchronized (this) {
                    open.add(socket);
                }
                thread(() -> {
                    try {
                        if (link) {
                            holdLink(socket);
                        } else {
                            receiveFile(socket);
                        }
                    } catch (IOException e) {
                        System.out.println("robot: " + e);
                    } finally {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                });
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Heartbeat every second: cmd1 40, cmd2 00, data = brain version byte + STM32 version. The
     * app answers each; the link drops after 3 s without an answer.
     */
    private void holdLink(Socket socket) throws IOException {
        System.out.println("robot: link from " + socket.getInetAddress().getHostAddress());
        socket.setSoTimeout(3000);
        OutputStream out = socket.getOutputStream();
        thread(() -> {
            byte[] version = stm32Version.getBytes(StandardCharsets.US_ASCII);
            byte[] heartbeat = frame(0x40, 0x00, ByteBuffer.allocate(1 + version.length)
                    .put((byte) brainVersion).put(version).array());
            try {
                while (!socket.isClosed()) {
                    out.write(heartbeat);
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        });
        while (DataProcess.readFrame(socket.getInputStream()) != null) {
            // answers to heartbeats
        }
    }

    /**
     * File frames (cmd1 01): cmd2 01 start (type bytes, length int, server path), 02 chunk, 03 end.
     * Each is answered with A0 and the same cmd2; the end gets A0 03 when the length matches,
     * else A0 04. The file goes to root + server path.
     */
    private void receiveFile(Socket socket) throws IOException {
        socket.setSoTimeout(10000);
        OutputStream out = socket.getOutputStream();
        FileOutputStream file = null;
        File target = null;
        long length = 0;
        long received = 0;
        byte[] request;
        try {
            while ((request = DataProcess.readFrame(socket.getInputStream())) != null) {
                int cmd2 = request[6];
                if (cmd2 == 1) {
                    length = ByteBuffer.wrap(request, 12, 4).getInt();
                    target = new File(root, new String(request, 16, request.length - 18, StandardCharsets.UTF_8));
                    target.getParentFile().mkdirs();
                    file = new FileOutputStream(target);
                } else if (cmd2 == 2 && file != null) {
                    file.write(request, 12, request.length - 14);
                    received += request.length - 14;
                } else if (cmd2 == 3 && file != null) {
                    file.close();
                    file = null;
                    System.out.println("robot: stored " + received + " bytes in " + target);
                    cmd2 = received == length ? 3 : 4;
                }
                out.write(frame(0xA0, cmd2, new byte[]{request[10], request[11]}));
            }
        } finally {
            if (file != null) {
                file.close();
            }
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            sb.append(String.format("%02X ", bytes[i]));
        }
        return sb.toString().trim();
    }

    public static void main(String[] args) throws Exception {
        RobotStandIn robot = new RobotStandIn(args.length > 0 ? args[0] : "127.0.0.2",
                args.length > 1 ? Integer.parseInt(args[1]) : 8,
                new File(args.length > 2 ? args[2] : "target/robot"));
        robot.start();
        System.out.println("Robot stand-in (type " + robot.type + ") on " + robot.address.getHostAddress()
                + ": UDP 7777/9999, TCP 10086 (link), 8890 (files) into " + robot.root);
        Thread.currentThread().join();
    }
}

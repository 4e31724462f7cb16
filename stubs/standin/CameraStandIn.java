/*
 * Stand-in for the networked thermal camera (a device), JDK only. On one address (127.0.0.1 unless
 * --address is given) it answers SearchDevice's probe on UDP 7777 (the reply goes to the address in
 * the probe, port 8888), serves CameraControlThread's protocol on TCP 7700 and takes the Wi-Fi
 * setup wire format on TCP 34567. Its frames show a synthetic scene: a reference patch under the
 * monitor point, a face whose temperature is an option, and a natural-light picture of the same.
 * Its replies come from its own state, which the set commands change. It prints what it receives.
 *
 *   java -cp target/classes standin.CameraStandIn [--name NAME] [--serial SERIAL] [--face CELSIUS]
 *        [--reference CELSIUS] [--ssid SSID] [--scan SSID:QUALITY,...] [--address ADDRESS]
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class CameraStandIn {
    static final int PROBE_PORT = 7777, REPLY_PORT = 8888, CAMERA_PORT = 7700, SETUP_PORT = 34567;
    static final int WIDTH = 160, HEIGHT = 120;
    /** Milliseconds between frames at the high, middle and low rates. */
    static final int[] FRAME_INTERVALS = {111, 250, 1000};
    /** How long the FFC count runs after an FFC. */
    static final int FFC_MILLIS = 3000;
    static final double BACKGROUND = 24.0;

    public final String address;
    public final String serial;
    public volatile String name = "ThermalCam";
    public volatile double faceTemp = 36.5;
    public volatile double referenceTemp = 35.0;
    public volatile String ssid = "office";
    public volatile String key = "";
    public volatile boolean wps = false;
    public volatile boolean cloudPiEnabled = false;
    public volatile String cloudPiUid = "";
    public volatile String cloudPiName = "";
    public volatile int caseLepton = 1;
    public volatile int wLepton = 0;
    public volatile int uLepton = 0;
    public volatile int[] threLepton = {1700, 2000, 0, 0};
    public volatile float[][] kLepton = {{0, 1, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    public volatile int frameInterval = FRAME_INTERVALS[0];
    private final List<String> scanSsids = new ArrayList<>();
    private final List<Integer> scanQualities = new ArrayList<>();
    private volatile long ffcTime = -1;
    private int frameNumber = 0;
    private final byte[] naturalJpeg;
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private ServerSocket cameraServer;

    public CameraStandIn(String... args) throws IOException {
        String address = "127.0.0.1", serial = "TC-0001", scan = "office:60,lab:45";
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--name": name = value; break;
                case "--serial": serial = value; break;
                case "--face": faceTemp = Double.parseDouble(value); break;
                case "--reference": referenceTemp = Double.parseDouble(value); break;
                case "--ssid": ssid = value; break;
                case "--scan": scan = value; break;
                case "--address": address = value; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        this.address = address;
        this.serial = serial;
        for (String entry : scan.split(",")) {
            String[] parts = entry.split(":");
            scanSsids.add(parts[0]);
            scanQualities.add(Integer.parseInt(parts[1]));
        }
        naturalJpeg = naturalImage();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        CameraStandIn camera = new CameraStandIn(args).start();
        System.out.println("Camera stand-in " + camera.serial + " (" + camera.name + ") on " + camera.address
                + ": probe UDP " + PROBE_PORT + ", camera TCP " + CAMERA_PORT + ", Wi-Fi setup TCP " + SETUP_PORT);
        Thread.currentThread().join();
    }

    public CameraStandIn start() throws IOException {
        InetAddress bind = InetAddress.getByName(address);
        DatagramSocket probe = new DatagramSocket(null);
        probe.setReuseAddress(true);
        probe.bind(new InetSocketAddress(bind, PROBE_PORT));
        open.add(probe);
        final ServerSocket camera = cameraServer = server(bind, CAMERA_PORT);
        final ServerSocket setup = server(bind, SETUP_PORT);
        background(() -> answerProbes(probe));
        background(() -> {
            while (true) {
                Socket client = camera.accept();
                clients.add(client);
                background(() -> serve(client));
            }
        });
        background(() -> {
            while (true) {
                try (Socket client = setup.accept()) {
                    takeWifiSetup(new DataInputStream(client.getInputStream()));
                }
            }
        });
        return this;
    }

    /** Ends every camera connection, as a camera that drops off the network; new ones are taken. */
    public void dropConnections() {
        for (Socket client : clients) {
            closeQuietly(client);
        }
    }

    /** Still answers the search, but takes no new camera connection, as a camera whose server is down. */
    public void refuseConnections() {
        closeQuietly(cameraServer);
    }

    public void stop() {
        for (Closeable c : open) {
            closeQuietly(c);
        }
        dropConnections();
    }

    private interface Task {
        void run() throws IOException;
    }

    private void background(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                System.out.println("camera: " + e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private ServerSocket server(InetAddress bind, int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(bind, port));
        open.add(server);
        return server;
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private static void print(String what) {
        System.out.println("camera: received " + what);
    }

    /** The probe holds the searcher's address; the reply: 16 bytes of address, connection type, then name and serial, each after a length byte. */
    private void answerProbes(DatagramSocket probe) throws IOException {
        byte[] buffer = new byte[64];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            probe.receive(packet);
            String searcher = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).trim();
            print("search probe from " + searcher);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.write(Arrays.copyOf(address.getBytes(StandardCharsets.US_ASCII), 16));
            reply.write(0);
            for (String text : new String[]{name, serial}) {
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                reply.write(bytes.length);
                reply.write(bytes);
            }
            byte[] data = reply.toByteArray();
            probe.send(new DatagramPacket(data, data.length, InetAddress.getByName(searcher), REPLY_PORT));
        }
    }

    /** The Wi-Fi setup wire format: a WPS flag byte; without WPS, SSID and key each after a length byte. */
    private void takeWifiSetup(DataInputStream in) throws IOException {
        boolean useWps = in.readByte() == 1;
        if (!useWps) {
            byte[] newSsid = new byte[in.readUnsignedByte()];
            in.readFully(newSsid);
            byte[] newKey = new byte[in.readUnsignedByte()];
            in.readFully(newKey);
            ssid = new String(newSsid, StandardCharsets.ISO_8859_1);
            key = new String(newKey, StandardCharsets.ISO_8859_1);
        }
        wps = useWps;
        print("Wi-Fi setup: " + (useWps ? "WPS" : "SSID " + ssid + ", key of " + key.length() + " characters"));
    }

    private void serve(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
        try {
            if (in.readByte() != 'H') {
                throw new IOException("no hello");
            }
            boolean frames = in.readBoolean();
            print("connection, " + (frames ? "frames and commands" : "commands"));
            if (frames) {
                background(() -> sendFrames(client, out));
            }
            while (true) {
                command(in.readByte(), in, out);
            }
        } finally {
            clients.remove(client);
            closeQuietly(client);
        }
    }

    private void command(int code, DataInputStream in, DataOutputStream out) throws IOException {
        switch (code) {
            case 'F':
                ffcTime = System.currentTimeMillis();
                print("FFC");
                break;
            case 'K':
                int newCase = in.readInt();
                int[] thre = new int[4];
                for (int i = 0; i < 4; i++) {
                    thre[i] = in.readInt();
                }
                float[][] k = new float[5][3];
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < 3; j++) {
                        k[i][j] = in.readFloat();
                    }
                }
                caseLepton = newCase;
                threLepton = thre;
                kLepton = k;
                print("K Lepton: case " + newCase + ", thresholds " + Arrays.toString(thre) + ", K " + Arrays.deepToString(k));
                break;
            case 'W':
                wLepton = in.readInt();
                print("W Lepton " + wLepton);
                break;
            case 'U':
                uLepton = in.readInt();
                print("U Lepton " + uLepton);
                break;
            case 'R':
                frameInterval = FRAME_INTERVALS[in.readByte()];
                print("frame interval " + frameInterval + " ms");
                break;
            case 'N':
                name = in.readUTF();
                print("name " + name);
                break;
            case 'I':
                boolean useWps = in.readBoolean();
                String newSsid = in.readUTF();
                String newKey = in.readUTF();
                if (!useWps) {
                    ssid = newSsid;
                    key = newKey;
                }
                wps = useWps;
                print("Wi-Fi settings: " + (useWps ? "WPS" : "SSID " + newSsid));
                break;
            case 'C':
                cloudPiUid = in.readUTF();
                cloudPiName = in.readUTF();
                cloudPiEnabled = true;
                print("CloudPi " + cloudPiUid + " " + cloudPiName);
                break;
            case 'V':
            case 'T':
            case 'P':
                print("request '" + (char) code + "'");
                break;
            default:
                reply(code, out);
        }
    }

    private void reply(int code, DataOutputStream out) throws IOException {
        synchronized (out) {
            switch (code) {
                case 'n':
                    print("name request");
                    out.writeByte('n');
                    out.writeUTF(name);
                    break;
                case 'S':
                    print("Wi-Fi scan request");
                    out.writeByte('S');
                    out.writeInt(scanSsids.size());
                    for (int i = 0; i < scanSsids.size(); i++) {
                        out.writeUTF(scanSsids.get(i));
                        out.writeInt(scanQualities.get(i));
                    }
                    break;
                case 'c':
                    print("CloudPi request");
                    out.writeByte('c');
                    out.writeBoolean(cloudPiEnabled);
                    out.writeUTF(cloudPiUid);
                    break;
                case 's':
                    print("SSID request");
                    out.writeByte('s');
                    out.writeUTF(ssid);
                    break;
                default:
                    throw new IOException("Unknown command " + code);
            }
            out.flush();
        }
    }

    private void sendFrames(Socket client, DataOutputStream out) throws IOException {
        while (!client.isClosed()) {
            synchronized (out) {
                writeFrame(out);
                out.flush();
            }
            try {
                Thread.sleep(frameInterval);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void writeFrame(DataOutputStream out) throws IOException {
        long sinceFfc = System.currentTimeMillis() - ffcTime;
        int ffcCount = ffcTime >= 0 && sinceFfc < FFC_MILLIS ? (int) (sinceFfc / frameInterval) + 1 : 0;
        float[][] k = kLepton;
        int[] thre = threLepton;
        out.writeByte('f');
        for (int value : new int[]{++frameNumber, kelvin(30.0), kelvin(30.0), (int) Math.round(referenceTemp * 100),
                ffcCount, uLepton, wLepton, caseLepton, 0, 0, 0, 0}) {
            out.writeInt(value);
        }
        out.writeBoolean(false);
        for (double value : new double[]{0, 1, 0, 0}) {
            out.writeDouble(value);
        }
        out.write(Arrays.copyOf(serial.getBytes(StandardCharsets.US_ASCII), 16));
        for (int value : thre) {
            out.writeInt(value);
        }
        for (float[] row : k) {
            for (float value : row) {
                out.writeFloat(value);
            }
        }
        out.writeInt(1);
        out.writeInt(0);
        out.writeInt(WIDTH);
        out.writeInt(HEIGHT);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                out.writeShort(kelvin(sceneTemp(x, y)));
            }
        }
        out.writeInt(naturalJpeg.length);
        out.write(naturalJpeg);
    }

    /** The reference patch covers the monitor point, raw (3, 3); the face is an ellipse in the middle. */
    private double sceneTemp(int x, int y) {
        if (x < 8 && y < 8) {
            return referenceTemp;
        }
        double dx = (x - 80) / 28.0, dy = (y - 66) / 36.0;
        return dx * dx + dy * dy <= 1 ? faceTemp : BACKGROUND;
    }

    private static int kelvin(double celsius) {
        return (int) Math.round(celsius * 100) + 27315;
    }

    private static byte[] naturalImage() throws IOException {
        BufferedImage image = new BufferedImage(WIDTH * 2, HEIGHT * 2, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x60, 0x70, 0x80));
        g.fillRect(0, 0, WIDTH * 2, HEIGHT * 2);
        g.setColor(new Color(0x30, 0x30, 0x30));
        g.fillRect(0, 0, 16, 16);
        g.setColor(new Color(0xE0, 0xB0, 0x90));
        g.fillOval(160 - 56, 132 - 72, 112, 144);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }
}

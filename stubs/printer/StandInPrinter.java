// Stand-in for a LAN receipt printer (a device these machines lack). It speaks the protocol that the
// library's LAN code expects: UDP 22222 discovery replies, TCP 9100 data and 9101 status, the ETB
// counter, replies wrapped in extended status frames, and input-device (barcode) data. It records
// what it printed. Run it inside the network namespace that stubs/netns.sh makes:
//   java stubs/printer/StandInPrinter.java --ip 10.77.0.2 --record /tmp/printed.bin [--control 9200] ...
// (--model and --firmware name the model; --statusOn9100 true answers ESC ACK SOH on 9100, as models that
// report their status there expect; --devicePort 9102 is the data channel of the same printer as a Bluetooth or
// USB printer: replies unwrapped, each ESC ACK SOH answered in band)
// Its state comes from the command line and from text lines sent to its control port:
//   set paperEmpty|paperNearEmpty|coverOpen|drawerOpen|error|inputDevice|display true|false
//   scan <text>      (a barcode read, handed to the next input-device poll)
//   opt <name> <value> (a command-line option, e.g. opt model MCL32CI (STR-001))
// (--config is the configuration it starts with: the factory area answers it, the user area the current one)
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;

public class StandInPrinter {
    static final Map<String, String> opt = new HashMap<>();
    static final Map<String, Boolean> state = Collections.synchronizedMap(new HashMap<>());
    static final Queue<byte[]> scans = new ConcurrentLinkedQueue<>();
    static final List<int[]> jobs = Collections.synchronizedList(new ArrayList<>());
    static final Map<Integer, String> jobInfo = Collections.synchronizedMap(new HashMap<>());
    static volatile int etb = 0;
    /** The host writes one NUL on 9100 after each status query on 9101: not print data. */
    static final java.util.concurrent.atomic.AtomicInteger statusNuls = new java.util.concurrent.atomic.AtomicInteger();
    static volatile String config;
    /** The configuration the printer started with: what its factory area ('$') answers. */
    static String startConfig;
    static OutputStream record;

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        for (String k : new String[] {"paperEmpty", "paperNearEmpty", "coverOpen", "drawerOpen", "error"})
            state.put(k, Boolean.parseBoolean(opt.getOrDefault(k, "false")));
        state.put("inputDevice", Boolean.parseBoolean(opt.getOrDefault("inputDevice", "true")));
        state.put("display", Boolean.parseBoolean(opt.getOrDefault("display", "true")));
        config = startConfig = opt.getOrDefault("config", "{}");
        record = new FileOutputStream(opt.getOrDefault("record", "printed.bin"), true);
        if (opt.containsKey("scan")) scans.add(opt.get("scan").getBytes(StandardCharsets.UTF_8));
        thread(StandInPrinter::discovery);
        ServerSocket data = new ServerSocket(9100), status = new ServerSocket(9101);
        thread(() -> accept(status, StandInPrinter::statusConnection));
        if (opt.containsKey("devicePort")) {
            ServerSocket device = new ServerSocket(Integer.parseInt(opt.get("devicePort")));
            thread(() -> accept(device, s -> dataConnection(s, false)));
        }
        if (opt.containsKey("control")) {
            ServerSocket control = new ServerSocket(Integer.parseInt(opt.get("control")));
            thread(() -> accept(control, StandInPrinter::controlConnection));
        }
        log("ready on " + opt.get("ip"));
        accept(data, s -> dataConnection(s, true));
    }

    interface Job { void run() throws Exception; }
    interface Conn { void run(Socket s) throws Exception; }

    static void thread(Job job) {
        Thread t = new Thread(() -> { try { job.run(); } catch (Exception e) { log("error: " + e); } });
        t.setDaemon(true);
        t.start();
    }

    static void accept(ServerSocket server, Conn conn) throws IOException {
        while (true) {
            Socket s = server.accept();
            thread(() -> { try (s) { conn.run(s); } });
        }
    }

    static void log(String line) { System.out.println("[printer] " + line); System.out.flush(); }

    static boolean on(String k) { return Boolean.TRUE.equals(state.get(k)); }

    // ---- discovery (UDP 22222) ----
    static void discovery() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(22222)) {
            byte[] buf = new byte[1024];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                if (new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII).startsWith("STR_BCAST")) {
                    byte[] reply = discoveryReply();
                    socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            }
        }
    }

    static byte[] discoveryReply() throws Exception {
        byte[] r = new byte[500];
        put(r, 0, "STR_BCAST");
        put(r, 16, "RS1.0.0");
        be16(r, 24, 500);
        int basic = 34, flag = 116, network = 138, extended = 300;
        be16(r, 26, basic); be16(r, 28, flag); be16(r, 30, network); be16(r, 32, extended);
        be16(r, basic, 82);
        put(r, basic + 2, opt.getOrDefault("name", "STAND-IN"));
        put(r, basic + 18, "1.0");
        put(r, basic + 42, "04");
        String[] mac = opt.getOrDefault("mac", "00:11:62:00:00:01").split("[:-]");
        for (int i = 0; i < 6; i++) r[basic + 44 + i] = (byte) Integer.parseInt(mac[i], 16);
        ip(r, basic + 54, opt.get("ip"));
        put(r, basic + 58, "STATIC");
        ip(r, basic + 74, opt.getOrDefault("mask", "255.255.255.0"));
        ip(r, basic + 78, opt.getOrDefault("gateway", "0.0.0.0"));
        be16(r, flag, 22);
        put(r, flag + 2, "01");
        be16(r, network, 162);
        put(r, network + 2, "STAR");
        put(r, network + 66, opt.getOrDefault("model", "MCP31C (STR-001)"));
        be16(r, extended, 200);
        put(r, extended + 2, "stand-in");
        put(r, extended + 104, opt.getOrDefault("nameDetail", "MCP31C"));
        put(r, extended + 168, opt.getOrDefault("serial", "0000000001"));
        return r;
    }

    static void put(byte[] r, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, r, at, b.length);
    }

    static void be16(byte[] r, int at, int v) { r[at] = (byte) (v >> 8); r[at + 1] = (byte) v; }

    static void ip(byte[] r, int at, String address) throws Exception {
        System.arraycopy(InetAddress.getByName(address).getAddress(), 0, r, at, 4);
    }

    // ---- status (TCP 9101: one request, one frame, then EOF) ----
    static void statusConnection(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        if (in.read() < 0) return;
        s.getOutputStream().write(statusFrame(false));
        s.getOutputStream().flush();
        statusNuls.incrementAndGet();
        while (in.read(new byte[256]) >= 0) { }
    }

    /** A 9-byte status frame; with extension, bit 0x80 of byte 1 says an extension follows. */
    static byte[] statusFrame(boolean extension) {
        byte[] f = new byte[9];
        f[0] = 0x23;
        f[1] = (byte) (extension ? 0x80 : 0);
        boolean empty = on("paperEmpty");
        f[2] = (byte) ((on("coverOpen") ? 0x20 : 0) | (on("error") || empty || on("coverOpen") ? 0x08 : 0)
                | (on("drawerOpen") ? 0x04 : 0));
        f[5] = (byte) ((empty ? 0x08 : 0) | (empty || on("paperNearEmpty") ? 0x04 : 0));
        f[7] = (byte) (((etb & 0x18) << 2) | ((etb & 0x07) << 1));
        return f;
    }

    /** Wraps a reply payload in an extended status frame, as every reply on 9100 is (not on the device port). */
    static byte[] wrap(byte[] payload) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(statusFrame(true));
        int n = payload.length;
        o.writeBytes(new byte[] {(byte) ((n + 5) >> 8), (byte) (n + 5), 0, ':', 'B', (byte) (n >> 8), (byte) n});
        o.writeBytes(payload);
        return o.toByteArray();
    }

    // ---- control port ----
    static void controlConnection(Socket s) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" ", 3);
            if (w[0].equals("set") && w.length == 3 && state.containsKey(w[1])) {
                state.put(w[1], Boolean.parseBoolean(w[2]));
                out.println("ok");
            } else if (w[0].equals("opt") && w.length == 3) {
                opt.put(w[1], w[2]);
                out.println("ok");
            } else if (w[0].equals("scan") && w.length > 1) {
                scans.add(line.trim().substring(5).getBytes(StandardCharsets.UTF_8));
                out.println("ok");
            } else {
                out.println("error: unknown command");
            }
            log("control: " + line);
        }
    }

    // ---- data (TCP 9100) ----
    static final byte[][] IGNORED = {
        {0x1b, 0x1e, 'a', 0}, {0x1b, 0x1d, 3, 4, 0, 0}, {0x1b, 0x1d, 3, 3, 0, 0}, {0x1b, '*', 'r', 'B'},
        {0x10, 4, 4} // the ESC/POS status read that Bluetooth detection probes with: a Star printer answers none
    };
    static final byte[] STATUS_BACK = {0x1b, 6, 1};
    static final byte[][] DEVICE = {{0x1b, 0x1e, 'B'}, {0x1b, 0x1d, 'B'}};
    static final byte[] RESET = {0x1b, 0x1e, 'E', 0};
    static final byte[] ETB_END = {0x17, 0x1b, 0x1d, 3, 4, 0, 0};
    static final byte[] FIRMWARE = {0x1b, '#', '*', '\n', 0};

    /** The replies to one read of a data connection; on the LAN one each is wrapped in a status frame. */
    static class Reply extends ByteArrayOutputStream {
        final boolean lan;
        Reply(boolean lan) { this.lan = lan; }
        void answer(byte[] payload) { writeBytes(lan ? wrap(payload) : payload); }
    }

    static void dataConnection(Socket s, boolean lan) throws Exception {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        byte[] buf = new byte[0], chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) >= 0; ) {
            byte[] all = Arrays.copyOf(buf, buf.length + n);
            System.arraycopy(chunk, 0, all, buf.length, n);
            Reply reply = new Reply(lan);
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            int used = process(all, reply, printed);
            buf = Arrays.copyOfRange(all, used, all.length);
            if (printed.size() > 0) {
                record.write(printed.toByteArray());
                record.flush();
            }
            if (reply.size() > 0) {
                out.write(reply.toByteArray());
                out.flush();
            }
        }
        record.write(buf);
        record.flush();
    }

    /** Reads commands from b; returns how many bytes were used (the rest waits for more data). */
    static int process(byte[] b, Reply reply, ByteArrayOutputStream printed) {
        int i = 0;
        scan:
        while (i < b.length) {
            int m;
            for (byte[] p : IGNORED) {
                if ((m = match(b, i, p)) < 0) return i;
                if (m > 0) { i += m; continue scan; }
            }
            if ((m = match(b, i, STATUS_BACK)) < 0) return i;
            if (m > 0) {
                if (!reply.lan || Boolean.parseBoolean(opt.get("statusOn9100"))) reply.writeBytes(statusFrame(false));
                i += m;
                continue;
            }
            if ((m = match(b, i, RESET)) < 0) return i;
            if (m > 0) { etb = 0; i += m; continue; }
            if ((m = match(b, i, ETB_END)) < 0) return i;
            if (m > 0) { etb++; i++; continue; }
            if ((m = match(b, i, FIRMWARE)) < 0) return i;
            if (m > 0) {
                String version = opt.getOrDefault("firmware", "mC-Print3Ver5.1");
                reply.answer(concat(new byte[] {0x1b, '#', '*', ','}, ascii(version), new byte[] {'\n', 0}));
                i += m;
                continue;
            }
            if ((m = match(b, i, new byte[] {0x1b, 0x1d, ')'})) < 0) return i;
            if (m > 0) {
                int used = extended(b, i, reply);
                if (used < 0) return i;
                i += used;
                continue;
            }
            for (byte[] p : DEVICE) {
                if ((m = match(b, i, p)) < 0 || (m > 0 && b.length < i + 4)) return i;
                if (m > 0) {
                    reply.answer(device(Arrays.copyOfRange(b, i, i + 4)));
                    i += 4;
                    continue scan;
                }
            }
            if (b[i] == 0x07 || b[i] == 0x1a) {
                state.put("drawerOpen", true);
                log("drawer opened");
            }
            if (reply.lan && b[i] == 0 && statusNuls.getAndUpdate(k -> Math.max(k - 1, 0)) > 0) {
                i++;
                continue;
            }
            if ((m = match(b, i, new byte[] {0x1b, 0x07})) < 0 || (m > 0 && b.length < i + 4)) return i;
            int size = m > 0 ? 4 : 1; // ESC BEL n1 n2 sets the drawer's pulse; BEL or SUB opens it
            printed.write(b, i, size);
            i += size;
        }
        return i;
    }

    /** The length of p if b holds it at i, 0 if not, -1 if b ends inside a prefix of p. */
    static int match(byte[] b, int i, byte[] p) {
        for (int k = 0; k < p.length; k++) {
            if (i + k >= b.length) return -1;
            if (b[i + k] != p[k]) return 0;
        }
        return p.length;
    }

    /** Answers an input-device or display query: the header echoed, then its flags or data. */
    static byte[] device(byte[] header) {
        if (header[1] == 0x1d) {
            byte[] data = scans.poll();
            if (data == null) data = new byte[0];
            else log("scanned " + new String(data, StandardCharsets.UTF_8));
            return concat(header, new byte[] {(byte) data.length, (byte) (data.length >> 8)}, data);
        }
        boolean connected = header[3] == 'A' ? on("display") : on("inputDevice");
        return concat(header, new byte[] {(byte) (connected ? 3 : 0)});
    }

    /** ESC GS ')' fn ...: spool jobs, configuration, device information. -1 while incomplete. */
    static int extended(byte[] b, int i, Reply reply) {
        if (b.length < i + 4) return -1;
        int fn = b[i + 3] & 0xff;
        if (fn == 'I') {
            if (b.length < i + 7) return -1;
            String info = "LaNmA=" + opt.getOrDefault("mac", "00:11:62:00:00:01")
                    + ",PrSrN=" + opt.getOrDefault("serial", "0000000001");
            reply.answer(concat(Arrays.copyOfRange(b, i, i + 7), ascii(info), new byte[] {'\n', 0}));
            return 7;
        }
        if (b.length < i + 8) return -1;
        int len = le(b, i + 4, 4);
        if (b.length < i + 8 + len) return -1;
        byte[] body = Arrays.copyOfRange(b, i + 8, i + 8 + len);
        byte[] head = {0x1b, 0x1d, ')', (byte) fn};
        if (fn == 0x20) reply.answer(concat(head, spool(body)));
        else if (fn == '#' && body[0] == '0') {
            String text = new String(body, 1, body.length - 1, StandardCharsets.UTF_8).trim();
            boolean valid = text.startsWith("{") && text.endsWith("}");
            if (valid) config = text;
            log("configuration " + (valid ? "applied" : "rejected"));
            reply.answer(concat(head, withLength(new byte[] {'0', (byte) (valid ? 0 : 1), (byte) (valid ? 0 : 5)})));
        } else {
            String area = fn == '$' ? startConfig : config;
            reply.answer(concat(head, withLength(concat(new byte[] {'1'}, area.getBytes(StandardCharsets.UTF_8)))));
        }
        return 8 + len;
    }

    static byte[] spool(byte[] body) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (body[0] == '0') {
            int jsonLen = le(body, 4, 2);
            int id = jobs.size() + 1;
            jobs.add(new int[] {id, 6});
            jobInfo.put(id, new String(body, 6, jsonLen, StandardCharsets.UTF_8));
            try {
                record.write(body, 6 + jsonLen, body.length - 6 - jsonLen);
                record.flush();
            } catch (IOException e) {
                log("record: " + e);
            }
            log("spool job " + id + " printed");
            o.writeBytes(new byte[] {'0', (byte) id, (byte) (id >> 8), 0, 0});
        } else if (body[0] == '1') {
            int id = le(body, 1, 2);
            o.writeBytes(new byte[] {'1', (byte) id, (byte) (id >> 8)});
            if (id < 1 || id > jobs.size()) o.write(1);
            else { o.write(0); o.writeBytes(jobEntry(id, false)); }
        } else {
            o.writeBytes(new byte[] {'2', (byte) jobs.size(), (byte) (jobs.size() >> 8), 0});
            for (int[] job : jobs) o.writeBytes(jobEntry(job[0], true));
        }
        return withLength(o.toByteArray());
    }

    static byte[] jobEntry(int id, boolean withId) {
        byte[] json = jobInfo.get(id).getBytes(StandardCharsets.UTF_8);
        byte[] fields = {(byte) jobs.get(id - 1)[1], 0, 0, 0, 0, 4, 0, 0, 0, (byte) json.length, (byte) (json.length >> 8)};
        return concat(withId ? new byte[] {(byte) id, (byte) (id >> 8)} : new byte[0], fields, json);
    }

    static byte[] withLength(byte[] payload) {
        int n = payload.length;
        return concat(new byte[] {(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)}, payload);
    }

    static int le(byte[] b, int at, int size) {
        int v = 0;
        for (int k = size - 1; k >= 0; k--) v = (v << 8) | (b[at + k] & 0xff);
        return v;
    }

    static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.writeBytes(p);
        return o.toByteArray();
    }
}

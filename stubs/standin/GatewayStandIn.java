// Stands for the home gateway ("master device") and its slave devices, for runs and tests: a plain
// UDP device on <ip>:40000 (127.0.0.2 by default) that answers discovery on 127.0.0.2:48899 and
// every frame the app sends, keeps the values set on it and sends heartbeats and reports on request.
// Answers, heartbeats and reports go to the broadcast address 127.255.255.255:40000, so every
// socket that the app binds on port 40000 gets them.
package standin;

import com.dorlebex.smarthome.bean.ProtocolBodyInfo;
import com.dorlebex.smarthome.bean.ProtocolHeadInfo;
import com.dorlebex.smarthome.bean.ProtocolPackage;
import com.dorlebex.smarthome.bean.ProtocolParse;
import com.dorlebex.smarthome.util.ByteDeal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The gateway on the wire: {@code 7E | UID reversed | dev | cmd | commFlag | reply | bodyLen |
 * objects | CRC | 7F}, built and read with the app's own ProtocolPackage and ProtocolParse. Each
 * instance has its own IP, UID, MAC and slaves (1 infrared transmitter, 2 baby watch, 3 socket,
 * 4 LED light). Values are kept per device number and object id as the content goes on the wire.
 */
public class GatewayStandIn {

    public static final String DEFAULT_IP = "127.0.0.2";
    public static final String DEFAULT_UID = "0102030405060708090A0B0C";
    public static final String MOD_VER = "V2.0.1";
    public static final String SOFT_VER = "V1.0.2";
    public static final String SLAVE_SOFT_VER = "V1.1.0";
    /** Upgrade block length handed out on the breakpoint query. */
    public static final int BLOCK_LEN = 1024;

    private static final int PORT = 40000;
    private static final int DISCOVERY_PORT = 48899;
    private static final String BROADCAST_IP = "127.255.255.255";

    private static final List<GatewayStandIn> running = new ArrayList<GatewayStandIn>();
    private static GatewayStandIn defaultInstance;
    private static DatagramSocket discoverySocket;

    private final String ip;
    private final String uid;
    private final String mac;
    private final Map<Integer, Integer> slaves = new LinkedHashMap<Integer, Integer>();
    private final Map<Integer, Map<String, String>> values = new HashMap<Integer, Map<String, String>>();
    private final TreeMap<Integer, List<Integer>> groups = new TreeMap<Integer, List<Integer>>();
    private final TreeMap<Integer, String> linkages = new TreeMap<Integer, String>();
    private final TreeMap<Integer, byte[]> blocks = new TreeMap<Integer, byte[]>();
    private final List<String> received = new ArrayList<String>();
    private final List<String> sentCodes = new ArrayList<String>();
    private final List<String> learnedCodes = new ArrayList<String>();
    private String fileFlag = "";
    private byte[] uploaded = new byte[0];
    private int learnCount = 0;
    // Own frames use comm flags above the app's range (0..60000), so they never match an app request.
    private int reportFlag = 60000;
    private volatile boolean silent = false;
    private DatagramSocket socket;

    /** A gateway on {@code ip} (in 127.0.0.0/8) with the 12-byte hex {@code uid}; call listen() to start it. */
    public GatewayStandIn(String ip, String uid) {
        this.ip = ip;
        this.uid = uid.toUpperCase();
        byte[] a = addr(ip);
        this.mac = String.format("ACCF23%02X%02X%02X", a[1] & 0xFF, a[2] & 0xFF, a[3] & 0xFF);
        slaves.put(1, 0x01);
        slaves.put(2, 0x03);
        slaves.put(3, 0x06);
        slaves.put(4, 0x07);
    }

    /** Starts the default gateway on 127.0.0.2 once per JVM and returns it. */
    public static GatewayStandIn start() {
        synchronized (GatewayStandIn.class) {
            if (defaultInstance == null) {
                defaultInstance = new GatewayStandIn(DEFAULT_IP, DEFAULT_UID).listen();
            }
            return defaultInstance;
        }
    }

    /** The running gateway with this UID, or null. */
    public static GatewayStandIn forUid(String uid) {
        synchronized (GatewayStandIn.class) {
            for (GatewayStandIn g : running) {
                if (g.uid.equalsIgnoreCase(uid)) {
                    return g;
                }
            }
            return null;
        }
    }

    /** Binds {@code ip:40000} (and, for the first one started, the discovery port) and starts answering. */
    public GatewayStandIn listen() {
        synchronized (GatewayStandIn.class) {
            try {
                socket = bind(ip, PORT);
                if (discoverySocket == null) {
                    discoverySocket = bind(DEFAULT_IP, DISCOVERY_PORT);
                    daemon("gateway-discovery", new Runnable() {
                        public void run() {
                            discoveryLoop(discoverySocket);
                        }
                    });
                }
            } catch (IOException e) {
                throw new IllegalStateException("gateway stand-in cannot bind " + ip, e);
            }
            running.add(this);
            final DatagramSocket s = socket;
            daemon("gateway-" + ip, new Runnable() {
                public void run() {
                    frameLoop(s);
                }
            });
            return this;
        }
    }

    /** Stops a gateway started with listen() (not the default one). */
    public void stop() {
        synchronized (GatewayStandIn.class) {
            running.remove(this);
            if (socket != null) {
                socket.close();
                socket = null;
            }
        }
    }

    /** The reply to one request frame, or null when none is due (bad frame, an ack, or silent). */
    public synchronized byte[] answer(byte[] frame) {
        if (frame == null || frame.length < 23 || frame[0] != 0x7E || frame[frame.length - 1] != 0x7F) {
            return null;
        }
        received.add(ByteDeal.byteTobyteString(frame, false));
        if (silent) {
            return null;
        }
        // The body is frame[20..len-3], whatever the header's length says.
        byte[] f = frame.clone();
        int bodyLen = f.length - 23;
        f[18] = (byte) bodyLen;
        f[19] = (byte) (bodyLen >> 8);
        ProtocolParse parse = new ProtocolParse(f);
        if (parse.getReplyFlag() != 0xFF) {
            return null;
        }
        int dev = parse.getDeviceFlag();
        int cmd = parse.getCommandFlag();
        boolean aType = cmd == 0x01 || cmd == 0x02 || cmd == 0x03;
        List<ProtocolBodyInfo> in = parse.getObjectList(aType);
        for (ProtocolBodyInfo o : in) {
            String id = id(o);
            if (aType && o.getObjectContent().length() > 0
                    && (id.equals("0100") || id.equals("0400") || id.equals("0500"))) {
                o.setObjectContent(ByteDeal.byteStringInvert(o.getObjectContent()));
            }
        }
        List<ProtocolBodyInfo> out = new ArrayList<ProtocolBodyInfo>();
        int reply;
        switch (cmd) {
            case 0x01: // alarm confirm from the app
                out.addAll(in);
                reply = 0;
                break;
            case 0x02:
                for (ProtocolBodyInfo o : in) {
                    out.add(obj(id(o), current(dev, id(o), o.getObjectContent()), true));
                }
                reply = 0;
                break;
            case 0x03:
                reply = set(dev, in, out);
                break;
            case 0x04:
                reply = dev == 0 ? addSecurityDevice(in, out) : pair(dev, in, out);
                break;
            case 0xA1:
                reply = remoteControl(in, out);
                break;
            case 0xA2:
                reply = upgradeParams(in, out);
                break;
            case 0xA3:
                reply = fileTransfer(in, out);
                break;
            case 0xF2:
                reply = queryLinkage(in, out);
                break;
            case 0xF3:
                reply = setLinkage(in, out);
                break;
            default:
                out.addAll(in);
                reply = 4; // unsupported operation
                break;
        }
        return frame(dev, cmd, parse.getCommFlag(), reply, out, aType);
    }

    /** Broadcasts a heartbeat (command 01, ReportType 00) to the app; returns the frame hex. */
    public String sendHeartbeat() {
        List<ProtocolBodyInfo> objs = new ArrayList<ProtocolBodyInfo>();
        objs.add(obj("1301", "00", true));
        return broadcast(objs);
    }

    /**
     * Broadcasts a report (command 01, reply FF) of type 2..6; a negative number or null leaves
     * that object out. alarmTime is 14 digits YYYYMMDDhhmmss, protect "01"/"00". Returns the frame hex.
     */
    public String sendReport(int reportType, int deviceType, int deviceNum, String alarmTime,
                             String protect, int updateResult) {
        List<ProtocolBodyInfo> objs = new ArrayList<ProtocolBodyInfo>();
        objs.add(obj("1301", String.format("%02X", reportType), true));
        if (deviceType >= 0) {
            objs.add(obj("0101", String.format("%02X", deviceType), true));
        }
        if (deviceNum >= 0) {
            objs.add(obj("0201", String.format("%02X", deviceNum), true));
        }
        if (alarmTime != null) {
            objs.add(obj("0502", alarmTime, true));
        }
        if (protect != null) {
            objs.add(obj("1101", protect, true));
            synchronized (this) {
                store(0).put("1101", protect);
            }
        }
        if (updateResult >= 0) {
            objs.add(obj("0504", String.format("%02X", updateResult), true));
        }
        return broadcast(objs);
    }

    /** Frames received (hex, in order), over UDP or through answer(). */
    public synchronized List<String> received() {
        return new ArrayList<String>(received);
    }

    /** Forgets the received frames. */
    public synchronized void clearReceived() {
        received.clear();
    }

    /** The content (hex, as on the wire) a query of this object on this device returns; null if unknown and never set. */
    public synchronized String value(int deviceNum, String objectIdHex) {
        return current(deviceNum, objectIdHex.toUpperCase(), null);
    }

    /** The file bytes received by the upgrade transfer (the one in progress, else the last finished one). */
    public synchronized byte[] uploadedFile() {
        return blocks.isEmpty() ? uploaded.clone() : assemble();
    }

    /** Codes the app told it to send (A1 CommandType 00), in order. */
    public synchronized List<String> sentCodes() {
        return new ArrayList<String>(sentCodes);
    }

    /** Codes it answered learn requests with (A1 CommandType 01), in order. */
    public synchronized List<String> learnedCodes() {
        return new ArrayList<String>(learnedCodes);
    }

    /** When silent it answers nothing (frames and discovery) but still records what it receives. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Its UID (12 bytes hex, as the app shows and stores it). */
    public String uid() {
        return uid;
    }

    /** Its IP, the address discovery reports and replies come from. */
    public String ip() {
        return ip;
    }

    /** Its STA MAC (hex), the one discovery reports. */
    public String mac() {
        return mac;
    }

    /** The slave device numbers, in order. */
    public int[] slaveNumbers() {
        int[] res = new int[slaves.size()];
        int i = 0;
        for (int n : slaves.keySet()) {
            res[i++] = n;
        }
        return res;
    }

    /** The device type of a slave (bean.DeviceType values), or -1. */
    public int slaveType(int num) {
        Integer t = slaves.get(num);
        return t == null ? -1 : t;
    }

    // ---- commands -------------------------------------------------------------------------

    private String current(int dev, String id, String req) {
        switch (id) {
            case "0100": // MasterUID
                return ByteDeal.byteStringInvert(uid);
            case "0200": // SlaveUID
                return ByteDeal.byteStringInvert(slaveUid(dev));
            case "0300": // ModVER
                return ascii(MOD_VER, req);
            case "0600": // SoftVER
                return ascii(dev == 0 ? SOFT_VER : SLAVE_SOFT_VER, req);
            case "0400": // STAMac
                return ByteDeal.byteStringInvert(mac);
            case "0500": // APMac
                return ByteDeal.byteStringInvert("AE" + mac.substring(2));
            case "0701": // STA_IPAddr
                return ByteDeal.byteTobyteString(addr(ip), false);
            case "0B01": { // MasterSlaveNo
                byte[] nums = new byte[Math.max(req == null ? 0 : req.length() / 2, slaves.size())];
                int i = 0;
                for (int n : slaves.keySet()) {
                    nums[i++] = (byte) n;
                }
                return ByteDeal.byteTobyteString(nums, false);
            }
            default:
                break;
        }
        String v = values.containsKey(dev) ? values.get(dev).get(id) : null;
        if (v != null) {
            return v;
        }
        switch (id) {
            case "0202": // CollectTemp, tenths of a degree, little-endian: 25.0
                return "FA00";
            case "0302": // CollectHumidity: 55 %
                return "37";
            case "3501": // TimerTask, 10 slots of 6 bytes
                return zeros(60);
            case "3901": // ProtectList, 20 entries of 4 bytes
                return zeros(80);
            default:
                return req;
        }
    }

    private int set(int dev, List<ProtocolBodyInfo> in, List<ProtocolBodyInfo> out) {
        List<Integer> members = null;
        byte[] task = null;
        for (ProtocolBodyInfo o : in) {
            String id = id(o);
            String c = o.getObjectContent();
            byte[] b = bytes(c);
            switch (id) {
                case "2501": // SlaveGroupNum: the members the following values go to
                    members = new ArrayList<Integer>();
                    for (byte m : b) {
                        if (m != 0) {
                            members.add(m & 0xFF);
                        }
                    }
                    groupOf(members);
                    out.add(o);
                    break;
                case "3601": { // CheckSlaveDevice: answer with the groups this device is in
                    byte[] nums = new byte[8];
                    int i = 0;
                    for (Map.Entry<Integer, List<Integer>> g : groups.entrySet()) {
                        if (g.getValue().contains(dev) && i < nums.length) {
                            nums[i++] = (byte) (int) g.getKey();
                        }
                    }
                    out.add(o);
                    out.add(obj("2501", ByteDeal.byteTobyteString(nums, false), true));
                    break;
                }
                case "3501": { // TimerTask: the whole table, entries placed by their number
                    byte[] table = new byte[60];
                    for (int i = 0; i + 6 <= b.length; i += 6) {
                        int num = b[i] & 0xFF;
                        if (num >= 1 && num <= 10) {
                            System.arraycopy(b, i, table, (num - 1) * 6, 6);
                        }
                    }
                    store(dev).put(id, ByteDeal.byteTobyteString(table, false));
                    out.add(o);
                    break;
                }
                case "3001": // TimerOperateNum, the slot number as a raw byte (as in the table)
                    task = new byte[6];
                    task[0] = b.length > 0 ? b[0] : 0;
                    out.add(o);
                    break;
                case "3101": // TimerTime mm hh
                case "3201": // TimerWeekDayRepeat
                case "3301": // TimerAction
                case "3401": // TimerEnable
                    if (task != null && b.length > 0) {
                        int at = id.equals("3101") ? 1 : id.equals("3201") ? 3 : id.equals("3301") ? 4 : 5;
                        System.arraycopy(b, 0, task, at, Math.min(b.length, id.equals("3101") ? 2 : 1));
                    }
                    out.add(o);
                    break;
                case "3901": { // ProtectList: the app sends one entry to change its notice flag
                    byte[] list = bytes(current(0, id, null));
                    for (int i = 0; b.length >= 4 && i < 80; i += 4) {
                        if (list[i] != 0 && list[i] == b[0]) {
                            list[i + 3] = b[3];
                        }
                    }
                    store(0).put(id, ByteDeal.byteTobyteString(list, false));
                    out.add(obj(id, ByteDeal.byteTobyteString(list, false), true));
                    break;
                }
                case "4001": // DeleteOOK
                    removeSecurityDevice(b.length > 0 ? b[0] & 0xFF : 0);
                    out.add(o);
                    break;
                case "4101": // TriggerOOK
                case "3801": // CancelStudy
                    out.add(o);
                    break;
                case "4201": // LinkageSwitch: rule index, enable
                    if (b.length >= 2 && linkages.containsKey(b[0] & 0xFF)) {
                        byte[] rule = bytes(linkages.get(b[0] & 0xFF));
                        rule[0] = b[1];
                        linkages.put(b[0] & 0xFF, ByteDeal.byteTobyteString(rule, false));
                    }
                    out.add(o);
                    break;
                default:
                    if (members != null) {
                        for (int m : members) {
                            store(m).put(id, c);
                        }
                    } else {
                        store(dev).put(id, c);
                    }
                    out.add(o);
                    break;
            }
        }
        if (task != null && task[0] >= 1 && task[0] <= 10) {
            byte[] table = bytes(current(dev, "3501", null));
            System.arraycopy(task, 0, table, (task[0] - 1) * 6, 6);
            store(dev).put("3501", ByteDeal.byteTobyteString(table, false));
        }
        return 0;
    }

    private int pair(int dev, List<ProtocolBodyInfo> in, List<ProtocolBodyInfo> out) {
        int type = slaveType(dev);
        byte[] list = bytes(current(0, "3901", null));
        for (int i = 0; i < 80; i += 4) {
            if (list[i] != 0 && (list[i] & 0xFF) == dev) {
                type = list[i + 1] & 0xFF;
            }
        }
        if (type < 0) {
            out.addAll(in);
            return 10; // device number error
        }
        for (ProtocolBodyInfo o : in) {
            if (id(o).equals("0301")) {
                store(dev).put("0301", o.getObjectContent());
            }
        }
        out.add(obj("0200", ByteDeal.byteStringInvert(slaveUid(dev)), false));
        out.add(obj("0101", String.format("%02X", type), false));
        out.add(obj("0301", current(dev, "0301", "01"), false));
        out.add(obj("0201", String.format("%02X", dev), false));
        return 0;
    }

    private int addSecurityDevice(List<ProtocolBodyInfo> in, List<ProtocolBodyInfo> out) {
        int num = 0;
        int type = 0;
        int comm = 0;
        for (ProtocolBodyInfo o : in) {
            byte[] b = bytes(o.getObjectContent());
            if (b.length == 0) {
                continue;
            }
            if (id(o).equals("0201")) {
                num = b[0] & 0xFF;
                out.add(o);
            } else if (id(o).equals("0101")) {
                type = b[0] & 0xFF;
                out.add(o);
            } else if (id(o).equals("010A")) {
                comm = b[0] & 0xFF;
                out.add(o);
            }
        }
        if (num == 0) {
            return 3; // data error
        }
        removeSecurityDevice(num);
        byte[] list = bytes(current(0, "3901", null));
        for (int i = 0; i < 80; i += 4) {
            if (list[i] == 0) {
                list[i] = (byte) num;
                list[i + 1] = (byte) type;
                list[i + 2] = (byte) comm;
                list[i + 3] = 1;
                store(0).put("3901", ByteDeal.byteTobyteString(list, false));
                return 0;
            }
        }
        return 3; // the list is full
    }

    private void removeSecurityDevice(int num) {
        byte[] list = bytes(current(0, "3901", null));
        byte[] kept = new byte[80];
        int k = 0;
        for (int i = 0; i < 80; i += 4) {
            if (list[i] != 0 && (list[i] & 0xFF) != num) {
                System.arraycopy(list, i, kept, k, 4);
                k += 4;
            }
        }
        store(0).put("3901", ByteDeal.byteTobyteString(kept, false));
    }

    private int remoteControl(List<ProtocolBodyInfo> in, List<ProtocolBodyInfo> out) {
        Map<String, String> req = new HashMap<String, String>();
        for (ProtocolBodyInfo o : in) {
            req.put(id(o), o.getObjectContent());
        }
        boolean learn = "01".equals(req.get("000A"));
        String code = req.get("050A");
        if (learn) {
            learnCount++;
            code = nz(req.get("010A")) + nz(req.get("020A")) + nz(req.get("030A")) + nz(req.get("040A"))
                    + String.format("%04X", learnCount);
            learnedCodes.add(code);
        } else {
            sentCodes.add(code == null ? "" : code);
        }
        for (ProtocolBodyInfo o : in) {
            out.add(id(o).equals("050A") ? obj("050A", code, false) : o);
        }
        return 0;
    }

    private int upgradeParams(List<ProtocolBodyInfo> in, List<ProtocolBodyInfo> out) {
        for (ProtocolBodyInfo o : in) {
            String id = id(o);
            if (id.equals("0104")) { // DataMaxLen
                out.add(obj(id, le(BLOCK_LEN), false));
            } else if (id.equals("0204")) { // RepeatFactor
                out.add(obj(id, "03", false));
            } else if (id.equals("0304")) { // ResTimeout, seconds
                out.add(obj(id, "0A", false));
            } else if (id.equals("0404")) { // SendIntervalTime, ms
                out.add(obj(id, le(20), false));
            }
        }
        return 0;
    }

    private int fileTransfer(List<ProtocolBodyInfo> in, List<ProtocolBodyInfo> out) {
        int blockIndex = -1;
        byte[] blockContent = null;
        for (ProtocolBodyInfo o : in) {
            String id = id(o);
            String c = o.getObjectContent();
            if (id.equals("0904")) { // FileTransferCtrl: 00 request, 01 start, 02 finish, 03 cancel
                int ctrl = c.length() > 0 ? Integer.parseInt(c, 16) : -1;
                String res = c;
                if (ctrl == 2) {
                    uploaded = assemble();
                    String crc = ByteDeal.byteTobyteString(ByteDeal.shortTobyte(ByteDeal.CRC16(uploaded)), false);
                    res = crc.equals(fileFlag) ? "02" : "04";
                    blocks.clear();
                    fileFlag = "";
                } else if (ctrl == 3) {
                    blocks.clear();
                    fileFlag = "";
                }
                out.add(obj(id, res, false));
            } else if (id.equals("0604")) { // FileFlag: another file starts over
                if (!c.equals(fileFlag)) {
                    blocks.clear();
                    fileFlag = c;
                }
                out.add(o);
            } else if (id.equals("0704")) { // NextDataBlockIndex
                int next = 0;
                while (blocks.containsKey(next)) {
                    next++;
                }
                out.add(obj(id, le(next), false));
            } else if (id.equals("0804")) { // DataBlockLen
                out.add(obj(id, le(BLOCK_LEN), false));
            } else if (id.equals("0A04")) { // DataPkgReply
                out.add(obj(id, "00", false));
            } else if (id.equals("0B04")) { // DataBlockIndex
                blockIndex = Integer.parseInt(ByteDeal.byteStringInvert(c), 16);
                out.add(o);
            } else if (id.equals("0C04")) { // DataBlockContent
                blockContent = bytes(c);
            }
        }
        if (blockIndex >= 0 && blockContent != null) {
            blocks.put(blockIndex, blockContent);
        }
        return 0;
    }

    private int queryLinkage(List<ProtocolBodyInfo> in, List<ProtocolBodyInfo> out) {
        for (ProtocolBodyInfo o : in) {
            if (!id(o).equals("0900")) {
                continue;
            }
            byte[] b = bytes(o.getObjectContent());
            // Content: total, index (one byte each).
            int index = b.length >= 2 ? b[1] & 0xFF : 1;
            String rule = linkages.get(index);
            String content = rule == null ? "0000"
                    : String.format("%02X%02X", linkages.size(), index) + rule;
            out.add(obj("0900", content, false));
        }
        return 0;
    }

    private int setLinkage(List<ProtocolBodyInfo> in, List<ProtocolBodyInfo> out) {
        for (ProtocolBodyInfo o : in) {
            if (!id(o).equals("0900")) {
                continue;
            }
            byte[] b = bytes(o.getObjectContent());
            int total = b.length > 0 ? b[0] & 0xFF : 0;
            int index = b.length > 1 ? b[1] & 0xFF : 0;
            if (total == 0) {
                linkages.clear();
            } else {
                linkages.put(index, ByteDeal.byteTobyteString(Arrays.copyOfRange(b, 2, b.length), false));
                while (!linkages.isEmpty() && linkages.lastKey() > total) {
                    linkages.remove(linkages.lastKey());
                }
            }
            out.add(o);
        }
        return 0;
    }

    private void groupOf(List<Integer> members) {
        for (List<Integer> g : groups.values()) {
            if (g.containsAll(members) && members.containsAll(g)) {
                return;
            }
        }
        for (int n = 0xA0; n < 0xFF; n++) {
            if (!groups.containsKey(n)) {
                groups.put(n, members);
                return;
            }
        }
    }

    // ---- frames and sockets ---------------------------------------------------------------

    private byte[] frame(int dev, int cmd, int commFlag, int reply, List<ProtocolBodyInfo> objs, boolean aType) {
        ProtocolHeadInfo head = new ProtocolHeadInfo();
        head.setMasterUid(ByteDeal.byteStringInvert(uid));
        head.setDeviceNum((byte) dev);
        head.setCommandNum((byte) cmd);
        head.setCommFlag((short) commFlag);
        head.setReplyFlag((byte) reply);
        int len = 0;
        for (ProtocolBodyInfo o : objs) {
            len += o.getObjectLength();
        }
        head.setbodyLength((short) len);
        return bytes(new ProtocolPackage(head, new ArrayList<ProtocolBodyInfo>(objs), aType).getPackageInfo());
    }

    private String broadcast(List<ProtocolBodyInfo> objs) {
        byte[] f;
        synchronized (this) {
            reportFlag = reportFlag >= 65535 ? 60001 : reportFlag + 1;
            f = frame(0, 0x01, reportFlag, 0xFF, objs, true);
        }
        DatagramSocket s = socket;
        if (s == null) {
            throw new IllegalStateException("gateway stand-in " + ip + " is not listening");
        }
        try {
            s.send(new DatagramPacket(f, f.length, InetAddress.getByName(BROADCAST_IP), PORT));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return ByteDeal.byteTobyteString(f, false);
    }

    private void frameLoop(DatagramSocket s) {
        byte[] buf = new byte[8192];
        while (!s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                byte[] reply = answer(Arrays.copyOf(p.getData(), p.getLength()));
                if (reply != null && isLoopback(p.getAddress())) {
                    s.send(new DatagramPacket(reply, reply.length, InetAddress.getByName(BROADCAST_IP), PORT));
                }
            } catch (Exception e) {
                if (!s.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void discoveryLoop(DatagramSocket s) {
        byte[] buf = new byte[1500];
        while (!s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
                if (!text.contains("HF-A11ASSISTHREAD") || !isLoopback(p.getAddress())) {
                    continue;
                }
                SocketAddress to = p.getSocketAddress();
                List<GatewayStandIn> all;
                synchronized (GatewayStandIn.class) {
                    all = new ArrayList<GatewayStandIn>(running);
                }
                for (GatewayStandIn g : all) {
                    if (!g.silent) {
                        byte[] line = (g.ip + "," + g.mac + ",HF-LPB100").getBytes(StandardCharsets.US_ASCII);
                        s.send(new DatagramPacket(line, line.length, to));
                    }
                }
            } catch (Exception e) {
                if (!s.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static DatagramSocket bind(String ip, int port) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.setBroadcast(true);
        s.bind(new InetSocketAddress(InetAddress.getByName(ip), port));
        return s;
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    // ---- small helpers --------------------------------------------------------------------

    private Map<String, String> store(int dev) {
        Map<String, String> m = values.get(dev);
        if (m == null) {
            m = new HashMap<String, String>();
            values.put(dev, m);
        }
        return m;
    }

    private byte[] assemble() {
        int len = 0;
        for (byte[] b : blocks.values()) {
            len += b.length;
        }
        byte[] res = new byte[len];
        int at = 0;
        for (byte[] b : blocks.values()) {
            System.arraycopy(b, 0, res, at, b.length);
            at += b.length;
        }
        return res;
    }

    private String slaveUid(int dev) {
        if (dev == 0) {
            return uid;
        }
        Integer type = slaves.get(dev);
        return uid.substring(0, 20) + String.format("%02X%02X", type == null ? 0xFE : type, dev & 0xFF);
    }

    private static ProtocolBodyInfo obj(String idHex, String content, boolean aType) {
        ProtocolBodyInfo o = new ProtocolBodyInfo();
        o.setObjectId(bytes(idHex));
        o.setObjectContent(content == null ? "" : content.toUpperCase());
        o.setObjectLength(bytes(o.getObjectContent()).length + (aType ? 3 : 4));
        return o;
    }

    private static String id(ProtocolBodyInfo o) {
        return ByteDeal.byteTobyteString(o.getObjectId(), false);
    }

    private static byte[] bytes(String hex) {
        byte[] b = ByteDeal.byteStringTobyte(hex);
        return b == null ? new byte[0] : b;
    }

    private static String ascii(String text, String req) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        byte[] res = new byte[Math.max(t.length, req == null ? 0 : req.length() / 2)];
        System.arraycopy(t, 0, res, 0, t.length);
        return ByteDeal.byteTobyteString(res, false);
    }

    private static String zeros(int n) {
        return ByteDeal.byteTobyteString(new byte[n], false);
    }

    private static String le(int v) {
        return ByteDeal.byteTobyteString(ByteDeal.shortTobyte((short) v), false);
    }

    /** A number the app wrote with "%02d" (decimal digits), else hex. */
    private static int dec(String s) {
        return s.matches("\\d+") ? Integer.parseInt(s) : Integer.parseInt(s, 16);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static byte[] addr(String ip) {
        try {
            return InetAddress.getByName(ip).getAddress();
        } catch (IOException e) {
            throw new IllegalArgumentException(ip, e);
        }
    }

    private static boolean isLoopback(InetAddress a) {
        return a instanceof Inet4Address && a.getAddress()[0] == 127;
    }
}

/*
 * Finds this machine's IPv4 address, keeps it as a number, and builds room codes by writing
 * numbers in base 52 over a–z followed by A–Z. initIp must run before enCodeBy52; until then the
 * stored code is 0, so the IP part is just "a".
 */
package squirrel.wpcf.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * 本机IP与房间号编码
 */
public class IpCodesUtil {

    private static final String CODES = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static final Pattern IP = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    private static final Random RANDOM = new Random();

    private static long ipCode;

    /**
     * 本机第一个非回环的IPv4地址
     */
    public static String getRealLocalIp() throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        // Returned when no interface has a non-loopback IPv4 address.
        return "127.0.0.1";
    }

    /**
     * 记录本机IP，房间号由它编码
     */
    public static void initIp(String ip) {
        long code = 0;
        for (String part : ip.split("\\.")) {
            code = code * 256 + Integer.parseInt(part);
        }
        ipCode = code;
    }

    /**
     * 以52个字母编码本机IP得到房间号，random为true时再加随机的三位，每次生成新的房间号
     */
    public static String enCodeBy52(boolean random) {
        String room = encode(ipCode);
        if (random) {
            // The value lies in 2704..140607, that is 52² to 52³−1, so the suffix is always
            // exactly three letters, from "baa" to "ZZZ".
            room += encode(52 * 52 + RANDOM.nextInt(52 * 52 * 51));
        }
        return room;
    }

    public static boolean isIp(String value) {
        return value != null && IP.matcher(value).matches();
    }

    private static String encode(long value) {
        StringBuilder code = new StringBuilder();
        // The do-while writes at least one letter, so 0 encodes as "a" and 53 as "bb".
        do {
            code.insert(0, CODES.charAt((int) (value % 52)));
            value /= 52;
        } while (value > 0);
        return code.toString();
    }
}

package de.garsarix.camperdvr.web;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Local IPv4 addresses: bind address for the servers and the URL shown to the user. */
public final class NetInfo {
    private NetInfo() {}

    public static final class IfAddr { public String name; public String addr; }

    /** Every up interface with its IPv4 addresses (loopback included). */
    public static List<IfAddr> all() {
        List<IfAddr> out = new ArrayList<>();
        try {
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!n.isUp()) continue;
                for (InetAddress a : Collections.list(n.getInetAddresses())) {
                    if (!(a instanceof Inet4Address)) continue;
                    IfAddr i = new IfAddr();
                    i.name = n.getName();
                    i.addr = a.getHostAddress();
                    out.add(i);
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** "all" = 0.0.0.0; "auto" = WLAN IPv4, else the first non-loopback IPv4, else 127.0.0.1. */
    public static String chooseBind(String mode, String preferred) {
        if ("all".equals(mode)) return "0.0.0.0";
        String w = wlan();
        if (w != null) return w;
        for (IfAddr a : all()) if (!a.addr.startsWith("127.")) return a.addr;
        return "127.0.0.1";
    }

    public static String displayUrl(String bindIp, int port) {
        String ip = bindIp == null || "0.0.0.0".equals(bindIp) || "-".equals(bindIp) ? chooseBind("auto", null) : bindIp;
        return "http://" + ip + ":" + port + "/";
    }

    public static String wlanIp() {
        String w = wlan();
        return w == null ? "-" : w;
    }

    private static String wlan() {
        for (IfAddr a : all()) if (a.name.startsWith("wlan") && !a.addr.startsWith("127.")) return a.addr;
        return null;
    }
}

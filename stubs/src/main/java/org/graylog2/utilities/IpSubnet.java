// Host stand-in: an IP subnet in CIDR notation ("10.0.0.0/8").
package org.graylog2.utilities;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpSubnet {
    private final BigInteger network;
    private final int prefixLength;
    private final int bits;

    public IpSubnet(String cidr) throws UnknownHostException {
        final String[] parts = cidr.trim().split("/");
        final byte[] address = InetAddress.getByName(parts[0]).getAddress();
        this.bits = address.length * 8;
        this.prefixLength = parts.length > 1 ? Integer.parseInt(parts[1]) : bits;
        this.network = new BigInteger(1, address).shiftRight(bits - prefixLength);
    }

    public boolean contains(String ip) throws UnknownHostException {
        final byte[] address = InetAddress.getByName(ip).getAddress();
        return address.length * 8 == bits && new BigInteger(1, address).shiftRight(bits - prefixLength).equals(network);
    }
}

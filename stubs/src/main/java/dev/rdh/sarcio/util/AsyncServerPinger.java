/*
 * Stand-in for Sarcio's AsyncServerPinger (small working replacement): its Dns holder keeps one real
 * Netty DnsNameResolver. The setting sarcio.dnsServer (host:port, default 127.0.0.1:53) says which
 * DNS server it asks; it asks no other server.
 */
package dev.rdh.sarcio.util;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.resolver.dns.DnsNameResolver;
import io.netty.resolver.dns.DnsNameResolverBuilder;
import io.netty.resolver.dns.SingletonDnsServerAddressStreamProvider;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.util.List;

public final class AsyncServerPinger {
    private AsyncServerPinger() {
    }

    public static final class Dns {
        private static final EventLoopGroup GROUP = new NioEventLoopGroup(1, new DefaultThreadFactory("sarcio-dns", true));
        static final DnsNameResolver RESOLVER = build();

        private Dns() {
        }

        private static DnsNameResolver build() {
            String server = System.getProperty("sarcio.dnsServer", "127.0.0.1:53");
            int colon = server.lastIndexOf(':');
            InetSocketAddress address = new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
            return new DnsNameResolverBuilder(GROUP.next())
                    .channelType(NioDatagramChannel.class)
                    .nameServerProvider(new SingletonDnsServerAddressStreamProvider(address))
                    .searchDomains(List.of())
                    .build();
        }
    }
}

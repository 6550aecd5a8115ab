/*
 * Resolves _minecraft._tcp SRV records through a DnsNameResolver read by reflection from a static
 * field of a class loaded by name, and caches each answer per host in a concurrent map until its
 * TTL ends. init must succeed before resolve is called, since resolve uses the resolver field with
 * no null check. resolve calls back either at once from the cache or from a listener on the
 * resolver's future, always with some host and port.
 */
package org.melmevik.polydium.client;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.dns.DefaultDnsQuestion;
import io.netty.handler.codec.dns.DefaultDnsRecordDecoder;
import io.netty.handler.codec.dns.DnsRawRecord;
import io.netty.handler.codec.dns.DnsRecord;
import io.netty.handler.codec.dns.DnsRecordType;
import io.netty.resolver.dns.DnsNameResolver;
import io.netty.resolver.dns.DnsNameResolverTimeoutException;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.FutureListener;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * Asynchronous SRV resolution for the multiplayer connect path, using a
 * borrowed Netty resolver. Answers are cached for their TTL.
 */
final class NettySrv {
    private static final int DEFAULT_PORT = 25565;

    // Cache lifetime when no SRV record is decoded or the lookup fails.
    private static final long NEGATIVE_TTL_SECONDS = 60;

    /**
     * Keyed by the host string exactly as given, so differently written hosts are cached
     * separately.
     */
    private static final Map<String, Cached> CACHE = new ConcurrentHashMap<>();

    private static DnsNameResolver resolver;

    private record Cached(String host, int port, long expiresAt) {
    }

    private NettySrv() {
    }

    /** Borrows the shared resolver. Throws on any reflection failure. */
    static void init() throws ReflectiveOperationException {
        Field field = Class.forName("dev.rdh.sarcio.util.AsyncServerPinger$Dns").getDeclaredField("RESOLVER");
        field.setAccessible(true);
        resolver = (DnsNameResolver) field.get(null);
    }

    /**
     * Resolves the SRV record for the host and hands back the target host
     * and port, defaulting to the input host and port 25565 on any miss.
     * Runs {@code done} at once on a cache hit, otherwise when the lookup
     * completes. Timed-out lookups are not cached.
     */
    static void resolve(String host, BiConsumer<String, Integer> done) {
        Cached cached = CACHE.get(host);
        // Compared as a difference, not as expiresAt > now, because nanoTime values are only
        // meaningful relative to each other and may wrap around.
        if (cached != null && cached.expiresAt - System.nanoTime() > 0) {
            done.accept(cached.host, cached.port);
            return;
        }

        DefaultDnsQuestion question = new DefaultDnsQuestion("_minecraft._tcp." + host, DnsRecordType.SRV);

        // The SRV rdata of raw records is decoded here directly.
        resolver.resolveAll(question).addListener((FutureListener<List<DnsRecord>>) future -> {
            String target = host;
            int port = DEFAULT_PORT;
            long ttl = NEGATIVE_TTL_SECONDS;

            try {
                if (future.isSuccess()) {
                    for (DnsRecord record : future.getNow()) {
                        // Only the first record is decoded, but every record is released.
                        try {
                            // target == host compares references and holds until a record has been
                            // decoded; after a decode failure the catch restores host, so the next
                            // raw record is tried.
                            if (target == host && record instanceof DnsRawRecord raw) {
                                // duplicate shares the bytes but has its own reader index, so
                                // reading here leaves the record's content untouched.
                                ByteBuf content = raw.content().duplicate();
                                content.skipBytes(4); // priority + weight
                                // SRV rdata is priority, weight and port as unsigned shorts, then
                                // the target name.
                                port = content.readUnsignedShort();
                                target = DefaultDnsRecordDecoder.decodeName(content);
                                // The TTL is in seconds, as the conversion to nanoseconds below
                                // expects.
                                ttl = record.timeToLive();
                            }
                        } catch (RuntimeException ignored) {
                            target = host;
                            port = DEFAULT_PORT;
                        } finally {
                            ReferenceCountUtil.release(record);
                        }
                    }
                }
                // A success with no decoded record, or a failure other than a timeout, is cached
                // with the defaults for the 60-second negative TTL.
                if (future.isSuccess() || !(future.cause() instanceof DnsNameResolverTimeoutException)) {
                    CACHE.put(host, new Cached(target, port, System.nanoTime() + TimeUnit.SECONDS.toNanos(ttl)));
                }
            } finally {
                // In finally so done runs even if caching throws; it runs on whichever thread
                // completes the future, not the caller's.
                done.accept(target, port);
            }
        });
    }
}

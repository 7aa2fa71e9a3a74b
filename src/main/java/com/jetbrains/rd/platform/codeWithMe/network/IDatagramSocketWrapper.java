/*
 * Sets out a UDP socket whose received datagrams are routed by sender, with each registration
 * lasting as long as its lifetime.
 */
package com.jetbrains.rd.platform.codeWithMe.network;

import com.jetbrains.rd.util.lifetime.Lifetime;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import org.jetbrains.annotations.Nullable;

import java.net.InetSocketAddress;

/** A datagram socket whose received packets go to handlers advised for a lifetime. */
public interface IDatagramSocketWrapper {
  /**
   * The Kotlin implementation returns null once its socket is closed.
   */
  @Nullable InetSocketAddress getLocalAddress();

  /** Packets from the address go to the handler alone while the lifetime lasts. */
  void adviseOnSpecificAddressPackets(Lifetime lifetime, InetSocketAddress address, Function1<byte[], Unit> handler);

  /** Packets from every address that has no handler of its own. */
  void adviseOnRemainingPackets(Lifetime lifetime, Function2<InetSocketAddress, byte[], Unit> handler);

  void send(byte[] buffer, InetSocketAddress address);
}

/*
 * Sends a Wake-on-LAN magic packet as one UDP datagram to port 9. args[0] is the MAC address and
 * args[1] is the destination address. The packet is six 0xff bytes followed by the six MAC bytes
 * repeated sixteen times. A bad MAC, a failed lookup or a failed send all end quietly with no
 * packet sent, and the task always returns null.
 */
package com.ixvinix.networktools.task;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WakeOnLanTask extends AsyncTask<String, Void, Void> {

  @Override
  protected Void doInBackground(String... args) {
    // Both elements must be present: an array shorter than two throws here, outside the try below.
    String macAddress = args[0];
    String broadcastAddress = args[1];

    byte[] macBytes = new byte[6];
    // Accepts ':' or '-' separators, for example "01:23:45:67:89:ab". Groups beyond six are
    // ignored. Fewer groups, or non-hex text, send nothing.
    String[] hex = macAddress.split("([:\\-])");
    try {
      for (int i = 0; i < macBytes.length; i++) {
        macBytes[i] = (byte) Integer.parseInt(hex[i], 16);
      }
    } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
      return null;
    }

    // 6 + 6 * 16 = 102 bytes.
    byte[] packetData = new byte[6 + (macBytes.length * 16)];

    for (int i = 0; i < 6; i++) {
      packetData[i] = (byte) 0xff;
    }

    // i takes the values 6, 12, …, 96, which writes the sixteen MAC copies edge to edge up to byte
    // 101.
    for (int i = 6; i < packetData.length; i += macBytes.length) {
      System.arraycopy(macBytes, 0, packetData, i, macBytes.length);
    }

    DatagramSocket socket = null;
    try {
      // An address that fails to resolve throws UnknownHostException, which is an IOException, so
      // it is ignored along with send errors.
      InetAddress address = InetAddress.getByName(broadcastAddress);
      DatagramPacket packet = new DatagramPacket(
              packetData, packetData.length, address, /* UDP port */ 9);
      socket = new DatagramSocket();
      socket.send(packet);
    } catch (IOException ex) {
      // Ignore.
    } finally {
      if (socket != null) {
        socket.close();
      }
    }

    return null;
  }
}

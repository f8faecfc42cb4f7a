package com.dornevex.remotecontrol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class Datagram {

	/**
	 * Sends the data as one datagram on the given socket, so replies come back to it. Returns 0,
	 * or RemoteControlActivity.ERROR_TX if the send fails.
	 */
	static int sendDatagram(DatagramSocket socket, byte[] data,
			InetAddress ip, int port) {
		try {
			socket.send(new DatagramPacket(data, data.length, ip, port));
		} catch (IOException e) {
			e.printStackTrace();
			return RemoteControlActivity.ERROR_TX;
		}
		return 0;
	}
}

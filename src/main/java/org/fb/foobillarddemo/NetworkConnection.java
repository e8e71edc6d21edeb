/*
 * Carries lines of text over a TCP socket, acting as server when given only a port and as client
 * when given an ip and a port. The socket is opened lazily: writeMessage, readLineDirect and read
 * call initNetworkConnection again while there is no socket and closed is not set. update runs
 * updateFunc when threaded is not set. updateFunc flushes writeQueue, moves every ready incoming
 * line into readQueue and carries out a requested close. Callers then take lines with readMessage.
 */
package org.fb.foobillarddemo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

class NetworkConnection {
	private Socket sock = null;
	private ServerSocket serverSock = null;
	private int port = 0;
	private String ip = null;
	
	protected List<String> writeQueue = new ArrayList<String>();
	protected List<String> readQueue = new ArrayList<String>();
	
	private boolean threaded = false;
	
	private double lastPingTime = 0.0;
	private boolean lastPingResult = false;
	
	private boolean requestClose = false;
	
	public NetworkConnection() {}
	
	public NetworkConnection(int port) {
		initNetworkConnection(null, port);
	}

	/**
	 * "host:port" makes a client; a string with no colon is parsed as a port and makes a server.
	 */
	public NetworkConnection(String connectionURL) 	{
		if (connectionURL.indexOf(":")!=-1) {
			String strs[] = connectionURL.split(":"); 
			initNetworkConnection(strs[0], Integer.parseInt(strs[1]));
		} else {
			initNetworkConnection(Integer.parseInt(connectionURL));
		}
	}
	
	public NetworkConnection(String ip, int port) {
		initNetworkConnection(ip, port);
	}
		
	protected void initNetworkConnection(String ip, int port) {
		this.ip = ip;
		this.port = port;
		if (ip==null)
			FBLog.i("initNetworkConnection", "port=" + port);
		else
			FBLog.i("initNetworkConnection", "port=" + port + "ip=" + ip);
		try {
			if (sock==null) 
				if (ip==null) {
					FBLog.i("initNetworkConnection (server)", "port=" + port);
					if (serverSock==null) {
						FBLog.i("initNetworkConnection (serversock)", "port=" + port);
						serverSock = new ServerSocket(port);
						if (serverSock!=null)
							serverSock.setSoTimeout(30);
					}
					FBLog.i("initNetworkConnection (accept)", "port=" + port);
					sock = serverSock.accept();
				} else {
					FBLog.i("initNetworkConnection (client)", "port=" + port + "ip=" + ip);
					sock = new Socket(ip, port);
					FBLog.i("initNetworkConnection (client)", "sock=" + sock);
				}
		} catch (UnknownHostException e) {
			((MessageView) FBMain.getInstance().getObjByName("Message")).queueMessage("UnknownHostException");
			// a host that can't be found is not tried again
			closed = true;
			e.printStackTrace();
		} catch (IOException e) {
			FBLog.i("initNetworkConnection", "sock=0");
			e.printStackTrace();
		}
	}
	
	public int getPort() { return port; }
	
	public boolean getClosed() { return closed; }
	
	public boolean isConnected() { 
		// Besides checking the socket state, sends "ping\n" at most once per second and reuses the
		// result of that write in between.
		return sock!=null && sock.isConnected() && perSecondPing(); 
	}	
	
	private boolean perSecondPing() {
		double t = FBUtils.time_s();
		if (t-lastPingTime > 1.0 || lastPingTime==0.0) {
			lastPingTime = t;
			lastPingResult = writeMessage("ping\n");
		}
		return lastPingResult;
	}
	
	/**
	 * Only sets a flag; updateFunc sends "close\n" and closes on its next run.
	 */
	public void requestClose() {
		requestClose = true;
	}
	
	public void close() {
		try {
			if (sock!=null)
				sock.close();
			sock = null;
			if (serverSock!=null) {
				serverSock.close();
				serverSock = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Setting closed stops the lazy reconnect in the read and write paths; the streams are
		// dropped because they belonged to the old socket.
		ip = null;
		port = 0;
		closed = true;
		input = null;
		output = null;
	}
	
	public boolean isClosed() {
		return sock==null || sock.isClosed();
	}
	
	private void initNetworkConnection(int port) { initNetworkConnection(null, port); }	
	
	public String readMessage() {
		String rstr = null;
		if (!readQueue.isEmpty()) {
			rstr = readQueue.get(0);
			readQueue.remove(0);
		}
		return rstr;
	}
	
	private String readLineDirect() {
		String str = null;
		try {
			if (sock == null && !closed) {
				initNetworkConnection(ip, port);
			}
			if (input == null && sock != null) {
				input = new BufferedReader(new InputStreamReader(
						sock.getInputStream()));
			}
			// Reads only when ready reports buffered data, so the loop in updateFunc ends on null
			// instead of waiting.
			if (input != null && input.ready()) {
				str = input.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}	
	
	void queueWrite(String str) { writeQueue.add(str); }
	
	void update() {
		if (!threaded)
			updateFunc();
	}
	private void updateFunc() {
		// Update connections
		while (!writeQueue.isEmpty() && writeMessage(writeQueue.get(0)))
			writeQueue.remove(0);
		while (true) {
			String str = readLineDirect();
			if (str==null) break;
			readQueue.add(str);
		}	
		if (requestClose) {
			writeMessage("close\n");
			close();
			requestClose = false;
		}
	}
	
	public boolean writeMessage(String str) {
		FBLog.i("PacketWrite2", str);		
		try {
			if (sock == null && !closed) {
				initNetworkConnection(ip, port);
			}
			if (output == null && sock != null) {
				OutputStream os = sock.getOutputStream();
				OutputStreamWriter osw = new OutputStreamWriter(os);
				output = new BufferedWriter(osw);
			}
			// Returns true only after the line was written and flushed.
			if (output != null) {
				output.write(str);
				output.flush();
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}	
	
	BufferedReader input;
	BufferedWriter output;
	
	private char[] readBuffer = null;
	private boolean closed = false;
	
	/**
	 * Returns the number of chars read, 0 when nothing is ready, and -1 when there is no stream or
	 * an IOException occurred.
	 */
	int read(char[] buffer, int offs, int num) {
		try {
			if (sock == null && !closed) {
				initNetworkConnection(ip, port);
			}
			if (input == null && sock != null) {
				input = new BufferedReader(new InputStreamReader(
						sock.getInputStream()));
			}
			if (input != null) {
				return input.ready() ? input.read(buffer, offs, num) : 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	String readAll() {
		if (readBuffer == null) {
			readBuffer = new char[1024];
		}
		String rstr = "";
		int n;
		// Stops at the first 0 or -1, so it returns only what was already available, joined from
		// 1024-char chunks, or "" if nothing was.
		while ((n = read(readBuffer, 0, 1024))>0) {
			FBLog.i("readAll", "got " + n + " chars");
			rstr = rstr + new String(readBuffer, 0, n);
		}
		FBLog.i("readAll", "rval = " + n);
		return rstr;
	}	
}

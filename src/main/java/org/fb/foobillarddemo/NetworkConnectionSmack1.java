/*
 * Replaces the socket transport of NetworkConnection with XMPP chat messages through the Smack
 * library, keeping the same readMessage, writeMessage and update calls. The constructor connects,
 * logs in as the local user and registers a listener that unpacks incoming chat messages into
 * messagesIn. writeMessage batches outgoing lines, and update sends them as one chat message per
 * frame to the opponent set through setUser2. update also calls onReadyListener once, when a
 * connection exists and both user names are non-empty; until then readMessage returns null.
 */
package org.fb.foobillarddemo;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

abstract class NetworkConnectionSmack1 extends NetworkConnection {
	private String jabber1;
	private String jabber2;
	private String jabber2Name;
	private String back, pwd;
	private XMPPConnection connection;
	private Roster roster;
	
	private ArrayList<String> messagesIn = new ArrayList<String>();
	private ArrayList<Message> messagesOut = new ArrayList<Message>();
	private String messageStrOut = "";
	private boolean ready = false;
	
	private boolean usePacketExtension = false;
	
	private boolean onePackagePerFrame = true;
	
	public abstract void onReadyListener();
	
	public NetworkConnectionSmack1(String connectionURL) {
		// The expected form is "<jid>#<password>", optionally followed by " vs <opponent>"; the
		// password is the text between the first and the second '#'.
		String[] conn = connectionURL.split(" vs ");
		String j1 = conn[0];		
		String j2 = conn.length>1 ? conn[1] : null;
	    initNetworkConnectionSmack1(j1.split("#")[0], j1.split("#")[1], j2);
	}
	
	public NetworkConnectionSmack1(String jabber1, String pwd, String jabber2) {
	    initNetworkConnectionSmack1(jabber1, pwd, jabber2);
	}

	private void initNetworkConnectionSmack1(String jabber1, String pwd, String jabber2) {
		this.jabber1 = jabber1;
		this.jabber2 = jabber2;

		// The opponent always starts empty, whatever was passed in; setUser2 supplies it, and
		// update waits for it before becoming ready.
		this.jabber2 = "";
		this.pwd = pwd;

		String user1, host1, service = null;
		String[] j1data = jabber1.split("@"); 
		// A jid with two '@' keeps the first two pieces as the user name; e.g. "a@b@h/s" gives
		// user "a@b", host "h" and service "s".
		if (j1data.length>2) {
			user1 = j1data[0] + "@" + j1data[1];
			host1 = j1data[2];			
		} else {
			user1 = j1data[0];
			host1 = j1data[1];			
		}
		j1data = host1.split("/"); 
		host1 = j1data[0];
		if (j1data.length>1) {
			service = j1data[1];			
		}

		String j2data = jabber2!=null ? jabber2.split("@")[0] : null;
		String host2 = jabber2!=null ? jabber2.split("@")[1] : null;
		
		ConnectionConfiguration connConfig;
		if (service!=null)
			connConfig = new ConnectionConfiguration(host1, 5222, service);
		else
			connConfig = new ConnectionConfiguration(host1, 5222);
		connection = new XMPPConnection(connConfig);
		
		try {
			connection.connect();
		} catch (XMPPException ex) {
			// On a failed connect or login, connection is left null, so isClosed reports true and
			// update never becomes ready.
			connection = null;
			return;
		}

		try {
			connection.login(user1, pwd);
            Presence presence = new Presence(Presence.Type.available);
            presence.setStatus("Online");
            presence.setMode(Presence.Mode.available);
            connection.sendPacket(presence);
		} catch (XMPPException ex) {
			// not logged in: closed, so the game can tell
			connection.disconnect();
			connection = null;
			return;
		}
		
		roster = connection.getRoster();
		roster.getEntries();

		PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
		// Only chat-type messages reach the listener; messagesIn is filled from here and drained
		// by readMessage, both through synchronized methods.
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				Message message = (Message) packet;
				pushMessage(message);
			}
		}, filter);

	}
	
	Roster getRoster() { return roster; }
	
	public Collection<String> getAccountAttributes() {
		return connection.getAccountManager().getAccountAttributes();
	} 
	
	public void setUser2(String user) { jabber2 = user; }
	
	public void setUser2Name(String name) { jabber2Name = name; }
	
	public String getUser1() { return jabber1; }	

	public String getUser1Name() { 
		return jabber1; 
	}
	
	public String getPasswd() { return pwd; }	
	
	public String getUser2() { return jabber2; }	

	public String getUser2Name() { return jabber2Name; }	
	
	private synchronized void pushMessage(String message) {
		// Splits a batched body back into the separate lines that writeMessage joined with ";;".
		if (message.contains(";;")) {
			String[] messages = message.split(";;");
			for (String msg : messages)
				messagesIn.add(msg);
		} else
			messagesIn.add(message);
	}
	
	private boolean fromOpponent(Message message) {
		// With no opponent set, every sender is accepted; otherwise the bare addresses must match,
		// ignoring case.
		if (!opponentActive()) return true;
		String from = message.getFrom();
		return from!=null && StringUtils.parseBareAddress(from).equalsIgnoreCase(StringUtils.parseBareAddress(jabber2));
	}
	
	private void pushMessage(Message message) {
		if (usePacketExtension) {
			if (!fromOpponent(message)) return;
			Collection<PacketExtension> exts = message.getExtensions();
			for (PacketExtension exti : exts) {
				DefaultPacketExtension ext = (DefaultPacketExtension)exti;
				if (ext!=null && ext.getValue("foob")!=null) {
					FBLog.i("pushMessage", ext.getValue("foob"));
					pushMessage(ext.getValue("foob"));
				}
			}
		} else {
			String body = message.getBody();
			if (body!=null) {
				// A body without <foob> tags is also queued as "message <from> <body>", with ";;"
				// spaced apart so the split in the String overload keeps it as one line. A tagged
				// body is reduced to its inner text. In both cases the body itself is then queued
				// only if it came from the opponent.
				if (!(body!=null && body.contains("<foob>") && body.contains("</foob>")))
					pushMessage("message " + message.getFrom() + " " + body.replace(";;", "; ; "));
				else
					body = body.split("<foob>")[1].split("</foob>")[0];
				FBLog.i("pushMessage", body);
				if (fromOpponent(message))
					pushMessage(body);
			}
		}
	}
	
	private synchronized String popMessage() {
		if (messagesIn.isEmpty())
			return null;
		String s = messagesIn.get(0);
		messagesIn.remove(0);
		return s;
	}
	
	public boolean writeMessage(String str) {
		if (onePackagePerFrame) {
			// Example: writing "ping\n" and then "move\n" in one frame leaves messageStrOut as
			// "ping;;move", which update sends as "<foob>ping;;move</foob>".
			if (!messageStrOut.equals("")) messageStrOut += ";;";
			messageStrOut = messageStrOut + str.replace("\n", "");
		} else {
			Message msg = new Message(jabber2, Message.Type.chat);
			if (!usePacketExtension) {
				msg.setBody("<foob>" + str.replace("\n", "") + "</foob>");
				FBLog.i("PacketWrite", msg.getBody());
			} else {
				DefaultPacketExtension ext = new DefaultPacketExtension("foobill", "foobill");
				ext.setValue("foob", str.replace("\n", ""));
				msg.addExtension(ext);
				FBLog.i("PacketWrite", ext.getValue("foob"));
			}			
			messagesOut.add(msg);
		}
		// Always true, so the base updateFunc empties writeQueue in one pass.
		return true;
	}
	
	private boolean checkPresent(String name) {
		return roster.getPresence(name)!=null && roster.getPresence(name).getType()==Presence.Type.available;
	}
	
	private boolean opponentActive() {
		return !jabber2.equals(""); 
	}	
	
	public void close() { if (connection != null) connection.disconnect(new Presence(Presence.Type.unavailable)); }
	public boolean isClosed() { return connection == null || !connection.isConnected(); }
	
	void update() {
		if (!ready && !jabber1.equals("") && !jabber2.equals("") && connection!=null) {
			ready = true;
			onReadyListener();
		}
		if (ready && opponentActive()) {
			if (onePackagePerFrame && !messageStrOut.equals("")) {
				Message msg = new Message(jabber2, Message.Type.chat);
				msg.setBody("<foob>" + messageStrOut + "</foob>");
				messageStrOut = "";
				FBLog.i("PacketWrite", msg.getBody());					
				connection.sendPacket(msg);
			} else {
				// Used when batching is off; sends the single-line messages in the order they were
				// queued.
				while (!messagesOut.isEmpty() && opponentActive()) {
					connection.sendPacket(messagesOut.get(0));
					messagesOut.remove(0);
				}
			}
		}
		// The base update then passes queued writes through this class's writeMessage.
		super.update();
	}	
	
	public String readMessage() {
		String s = null; 
		if (!ready) return s; //return if jabber1, jabber2 not set
		String line = popMessage();
		// Newlines are stripped so each returned string is a single command line.
		if (line!=null) s = line.replace("\n", "") ;
		return s;
	}
}

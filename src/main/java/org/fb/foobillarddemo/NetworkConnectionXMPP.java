package org.fb.foobillarddemo;

import android.util.Base64;

class NetworkConnectionXMPP extends NetworkConnection {

	private String jabber1;
	private String pwd;
	private String jabber2;
	private String back;

	/**
	 * Constructor for xmpp connection
	 * @param connectionURL   Network url ("name1@xmpp.server1 vs name2@xmpp.server2") address in format name1@xmpp.server1#passwd1 or name2@xmpp.server2#passwd2
	 */
	public NetworkConnectionXMPP(String connectionURL) {
		// Split network address
		String j1 = connectionURL.split(" vs ")[0];
		// The URL must hold " vs " and a '#' after the first address, or the indexing throws. Only
		// the text between the first and second '#' is used as the password, so a password must
		// not contain '#'.
		String j2 = connectionURL.split(" vs ")[1];
		initNetworkConnectionXMPP(j1.split("#")[0], j1.split("#")[1], j2);
	}
	
	/**
	 * Constructor for xmpp connection
	 * @param  jabber1 jabber user name 1
	 * @param  _pwd    jabber password
	 * @param  jabber2 jabber user name 2
	 */
	public NetworkConnectionXMPP(String jabber1, String _pwd, String jabber2) {
		initNetworkConnectionXMPP(jabber1, _pwd, jabber2);
	}
	
	private void initNetworkConnectionXMPP(String jabber1, String _pwd, String jabber2) {
		this.jabber1 = jabber1;
		this.jabber2 = jabber2;
		pwd = _pwd;

		// Both addresses must contain '@', or the indexing throws. Only host1 is used for the
		// connection and the stream.
		String user1 = jabber1.split("@")[0];
		String host1 = jabber1.split("@")[1];			
		String user2 = jabber2.split("@")[0];
		String host2 = jabber2.split("@")[1];

		// 5222 is the standard XMPP client port.
		super.initNetworkConnection(host1, 5222);
		
		String msg;
		
		// Establish stream
		msg = "<stream:stream to='" + host1 + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>\n";
		writeAndReadBack(msg);
		
		// Authenticate
		String auth0 = '\0' + user1 + '\0' + pwd;
		String auth = Base64.encodeToString(auth0.getBytes(), Base64.DEFAULT);
		msg = "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + auth + "</auth>\n";
		writeAndReadBack(msg);
		
		// Establish new stream
		if (back.contains("success")) {
			msg = "<stream:stream to='" + host1 + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>\n";
			writeAndReadBack(msg);
		}
		
		// Bind jabber address
		if (back.contains("<session")) {
			msg = "<iq type='set' id='bind_2'> <bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'> <resource>fooBillard</resource> </bind> </iq>\n";
			writeAndReadBack(msg);
		}

		// Open session
		if (back.contains("result")) {
			msg = "<iq to='" + host1 + "' type='set' id='sess_1'> <session xmlns='urn:ietf:params:xml:ns:xmpp-session'/> </iq>\n";
			writeAndReadBack(msg);
		}
		
		// Set presence
		if (back.contains("result")) {
			msg = "<presence type='available'/>\n";
			super.writeMessage(msg);
		}
	}

	private void writeAndReadBack(String msg) {
		// Credentials are not written to the log
		FBLog.i("jabberOut", msg.startsWith("<auth") ? "<auth .../>" : msg);
		super.writeMessage(msg);
		// Gives the server 100 ms to answer before reading whatever has arrived.
		FBUtils.sleep(100);
		back = super.readAll();
		FBLog.i("jabberIn", (back!=null && !back.equals("")) ? back : "...no reply...");	
	}

	@Override
	public boolean writeMessage(String text) {
		// Line breaks are stripped so each chat message goes out as one line ending in the single
		// newline.
		return super.writeMessage("<message to='" + jabber2 + "' from='" + jabber1 + "/fooBillard' type='chat' xml:lang='en'><foob>" + text.replace("\n", "") + "</foob></message>\n");
	}
	
	/**
	 * Reads message from client
	 * @returns : text of the first message containing foob, or null if there is none.
	 */
	public String readLine() {
		// Read line
		String rstr = null;
		String line;
		// Lines without both foob tags are read and dropped. Returns null when readMessage runs
		// out before a match.
		while ((line = super.readMessage()) != null) {
			// Accept only messages which include foob
			if (line.contains("<foob>") && line.contains("</foob>")) {
				// Remove xmpp stuff from received message
				rstr = line.split("<foob>")[1].split("</foob>")[0];
				break;
			}
		}
		return rstr;
	}
	
}

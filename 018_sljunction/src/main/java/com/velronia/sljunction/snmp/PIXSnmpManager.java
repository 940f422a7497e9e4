/*
 * Queries an SNMP agent over UDP or TCP with snmp4j, reading MIB-2 values through GETNEXT
 * requests. The constructor only turns the host into an Address. initialize() must run next,
 * because it opens the session, builds the community target and starts listening, and fetchData()
 * uses both. fetchInterfaceCount() caches its result in interfaceCount, which submitRequest()
 * reads to size a per-interface request. close() ends the session that initialize() opened.
 */
package com.velronia.sljunction.snmp;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.CounterSupport;
import org.snmp4j.mp.DefaultCounterListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class PIXSnmpManager implements PixOID{

	protected Snmp snmp;
	protected Address address;
	/**
	 * Copied into the target by initialize(), so later changes don't reach a target that already
	 * exists.
	 */
	protected int retries = 1;
	protected int timeout = 1000;
	protected int version = SnmpConstants.version1;
	protected String community;
	protected CommunityTarget target;
	protected int interfaceCount;

	public PIXSnmpManager(String hostName, String communityName) {
		// -1 marks the count as not yet fetched; submitRequest() checks for it.
		interfaceCount = -1;
		community = communityName;
		address = createAddress(hostName);
	}
	public void close() {
		try {
			snmp.close();
		} catch (IOException ex) {
			LoggingFW.log (40000, this, "Unable to close SNMP server. " + ex.getMessage());	
		}	
	}
	
	/**
	 * "tcp:host/1161" gives a TcpAddress for "host/1161", while a bare "host" becomes UDP
	 * "host/161". A colon at index 0 is not read as a prefix, and any transport other than udp or
	 * tcp (in any letter case) throws IllegalArgumentException.
	 */
	public static Address createAddress(String hostName) {

		String transport = "udp";
		int colon = hostName.indexOf(':');
		if (colon > 0) {
			transport = hostName.substring(0, colon);
			hostName = hostName.substring(colon + 1);
		}
		if (hostName.indexOf('/') < 0) {
			hostName += "/161";
		}

		if (transport.equalsIgnoreCase("udp")) {
			return new UdpAddress(hostName);
		} else if (transport.equalsIgnoreCase("tcp")) {
			return new TcpAddress(hostName);
		} else {
			throw new IllegalArgumentException("Unknown transport "
					+ transport);
		}
	}

	/**
	 * After a leading "0x", the rest is parsed as colon-separated hex bytes; any other text is
	 * used as its own characters.
	 */
	public static OctetString createOctetString(String s) {

		OctetString result;
		if (s.startsWith("0x")) {
			result = OctetString.fromHexString(s.substring(2), ':');
		} else {
			result = new OctetString(s);
		}
		return result;
	}
	/**
	 * Matches the transport mapping to the address type; it receives nothing until initialize()
	 * calls listen().
	 */
	private Snmp createSnmpSession() throws IOException {

		TransportMapping transport;
		if (address instanceof TcpAddress) {
			transport = new DefaultTcpTransportMapping();
		} else {
			transport = new DefaultUdpTransportMapping();
		}
		Snmp snmp = new Snmp(transport);
		return snmp;
	}
	/**
	 * Sends synchronously through snmp and target, so initialize() must have run first. Returns
	 * the response PDU, or null when no response arrives or an IOException has been logged.
	 */
	private PDU fetchData(PDU request) {
		try {
			PDU response = null;
			ResponseEvent responseEvent = snmp.send(request, target);
			if (responseEvent != null) {
				response = responseEvent.getResponse();
			}
			responseEvent = snmp.send(request, target);
			if (responseEvent != null) {
				response = responseEvent.getResponse();
			}
			return response;
		} catch (IOException ex) {
			LoggingFW.log (40000, this, ex.getMessage());
			return null; 	
		}
	}
	/**
	 * GETNEXT on OID_IF_NUMBER makes the agent answer with its first instance, such as "...2.1.0",
	 * whose OID string starts with the constant. Only a parsed integer updates interfaceCount. A
	 * non-numeric value, no matching binding or no response each return 0 and leave the cached
	 * value as it was.
	 */
	public int fetchInterfaceCount () {
		PDU request = generateRequestPDU ();
		request.add(new VariableBinding(new OID(OID_IF_NUMBER)));		
		PDU response = fetchData(request);
		if ( response != null) {
			for (int i=0; i <response.size(); i++) {
				VariableBinding vb = response.get(i);
				if ( vb.getOid ().toString().startsWith(OID_IF_NUMBER)) {
					try {
						 interfaceCount = Integer.parseInt  (vb.getVariable().toString());
						 return interfaceCount;
					} catch (NumberFormatException ex) {
						LoggingFW.log ( 30000, this, "Unable to fetch interface count. Variable did not return a valid Integer.");
						return 0;
					}				
				}
			}
			return 0;
		}else {
			LoggingFW.log ( 30000, this, "Server did not generate a response when queried for Interface count.");
			return 0;
		}
	}
	/**
	 * With GETNEXT, base OIDs that lack an instance suffix still return the first object after
	 * them.
	 */
	private PDU generateRequestPDU () {
		PDU request = new PDU();
		request.setType(PDU.GETNEXT);
		return request;
	}
	public void initialize() throws IOException {
		// You could create your own iplementation of
		// CounterListener here to receive Counter32 and Counter64 events
		CounterSupport.getInstance().addCounterListener( new DefaultCounterListener());

		snmp = createSnmpSession();

		target = new CommunityTarget();
		target.setCommunity(PIXSnmpManager.createOctetString( community));
		target.setVersion(version);
		target.setAddress(address);
		target.setRetries(retries);
		target.setTimeout(timeout);

		// Must call listen() to receive the response PDU
		snmp.listen();
	}
	/**
	 * Takes the host from the first argument, prints the interface count, then prints each binding
	 * of one GETNEXT request.
	 */
	public static void main(String[] args) {

		// Change the values to your preferences

	 	PIXSnmpManager snmpExample = new PIXSnmpManager( args.length > 0 ? args[0] : "192.168.1.254","COMMUNITY");
		try {
			snmpExample.initialize();
			
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		System.out.println("Total interfaces = " + snmpExample.fetchInterfaceCount ());
		PDU request = snmpExample.generateRequestPDU ();
		request.add(new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.2.1")));
		request.add(new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.10.1")));
		request.add(new VariableBinding(new OID("1.3.6.1.2.1.4.20.1.1")));
		request.add(new VariableBinding(new OID("1.3.6.1.4.1.9.1.417")));
		
		PDU response = snmpExample.fetchData ( request);
		if ( response != null) {
			for (int i=0; i <response.size(); i++) {
				VariableBinding vb = response.get(i);
				System.out.println (vb.toString());
			}
		}else {
			System.out.println ("No response generated.");
		}
		snmpExample.close ();
	}
	public PixSnmpData submitRequest () {
	
		// If the fetch fails, the count stays at -1 and the loop below adds no interface bindings.
		if (interfaceCount == -1) {
			fetchInterfaceCount ();
		}
		PDU request = generateRequestPDU ();
		request.add(new VariableBinding(new OID(OID_SYS_NAME)));
		request.add(new VariableBinding(new OID(OID_SYS_UPTIME)));
		// Interfaces are counted from 1, and each adds seven bindings, so a count of 3 gives 2 +
		// 21 bindings.
		for (int i=1; i<= interfaceCount; i++ ) {
			request.add(new VariableBinding(new OID(OID_IF_DESCRIPTION + i)));
			request.add(new VariableBinding(new OID(OID_IF_INDEX + i)));
			request.add(new VariableBinding(new OID(OID_IF_IN_OCTETS + i)));
			request.add(new VariableBinding(new OID(OID_IF_IN_UCAST_PKTS + i)));
			request.add(new VariableBinding(new OID(OID_IF_NUMBER + i)));
			request.add(new VariableBinding(new OID(OID_IF_OUT_OCTETS + i)));
			request.add(new VariableBinding(new OID(OID_IF_OUT_UCAST_PKTS + i)));
		}
		
		return null;
	}
}

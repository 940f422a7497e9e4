/*
 * Answers SNMP reads from a TreeMap sorted by OID, so GETNEXT is a higherKey lookup; main binds
 * the UDP transport, registers the responder and blocks forever.
 */
package pix;

import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Stand-in for the firewall's SNMP agent (a device): answers GET and GETNEXT (v1/v2c, any
 * community) on 127.0.0.1 from a small fixed table of two interfaces (system, ifNumber, ifTable,
 * ipAddrTable). Start: java pix.PixSnmpAgent [port], default 16161.
 */
public class PixSnmpAgent implements CommandResponder {
	private final TreeMap<OID, Variable> table = new TreeMap<OID, Variable>();

	public PixSnmpAgent() {
		table.put(new OID("1.3.6.1.2.1.1.1.0"), new OctetString("Firewall stand-in"));
		table.put(new OID("1.3.6.1.2.1.1.3.0"), new TimeTicks(123456));
		table.put(new OID("1.3.6.1.2.1.1.5.0"), new OctetString("pix-standin"));
		table.put(new OID("1.3.6.1.2.1.2.1.0"), new Integer32(2));
		String[] names = {"inside", "outside"};
		for (int i = 1; i <= 2; i++) {
			table.put(new OID("1.3.6.1.2.1.2.2.1.1." + i), new Integer32(i));
			table.put(new OID("1.3.6.1.2.1.2.2.1.2." + i), new OctetString(names[i - 1]));
			table.put(new OID("1.3.6.1.2.1.2.2.1.10." + i), new Counter32(100000L * i));
			table.put(new OID("1.3.6.1.2.1.2.2.1.11." + i), new Counter32(1000L * i));
			table.put(new OID("1.3.6.1.2.1.2.2.1.16." + i), new Counter32(50000L * i));
			table.put(new OID("1.3.6.1.2.1.2.2.1.17." + i), new Counter32(500L * i));
		}
		table.put(new OID("1.3.6.1.2.1.4.20.1.1.127.0.0.1"), new IpAddress("127.0.0.1"));
	}

	public void processPdu(CommandResponderEvent e) {
		PDU request = e.getPDU();
		if (request == null || (request.getType() != PDU.GET && request.getType() != PDU.GETNEXT)) {
			return;
		}
		PDU response = (PDU) request.clone();
		response.setType(PDU.RESPONSE);
		for (int i = 0; i < response.size(); i++) {
			VariableBinding vb = response.get(i);
			OID oid = request.getType() == PDU.GET ? (table.containsKey(vb.getOid()) ? vb.getOid() : null)
					: table.higherKey(vb.getOid());
			// Every SNMP version gets noSuchName here, with the 1-based index of the failing
			// binding; under SNMPv2c a real agent instead leaves the error status zero and puts
			// noSuchObject, noSuchInstance or endOfMibView into the binding.
			if (oid == null) {
				response.setErrorStatus(PDU.noSuchName);
				response.setErrorIndex(i + 1);
				break;
			}
			vb.setOid(oid);
			vb.setVariable(table.get(oid));
		}
		try {
			e.getMessageDispatcher().returnResponsePdu(e.getMessageProcessingModel(), e.getSecurityModel(),
					e.getSecurityName(), e.getSecurityLevel(), response, e.getMaxSizeResponsePDU(),
					e.getStateReference(), new StatusInformation());
			e.setProcessed(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 16161;
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + port));
		Snmp snmp = new Snmp(transport);
		snmp.addCommandResponder(new PixSnmpAgent());
		snmp.listen();
		System.out.println("SNMP agent stand-in on 127.0.0.1/" + port);
		Thread.currentThread().join();
	}
}

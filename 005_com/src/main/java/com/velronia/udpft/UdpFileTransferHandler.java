package com.velronia.udpft;

import com.velronia.commons.callbacks.PacketReader;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.ByteConverter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.DigestUtil;
import com.velronia.commons.util.CommonUtil;

import unnamed.StringDecoder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UdpFileTransferHandler implements DatagramHandler {
    private final static String strZ = "";  // Empty string, used at many places
	final static String strE = "";
	final static String strJ = "";

	boolean verbose = false;

    /**
     * Maximum Packet Payload Size.
     */
    int maxPayloadSize;

	/**
	 * Returns the file checksum stored for the given record.
	 *
	 * @param recordID
	 */
	byte[] getFileChecksum(short recordID) {
		// get the saved record
		TransferFile tf;
		if ((tf = FileTransferMonitor.getInstance().getSendEntry(recordID)) == null) {
			// print error message and return
			LoggingFW.log(40000, this, StringDecoder.decode("") + recordID);
			return null;
		}
		return tf.spare;
	}

    /**
	 * Sends the blocks whose ids are listed in the payload of the request,
	 * each block as a separate packet.
	 *
	 * @param socket
	 * @param packet
	 * @param p
	 */
	private byte[] sendMissingBlocks(DatagramSocket socket, DatagramPacket packet,    Packet p) {
		// get the saved record
		TransferFile tf;
		if ((tf = FileTransferMonitor.getInstance().getReceiveEntry(p.length)) == null) {
			// print error message and return
			LoggingFW.log(40000, this, StringDecoder.decode("") + p.length);
			return null;
		}

		List<Integer> list = new ArrayList<>();
		// -------------------------------------------------------------
		// Decode each requested block id from the payload
		// -------------------------------------------------------------
		for (int i = 0; i < p.payload.length; i=i+2) {
			byte payload[] = Arrays.copyOfRange(p.payload, i, i + 2);
			int id = ByteConverter.bytesToShort(payload);
			if(id != 0) {
				if(id == 32767) {
					list.add(32768);
				} else {
					list.add(id + 32768);
				}
			} else if (id == 32767) {
				System.out.println(StringDecoder.decode(""));
				list.add(0);
			}
		}

		// ---------------------------
		// Transmit the missing block
		// ---------------------------
		int count = tf.count;
		byte[] cachedData = tf.cachedData;
		int bufferSize = count - 2;
		int min = -1;
		int max = -1;
		DatagramPacket responsePacket;
		int sent = 0;
		for (int id : list) {
			if (sent == 0) {
				min = id;
			}
			if (sent == list.size() - 1) {
				max = id;
			}

			short shortId = (short) (id + Short.MIN_VALUE);
			if (id == 32768) {
				shortId = Short.MAX_VALUE;
			}

			byte[] idBytes = ByteConverter.shortToBytes(shortId);
			byte[] dataToSend = ByteArrayUtil.copyChunk(cachedData, id, bufferSize);
			dataToSend = CommonUtil.concat(idBytes, dataToSend);
			responsePacket = new DatagramPacket(dataToSend, dataToSend.length, packet.getAddress(), packet.getPort());
			try {
				socket.send(responsePacket);
				sent++;
			} catch (IOException e) {
				LoggingFW.log(20000, this, StringDecoder.decode("") + e.getMessage());
				break;
			}
		}

		if(list.size() > 0) {
			int length = max - min;
			float percent = length * 100 / list.size();
			System.out.println(StringDecoder.decode("") + min + StringDecoder.decode("") + max + StringDecoder.decode("") +  list.size() + StringDecoder.decode("") + percent + StringDecoder.decode("") +  (max - min ));
		}

		if (LoggingFW.isDebugEnabled(strZ)) {
			LoggingFW.log(10000, strZ, StringDecoder.decode("") + list.size());
		}

		return null;
	}

	private byte[] resendBlocks(DatagramSocket socket, DatagramPacket packet, Packet p) {
		// get the saved record
		TransferFile tf;
		if ((tf = FileTransferMonitor.getInstance().getReceiveEntry(p.length)) == null) {
			// print error message and return
			LoggingFW.log(40000, this, StringDecoder.decode("") + p.length);
			return null;
		}

		int blockId = ByteConverter.bytesToInt(Arrays.copyOfRange(p.payload, 0, 4));
		tf.count = blockId;

		int size = blockId - 2;
		byte[] cachedData = tf.cachedData;
		ChunkLayout layout = new ChunkLayout(size, cachedData.length);

		for (int i=0; i < layout.chunkCount; i++) {
			short shortId = (short) (i + Short.MIN_VALUE);
			if(shortId == 0) {
				shortId = Short.MAX_VALUE;
			}

			byte[] idBytes = ByteConverter.shortToBytes(shortId);
			byte[] dataToSend = ByteArrayUtil.copyChunk(cachedData, i, size);
			dataToSend = CommonUtil.concat(idBytes, dataToSend);
			if(dataToSend.length != size + 2 && i != layout.chunkCount - 1) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + i + StringDecoder.decode("") + dataToSend.length + StringDecoder.decode("") + layout.chunkCount);
			}
			DatagramPacket responsePacket = new DatagramPacket(dataToSend, dataToSend.length, packet.getAddress(), packet.getPort());
			try {
				socket.send(responsePacket);
			} catch (IOException e) {
				LoggingFW.log(20000, this, StringDecoder.decode("") + e.getMessage());
				break;
			}
		}

		LoggingFW.log(10000, strZ, StringDecoder.decode("") + layout.chunkCount);
		return null;
	}

	/**
	 * Collects the ids of the blocks that have not been received yet, two bytes per id,
	 * limited to as many ids as fit into one payload.
	 *
	 * @return encoded ids of the missing blocks
	 */
	protected byte[] encodeMissingBlocks(short recordID) {
		// get the saved record
		TransferFile tf;
		if ((tf = FileTransferMonitor.getInstance().getSendEntry(recordID)) == null) {
			// print error message and return
			LoggingFW.log(40000, this, StringDecoder.decode("") + recordID);
			return new ByteArrayOutputStream().toByteArray();
		}

		// -------------------------------------------------------------
		// Go through each block and collect the ids of the missing ones
		// -------------------------------------------------------------
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int count = 0;
		short id = Short.MIN_VALUE;   // Min value = -32,768 (-2^15 and id is signed short)
		int maxCount = ((maxPayloadSize/ 2));     // Translate to a maximum of id fields in a packet
		for (byte[] b : tf.chunks) {
			if(b == null) {
				try {
					if (id == 0) {
						baos.write(ByteConverter.shortToBytes(Short.MAX_VALUE));
					} else {
						baos.write(ByteConverter.shortToBytes(id));
					}
					count++;
				} catch (IOException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
				}
			}
			if(count >= maxCount) {
				break;
			}
			id++;
		}
		if (LoggingFW.isDebugEnabled(strZ)) {
			LoggingFW.log(10000, strZ, StringDecoder.decode("") + recordID + StringDecoder.decode("") + count);
		}
		return baos.toByteArray();
	}

    protected int verifyBlocks(Packet p) {
		// get the saved record
		TransferFile tf;
		if ((tf = FileTransferMonitor.getInstance().getSendEntry(p.length)) == null) {
			// print error message and return
			LoggingFW.log(40000, this, StringDecoder.decode("") + p.length);
			return 2;
		}
		try {
			byte data[] = ByteArrayUtil.concat(tf.chunks);       // Blocks combined, one by one, and checked
			tf.chunks = new byte[1][];
			tf.chunks[0] = data;
		} catch (InvalidInputException e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
			return 2;
		}

        byte[] payload = new CodecHelper().wrapBytes(tf.chunks[0]);
        int fileCheckSum = Arrays.hashCode(tf.spare);
        int computedCheckSum = Arrays.hashCode(payload);
        if (fileCheckSum == computedCheckSum) {
			LoggingFW.log(10000, strZ, StringDecoder.decode(""));
			tf.chunks[0] = new CodecHelper().encode(tf.chunks[0]);   // Encode
			tf.writeFile();                         // Write file
			return 1;
		}
		tf.chunks[0] = null;		// Discard
		LoggingFW.log(30000, this, StringDecoder.decode(""));
		return 3;
	}

	/**
	 * @param p
	 */
	private int completeTransfer(Packet p) {

		// get the saved record
		TransferFile tf;
		if ((tf = FileTransferMonitor.getInstance().getSendEntry(p.length)) == null) {
			// print error message and return
			LoggingFW.log(40000, this, StringDecoder.decode("") + p.length);
			return 2;
		}

		tf.restoreTimestamp();
		if (LoggingFW.isDebugEnabled(strZ)) {
			LoggingFW.log(10000, strZ, StringDecoder.decode("") + tf.fileName + StringDecoder.decode("") + StringDecoder.decode("") + (System.currentTimeMillis() - tf.createdAt) + StringDecoder.decode(""));
		}

		FileTransferMonitor.getInstance().touchSendEntry(p.length);

		return 1;
	}

	/**
	 * Touches the receive record of the session.
	 *
	 * @param p
	 */
	private void deleteSession(Packet p) {
		// get the saved record
		if (FileTransferMonitor.getInstance().getReceiveEntry(p.length) == null) {
			// print error message and return
			LoggingFW.log(40000, this, StringDecoder.decode("") + p.length);
			return;
		}

		FileTransferMonitor.getInstance().touchReceiveEntry(p.length);
	}

	private void finishSession(Packet p) {
		// get the saved record
		if (FileTransferMonitor.getInstance().getSendEntry(p.length) == null) {
			// print error message and return
			LoggingFW.log(40000, this, StringDecoder.decode("") + p.length);
			return;
		}

		FileTransferMonitor.getInstance().touchSendEntry(p.length);
	}

	private byte[] sendSessionInfo(Packet p) {
		// get the saved record
		TransferFile tf = FileTransferMonitor.getInstance().getReceiveEntry(p.length);

		// Read the value sent from the client
		byte[] data = p.payload;
		if(data.length != 12) {		// Missing block id or block size
			LoggingFW.log(30000, this, StringDecoder.decode(""));
		}
		long blockId = ByteConverter.bytesToLong(Arrays.copyOfRange(data, 0, 8));
		int blockSize = ByteConverter.bytesToInt(Arrays.copyOfRange(p.payload, 8, 12));
		System.out.println(StringDecoder.decode("") + blockId + StringDecoder.decode("") + blockSize);

		// Generate checksum
		try {
			byte[] bb;
			byte[] md5 = DigestUtil.hashBytes(bb=tf.loadChunk(blockId));

			ChunkLayout layout = new ChunkLayout(blockSize - 2, bb.length);
			byte[] chunkCount = ByteConverter.intToBytes((int)layout.chunkCount);	// 4 bytes

			return  CommonUtil.concat(chunkCount, md5);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}

		return null;
	}

	/**
	 * Saves the file checksum and allocates the block slots of the record.
	 * @param p
	 */
	void storeHeader(Packet p) {
		byte[] data = p.payload;
		// get the saved record
		TransferFile tf;
		if ((tf = FileTransferMonitor.getInstance().getSendEntry(p.length)) == null) {
			// print error message and return
			LoggingFW.log(40000, this, StringDecoder.decode("") + p.length);
			return;
		}
		long declaredCount = ByteConverter.bytesToLong(Arrays.copyOfRange(data, 4, 12));
		// Block ids are signed shorts, so a record can hold at most that many blocks
		if (declaredCount < 0 || declaredCount > (Short.MAX_VALUE - Short.MIN_VALUE + 1)) {
			LoggingFW.log(30000, this, "Invalid block count " + declaredCount + " for record " + p.length);
			return;
		}
		int chunkCount = (int) declaredCount;
		tf.spare = Arrays.copyOfRange(data, 12, 12+16);       // File checksum, 16 bytes long
		tf.chunks = new byte[chunkCount][] ;
	}

	/**
	 * Stores a received block in the record.
	 * @param packet
	 * @param p
	 */
	private void storeBlock(DatagramPacket packet, Packet p) {
		// get the saved record
		TransferFile tf;
		if ((tf = FileTransferMonitor.getInstance().getSendEntry(p.length)) == null) {
			// print error message and return
			LoggingFW.log(40000, this, StringDecoder.decode("") + p.length);
			return;
		}

		int blockId = p.id + 32768;
		if (tf.chunks == null || blockId < 0 || blockId >= tf.chunks.length) {
			LoggingFW.log(30000, this, "Invalid block id " + blockId + " for record " + p.length);
			return;
		}
		tf.chunks[blockId] = p.payload;
		if(verbose) {
			System.out.println(StringDecoder.decode("") + p.payload.length + StringDecoder.decode("") + packet.getLength() + StringDecoder.decode("") + packet.getOffset() + StringDecoder.decode("") + blockId);
		}
	}

	/**
	 * @param socket
	 * @param packet
	 * @return the response to send back, or null if there is none
	 */
	byte[] handlePacket2(DatagramSocket socket, DatagramPacket packet) {
		byte data[];
		Packet p;
		try {
			data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getLength());
			if ((p = new Packet(data)).type == 1) {		// negotiate the payload size
				maxPayloadSize = (data.length >= 65488) ? 65488 : data.length;
				String text = strZ + maxPayloadSize;
				if (LoggingFW.isDebugEnabled(strZ)) {
					LoggingFW.log(10000, strZ, StringDecoder.decode("") + text + StringDecoder.decode("") + packet.getAddress().getHostAddress());
				}
				return text.getBytes(StandardCharsets.UTF_8);
			} else if (p.type == 3) {		// header
				storeHeader(p);
				return strZ.getBytes(StandardCharsets.UTF_8);
			} else if (p.type == 7) {		// session info
				return sendSessionInfo(p);
			} else if (p.type == 4) {		// ids of the missing blocks
				return encodeMissingBlocks(p.length);
			} else if (p.type == 5) {		// verify checksum
				int status = verifyBlocks(p);
				if (status == 1) {
					return strZ.getBytes(StandardCharsets.UTF_8);
				}
				return strZ.getBytes(StandardCharsets.UTF_8);
			} else if (p.type == 6) {		// completed
				int status = completeTransfer(p);
				if(status == 1) {
					return strZ.getBytes(StandardCharsets.UTF_8);
				} else {
					return strZ.getBytes(StandardCharsets.UTF_8);
				}
			} else if (p.type == 2) {		// payload block
				storeBlock(packet, p);

				return null;
			} else if ( p.type == 8) {		// send all blocks
				return resendBlocks(socket, packet, p);
			} else if ( p.type == 9) {		// send the requested blocks
				return sendMissingBlocks(socket, packet, p);
			} else if (p.type == 10) {
				deleteSession(p);
				return strZ.getBytes(StandardCharsets.UTF_8);
			} else if (p.type == 11) {
				finishSession(p);
				return strZ.getBytes(StandardCharsets.UTF_8);
			} else if (p.type == 12) {
				removeSession(p);
				return strZ.getBytes(StandardCharsets.UTF_8);
			}
		} catch (InvalidInputException e) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + packet.getAddress());
		}
		return null;
	}

	/**
	 * Touches the receive record of the session.
	 *
	 * @param p
	 */
	private void removeSession(Packet p) {
		// get the saved record
		if (FileTransferMonitor.getInstance().getReceiveEntry(p.length) == null) {
			// print error message and return
			LoggingFW.log(40000, this, StringDecoder.decode("") + p.length);
			return;
		}

		FileTransferMonitor.getInstance().touchReceiveEntry(p.length);
	}

	@Override
	public void handlePacket(DatagramSocket socket, DatagramPacket incoming)
			 throws IOException
	{
		byte[] resp;
		if((resp = handlePacket2(socket, incoming)) == null) { 	 // Accepted nothing to return
			return;
		}
		DatagramPacket response = new DatagramPacket(resp, resp.length,
				incoming.getAddress(), incoming.getPort());
		socket.send(response);
	}

	@Override
	public PacketReader getResponder() {
		return new SocketProtocolFactory();
	}

	public String getBlockAsString(int index, short recordID) {
		// get the saved record
		TransferFile tf;
		if ((tf = FileTransferMonitor.getInstance().getSendEntry(recordID)) == null) {
			// print error message and return
			LoggingFW.log(40000, this, StringDecoder.decode("") + recordID);
			return StringDecoder.decode("") + recordID + StringDecoder.decode("");
		}
		if(tf.chunks == null) {
			return StringDecoder.decode("");
		}
		if(tf.chunks.length <= index) {
			return StringDecoder.decode("");
		}
		byte[] block;
		if((block = tf.chunks[index]) == null) {
			return StringDecoder.decode("");
		}
		return new String(block);
	}

	public String listMissingBlocks(short recordID) {
		// get the saved record
		TransferFile tf;
		if ((tf = FileTransferMonitor.getInstance().getSendEntry(recordID)) == null) {
			// print error message and return
			LoggingFW.log(40000, this, StringDecoder.decode("") + recordID);
			return StringDecoder.decode("") + recordID + StringDecoder.decode("");
		}
		if(tf.chunks == null) {
			return StringDecoder.decode("");
		}
		int count = 0;
		StringBuffer sb = new StringBuffer();
		for (byte[] b : tf.chunks) {
			if(b == null) {
				sb.append(count).append(" ");
			}
			count++;
		}
		if(sb.length() == 0) {
			return StringDecoder.decode("");
		}
		return sb.toString();
	}

	public String countMissingBlocks(short recordID) {
		// get the saved record
		TransferFile tf;
		if ((tf = FileTransferMonitor.getInstance().getSendEntry(recordID)) == null) {
			// print error message and return
			LoggingFW.log(40000, this, StringDecoder.decode("") + recordID);
			return StringDecoder.decode("") + recordID + StringDecoder.decode("");
		}
		if(tf.chunks == null) {
			return StringDecoder.decode("");
		}
		int count = 0;
		for (byte[] b : tf.chunks) {
			if(b == null) {
				count++;
			}
		}
		return StringDecoder.decode("") + count;
	}

	/**
	 * Writes the first block of the record to the given file.
	 * @param file
	 * @param fid
	 */
	public void saveToFile(File file, short fid) {
		try {

			// get the saved record
			TransferFile tf;
			if ((tf = FileTransferMonitor.getInstance().getSendEntry(fid)) == null) {
				// print error message and return
				LoggingFW.log(40000, this, StringDecoder.decode("") + fid);
				return;
			}

			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			bos.write(tf.chunks[0]);
			bos.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode("") + e.getMessage());
		}
	}

	public void toggleVerbose() {
		verbose = !verbose;
	}

}

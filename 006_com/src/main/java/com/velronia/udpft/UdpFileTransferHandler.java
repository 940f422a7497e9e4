package com.velronia.udpft;

import com.velronia.commons.callback.SocketHandlerFactory;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.logging.LoggingFW;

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

/**
 * Handles the packets of the UDP file transfer.
 */
public class UdpFileTransferHandler implements UdpServerHandler {

   int blockSize;

   boolean verbose = false;

   static final String EMPTY_TEXT = ""; 

   static final String EMPTY_BLOCK = ""; 
   
   private final static String EMPTY_MARK = ""; 

   /** Sequence numbers are sent as two bytes, so a transfer has at most this many chunks. */
   private static final int MAX_CHUNK_COUNT = 65536;

   /**
    * Sends all blocks of the cached content to the requester.
    * Sending stops at the first failure.
    * 
    * @return always null, since the blocks are sent directly
    */
   private byte[] sendBlocks(DatagramSocket socket, DatagramPacket request, Packet _packet) {

      CacheEntry entry = FileCache.getInstance().getRecvEntry(_packet.length);
      if (entry == null) {
         LoggingFW.log(40000, this, StringDecoder.d("")
               + _packet.length);
         return null;
      } else {
         int recvBlockSize = ByteCodec.bytesToInt(Arrays.copyOfRange(_packet.payload, 0, 4));
         // The sender allows for two bytes to be used at the beginning of each block
         entry.sequence = recvBlockSize; 

         byte[] payloadToSend = entry.content;

         // The receiver supplied the block size it'll accept
         ChunkPlan cp = new ChunkPlan(recvBlockSize - 2, payloadToSend.length);

         for (int ii = 0; ii < cp.chunkCount; ii++) {
            short seq = (short) ((short) ii - 32768);
            if (seq == 0)
               seq = 32767;

            byte[] payloadAfterSplit = FileUtil.concat(ByteCodec.shortToBytes(seq),   ByteArrayUtil.copyChunk(payloadToSend, ii, recvBlockSize - 2));
            if (payloadAfterSplit.length != recvBlockSize && ii != cp.chunkCount - 1) {
               LoggingFW.log(30000, this,
                     StringDecoder.d("")
                     + ii + StringDecoder.d("") + payloadAfterSplit.length + StringDecoder.d("") + cp.chunkCount);
            }

            DatagramPacket sendPacket = new DatagramPacket(payloadAfterSplit, payloadAfterSplit.length, request.getAddress(),
                  request.getPort());

            try {
               socket.send(sendPacket);
            } catch (IOException e) {
               LoggingFW.log(20000, this, StringDecoder.d("") + e.getMessage());
               break;
            }
         }

         LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.d("") + cp.chunkCount);
      }
      
      return null; 
      
   }



   /**
    * Counts the chunks that have not been received yet.
    */
   public String countMissing(short idx) {
      CacheEntry entry = FileCache.getInstance().getSendEntry(idx);
      if (entry == null) {
         LoggingFW.log(40000, this, StringDecoder.d("") + idx);
         return StringDecoder.d("") + idx + StringDecoder.d("");
      } else {
         if (entry.chunks == null)
            return StringDecoder.d("");
         int ii = 0;
         for (byte[] chunk : entry.chunks) {
            if (chunk == null)
               ii++;
         }

         return StringDecoder.d("") + ii;
      }
   }

   /**
    * The file is no longer needed. 
    */
   private void releaseEntry(Packet _packet) {
      CacheEntry entry = FileCache.getInstance().getRecvEntry(_packet.length);
      if (entry == null) {
         LoggingFW.log(40000, this, StringDecoder.d("") + _packet.length);
      } else {
         FileCache.getInstance().touchRecvEntry(_packet.length);
      }
   }


   /**
    * Writes the first chunk of the entry to the given file.
    */
   public void saveToFile(File fileToBeAssignedTo, short idx) {

      try {
         CacheEntry entry = FileCache.getInstance().getSendEntry(idx);
         if (entry != null) {
            FileOutputStream fos = new FileOutputStream(fileToBeAssignedTo);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            bos.write(entry.chunks[0]);
            bos.close();
         } else {
            LoggingFW.log(40000, this, StringDecoder.d("") + idx);
         }
      } catch (IOException e) {
         LoggingFW.log(40000, this, StringDecoder.d("") + fileToBeAssignedTo.getAbsolutePath() + StringDecoder.d("")
               + e.getMessage());
      }
   }

   /**
    * Drop the file from the cache. 
    */
   private void discardEntry(Packet _packet) {

      CacheEntry entry = FileCache.getInstance().getSendEntry(_packet.length);
      if (entry == null) {
         LoggingFW.log(40000, this, StringDecoder.d("") + _packet.length);
      } else {
         FileCache.getInstance().touchSendEntry(_packet.length);
      }
   }

   @Override
   public void handlePacket(DatagramSocket socket, DatagramPacket packetRecv) throws IOException {

      byte[] pRet = dispatch(socket, packetRecv);
      if (pRet == null) {
         return;
      }
      DatagramPacket msgPacket = new DatagramPacket(pRet, pRet.length, packetRecv.getAddress(), packetRecv.getPort());
      socket.send(msgPacket);
   }

   /**
    * Joins the received chunks and checks them against the expected hash.
    * On a match the content is decoded and written to the file.
    * 
    * @return 1 on success, 2 if the entry is missing or the chunks can't be joined,
    *         3 if the hash does not match
    */
   protected int verifyAndDecode(Packet packet) {

      CacheEntry entry = FileCache.getInstance().getSendEntry(packet.length);
      if (entry == null) {
         LoggingFW.log(40000, this, StringDecoder.d("") + packet.length);
         return 2;
      }

      try {
         // Rebuild the byte[] 
         byte[] bytes = ByteArrayUtil.concat(entry.chunks);
         entry.chunks = new byte[1][]; 
         entry.chunks[0] = bytes; 
         
      } catch (InvalidInputException e) {
         LoggingFW.log(30000, this, StringDecoder.d("") + e.getMessage());
         return 2;
      }
      
      PayloadCodec codec = new PayloadCodec();
      byte[] currentHash = codec.checksum(entry.chunks[0]); // Careful! The file is fully encoded. 

      if (Arrays.hashCode(entry.payload) == Arrays.hashCode(currentHash)) {
         LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.d(""));
         entry.chunks[0] = new PayloadCodec().decodeBytes(entry.chunks[0]);
         entry.writeFile();
         return 1;
      } else {
         entry.chunks[0] = null;
         LoggingFW.log(30000, this, StringDecoder.d(""));
         return 3;
      }
   }

   /**
    * Returns the text associated with this block. 
    */
   public String getBlockText(int blockNumber, short idx) {
      CacheEntry entry = FileCache.getInstance().getSendEntry(idx);
      if (entry == null) {
         LoggingFW.log(40000, this, StringDecoder.d("") + idx);
         return StringDecoder.d("") + idx + StringDecoder.d("");
      } else {
         if (entry.chunks == null)
            return StringDecoder.d("");
         if (entry.chunks.length <= blockNumber)
            return StringDecoder.d("");
         byte[] block = entry.chunks[blockNumber];
         if (block == null)
            return StringDecoder.d("");
         return new String(block);
      }
   }

   /**
    * The message contains the checksum. Restores the entry's modification time
    * and releases the entry.
    * 
    * @return 1 on success, 2 if the entry is missing
    */
   private int completeSession(Packet packet) {
      
      CacheEntry entry = FileCache.getInstance().getSendEntry(packet.length);
      if (entry == null) {
         LoggingFW.log(40000, this, StringDecoder.d("") + packet.length);
         return 2;
      } else {
         entry.restoreLastModified(); 
         if (LoggingFW.isDebugEnabled(EMPTY_TEXT)) {
            LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.d("") + entry.name + StringDecoder.d("") + StringDecoder.d("") + (System.currentTimeMillis() - entry.created) + StringDecoder.d(""));
         }
         FileCache.getInstance().touchSendEntry(packet.length);

         return 1;
         
      }
   }

   public void toggleVerbose() {
      this.verbose = !verbose;
   }

   /**
    * Encodes the sequence numbers of the chunks not received yet,
    * as many as fit in half the block size.
    */
   protected byte[] encodeMissingList(short index) {
      CacheEntry entry = FileCache.getInstance().getSendEntry(index);
      if (entry == null) {
         LoggingFW.log(40000, this, StringDecoder.d("") + index);
         return new ByteArrayOutputStream().toByteArray();
      }

      int maxLength = blockSize / 2; // 2 bytes per missed packet
      int nm = 0;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      short ii = (short) -32768;
      for (byte[] chunk : entry.chunks) {
         if (chunk == null) {
            try {
               if (ii == 0) {
                  baos.write(ByteCodec.shortToBytes((short) 32767));
               } else {
                  baos.write(ByteCodec.shortToBytes(ii));
               }
               nm++;
            } catch (IOException e) {
               LoggingFW.log(40000, this, StringDecoder.d("") + e.getMessage());
            }
         }

         if (nm >= maxLength)
            break; // Limit it to the max length we can accept

         ii++;
      }
      
      if (LoggingFW.isDebugEnabled(EMPTY_TEXT)) {
         LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.d("") + index + StringDecoder.d("") + nm);
      }
      return baos.toByteArray();

   }

   
   

   @Override
   public SocketHandlerFactory getHandler() {
      return new HandlerFactory();
   }

   /**
    * Reads the chunk count and the expected hash from the header packet.
    */
   void readHeader(Packet packet) {

      byte[] payload = packet.payload;
      CacheEntry entry = FileCache.getInstance().getSendEntry(packet.length);
      if (entry == null) {
         LoggingFW.log(40000, this, StringDecoder.d("") + packet.length);
         return;
      }

      if (payload.length < 12) {
         LoggingFW.log(30000, this, StringDecoder.d("") + packet.length);
         return;
      }

      long declaredCount = ByteCodec.bytesToLong(Arrays.copyOfRange(payload, 4, 12));
      if (declaredCount < 0 || declaredCount > MAX_CHUNK_COUNT) {
         LoggingFW.log(30000, this, StringDecoder.d("") + declaredCount);
         return;
      }
      int chunkCount = (int) declaredCount;
      entry.payload = Arrays.copyOfRange(payload, 12, 28);

      // Initialize the array to hold all the chunks; they are filled as blocks arrive
      entry.chunks = new byte[chunkCount][];

      return; // no need to respond
   }

   /**
    * Loads the stored block at the requested position and replies with
    * its chunk count and hash.
    * 
    * @return the reply, or null if the block can't be loaded
    */
   private byte[] sendStoredBlock(Packet packet) {

      CacheEntry entry = FileCache.getInstance().getRecvEntry(packet.length);
      byte[] payload = packet.payload;

      if (payload.length != 12) {
         // The payload is structured as follows: position (8) + length (4)
         LoggingFW.log(30000, this, StringDecoder.d(""));
      }

      long position = ByteCodec.bytesToLong(Arrays.copyOfRange(payload, 0, 8));
      int length = ByteCodec.bytesToInt(Arrays.copyOfRange(payload, 8, 12));

      System.out.println(StringDecoder.d("") + position + StringDecoder.d("") + length);

      try {
         byte[] block = entry.loadContent(position);
         byte[] blockHash = HashUtil.digestDefault(block);

         ChunkPlan cp = new ChunkPlan(length - 2, block.length);

         // Values are packaged as [chunkCount(4), hash]. 
         byte[] response = FileUtil.concat(ByteCodec.intToBytes((int) cp.chunkCount), blockHash);

         return response;
      } catch (IOException e) {
         LoggingFW.log(40000, this, StringDecoder.d("") + e.getMessage());
         return null;
      }

   }

   /**
    * Parses the received packet and handles it according to its type.
    * 
    * @return the reply to send, or null for none
    */
   byte[] dispatch(DatagramSocket socket, DatagramPacket packetRecv) {
      try {

         byte[] packetData = packetRecv.getData();
         byte[] payload = Arrays.copyOfRange(packetData, packetRecv.getOffset(), packetRecv.getLength());

         Packet packet = new Packet(payload);

         if (packet.type == 1) {
            if (payload.length >= 65488) {
               blockSize = 65488;
            } else {
               blockSize = payload.length;
            }

            String resp = new StringBuilder().append(blockSize).toString();
            if (LoggingFW.isDebugEnabled(EMPTY_TEXT)) {
               LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.d("") + resp
                     + StringDecoder.d("") + packetRecv.getAddress().getHostAddress());
            }
            return resp.getBytes(StandardCharsets.UTF_8);
         } else if (packet.type == 3) {
            readHeader(packet);

            // Nothing to return. No error. no nothing. 
            return EMPTY_TEXT.getBytes(StandardCharsets.UTF_8);
         } else if (packet.type == 7) {
            return sendStoredBlock(packet);
         } else if (packet.type == 4) {
            return encodeMissingList(packet.length);
         } else if (packet.type == 5) {
            int status = verifyAndDecode(packet);
            if (status == 1) {
               return EMPTY_TEXT.getBytes(StandardCharsets.UTF_8);
            } else {
               // Nothing to return. No error. no nothing. 
               return EMPTY_TEXT.getBytes(StandardCharsets.UTF_8);
            }
         } else if (packet.type == 6) {
            int status = completeSession(packet);
            if (status == 1) {
               return EMPTY_TEXT.getBytes(StandardCharsets.UTF_8);
            } else {
               // Nothing to return. No error. no nothing. 
               return EMPTY_TEXT.getBytes(StandardCharsets.UTF_8);
            }
         } else if (packet.type == 2) {
            storeBlock(packetRecv, packet);

            // No response. Block is received.
            return null;
         } else if (packet.type == 8) {
            return sendBlocks(socket, packetRecv, packet);
         } else if (packet.type == 9) {
            return resendMissing(socket, packetRecv, packet);
         } else if (packet.type == 10) {
            closeEntry(packet);
            return EMPTY_TEXT.getBytes(StandardCharsets.UTF_8);
         } else if (packet.type == 11) {
            discardEntry(packet);
            return EMPTY_TEXT.getBytes(StandardCharsets.UTF_8);
         } else if (packet.type == 12) { 
            releaseEntry(packet);
            return EMPTY_TEXT.getBytes(StandardCharsets.UTF_8);
         } else
            return null;
      } catch (InvalidInputException e) {
         LoggingFW.log(20000, this, StringDecoder.d("") + packetRecv.getAddress());
         return null;
      }
   }

   /**
    * Close the entry in the recv cache
    */
   private void closeEntry(Packet packet) {
      
      CacheEntry entry = FileCache.getInstance().getRecvEntry(packet.length);
      if (entry == null) {
         LoggingFW.log(40000, this, StringDecoder.d("") + packet.length);
      } else {
         FileCache.getInstance().touchRecvEntry(packet.length);
      }
   }

   /**
    * Returns the expected hash of the entry, or null if there is no entry.
    */
   byte[] getHash(short idx) {
      CacheEntry entry = FileCache.getInstance().getSendEntry(idx);
      if (entry == null) {
         LoggingFW.log(40000, this, StringDecoder.d("") + idx);
         return null;
      }

      return entry.payload;
   }

   /**
    * Lists the indexes of the chunks not received yet.
    */
   public String listMissing(short idx) {
      CacheEntry entry = FileCache.getInstance().getSendEntry(idx);
      if (entry == null) {
         LoggingFW.log(40000, this, StringDecoder.d("") + idx);
         return StringDecoder.d("") + idx + StringDecoder.d("");
      } else {
         if (entry.chunks == null)
            return StringDecoder.d("");
         int ii = 0;
         StringBuffer sb = new StringBuffer();
         for (byte[] chunk : entry.chunks) {
            if (chunk == null)
               sb.append(ii).append(StringDecoder.d(""));
            ii++;
         }
         if (sb.length() == 0) {
            return StringDecoder.d("");
         } else {
            return sb.toString();
         }
      }
   }

   /**
    * Resends the blocks whose sequence numbers are listed in the packet payload.
    * 
    * +- - - - - - - - - +- - - - - - - - - - - - - - - - +
    * |   Chunk No.      |    Block of data               |
    * |       2 bytes    | Size = packet size - 2 bytes   |
    * +------------------+--------------------------------+ 
    * 
    * Sequence number 0 is sent as 32767.
    * 
    * @return always null, since the blocks are sent directly
    */
   private byte[] resendMissing(DatagramSocket socket, DatagramPacket request, Packet _packet) {


      CacheEntry entry = FileCache.getInstance().getRecvEntry(_packet.length);
      if (entry == null) {
         LoggingFW.log(40000, this, StringDecoder.d("") + _packet.length);
         return null;
      } else {
         List<Integer> missing = new ArrayList<Integer>();
         byte[] payload = _packet.payload;
         for (int ii = 0; ii < payload.length; ii += 2) {
            byte[] ss = Arrays.copyOfRange(payload, ii, ii + 2);
            short seq = ByteCodec.bytesToShort(ss);
            if (seq != 0) {
               if (seq == 32767) {
                  missing.add(32768);
               } else {
                  missing.add(seq - -32768);
               }
            } else {
               if (seq == 32767) { // boundary condition
                  System.out.println(StringDecoder.d(""));
                  missing.add(0);
               }
            }
         }

         int recvBlockSize = entry.sequence;

         byte[] payToSend = entry.content;

         // The receiver supplied the block size it'll accept
         int blockSize = recvBlockSize - 2;

         // first and last requested block
         int first = -1;
         int last = -1;

         // Send the list of blocks from the file
         int ii = 0;
         for (ii = 0; ii < missing.size(); ii++) {

            int thisBlock = missing.get(ii);

            if (ii == 0) {
               first = thisBlock;
            }

            if (ii == missing.size() - 1) {
               last = thisBlock;
            }

            short seq = (short) ((short) thisBlock - -32768);
            if (thisBlock == 32768)
               seq = 32767;

            byte[] resp = FileUtil.concat(ByteCodec.shortToBytes(seq),  ByteArrayUtil.copyChunk(payToSend, thisBlock, blockSize));
            DatagramPacket sendPacket = new DatagramPacket(resp, resp.length, request.getAddress(), request.getPort());

            try {
               socket.send(sendPacket);
            } catch (IOException e) {
               LoggingFW.log(20000, this, StringDecoder.d("") + e.getMessage());
               break;
            }
         }

         if (missing.size() > 0) {
            float rangePercent = (last - first) * 100 / missing.size();
            System.out.println(StringDecoder.d("") + first + StringDecoder.d("") + last + StringDecoder.d("") + missing.size() + StringDecoder.d("") + rangePercent + StringDecoder.d("")
                  + (last - first));
         }

         if (LoggingFW.isDebugEnabled(EMPTY_TEXT)) {
            LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.d("") + missing.size());
         }
         
      }

      return null;
   }

   /**
    * Stores the received block in the entry's chunk array.
    */
   private void storeBlock(DatagramPacket request, Packet packet) {

      CacheEntry entry = FileCache.getInstance().getSendEntry(packet.length);
      if (entry == null) {
         LoggingFW.log(40000, this, StringDecoder.d("") + packet.length);
         return;
      } else {
         int seq = packet.id + 32768;
         if (entry.chunks == null || seq < 0 || seq >= entry.chunks.length) {
            LoggingFW.log(30000, this, StringDecoder.d("") + seq);
            return;
         }
         entry.chunks[seq] = packet.payload;
         if (verbose) {
            System.out.println(StringDecoder.d("") + packet.payload.length + StringDecoder.d("") + request.getLength()
                  + StringDecoder.d("") + request.getOffset() + StringDecoder.d("") + seq);
         }
      }
   }
}

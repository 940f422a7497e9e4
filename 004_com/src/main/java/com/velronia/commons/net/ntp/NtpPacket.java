/*
 * Models a 48-byte NTP packet. The no-argument constructor builds a client request stamped with
 * the current time, toBytes serialises the fields for sending, and the byte-array constructor
 * parses a reply back into the same public fields. Timestamps are held as doubles counting seconds
 * since 1900. writeTimestamp and readTimestamp convert them to and from the wire's 32.32
 * fixed-point form, and toUnsigned recovers unsigned byte values throughout. getTransmitTimeMillis
 * and formatTimestamp shift those seconds to Java epoch milliseconds.
 */
package com.velronia.commons.net.ntp;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class representation of an NTP packet (48 bytes).
 */
public class NtpPacket { 
        
        // Byte 0 
        /** 
         * Leap indicator, the top two bits of byte 0.
         */
        public byte leapIndicator = 0;
        
        /** 
         * Protocol version, bits 3 to 5 of byte 0.
         */
        public byte version = 3;
        
        /** 
         * Mode, the low three bits of byte 0.
         */
        public byte mode = 0;

        
        // Byte 1 
        public short stratum = 0;
        
        // Byte 2
        public byte poll = 0;
        
        // Byte 3
        public byte precision = 0;
        
        // Bytes 4-7
        /**
         * Root delay in seconds, stored as a 16.16 fixed point number
         */
        public double rootDelay = 0;
        
        // Bytes 8 - 11
        /**
         * Root dispersion in seconds, stored as a 16.16 fixed point number
         */
        public double rootDispersion = 0;
        
        // Bytes 12 - 15
        /** 
         * Reference identifier
         */
        public byte[] referenceId = new byte[4];
        
        // Bytes 16 to 47
        public double referenceTimestamp = 0;
        /**
         * Each timestamp is seconds since 1900 with a fractional part; 0 means unset, which
         * formatTimestamp and getTransmitTimeMillis both rely on.
         */
        public double originateTimestamp = 0;
        public double receiveTimestamp = 0;
        public double transmitTimestamp = 0;

        /**
         * Creates a client request stamped with the current time.
         * 2208988800 is the number of seconds between Jan 1 1900 and Jan 1 1970.
         */
        public NtpPacket() { 
                super();                
                // Mode 3 marks the packet as a client request; combined with the default version
                // 3, byte 0 serialises as 0x1B (27).
                mode = 3;
                // A clock reading of 1000 ms becomes 1.0 + 2208988800 = 2208988801.0 seconds on
                // the NTP scale.
                transmitTimestamp = ((System.currentTimeMillis()) / (double) 1000.0) + 2208988800.0d;
        }

        /**
         *  Creates a NTP packet with the byte array passed in. 
         * @param packet
         */
        public NtpPacket(byte[] packet) {
                // The array must hold at least 48 bytes, or the reads below run past its end.
                super();
        
                // decode char 0
                this.leapIndicator = (byte) ((packet[0] >> 6) & 0x3);
                // Byte 0 packs the leap indicator in bits 7-6, version in bits 5-3 and mode in
                // bits 2-0; for 0x1B this yields 0, 3 and 3.
                this.version = (byte) ((packet[0] >> 3) & 0x7);
                this.mode = (byte) (packet[0] & 0x7);
                this.stratum = toUnsigned(packet[1]);
                this.poll = packet[2];
                this.precision = packet[3];

                // Bytes 4-5 give whole seconds and bytes 6-7 the fraction; bytes 00 01 80 00 give
                // 0 + 1 + 128/256 = 1.5. Byte 4 is used signed, so a high bit there makes the
                // delay negative.
                this.rootDelay = (packet[4] * 256.0) + toUnsigned(packet[5]) 
                                + (toUnsigned(packet[6]) / 256.0) + (toUnsigned(packet[7]) / 65536.0);
        
                // Same 16.16 layout as the root delay, but every byte is read unsigned.
                this.rootDispersion = (toUnsigned(packet[8]) * 256.0) + toUnsigned(packet[9]) 
                                + (toUnsigned(packet[10]) / 256.0) + (toUnsigned(packet[11]) / 65536.0);
        
                // Bytes are copied into the existing 4-byte array rather than replacing it.
                this.referenceId[0] = (byte) packet[12];
                this.referenceId[1] = (byte) packet[13];
                this.referenceId[2] = (byte) packet[14];
                this.referenceId[3] = (byte) packet[15];
        
                // Each timestamp occupies 8 bytes starting at offsets 16, 24, 32 and 40.
                this.referenceTimestamp = readTimestamp(packet, 16);
                this.originateTimestamp = readTimestamp(packet, 24);
                this.receiveTimestamp = readTimestamp(packet, 32);
                this.transmitTimestamp = readTimestamp(packet, 40);
        }

        /** 
         *  returns a byte array
         * @return
         */
        public byte[] toBytes() {
                byte[] p = new byte[48]; 
        
                p[0] = (byte) (this.leapIndicator << 6 | this.version << 3 | this.mode);
                p[1] = (byte) this.stratum;
                p[2] = (byte) this.poll;
                p[3] = (byte) this.precision;

                // Scaling by 0x10000 gives the 16.16 fixed-point form; 1.5 becomes 98304
                // (0x00018000), written as 00 01 80 00.
                int root_delay_int = (int) (this.rootDelay * 0x10000);
                p[4] = (byte) ((root_delay_int >> 24) & 0xFF);
                p[5] = (byte) ((root_delay_int >> 16) & 0xFF);
                p[6] = (byte) ((root_delay_int >> 8) & 0xFF);
                p[7] = (byte) (root_delay_int & 0xFF);

                long root_dispersion_int = (long) (this.rootDispersion * 0x10000);
                p[8] = (byte) ((root_dispersion_int >> 24) & 0xFF);
                p[9] = (byte) ((root_dispersion_int >> 16) & 0xFF);
                p[10] = (byte) ((root_dispersion_int >> 8) & 0xFF);
                p[11] = (byte) (root_dispersion_int & 0xFF);

                p[12] = (byte) this.referenceId[0];
                p[13] = (byte) this.referenceId[1];
                p[14] = (byte) this.referenceId[2];
                p[15] = (byte) this.referenceId[3];

                writeTimestamp(p, 16, this.referenceTimestamp);
                writeTimestamp(p, 24, this.originateTimestamp);
                writeTimestamp(p, 32, this.receiveTimestamp);
                writeTimestamp(p, 40, this.transmitTimestamp);
        
                return p;
        }

        // ============ helper methods ======================================
        public static void writeTimestamp(byte[] buf, int offset, double timestamp) {
                // Peels off one byte per step, from weight 2^24 down to 2^-32. For 5.5, bytes 0-2
                // are 0, byte 3 is 5 leaving 0.5, and byte 4 is 0.5 / 2^-8 = 128 (0x80) leaving 0.
                // The final byte is then overwritten.
                for (int i = 0; i < 8; i++) {
                        double base = Math.pow(2, (3 - i) * 8);
                        buf[offset + i] = (byte) (int) (timestamp / base);
                        // The byte is subtracted in its unsigned form, because a stored 128 reads
                        // back as -128 when signed.
                        timestamp -= (double) toUnsigned(buf[offset + i]) * base;
                }
        
                // the lowest byte of the fraction is filled with random data
                buf[offset + 7] = (byte) (Math.random() * 255.0);
        }

        /**
         * Reads the 32.32 fixed-point form: bytes 0-3 hold whole seconds and bytes 4-7 the
         * fraction. 00 00 00 05 80 00 00 00 gives 5 + 128/256 = 5.5.
         */
        public static double readTimestamp(byte[] buf, int pointer) {
                double seconds = 0;

                for (int i = 0; i < 8; i++) {
                        seconds += (double) toUnsigned(buf[pointer + i]) * Math.pow(2, (8 * (3 - i)));
                }
                return seconds;
        }

        /**
         * Returns 0 to 255 for any byte, so multi-byte values are not skewed by Java's signed
         * bytes.
         */
        public static short toUnsigned(byte b) {
                
                // Java has no unsigned byte, so the high bit is added back as 128
                if ((b & 0x80) == 0x80)  {
                	// A byte of 0xC8 (-56) keeps its low seven bits 0x48 = 72, giving 128 + 72 =
                	// 200.
                	return (short) (128 + (b & 0x7F));
                } else { 
                	return (short) b;
                }
        }

        /**
         * Precision is shown as 2^precision seconds (-20 gives about 9.5e-7), and the root delay
         * and dispersion are multiplied by 1000 into milliseconds.
         */
        public String toString() {
                String precisionStr = new DecimalFormat(unnamed.h.k("")).format(Math.pow(2, this.precision));       
                String rootDelayStr = new DecimalFormat(unnamed.h.k("")).format(this.rootDelay*1000);
                String rootDispersionStr = new DecimalFormat(unnamed.h.k("")).format(this.rootDispersion*1000);        

                return
                        unnamed.h.k("") + this.leapIndicator +                "\n" + 
                        unnamed.h.k("") + this.version +                      "\n" + 
                        unnamed.h.k("") + this.mode +                         "\n" + 
                        unnamed.h.k("") + this.stratum +                      "\n" +
                        unnamed.h.k("") + this.poll +                         "\n" + 
                        unnamed.h.k("") + this.precision + unnamed.h.k("") + precisionStr + unnamed.h.k("") + 
                        unnamed.h.k("") + rootDelayStr + unnamed.h.k("") + 
                        unnamed.h.k("") + rootDispersionStr + unnamed.h.k("") + 
                        unnamed.h.k("") + referenceIdToString(this.referenceId, this.stratum, this.version) + "\n" + 
                        unnamed.h.k("") + formatTimestamp(this.referenceTimestamp) +  "\n" + 
                        unnamed.h.k("") + formatTimestamp(this.originateTimestamp) +  "\n" + 
                        unnamed.h.k("") + formatTimestamp(this.receiveTimestamp) +    "\n" + 
                        unnamed.h.k("") + formatTimestamp(this.transmitTimestamp);
        }

        /** 
         * 
         * Returns the reference ID depending on the current stratum and version
         * 
         * @param refId
         * @param stratum
         * @param version
         * @return
         */
        public static String referenceIdToString(byte[] refId, short stratum, byte version) { 
                // At stratum 0 or 1 the four bytes are treated as characters.
                if (stratum == 0 || stratum == 1) { 
                        return new String(refId);
                } else if (version == 3) { 
                        // For version 3 at higher strata, the four bytes are rendered as their
                        // unsigned decimal values joined into one string.
                        return (toUnsigned(refId[0])) + "" + 
                                (toUnsigned(refId[1])) + "" + 
                                (toUnsigned(refId[2])) + "" + 
                                (toUnsigned(refId[3]));
                } else if (version == 4) {
                        // For version 4, the bytes are read as a 32-bit binary fraction; 80 00 00
                        // 00 gives 0.5.
                        return "" + 
                                ((toUnsigned(refId[0])/ 256.0) + 
                                (toUnsigned(refId[1])/ 65536.0) +
                                (toUnsigned(refId[2])/ 16777216.0) +
                                (toUnsigned(refId[3])/ 4294967296.0));
                }
                
                // Any other version yields an empty string.
                return "";
        }
        
        public static String formatTimestamp(double timestamp) { 
                // Zero marks an unset timestamp, so nothing is printed for it.
                if (timestamp == 0) 
                        return "";
                
                // Subtracting the 1900-to-1970 offset and multiplying by 1000 gives the
                // milliseconds Date expects; the fraction is dropped here and printed separately.
                String dateStr = new SimpleDateFormat(unnamed.h.k("")).format( 
                                new Date( (long)((timestamp - 2208988800.0d) * 1000)));
                
                // The sub-second part alone: 2208988801.25 gives 0.25.
                String fractionStr = new DecimalFormat(unnamed.h.k("")).format(timestamp - (long) timestamp);
                
                return (dateStr + fractionStr);
        }
        
        /** 
         * Returns the transmit time in milliseconds since Jan 1 1970. If no transmit time is set, 0 is returned.
         * @return the transmit time in millisconds
         */
        public long getTransmitTimeMillis(){
                // An unset transmit time returns 0, which NtpClient.getClockOffset treats as
                // failure and answers with an offset of 0.
                if (this.transmitTimestamp == 0){
                        return 0;
                }
                // 2208988801.5 seconds gives (1.5) * 1000 = 1500 ms after the Java epoch.
                return (long) ((this.transmitTimestamp - 2208988800.0d) * 1000);
        }
}

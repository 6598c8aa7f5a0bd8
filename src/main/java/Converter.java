/**
 * Packs values into byte arrays in big-endian order and reads them back. For example, packInt of
 * 0x01020304 writes the bytes 1, 2, 3, 4. unpackInt masks the three lower bytes with 0xFF so that
 * sign extension does not spread into the upper bits, while the top byte carries the sign. A long
 * is two ints, high half first. A string takes two bytes per char, high byte first, so "Ab"
 * becomes four bytes. unpackString uses length>>>1 chars, so an odd trailing byte is ignored.
 */
public class Converter {
	static void packInt(byte[] buffer, int offset, int i) { 
		buffer[offset+0] = (byte)(i >> 24);
		buffer[offset+1] = (byte)(i >> 16);
		buffer[offset+2] = (byte)(i >> 8);	
		buffer[offset+3] = (byte)i;	
	}

	static int unpackInt(byte[] buffer, int offset) { 
		return (buffer[offset] << 24) | ((buffer[offset+1] & 0xFF) << 16) | 
		       ((buffer[offset+2] & 0xFF) << 8) | (buffer[offset+3] & 0xFF);
	}

    static void packLong(byte[] buffer, int offset, long l) { 
		packInt(buffer, offset, (int)(l >> 32));
        packInt(buffer, offset+4, (int)l);
	}

	static long unpackLong(byte[] buffer, int offset) { 
		return ((long)unpackInt(buffer, offset) << 32) | 
		       (unpackInt(buffer, offset+4) & 0xFFFFFFFFL);
	}

    static byte[] packString(String s) { 
       int length = s.length();
       byte[] buffer = new byte[length*2];
       for (int i = 0; i < length; i++) { 
           buffer[i*2] = (byte)(s.charAt(i) >> 8);
           buffer[i*2+1] = (byte)s.charAt(i);
      }
      return buffer;
    }
    static String unpackString(byte[] buffer, int offset, int length) { 
       char[] str = new char[length >>> 1];
       for (int i = 0; i < str.length; i++) { 
           str[i] = (char)((buffer[offset+i*2] << 8) | (buffer[offset+i*2+1] & 0xff));
       }
      return new String(str);
    }
}

/*
 * Packs short text items into a fixed-size byte buffer as MD5 digests, so a receiver can test
 * whether a guessed item matches but cannot read the items back. InitEncode fills a 32-byte header
 * with a format marker, message ID, version and local date and time, and builds a base string from
 * those values. Each AddItem hashes the base string followed by the item. Finalize seals the
 * buffer with a digest keyed on a byte checksum. On the receiving side, InitDecode rebuilds the
 * same base string from the header and checks that seal, and FindItem then tests candidate items
 * slot by slot.
 */
package com.lanrimex.passwordyeti;

import android.text.format.Time;

import com.google.common.base.Charsets;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class MD5EncoderDecoder {
	
	/**
	 * Size of the header. Item digests are stored from this offset to the end of the buffer.
	 */
	public static final int BufferDataOffset = 32;
	/**
	 * Size used by MulticastMessage. It gives (1440 - 32) / 16 = 88 item slots.
	 */
	public static final int BufferSize = 1440;

	int m_BufferSize = 0;
	byte[] m_Buffer = null;
	int m_BufferMaxItems = 0;
	/**
	 * Number of slots filled so far, which is also the index of the next slot to write.
	 */
	int m_BufferActItem = 0;
	int m_MessageID = 0;
	/**
	 * Prefix hashed in front of every item and in front of the checksum. The encoder and decoder
	 * must build it character for character the same, or no digest will match.
	 */
	String m_BaseString;
	
	public byte[] GetBuffer() { return m_Buffer; }
	public int GetBufferMaxItems() { return m_BufferMaxItems; }
	
	/**
	 * Returns -1 if the buffer cannot hold the header. Otherwise it returns 0 and leaves the
	 * encoder ready for AddItem calls. The caller owns Buffer, and it is written in place.
	 */
	public int InitEncode(byte[] Buffer, int BufferSize, int MessageID) {
		
		if (BufferSize < MD5EncoderDecoder.BufferDataOffset) return -1;
		
		m_Buffer = Buffer;
		m_BufferSize = BufferSize;
		// Each item takes one byte in each of 16 rows of m_BufferMaxItems bytes. For 1440 bytes
		// that is 88 slots.
		m_BufferMaxItems = (BufferSize - MD5EncoderDecoder.BufferDataOffset) / 16;
		m_BufferActItem = 0;
		m_MessageID = MessageID;
		
		int           bY = 0;
		byte          bM = 0;
		byte          bD = 0;
		byte          bh = 0;
		byte          bm = 0;
		byte          bs = 0;
		byte          bV = 1;
		
		Random Rand = new Random();
		
		// Filled with random bytes first, so that slots never given an item hold noise rather than
		// zeros, and that noise is counted in the checksum.
		Rand.nextBytes(m_Buffer);
		
		// Identification of format
		m_Buffer[0] = '(';
		m_Buffer[1] = '-';
		m_Buffer[2] = '2';
		m_Buffer[3] = '7';
		
		// ID of message
		m_Buffer[4] = (byte)((m_MessageID & 0x000000FF) >> 0);
		m_Buffer[5] = (byte)((m_MessageID & 0x0000FF00) >> 8);
		m_Buffer[6] = (byte)((m_MessageID & 0x00FF0000) >> 16);
		m_Buffer[7] = (byte)((m_MessageID & 0xFF000000) >> 24);
		
		// Version ID
		m_Buffer[8] = bV;
		
		// Time and date
		Time CurTime = new Time(Time.getCurrentTimezone());
		CurTime.setToNow();
		bY = CurTime.year;
		// Time.month counts from 0, so adding 1 stores the month as 1 to 12.
		bM = (byte)(CurTime.month + 1);
		bD = (byte)(CurTime.monthDay);
		bh = (byte)(CurTime.hour);
		bm = (byte)(CurTime.minute);
		bs = (byte)(CurTime.second);
		// The year is split low byte first, and InitDecode joins the two bytes back together.
		m_Buffer[9] = (byte)((bY & 0x00FF) >> 0);
		m_Buffer[10] = (byte)((bY & 0xFF00) >> 8);
		m_Buffer[11] = bM;
		m_Buffer[12] = bD;
		m_Buffer[13] = bh;
		m_Buffer[14] = bm;
		m_Buffer[15] = bs;
		
		// Prepare string for MD5 encoding
		m_BaseString = "[bID]";
		m_BaseString += Integer.toString(m_MessageID);
		m_BaseString += "[bV]";
		m_BaseString += Integer.toString(bV);
		m_BaseString += "[bY]";
		m_BaseString += Integer.toString(bY);
		m_BaseString += "[bM]";
		m_BaseString += Integer.toString(bM);
		m_BaseString += "[bD]";
		m_BaseString += Integer.toString(bD);
		m_BaseString += "[bh]";
		m_BaseString += Integer.toString(bh);
		m_BaseString += "[bm]";
		m_BaseString += Integer.toString(bm);
		m_BaseString += "[bs]";
		m_BaseString += Integer.toString(bs);
		
		// Bytes 16 to 31 of the header are zeroed.
		for (int i = 0x10; i < 0x20; i++)
		{
			m_Buffer[i] = '\0';
		}

		return 0;
	}
	
	/**
	 * Returns -1 when only the reserved last slot is left. Otherwise it returns 0, even if MD5 is
	 * unavailable and nothing was written.
	 */
	public int AddItem(String Item) {
		
		// Slot m_BufferMaxItems - 1 is kept for Finalize, so at most 87 items fit in an 88-slot
		// buffer.
		if (m_BufferActItem + 1 == m_BufferMaxItems) return -1;
		
		try
		{
			MessageDigest m = MessageDigest.getInstance("MD5");
			
			String strToHash = m_BaseString;
			strToHash += Item;
			m.update(strToHash.getBytes(Charsets.UTF_8));
			byte [] digest = m.digest();
			
			int i;
			for (i = 0; i < 16; i++)
			{
				// The digest is spread down the slot's column. For slot 2 of 88, byte i lands at
				// 32 + 2 + 88 * i, which gives offsets 34, 122, … up to 1354.
				m_Buffer[MD5EncoderDecoder.BufferDataOffset + m_BufferActItem + i * m_BufferMaxItems] = digest[i];
			}	
			
			m_BufferActItem++;
		}
		catch (NoSuchAlgorithmException err)
		{
			err.printStackTrace();
		}   
		
		return 0;		
	}
	
	/**
	 * This must be called after the last AddItem. It writes the seal into the final slot whatever
	 * the fill count, and returns -1 only if that slot was already used.
	 */
	public int Finalize() {
		
		if (m_BufferActItem == m_BufferMaxItems) return -1;

		// Clear bytes
		try
		{
			int i;
			for (i = 0; i < 16; i++)
			{
				// The seal slot is zeroed before summing, so the checksum does not depend on what
				// was there before. InitDecode repeats this on a copy of the buffer.
				m_Buffer[MD5EncoderDecoder.BufferDataOffset + m_BufferMaxItems - 1 + i * m_BufferMaxItems] = 0;
			}
	
			// Compute checksum
			int chk = 812610219;
			// Sums every byte of the buffer as an unsigned value 0 to 255, starting from a fixed
			// seed. This covers the header, the items and any random padding.
			for (i = 0; i < m_BufferSize; i++)
			{
				chk += m_Buffer[i] & 0xFF;
			}
			
			String strToHash = m_BaseString + "[chk]" + Integer.toString(chk);
			
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(strToHash.getBytes(Charsets.UTF_8));
			byte [] digest = m.digest();
			
			for (i = 0; i < 16; i++)
			{
				m_Buffer[MD5EncoderDecoder.BufferDataOffset + m_BufferMaxItems - 1 + i * m_BufferMaxItems] = digest[i];
			}	
			
			m_BufferActItem++;
		}
		catch (NoSuchAlgorithmException err)
		{
			err.printStackTrace();
		}   
		
		return 0;
	}
	
	/**
	 * Returns -1 for a null or too-short buffer, -2 for a wrong marker, -3 if the seal does not
	 * match, and 0 if it does. It also sets the state that FindItem reads.
	 */
	public int InitDecode(byte[] Buffer)
	{
		if (Buffer == null) return -1;
		
		m_Buffer = Buffer;

		m_BufferSize = m_Buffer.length;

		if (m_BufferSize < MD5EncoderDecoder.BufferDataOffset) return -1;

		m_BufferMaxItems = (m_BufferSize - MD5EncoderDecoder.BufferDataOffset) / 16;
		
		if (!(m_Buffer[0] == '(' && m_Buffer[1] == '-' && m_Buffer[2] == '2' && m_Buffer[3] == '7')) return -2;
		
		byte          bV = m_Buffer[8];
		
		// Reassembles the little-endian message ID written by InitEncode.
		m_MessageID = m_Buffer[4] & 0xFF;
		m_MessageID |= (m_Buffer[5] & 0xFF) << 8;
		m_MessageID |= (m_Buffer[6] & 0xFF) << 16;
		m_MessageID |= (m_Buffer[7] & 0xFF) << 24;

		int           bY;
		int           bM;
		int           bD;
		int           bh;
		int           bm;
		int           bs;
		
		bY = m_Buffer[9] & 0xFF;
		bY |= (m_Buffer[10] & 0xFF) << 8;
		// These bytes are sign-extended just as the encoder's byte variables were when converted
		// to text, so the base string comes out the same.
		bM = m_Buffer[11];
		bD = m_Buffer[12];
		bh = m_Buffer[13];
		bm = m_Buffer[14];
		bs = m_Buffer[15];
		
		m_BaseString = "[bID]";
		m_BaseString += Integer.toString(m_MessageID);
		m_BaseString += "[bV]";
		m_BaseString += Integer.toString(bV);
		m_BaseString += "[bY]";
		m_BaseString += Integer.toString(bY);
		m_BaseString += "[bM]";
		m_BaseString += Integer.toString(bM);
		m_BaseString += "[bD]";
		m_BaseString += Integer.toString(bD);
		m_BaseString += "[bh]";
		m_BaseString += Integer.toString(bh);
		m_BaseString += "[bm]";
		m_BaseString += Integer.toString(bm);
		m_BaseString += "[bs]";
		m_BaseString += Integer.toString(bs);
		
		// Create temp buffer
		byte[] ChkBuffer = new byte[m_BufferSize];
        System.arraycopy(m_Buffer, 0, ChkBuffer, 0, m_BufferSize);

		int NbChecksumOK = 0;
			
		try
		{
			 int i;
			 for (i = 0; i < 16; i++)
			 {
				ChkBuffer[MD5EncoderDecoder.BufferDataOffset + m_BufferMaxItems - 1 + i * m_BufferMaxItems] = 0;
			 }
			
			 // Compute checksum
			 int chk = 812610219;
			 for (i = 0; i < m_BufferSize; i++)
			 {
				  chk += ChkBuffer[i] & 0xFF;
			 }
			
			 String strToHash = m_BaseString + "[chk]" + Integer.toString(chk);
			
			 MessageDigest m = MessageDigest.getInstance("MD5");
			 m.update(strToHash.getBytes(Charsets.UTF_8));
			 byte [] digest = m.digest();
			
			 for (i = 0; i < 16; i++)
			 {
				  if (m_Buffer[MD5EncoderDecoder.BufferDataOffset + m_BufferMaxItems - 1 + i * m_BufferMaxItems] == digest[i]) NbChecksumOK++;
			 }	
		}
		catch (NoSuchAlgorithmException  err)
		{
			err.printStackTrace();
		}

		if (NbChecksumOK == 16) return 0 ;
		
		return -3;
	}
	
	/**
	 * Returns 0 if Item hashes to the digest stored in slot ItemPos, -3 if it does not, and -1 if
	 * the slot is out of range. InitDecode must run first to set m_BaseString and the layout.
	 */
	public int FindItem(int ItemPos, String Item)
	{
		if (ItemPos >= m_BufferMaxItems) return -1;
		
		// Create temp string
		String ItemString = m_BaseString + Item;
		
		int NbChecksumOK = 0;
		
		try
		{
			// Compute MD5
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(ItemString.getBytes(Charsets.UTF_8));
			byte [] digest = m.digest();
			
			for (int i = 0; i < 16; i++)
			{
				if (m_Buffer[MD5EncoderDecoder.BufferDataOffset + ItemPos + i * m_BufferMaxItems] == digest[i]) NbChecksumOK++;
			}
		}
		catch (NoSuchAlgorithmException err)
		{
			err.printStackTrace();
		}   
		
		if (NbChecksumOK == 16) return 0;
		
		return -3;
	}
}

/*
 * Builds the payload for one message by passing sender, receiver, type, payload length and each
 * payload byte as separate items to MD5EncoderDecoder over a buffer of BufferSize bytes.
 */
package com.lanrimex.passwordyeti;

import android.content.Context;

import com.google.common.base.Charsets;

public class MulticastMessage {

	byte[] m_Buffer = new byte[MD5EncoderDecoder.BufferSize];
	/**
	 * Shared by all instances, and increases by one on each Encode.
	 */
	static int m_NextMessageID = 0;
	
	public byte[] GetBuffer() { return m_Buffer; }
	public int GetBufferSize() { return MD5EncoderDecoder.BufferSize; }
	
	public MulticastMessage(Context main) {
	}
	
	public boolean Encode(String Sender, String Receiver, String Type, String Data) {
		
		MD5EncoderDecoder OutData = new MD5EncoderDecoder();
		// InitEncode overwrites the whole buffer, so nothing from an earlier message remains.
		OutData.InitEncode(m_Buffer, GetBufferSize(), m_NextMessageID++);

		String Item = "[S]" + Sender;
		OutData.AddItem(Item);
		Item = "[R]" + Receiver;
		OutData.AddItem(Item);
		Item = "[T]" + Type;
		OutData.AddItem(Item);
		
		byte[] DataBytes = Data.getBytes(Charsets.UTF_8);
		
		Item = "[L]" + Integer.toString(DataBytes.length);
		OutData.AddItem(Item);

		// Each byte becomes its own item, tagged with its position and unsigned value. With 87
		// usable slots and four taken above, only the first 83 bytes get a slot.
		for (int i = 0; i < DataBytes.length; i++)
		{
			Item = "[P]" + Integer.toString(i);   
			Item += "[C]" + Integer.toString(DataBytes[i] & 0xFF);
			OutData.AddItem(Item);
		}
		
		// Seals the buffer, and always reports success.
		OutData.Finalize();
		m_Buffer = OutData.GetBuffer();

		return true;
	}

}

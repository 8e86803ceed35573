/*
 * Stand-in for com.purplefrog.speexjni.SpeexDecoder (speexjni, a JNI binding of libspeex that no package
 * registry serves). It hands on to JSpeex's org.xiph.speex.SpeexDecoder (pure Java, Debian package
 * libjspeex-java): mono, the band's sample rate, no perceptual enhancement, one Speex frame per call.
 */
package com.purplefrog.speexjni;

import java.io.StreamCorruptedException;

public class SpeexDecoder
{
	private final org.xiph.speex.SpeexDecoder m_cDecoder = new org.xiph.speex.SpeexDecoder();

	public SpeexDecoder(FrequencyBand band)
	{
		m_cDecoder.init(band.m_iMode, band.m_iSampleRate, 1, false);
	}

	/**
	 * Decodes one encoded frame and returns its 16-bit samples.
	 */
	public short[] decode(byte[] frame) throws StreamCorruptedException
	{
		m_cDecoder.processData(frame, 0, frame.length);
		short[] cPcm = new short[m_cDecoder.getProcessedDataByteSize() / 2];
		m_cDecoder.getProcessedData(cPcm, 0);
		return cPcm;
	}
}

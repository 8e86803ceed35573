/*
 * Stand-in for com.purplefrog.speexjni.SpeexEncoder (speexjni, a JNI binding of libspeex that no package
 * registry serves). It hands on to JSpeex's org.xiph.speex.SpeexEncoder (pure Java, Debian package
 * libjspeex-java): mono, the band's sample rate, one Speex frame per call (320 samples in wide band).
 */
package com.purplefrog.speexjni;

public class SpeexEncoder
{
	private final org.xiph.speex.SpeexEncoder m_cEncoder = new org.xiph.speex.SpeexEncoder();

	public SpeexEncoder(FrequencyBand band, int quality)
	{
		m_cEncoder.init(band.m_iMode, quality, band.m_iSampleRate, 1);
	}

	/**
	 * Encodes one frame of 16-bit samples and returns the encoded frame.
	 */
	public byte[] encode(short[] pcm)
	{
		m_cEncoder.processData(pcm, 0, pcm.length);
		byte[] cData = new byte[m_cEncoder.getProcessedDataByteSize()];
		m_cEncoder.getProcessedData(cData, 0);
		return cData;
	}
}

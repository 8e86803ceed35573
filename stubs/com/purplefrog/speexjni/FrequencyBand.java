/*
 * Stand-in for com.purplefrog.speexjni.FrequencyBand (speexjni, a JNI binding of libspeex that no package
 * registry serves). The stand-in SpeexEncoder and SpeexDecoder hand on to JSpeex (org.xiph.speex, a
 * pure-Java Speex codec, Debian package libjspeex-java); the band gives JSpeex's mode and sample rate.
 */
package com.purplefrog.speexjni;

public enum FrequencyBand
{
	WIDE_BAND(1, 16000);

	final int m_iMode;
	final int m_iSampleRate;

	FrequencyBand(int iMode, int iSampleRate)
	{
		m_iMode = iMode;
		m_iSampleRate = iSampleRate;
	}
}

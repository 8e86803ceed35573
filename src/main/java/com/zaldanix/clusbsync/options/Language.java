/*
 * Describes a selectable UI language by code, optional country and localised display name. getAll
 * builds a fresh array of fourteen entries in a fixed order, reading each display name from string
 * resources through the given Context. The country is set only for British English and the two
 * Chinese variants. toString returns the display name, so lists that render objects through
 * toString show that name.
 */
package com.zaldanix.clusbsync.options;

import android.content.Context;

import com.zaldanix.clusbsync.R;

import java.util.ArrayList;

public class Language
{
	// Variables
	public String m_sLanguageCode=null;
	/**
	 * Country code, null when the entry stands for the language alone.
	 */
	public String m_sLanguageCountry=null;
	public String m_sDisplayName=null;
	
	public Language(String sLanguageCode,String sLanguageCountry,String sDisplayName)
	{
		m_sLanguageCode=sLanguageCode;
		m_sLanguageCountry=sLanguageCountry;
		m_sDisplayName=sDisplayName;
	}

	public String toString()
	{
		return m_sDisplayName;
	}
	
	public static Language[] getAll(Context context)
	{
        ArrayList<Language> list=new ArrayList<Language>();
        
        list.add(new Language("en",null,context.getString(R.string.language_english_us)));
        list.add(new Language("cs",null,context.getString(R.string.language_czech)));
        list.add(new Language("de",null,context.getString(R.string.language_german)));
        list.add(new Language("en","gb",context.getString(R.string.language_english_unitedkingdom)));
        list.add(new Language("es",null,context.getString(R.string.language_spanish)));
        list.add(new Language("fr",null,context.getString(R.string.language_french)));
        list.add(new Language("it",null,context.getString(R.string.language_italian)));
        list.add(new Language("ja",null,context.getString(R.string.language_japanese)));
        list.add(new Language("ko",null,context.getString(R.string.language_korean)));
        list.add(new Language("nl",null,context.getString(R.string.language_dutch)));
        list.add(new Language("pt",null,context.getString(R.string.language_portuguese)));
        list.add(new Language("sl",null,context.getString(R.string.language_slovenian)));
        list.add(new Language("zh","cn",context.getString(R.string.language_chinese_simplified)));
        list.add(new Language("zh","tw",context.getString(R.string.language_chinese_traditional)));
        
        return list.toArray(new Language[list.size()]);
	}
}

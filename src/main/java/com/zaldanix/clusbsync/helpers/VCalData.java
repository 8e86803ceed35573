/*
 * Reads calendar text in the vCalendar and iCalendar BEGIN/END line format into a tree, and writes
 * the tree back out. parse splits the data into lines and hands each top-level BEGIN block to
 * VEntry.parse. That method reads each line through VLine.parseLine into a name, VParam parameters
 * and a decoded value, and it recurses at every nested BEGIN. Each VEntry lists its items twice:
 * by kind in Lines and Entries for lookup, and in read order in OrderedData, which is the only
 * list written out. A VERSION of 1.0 seen inside an entry makes later lines decode
 * quoted-printable escapes.
 */
package com.zaldanix.clusbsync.helpers;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class VCalData
{
    public static final String TAG = "VCalData";

    /**
     * Top-level blocks in the order they were read or added; parse appends here without clearing.
     */
    public ArrayList<VEntry> Entries = new ArrayList<VEntry>();

    public static class VEntry
    {
        public String Name = null;
        public ArrayList<VLine> Lines = new ArrayList<VLine>();
        public ArrayList<VEntry> Entries = new ArrayList<VEntry>();
        /**
         * toVCalString writes only from this list. An item put straight into Lines or Entries is
         * found by getLine or getEntry but never written; the add methods fill both lists.
         */
        public ArrayList<Object> OrderedData = new ArrayList<Object>();

        public VEntry ()
        {

        }

        public VEntry (String strName)
        {
            Name = strName;
        }

        /**
         * Starts at the caller's BEGIN line and returns the index of the matching END line. It
         * returns -1 when a line fails to parse or any step throws. Without a matching END it
         * reads to the last line and returns the list size.
         */
        public int parse(ArrayList<String> arStrLines, int nIndex, String strVersion)
        {
            int nSize = arStrLines.size();
            VEntry secondaryEntry;
            String strName = null;
            VLine firstLine;
            VLine line;
            int nLineIndex;

            try
            {
                for (nLineIndex = nIndex; nLineIndex < nSize; nLineIndex++)
                {
                    line = new VLine();
                    // parseLine returns the last physical line it joined, so folded lines are not
                    // read again when the loop advances.
                    nLineIndex = line.parseLine(arStrLines, nLineIndex, strVersion);
                    if (nLineIndex == -1)
                        return -1;

                    // The first BEGIN names the entry. An END closes it only when its value equals
                    // that name, ignoring case; an END with another value is stored as an ordinary
                    // line.
                    if (line.Name.equalsIgnoreCase("BEGIN") && strName == null)
                    {
                        strName = line.Value;
                        Name = line.Value;
                    }
                    else if (line.Name.equalsIgnoreCase("END") && line.Value.equalsIgnoreCase(strName))
                        break;
                    else if (line.Name.equalsIgnoreCase("BEGIN") && strName != null)
                    {
                        secondaryEntry = new VEntry();
                        // The child re-reads this same BEGIN line as its own first line and
                        // returns its END index, which this loop then steps past.
                        nLineIndex = secondaryEntry.parse(arStrLines, nLineIndex, strVersion);
                        if (nLineIndex == -1)
                            return -1;
                        Entries.add(secondaryEntry);
                        OrderedData.add(secondaryEntry);
                    }
                    else
                    {
                        // A VERSION line is adopted only when no version was passed in. It applies
                        // to lines read after it and to later children, and it is not handed back
                        // to the caller, so each top-level entry detects its own.
                        if (strVersion == null)
                        {
                            if (line.Name.equalsIgnoreCase("VERSION"))
                                strVersion = line.Value;
                        }
                        // A nameless line is appended to the previous line with a CRLF only if
                        // that line is DESCRIPTION; otherwise it is dropped. If no line is stored
                        // yet, Lines.get(-1) throws and parse returns -1.
                        if (line.Name.length() == 0)
                        {
                            firstLine = Lines.get(Lines.size() - 1);
                            if (firstLine.Name.equalsIgnoreCase("DESCRIPTION"))
                                firstLine.Value += "\r\n" + line.Value;
                        }
                        else
                        {
                            Lines.add(line);
                            OrderedData.add(line);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, "parse()", ex);
                return -1;
            }
            return nLineIndex;
        }

        /**
         * Returns the first match ignoring case, or null; getEntry and getParam search the same
         * way.
         */
        public VLine getLine(String strName)
        {
            boolean bFound = false;
            VLine line = null;
            int nSize = Lines.size();

            for (int i = 0; i < nSize; i++)
            {
                line = Lines.get(i);
                if (line.Name.equalsIgnoreCase(strName))
                {
                    bFound = true;
                    break;
                }
            }

            if (!bFound)
                return null;
            return line;
        }

        public VEntry getEntry(String strName)
        {
            boolean bFound = false;
            VEntry entry = null;
            int nSize = Entries.size();

            for (int i = 0; i < nSize; i++)
            {
                entry = Entries.get(i);
                if (entry.Name.equalsIgnoreCase(strName))
                {
                    bFound = true;
                    break;
                }
            }

            if (!bFound)
                return null;
            return entry;
        }

        public void add(VEntry newEntry)
        {
            Entries.add(newEntry);
            OrderedData.add(newEntry);
        }

        public void add(VLine newLine)
        {
            Lines.add(newLine);
            OrderedData.add(newLine);
        }

        /**
         * Writes BEGIN:Name, each item of OrderedData on its own CRLF-separated line (children
         * recursively), then END:Name with no trailing CRLF. Example: VEVENT holding SUMMARY:x
         * gives "BEGIN:VEVENT\r\nSUMMARY:x\r\nEND:VEVENT".
         */
        public String toVCalString ()
        {
            String strResult = "BEGIN:" + Name;
            Object obj;
            int nSize = OrderedData.size();

            for (int i = 0; i < nSize; i++)
            {
                if (!strResult.endsWith("\r\n"))
                    strResult += "\r\n";
                obj = OrderedData.get(i);

                if (obj instanceof VEntry)
                    strResult += ((VEntry)obj).toVCalString();
                else if (obj instanceof VLine)
                    strResult += ((VLine)obj).toVCalString();
            }

            return strResult + "\r\nEND:" + Name;
        }
    }

    public static class VLine
    {
        public String Name = null;
        public String Value = null;
        public ArrayList<VParam> Params = new ArrayList<VParam>();

        public VLine()
        {

        }

        public VLine(String strName, String strValue)
        {
            Name = strName;
            Value = strValue;
        }

        public VLine(String strName, String strValue, VParam param1)
        {
            Name = strName;
            Value = strValue;
            Params.add(param1);
        }

        public VLine(String strName, String strValue, VParam param1, VParam param2)
        {
            Name = strName;
            Value = strValue;
            Params.add(param1);
            Params.add(param2);
        }

        public VParam getParam(String strName)
        {
            boolean bFound = false;
            VParam param = null;
            int nSize = Params.size();
            for (int i = 0; i < nSize; i++)
            {
                param = Params.get(i);
                if (param.Name.equalsIgnoreCase(strName))
                {
                    bFound = true;
                    break;
                }
            }
            if (!bFound)
                return null;
            return param;
        }

        /**
         * A following line that starts with a space or tab is appended without that first
         * character. On a QUOTED-PRINTABLE line, a line ending in '=' is joined with the '='
         * removed. Returns the index of the last physical line consumed. Example:
         * "DESCRIPTION;ENCODING=QUOTED-PRINTABLE:ab=" then "cd" gives a value of "abcd" and
         * returns nIndex + 1.
         */
        public int parseLine(ArrayList<String> arStrLines, int nIndex, String strVersion)
        {
            int nSize = arStrLines.size();
            String strLine = null;
            String strTemp;
            int nPos;

            try
            {
                strLine = arStrLines.get(nIndex);
                nPos = nIndex + 1;

                if (nPos < nSize)
                    strTemp = arStrLines.get(nPos);
                else
                    strTemp = null;

                // When reading a quoted-printable line, an ending = sign is treated like a continuation
                boolean bQuotedPrintable = strLine.toUpperCase().contains("QUOTED-PRINTABLE");
                // The quoted-printable flag is judged on the first physical line only. While the
                // joined text ends in '=', the next line is joined even if it does not start with
                // a space or tab.
                while (strTemp != null && (strTemp.startsWith(" ") || strTemp.startsWith("\t") || (bQuotedPrintable && strLine.endsWith("="))))
                {
                    if (bQuotedPrintable && strLine.endsWith("="))
                        strLine = strLine.substring(0,  strLine.length()  - 1) + strTemp;
                    else
                        // Continuation, remove first space or tab
                        strLine += strTemp.substring(1);
                    nIndex = nPos;
                    nPos = nIndex + 1;
                    if (nPos >= nSize)
                        break;

                    strTemp = arStrLines.get(nPos);
                }

                // Gives the index of the colon before the value, or -1 when the line cannot be
                // split into a name.
                nPos = parseNameParam(strLine, strVersion);
                if (nPos >= 0)
                {
                    Value = strLine.substring(nPos + 1);
                    // Stripping happens only when the value opens with a double quote; a closing
                    // quote is removed if present. So "abc" in quotes, and a value with only the
                    // opening quote, both become abc.
                    if (Value.startsWith("\""))
                    {
                        Value = Value.substring(1);
                        if (Value.endsWith("\""))
                            Value = Value.substring(0, Value.length() - 1);
                    }
                    Value = VCalData.translateValue(Value, strVersion);
                }
                else
                {
                    // Such a line keeps its whole text with an empty Name, which VEntry.parse
                    // treats as a DESCRIPTION continuation.
                    Name = "";
                    Value = strLine;
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, "parseLine()", ex);
                return -1;
            }
            return nIndex;
        }

        /**
         * Sets Name, adds to Params, and returns the index of the colon that starts the value, or
         * -1 after an exception. Example: "ATTENDEE;ROLE=CHAIR,RSVP=TRUE:x" sets Name to ATTENDEE,
         * adds ROLE=CHAIR and RSVP=TRUE, and returns 29, so the value is "x".
         */
        public int parseNameParam(String strLine, String strVersion)
        {
            int nColon;
            int nSemi;
            int nComma;
            int nEquals;
            int nQuote;
            int nStart;
            int nEnd = 0;
            VParam param;

            try
            {
                nSemi = strLine.indexOf(";");
                nColon = strLine.indexOf(":");
                // A ';' introduces parameters only when it comes before the first colon, or when
                // there is no colon.
                if (nSemi >= 0 && (nSemi < nColon || nColon < 0))
                {
                    Name = strLine.substring(0, nSemi);
                    nEquals = strLine.indexOf("=", nSemi + 1);
                    nStart = nSemi + 1;
                    while (nEquals >= 0)
                    {
                        param = new VParam();
                        param.Name = strLine.substring(nStart, nEquals);
                        nStart = nEquals + 1;
                        // nEquals briefly marks the index just past the value's first char, to
                        // test whether that char is a double quote.
                        nEquals = nStart + 1;
                        if (strLine.substring(nStart, nEquals).equalsIgnoreCase("\""))
                        {
                            // A quoted value runs to the next double quote, so it may contain ',',
                            // ';' or ':'. After it, only a ',' before the next colon leads to
                            // another parameter.
                            nQuote = strLine.indexOf("\"", nEquals);
                            if (nQuote >= 0)
                                param.Value = strLine.substring(nEquals, nQuote);
                            nStart = nQuote + 1;
                            nComma = strLine.indexOf(",", nStart);
                            nColon = strLine.indexOf(":", nStart);
                            if (nComma >= 0 && nComma < nColon)
                            {
                                nStart = nComma + 1;
                                nEquals = strLine.indexOf("=", nStart);
                            }
                            else
                            {
                                nEquals = -1;
                                nEnd = nColon;
                            }
                        }
                        else
                        {
                            // This is a comma delimited value
                            nComma = strLine.indexOf(",", nStart);
                            nColon = strLine.indexOf(":", nStart);
                            nSemi = strLine.indexOf(";", nStart);
                            // A semicolon ends the value when it comes before the next comma or
                            // there is no comma. Otherwise the value ends at that comma, or runs to
                            // the colon when neither precedes it.
                            if (nSemi >= 0 && (nSemi < nComma || nComma < 0))
                                nComma = nSemi;
                            if (nComma >= 0 && nComma < nColon)
                            {
                                param.Value = strLine.substring(nStart, nComma);
                                nStart = nComma + 1;
                                nEquals = strLine.indexOf("=", nStart);
                            }
                            else
                            {
                                param.Value = strLine.substring(nStart, nColon);
                                nEquals = -1;
                                nEnd = nColon;
                            }
                        }

                        param.Value =  VCalData.translateValue(param.Value, strVersion);
                        Params.add(param);
                    }
                    // The value begins after the colon found while reading the last parameter. With
                    // no '=' after the ';', the first colon is kept.
                    if (nEnd != 0 || nColon < 0)
                        nColon = nEnd;
                }
                else
                {
                    // With no colon, substring(0, -1) throws, so the method returns -1 and
                    // parseLine keeps the line as a nameless value.
                    Name = strLine.substring(0, nColon);
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, "parseNameParam()", ex);
                Log.d(TAG, "Line: " + strLine);
                Log.d(TAG, "Version: " + strVersion);
                return -1;
            }

            // No value position found, so the value becomes empty
            if (nColon == 0)
                nColon = strLine.length() - 1;
            // Example: ":abc" arrives with nColon 0 and returns 3, so parseLine reads
            // substring(4), an empty value, under an empty Name.
            return nColon;
        }

        /**
         * Builds NAME;p1,p2:value, then folds it when its UTF-8 form exceeds 75 bytes. Pieces are
         * joined by CRLF plus a tab; the first piece holds up to 75 bytes and the later ones up to
         * 74. Example: a 100-char ASCII line with no trailing backslash or '=' at a cut becomes 75
         * chars, "\r\n\t", then 25 chars.
         */
        public String toVCalString()
        {
            String strLine = Name;
            String strReturn = "";
            String strWrapped;
            VParam param;
            byte bytes[];
            int nLineLength = 75;
            int nLength;
            int nSize;
            int nIndex;

            nSize = Params.size();
            if (nSize > 0)
            {
                strLine += ";";
                for (int i = 0; i < nSize; i++)
                {
                    if (i > 0)
                        strLine += ",";
                    param = Params.get(i);
                    strLine += param.toVCalString();
                }
            }

            // Backslashes are doubled first so the ones added for breaks and commas are not
            // doubled again. CRLF and lone CR become LF, so each break yields exactly one \n;
            // semicolons are left as they are.
            strLine +=  ":" + Value.replace("\\", "\\\\").replace("\r\n", "\r").replace("\r", "\n").replace("\n", "\\n").replace(",", "\\,");

            // Lets not forget that the line length has to take in account that it
            // will be UTF8 encoded
            try
            {
                bytes = strLine.getBytes("UTF8");
                // parseLine joins a quoted-printable line ending in '=' without its '=' and tab
                boolean bQuotedPrintable = strLine.toUpperCase().contains("QUOTED-PRINTABLE");

                if (bytes.length > nLineLength)
                {
                    nSize = strLine.length();
                    nIndex = 0;

                    // Pieces are cut by char index, so the byte check below is what keeps
                    // multi-byte text within the limit.
                    while(nIndex < nSize)
                    {
                        if (nIndex + nLineLength > nSize)
                            nLength = nSize - nIndex;
                        else
                            nLength = nLineLength;

                        strWrapped = strLine.substring(nIndex, nIndex + nLength);
                        // Each pass rebuilds the piece after shortening it. A trailing backslash
                        // or '=' costs one char, and a byte overflow costs five.
                        while (strWrapped.getBytes("UTF8").length > nLineLength || strWrapped.endsWith("\\")
                                || (bQuotedPrintable && strWrapped.endsWith("=") && nLength > 1))
                        {
                            // If we split characters like \n then no one wins, so check for that here
                            if (strWrapped.endsWith("\\") || (bQuotedPrintable && strWrapped.endsWith("=")))
                                nLength--;
                            else
                            {
                                // Multi-byte characters make the line too long, back off a few characters
                                nLength -= 5;
                            }
                            strWrapped = strLine.substring(nIndex, nIndex + nLength);
                        }

                        if (strReturn.length() > 0)
                            strReturn += "\r\n\t";
                        strReturn += strWrapped;
                        nIndex += nLength;
                        nLineLength = 74; // Continuation lines start with a tab, so allow one byte less
                    }
                    return strReturn;
                }
            }
            catch (UnsupportedEncodingException e)
            {
                // Fall back to the unwrapped line
            }
            return strLine;
        }
    }

    public static class VParam
    {
        public String Name = null;
        public String Value = null;
        public VParam ()
        {
        }

        public VParam (String strName, String strValue)
        {
            Name = strName;
            Value = strValue;
        }

        /**
         * Writes Name=value, wrapping the value in double quotes when the raw value holds a space
         * or comma. Example: ROLE with "a b" gives ROLE="a b".
         */
        public String toVCalString()
        {
            boolean bQuotes = Value.contains(" ")|| Value.contains(",");
            String strValue = Value.replace("\"", "\\\"");

            strValue =  VCalData.translateValueToVCal(strValue);
            if (bQuotes)
                strValue = "\"" + strValue + "\"";
            return Name + "=" + strValue;
        }
    }

    /**
     * With version "1.0", '=' plus two hex digits becomes that one char, so "=41" gives 'A'. When
     * the char after '=' is CR or LF, both following chars are skipped. An '=' not followed by two
     * hex digits or a line break is kept as it is. The escapes \r, \n (either case), \\,
     * \, and \; are decoded. Any other escaped char is dropped along with its backslash, and so is
     * a trailing lone backslash.
     */
    protected static String translateValue (String strValue, String strVersion)
    {
        int nSize = strValue.length();
        String strTemp = "";
        char c;
        char cNext1;
        char cNext2;
        int nIndex;

        for (int i = 0; i < nSize; i++)
        {
            c = strValue.charAt(i);

            // With any other or a null version, an '=' falls through and is copied like an
            // ordinary char.
            if (strVersion != null && strVersion.equalsIgnoreCase("1.0") && c == '=' && isQuotedPrintableAt(strValue, i))
            {
                // Always true here, since isQuotedPrintableAt returns true only when two chars
                // follow the '='.
                if (i + 2 < nSize)
                {
                    cNext1 = strValue.charAt(i + 1);
                    cNext2 = strValue.charAt(i + 2);

                    // Now skip the two chars after the '='
                    i += 2;
                    if (cNext1 != '\r' && cNext1 != '\n')
                        strTemp += (char) Integer.parseInt("" + cNext1 + cNext2, 16);
                }
                continue;
            }

            // A backslash always consumes the char after it. So backslash, backslash, n gives a
            // literal backslash followed by n, not a line break.
            if (c == '\\')
            {
                nIndex = i + 1;
                if (nIndex < nSize)
                {
                    cNext1 = strValue.charAt(nIndex);
                    if (cNext1 == 'r' || cNext1 == 'R')
                        strTemp += "\r";
                    else if (cNext1 == 'n' || cNext1 == 'N')
                        strTemp += "\n";
                    else if (cNext1 == '\\')
                        strTemp += "\\";
                    else if (cNext1 == ',')
                        strTemp += ",";
                    else if (cNext1 == ';')
                        strTemp += ";";
                    // Now increase the pointer
                    i = nIndex;
                }
                continue;
            }
            strTemp += c;
        }
        return strTemp;
    }

    /**
     * "=4G", and an '=' in either of the last two positions, give false.
     */
    private static boolean isQuotedPrintableAt (String strValue, int nPos)
    {
        if (nPos + 2 >= strValue.length())
            return false;
        char cNext1 = strValue.charAt(nPos + 1);
        char cNext2 = strValue.charAt(nPos + 2);
        if (cNext1 == '\r' || cNext1 == '\n')
            return true;
        return Character.digit(cNext1, 16) >= 0 && Character.digit(cNext2, 16) >= 0;
    }

    /**
     * Reverses the backslash escapes translateValue decodes. Backslashes are doubled first, then
     * every CRLF, CR or LF becomes \n, and commas and semicolons get a backslash. Example: "a,b"
     * followed by CRLF and "c" becomes a\,b\nc.
     */
    public static String translateValueToVCal (String strValue)
    {
        return strValue.replace("\\", "\\\\").replace("\r\n", "\r").replace("\r", "\n").replace("\n", "\\n").replace(",", "\\,").replace(";", "\\;");
    }

    /**
     * Joins top-level entries with CRLF and no trailing break; with no entries it returns an empty
     * string.
     */
    public String toVCalString()
    {
        int nSize = Entries.size();
        String strReturn = "";

        for (int i = 0; i < nSize; i++)
        {
            VEntry entry = Entries.get(i);
            if (strReturn.length() > 0)
                strReturn += "\r\n";
            strReturn += entry.toVCalString();
        }
        return strReturn;
    }

    public void add(VEntry newEntry)
    {
        Entries.add(newEntry);
    }

    /**
     * Returns false for null or empty data, for a block that fails to parse, or on an exception.
     * Lines outside BEGIN blocks are ignored, so data with no BEGIN line returns true and adds
     * nothing.
     */
    public boolean parse(String strData)
    {
        try
        {
            ArrayList<String> arStrLines = new ArrayList<String>();
            String strLineEnd = "\r\n";
            int nPos;

            if ((strData == null) || (strData.length() == 0))
                return false;

            // Turning CR into LF before LF into CRLF makes each line break exactly one CRLF.
            if (strData.indexOf(strLineEnd) < 0)
                // The data could be in mac or linux format, force it to crlf
                strData = strData.replace("\r", "\n").replace("\n", "\r\n");

            // This applies only to data that also holds CRLF elsewhere, since data without any
            // CRLF was normalized above.
            if (strData.indexOf("BEGIN:VCALENDAR\n") == 0)
            {
                strLineEnd = "\n";
            }

            for (String strLine: strData.split(strLineEnd))
                if (strLine != null)
                    arStrLines.add(strLine);

            int nSize = arStrLines.size();
            for (nPos = 0; nPos < nSize; nPos++)
            {
                if (arStrLines.get(nPos).toUpperCase().startsWith("BEGIN:"))
                {
                    VEntry entry = new VEntry();
                    // The returned index is the block's END line; the loop resumes after it, so
                    // nested blocks are not read again at top level.
                    nPos = entry.parse(arStrLines, nPos, null);
                    if (nPos == -1)
                        return false;
                    Entries.add(entry);
                }
            }
            if (nPos >= 0)
                return true;
            return false;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "parse()", ex);
            return false;
        }
    }
}

package com.zaldanix.clusbsync.helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.controls.ClxEditText;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.TextInputDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class HtmlHelper {
    public static final String TAG = "HtmlHelper";

    private static final String HTML_TABLE_ROW = "tr";
    private static final String HTML_TABLE_HEADER_CELL = "th";
    private static final String HTML_TABLE_COLUMN = "td";
    private static final String HTML_TABLE_HEADER = "table";

    /**
     * Strips an HTML tag from a string, even if it spans multiple lines.
     * It will also strip the contents of the tag. <b>Only the first instance of the tag will be stripped</b>
     * To completely remove all instances in this case you will have to call this again in a loop.
     * @param sToStrip the string to strip the tag from
     * @param sTag the tag to strip, for example: "<style>" or "<script>"
     * @return string with the tag and its data removed
     */
    public static String stripTag(String sToStrip, String sTag) {
        if(sToStrip==null || sToStrip.length()==0 ||
           sTag==null || sTag.length()==0) {
            return sToStrip;
        }
        String sReturn = sToStrip;

        //Make sure that the tags start with <, put them in lowercase, and drop the end > if they have one
        String sTagLowerCase = sToStrip.toLowerCase();
        String sOpenTag = sTag;
        if(sOpenTag.startsWith("<")==false)
            sOpenTag = "<" + sOpenTag;
        if(sOpenTag.endsWith(">"))
            sOpenTag = sOpenTag.substring(0, sOpenTag.length()-1);
        // The open tag keeps no '>', so "<style" also matches a tag with attributes such as
        // '<style type="text/css">'.
        sOpenTag = sOpenTag.toLowerCase();

        //create the closing tag version
        String sCloseTag = sTag;
        // Example: "<script>" and "script" both give the close tag "</script>".
        if(sCloseTag.startsWith("<")==false)
            sCloseTag = "<" + sCloseTag;
        if(sCloseTag.charAt(1)!='/')
            sCloseTag = sCloseTag.substring(0,1) + "/" + sCloseTag.substring(1);
        if(sCloseTag.endsWith(">")==false)
            sCloseTag = sCloseTag + ">";
        sCloseTag = sCloseTag.toLowerCase();

        int iBegin = sTagLowerCase.indexOf(sOpenTag);
        if(iBegin>=0) {
            //find the end tag anywhere after the beginning
            int iEnd = sTagLowerCase.indexOf(sCloseTag, iBegin);
            // Without a closing tag after the opening one, nothing is removed.
            if(iEnd>=0) {
                sReturn = sReturn.substring(0, iBegin) + sReturn.substring(iEnd+sCloseTag.length());
            }
        }
        return sReturn;
    }

    /**
     * Strips all instances of an <img> tag from a string, even if it spans multiple lines
     * and works if an embedded value in an attribute has a >.
     * @param sToStrip the string containing the HTML tags to strip
     * @return the passed in string with <img and </img> tags / everything between them removed
     */
    public static String stripAllImgTags(String sToStrip) {
        if(sToStrip==null || sToStrip.length()==0)
            return sToStrip;

        //Put in all in lower case so we can perform compares that are case insensitive
        String sSource = sToStrip;
        // Text between img tags is copied. Each tag, and a "</img>" directly after it, is left
        // out. Quotes are tracked so a '>' inside a double-quoted attribute does not end the tag,
        // and a quote preceded by a backslash does not toggle. Example: 'a<img src="x>y">b' gives
        // "ab".
        int iLastPos = 0;
        int iSourceLength = sToStrip.length();
        String sToStripLowerCase = sToStrip.toLowerCase();

        //Locate the opening tag, if nothing then nothing to do
        int iImgStart = sToStripLowerCase.indexOf("<img");
        if(iImgStart<0)
            return sToStrip;
        else {
            //Clear what we are returning since we are going to write to it
            sSource = "";
        }

        while(iImgStart>=0) {
            //Start folding out the data
            sSource += sToStrip.substring(iLastPos, iImgStart);

            //iImgStart is at the position of the the img tag
            boolean bInQuote = false;
            int iPos;
            for(iPos=iImgStart; iPos<iSourceLength;iPos++) {
                if(iPos+1>=iSourceLength) {
                    iPos = iSourceLength;
                    break;
                }
                // The check looks one character ahead, so on a match iPos+2 lands just past the
                // '>'.
                if(bInQuote==false && sToStripLowerCase.charAt(iPos+1)=='>') {
                    iPos+=2;
                    break;
                }
                //If we ever enter or exit a quote, negate the value
                if(sToStripLowerCase.charAt(iPos+1)=='\"' && sToStripLowerCase.charAt(iPos)!='\\')
                    bInQuote = !bInQuote;
            }
            //At this point iPos is past the > so skip it for the next substring
            iLastPos = iPos;

            //Fast forward past the end marker if we found it
            if(iPos+6<iSourceLength && sToStripLowerCase.substring(iPos, iPos+6).equalsIgnoreCase("</img>")) {
                iLastPos += 6;
            }

            iImgStart = sToStripLowerCase.indexOf("<img", iLastPos);
            if(iImgStart<0) {
                sSource += sToStrip.substring(iLastPos);
            }
        }
        return sSource;
    }

    private static String stripAllTag(String sToStrip, String sTag) {
        String sPrevious;
        do {
            sPrevious = sToStrip;
            sToStrip = stripTag(sToStrip, sTag);
        } while(sToStrip!=null && !sToStrip.equals(sPrevious));
        return sToStrip;
    }

    /**
     * Strips HTML html from a string leaving only the text.
     *
     * @param htmlSource the html to strip tags from.
     * @return htmlSource with html tags stripped out, null if htmlSource is null or empty.
     */
    public static String stripHtml(String htmlSource){
        return stripHtml(htmlSource, "\n");
    }

    /**
     * Strips HTML html from a string leaving only the text.
     *
     * @param htmlSource the html to strip tags from.
     * @param lineSeparator the string to use for line separators in place of \n.
     * @return htmlSource with html tags stripped out, null if htmlSource is null or empty.
     */
    public static String stripHtml(String htmlSource, String lineSeparator){
        String strippedString = null;
        // Null or empty input gives null, not an empty string.
        if(htmlSource==null || htmlSource.length()==0)
            return null;
        if(lineSeparator==null || lineSeparator.length()==0)
            lineSeparator = "\n";

        //If there are encoded HTML characters in there we want to decode them first, once script and style blocks are gone
        if(htmlSource.indexOf("&#")>=0) {
            try {
                htmlSource = Html.fromHtml(stripAllTag(stripAllTag(htmlSource, "<script>"), "<style>")).toString();
            } catch (Exception ex) {
                Log.e(TAG, "stripHtml() failed", ex);
            }
        }

        //To remove any tag that may contain javascript we need to strip the contents first as well
        htmlSource = stripAllTag(htmlSource, "<script>");

        //To strip style info we also need to strip the contents of the tags
        htmlSource = stripAllTag(htmlSource, "<style>");

        //Strip all image tags out
        htmlSource = stripAllImgTags(htmlSource);

        // If Html.fromHtml throws, strippedString stays null and the method returns null.
        try {
            strippedString = Html.fromHtml(htmlSource).toString();
        } catch (Exception ex) {
            Log.e(TAG, "stripHtml() failed", ex);
        }

        if(strippedString!=null) {
            //Convert non-breaking spaces to plain spaces
            strippedString = strippedString.replace("\u00A0", " ");
            strippedString = strippedString.replace("\uFFFD", "");  //Unicode replacement character U+FFFD

            //Normalize line endings
            strippedString = strippedString.replace("\r\n", "\n");
            // Line endings are normalized first so the blank-line collapse below also sees CRLF
            // input. The collapse is a single pass: "a\n\n\nb" becomes "a\n\nb".
            strippedString = strippedString.replace("\r", "\n");

            //Simplify line spacers
            strippedString = strippedString.replace("\n\n", "\n");

            //If the line separator is anything other than a newline then replace newlines with the separator
            if(lineSeparator.equalsIgnoreCase("\n")==false)
                strippedString = strippedString.replace("\n", lineSeparator);
        }
        return strippedString;
    }

    /**
     * Converts the text in the span to the HTML equivelant
     * @param span
     * @return HTML represntation of the spannable data
     */
    public static String spanToHtml(Spannable span) {
        // Walks the text one character at a time and, for each span, decides whether its tag opens
        // before that character or closes after it. Output stays well nested because closing a tag
        // also closes every tag opened after it.
        StringBuilder stringBuilder = new StringBuilder();
        ArrayList<String> openTags = new ArrayList<String>();      //tags starting at the current char
        ArrayList<String> closeTags = new ArrayList<String>();     //tags ending at the current char
        ArrayList<String> manualTags = new ArrayList<String>();    //parameters for the next open tag
        // Tag names in the order they were written. The last entry is the innermost open tag.
        ArrayList<String> writtenTags = new ArrayList<String>();   //tags currently open in the output

        try {
            String sString = span.toString();
            Log.d(TAG, "spanToHtml() " + sString);

            // These three calls rewrite spans in place and must run before the spans are read
            // below. That way overlapping bold or italic spans give one tag pair, and list spans
            // cover exactly their items.
            mergeNestedStyleSpans(span);
            fixOrderedListSpans(span);
            fixUnorderedListSpans(span);
            logSpans(span);

            Object[] spans = span.getSpans(0, span.length(), Object.class);
            if(Log.isEnabled()) {
                for (Object objSpan : spans) {
                    if(objSpan!=null)
                        Log.d(TAG, "Span (Starts: " + getInclusiveStart(span, objSpan) + ", Ends: " + getExclusiveEnd(span, objSpan) + ") " + objSpan.toString());
                }
            }

            int iSpanCount = sString.length();
            // Carried across iterations, so a list span seen at one character can suppress the
            // newline at the next one through bWriteNextChar.
            boolean bWriteChar = true;
            // True while a highlight span is open. Bullet items opened in the meantime get their
            // own mark inside the li.
            boolean bMark = false;
            for(int iPos=0; iPos<iSpanCount;iPos++) {
                char cCurrent = sString.charAt(iPos);
                char cNext;
                if(iPos+1<iSpanCount)
                    cNext = sString.charAt(iPos+1);
                else
                    cNext = '\0';

                openTags.clear();
                closeTags.clear();
                manualTags.clear();
                boolean bWriteNextChar = true;

                //See what the data at the current location
                for (Object obj : spans) {
                    if(obj==null)
                        continue;

                    int iSpanStart = span.getSpanStart(obj);
                    int iSpanEnd = span.getSpanEnd(obj);
                    // Flags 0x11 and 0x12 are SPAN_INCLUSIVE_EXCLUSIVE and
                    // SPAN_INCLUSIVE_INCLUSIVE, the inclusive starts. Flags 0x12 and 0x22 are the
                    // inclusive ends. The masks test only those bits, so priority or other flag
                    // bits do not change the result.
                    int iFlags = span.getSpanFlags(obj);

                    // A span with an inclusive start opens before the character at its start; any
                    // other span opens when its start is the next position. An inclusive end
                    // closes at the character at its end, or at the last character when it reaches
                    // the end of the text. An exclusive end closes at the character before it.
                    // Example: a bold span [2,5) SPAN_INCLUSIVE_EXCLUSIVE opens before char 2 and
                    // closes after char 4.
                    boolean bStart;
                    boolean bDequeue;

                    //See if the span starts here (SPAN_INCLUSIVE_EXCLUSIVE vs SPAN_INCLUSIVE_INCLUSIVE)
                    if((iFlags&0x0011)==0x0011 || (iFlags&0x0012)==0x0012)
                        bStart = (iSpanStart==iPos);
                    else
                        bStart = (iSpanStart==iPos+1);

                    //See if the span ends here (SPAN_EXCLUSIVE_INCLUSIVE vs SPAN_INCLUSIVE_INCLUSIVE)
                    if((iFlags&0x0012)==0x0012 || (iFlags&0x0022)==0x0022) {
                        //An inclusive end reaching the end of the text closes on the last char
                        bDequeue = (iSpanEnd==iPos) || (iSpanEnd>=iSpanCount-1 && iPos==iSpanCount-1);
                    } else
                        bDequeue = (iSpanEnd-1==iPos);

                    //Skip empty list items
                    if(iSpanStart==iSpanEnd && (obj instanceof NumberedItemSpan || obj instanceof UnorderedItemSpan))
                        continue;
                    if(bStart==false && bDequeue==false)
                        continue;

                    //List spans drop the newline at the current char, or the next char if that is the newline
                    if (obj instanceof OrderedListSpan) {
                        //Do not convert empty list spans
                        if(hasListItemSpan(span, (OrderedListSpan)obj, spans)==false)
                            continue;
                        if(bStart)
                            openTags.add("ol");
                        if(bDequeue)
                            closeTags.add("ol");
                        // The block tags already start a new line, so writing the list's newline
                        // as well would add a blank line.
                        if(cCurrent=='\n')
                            bWriteChar = false;
                        else if(cNext=='\n')
                            bWriteNextChar = false;
                    }
                    else if(obj instanceof UnorderedListSpan) {
                        //Do not convert empty list spans
                        if(hasListItemSpan(span, (UnorderedListSpan)obj, spans)==false)
                            continue;
                        if(bStart)
                            openTags.add("ul");
                        if(bDequeue)
                            closeTags.add("ul");
                        if(cCurrent=='\n')
                            bWriteChar = false;
                        else if(cNext=='\n')
                            bWriteNextChar = false;
                    }
                    else if(obj instanceof UnorderedItemSpan) {
                        if(bStart) {
                            openTags.add("li");
                            // While a highlight is open, mark is reopened inside the item so it
                            // stays nested within the li.
                            if(bMark)
                                openTags.add("mark");
                        }
                        if(bDequeue) {
                            closeTags.add("li");
                            if(bMark)
                                closeTags.add("mark");
                        }
                        if(bDequeue) {
                            if(cCurrent=='\n')
                                bWriteChar = false;
                            else if(cNext=='\n')
                                bWriteNextChar = false;
                        }
                    }
                    else if(obj instanceof NumberedItemSpan) {
                        if(bStart)
                            openTags.add("li");
                        if(bDequeue)
                            closeTags.add("li");
                        // Only the item's last newline is dropped. Newlines inside a multi-line
                        // item are kept.
                        if(bDequeue) {
                            if(cCurrent=='\n')
                                bWriteChar = false;
                            else if(cNext=='\n')
                                bWriteNextChar = false;
                        }
                    }
                    else if (obj instanceof StyleSpan) {
                        StyleSpan styleSpan = (StyleSpan) obj;
                        if ((styleSpan.getStyle() == Typeface.BOLD)) {
                            if(bStart)
                                openTags.add("b");
                            if(bDequeue)
                                closeTags.add("b");
                        } else if (styleSpan.getStyle() == Typeface.ITALIC) {
                            if(bStart)
                                openTags.add("i");
                            if(bDequeue)
                                closeTags.add("i");
                        } else if (styleSpan.getStyle() == Typeface.BOLD_ITALIC) {
                            if(bStart)
                                openTags.add("b");
                            if(bDequeue)
                                closeTags.add("b");
                            if(bStart)
                                openTags.add("i");
                            if(bDequeue)
                                closeTags.add("i");
                        }
                    } else if (obj instanceof UnderlineSpan) {
                        if(bStart)
                            openTags.add("u");
                        if(bDequeue)
                            closeTags.add("u");
                    } else if(obj instanceof URLSpan) {
                        if(bStart) {
                            // The parameters go on the next opening tag written for this span,
                            // which here is the a tag. The URL is inserted as given.
                            manualTags.add("href=\"" + ((URLSpan) obj).getURL() + "\"");
                            openTags.add("a");
                        }
                        if(bDequeue) {
                            closeTags.add("a");
                        }
                    } else if(obj instanceof BackgroundColorSpan) {
                        if(bStart) {
                            openTags.add("mark");
                            bMark = true;
                        }
                        if(bDequeue) {
                            // Only a mark still open in the output is closed. A mark already
                            // closed together with an enclosing tag is not closed twice.
                            if(writtenTags.contains("mark"))
                                closeTags.add("mark");
                            bMark = false;
                        }
                    }

                    //Write out the open tags we pulled while looking at spans
                    if(bStart) {
                        for (String sOpenTag : openTags) {
                            String sParameters = "";
                            if(manualTags.size()>0) {
                                for (String sParameter : manualTags) {
                                    if(sParameters.length()>0)
                                        sParameters += " ";
                                    sParameters += sParameter;
                                }

                                if(sParameters.length()>0)
                                    sParameters = " " + sParameters;
                                // Parameters go only on the first tag written for this span.
                                manualTags.clear();
                            }

                            writtenTags.add(sOpenTag);
                            stringBuilder.append("<" + sOpenTag + sParameters + ">");
                        }
                        openTags.clear();
                    }
                }

                //Write out the close tags, closing any tags opened after them as well
                if(closeTags.size()>0) {
                    // A tag closes after its last character, so that character goes out before the
                    // closing tags and is not written again below.
                    if(bWriteChar) {
                        stringBuilder.append(cCurrent);
                        bWriteChar = false;
                    }
                    // Scans from the innermost tag. Closing a tag also closes everything opened
                    // after it. Example: with b, i, u written and only i closing here, this writes
                    // </u></i> and leaves b open.
                    for(int iPos2=writtenTags.size()-1; iPos2>=0;iPos2--) {
                        String sOpenTag = writtenTags.get(iPos2);
                        if(closeTags.contains(sOpenTag)) {
                            for(int iPos3=writtenTags.size()-1; iPos3>=iPos2;iPos3--) {
                                String sCloseTag = writtenTags.get(iPos3);
                                stringBuilder.append("</" + sCloseTag + ">");
                                writtenTags.remove(writtenTags.size()-1);
                                closeTags.remove(sCloseTag);
                            }
                        }
                    }
                    closeTags.clear();
                }

                //Write out the current char at the position in the buffer
                if(bWriteChar)
                    stringBuilder.append(cCurrent);
                // A list span may have asked to skip the next character, typically its newline.
                bWriteChar = bWriteNextChar;
            }
        } catch(Exception ex) {
            Log.e(TAG, "spanToHtml()", ex);

            Log.d(TAG, "asd: " + span.toString());

            // On any failure the plain text is returned and all formatting is dropped.
            stringBuilder = new StringBuilder();
            stringBuilder.append(span.toString());
        }
        return stringBuilder.toString();
    }

    /**
     * Determines if at the position in the string there is an bullet list style span starting
     * @param iPosition position in the string to check for bullet span
     * @param span the string to check
     * @param objArray an array of all spans at the TextView for performance reasons
     * @return True if there is an bullet list style span starting at the position in the string, FALSE if not
     */
    private static boolean isStartBulletSpan(int iPosition, SpannableString span, Object[] objArray) {
        for (Object obj : objArray) {
            if (span.getSpanStart(obj) == iPosition && (obj instanceof BulletSpan || obj instanceof NumberedItemSpan)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Convert HTML content to a text span (rich text, so contents will depend on if HTML notes are supported)
     * @param sHTML HTML content of note
     */
    public static Spannable htmlToSpan(String sHTML) {
        if(sHTML==null)
            return null;
        if(sHTML.length()==0)
            return new SpannableString("");

        //Build a string without the tags
        StringBuilder stringBuilder = new StringBuilder();
        // Single pass. Text outside tags is copied, each tag is handled once its '>' is reached,
        // and spans wait on a stack until their closing tag arrives. Span positions are offsets
        // into the copied text, not into sHTML.
        int iStringLength = sHTML.length();
        StringBuilder curTag = null;
        boolean bInTag = false;
        // Stack of open tags that produced a span. Only the top entry can be closed.
        ArrayList<SpanObjectHelper> spanObj = new ArrayList<HtmlHelper.SpanObjectHelper>();
        // Finished spans, in the order they will be applied.
        ArrayList<SpanObjectHelper> spanObjComplete = new ArrayList<HtmlHelper.SpanObjectHelper>();

        for(int iPos=0; iPos<iStringLength; iPos++) {
            char cCur = sHTML.charAt(iPos);
            // A second '<' before any '>' means the first was not a tag. The partial tag text is
            // written back as text and parsing stays in tag mode.
            if(cCur=='<' && bInTag==true) {
                //This is an invalid char so just add it to the buffer and keep going
                stringBuilder.append(cCur);

                //Write out the current buffer, we started another tag
                if(curTag!=null && curTag.length()>0) {
                    stringBuilder.append(curTag);
                    curTag = new StringBuilder();
                }
            } else if(cCur=='<') {
                curTag = new StringBuilder();
                bInTag = true;
            } else if(bInTag==true && cCur=='>') {
                //The current position is the place we should start the span
                bInTag = false;
            } else if(bInTag==true) {
                curTag.append(cCur);
            } else {
                stringBuilder.append(cCur);
            }

            //See if we finished the tag
            if(bInTag==false && curTag!=null) {
                String sTag = curTag.toString();
                // "b" only opens, "/b" only closes, and "br/" both opens and closes.
                boolean bStart = sTag.startsWith("/")==false;
                boolean bEnd = sTag.startsWith("/") || sTag.endsWith("/");
                String sParems = null;

                //Get the parameters if there are any
                int iParemIndex = sTag.indexOf(" ");
                if(iParemIndex>0) {
                    sParems = sTag.substring(iParemIndex);
                    sTag = sTag.substring(0, iParemIndex);
                }

                //Strip any slashes out
                if(sTag.contains("/"))
                    sTag = sTag.replace("/", "");

                //Get the parameters
                HashMap<String, String> Parameters = parametersToHash(sParems);

                // Unhandled tags are written back as "<name>" without their parameters, and their
                // closing tags are not written back. Tags that make no span, including table tags,
                // never enter the stack.
                if(bStart) {
                    SpanObjectHelper helper = new SpanObjectHelper();
                    // The span starts at the current length of the plain text, which is where the
                    // tag's content will be copied.
                    helper.Start = stringBuilder.length();
                    helper.Tag = sTag;

                    //Bold tag
                    if(sTag.equalsIgnoreCase("b")) {
                        helper.Span = new StyleSpan(Typeface.BOLD);
                    }
                    //Italics tag
                    else if(sTag.equalsIgnoreCase("i")) {
                        helper.Span = new StyleSpan(Typeface.ITALIC);
                    }
                    //Underlined tag
                    else if(sTag.equalsIgnoreCase("u")) {
                        helper.Span = new UnderlineSpan();
                    }
                    //Unorderd list tag
                    else if(sTag.equalsIgnoreCase("ul")) {
                        helper.Span = new UnorderedListSpan();

                        //Always start unordered lists on a new line
                        if(stringBuilder.length()>0) {
                            int iIndex = stringBuilder.length() - 1;
                            if(stringBuilder.charAt(iIndex)!='\n')
                                stringBuilder.append("\n");
                        }
                    }
                    //Ordered list tag
                    else if(sTag.equalsIgnoreCase("ol")) {
                        helper.Span = new OrderedListSpan();

                        //Always start ordered lists on a new line
                        if(stringBuilder.length()>0) {
                            int iIndex = stringBuilder.length() - 1;
                            if(stringBuilder.charAt(iIndex)!='\n')
                                stringBuilder.append("\n");
                        }
                    }
                    //List item tag
                    else if(sTag.equalsIgnoreCase("li")) {
                        SpanObjectHelper list = null;
                        // Finds the nearest enclosing ol or ul on the stack. An li outside any
                        // list gets no span and is dropped.
                        for(int iList=spanObj.size()-1; iList>=0; iList--) {
                            list = spanObj.get(iList);
                            if(list.Tag.equalsIgnoreCase("ol") || list.Tag.equalsIgnoreCase("ul"))
                                break;
                        }

                        // 10 dp in pixels, which is 20 at density 2.0.
                        float fTenDIP = 10 * App.getDisplayMetrics(App.getContext()).density;
                        if(list!=null && list.Tag.equalsIgnoreCase("ol")) {
                            if(list.Span instanceof OrderedListSpan) {
                                //Numbered list item span, make sure we tie it to the list span we found
                                helper.Span = new NumberedItemSpan((OrderedListSpan)list.Span);
                            } else {
                                //Fall back to a bullet item
                                helper.Span = new UnorderedItemSpan((UnorderedListSpan)list.Span);
                            }
                        } else if(list!=null && list.Tag.equalsIgnoreCase("ul")) {
                            //Bullet list item span, make sure we tie it to the list span we found
                            helper.Span = new UnorderedItemSpan((UnorderedListSpan)list.Span);
                        }
                        if(helper.Span instanceof NumberedItemSpan)
                            ((NumberedItemSpan)helper.Span).LeftMargin = (int) fTenDIP;
                        else if(helper.Span instanceof UnorderedItemSpan)
                            ((UnorderedItemSpan)helper.Span).LeftMargin = (int) fTenDIP;
                    }
                    //Link tag
                    else if(sTag.equalsIgnoreCase("a")) {
                        //Make sure we have an href
                        if(Parameters!=null) {
                            String sURL = Parameters.get("href");
                            if(sURL!=null) {
                                //Do we need to add http(s)?
                                String sURLLower = sURL.toLowerCase();
                                if(sURLLower.startsWith("http")==false)
                                    sURL = "https://" + sURL;
                                helper.Span = new URLSpan(sURL);
                            }
                        }
                    }
                    //Mark tag
                    else if(sTag.equalsIgnoreCase("mark")) {
                        helper.Span = new BackgroundColorSpan(App.AppContext.getResources().getColor(R.color.highlight));
                    }
                    else if(sTag.equalsIgnoreCase(HTML_TABLE_HEADER)) {
                        //We do not add a span for tables as its all about formatting
                    } else if(sTag.equalsIgnoreCase(HTML_TABLE_ROW)) {
                        //We do not add a span for tables as its all about formatting
                    } else if(sTag.equalsIgnoreCase(HTML_TABLE_HEADER_CELL)) {
                        //We do not add a span for tables as its all about formatting
                    } else if(sTag.equalsIgnoreCase(HTML_TABLE_COLUMN)) {
                        //We do not add a span for tables as its all about formatting
                    } else {
                        //Keep unhandled tags in the text
                        stringBuilder.append("<" + sTag + ">");
                    }

                    //Keep the helper
                    if(helper.Span!=null)
                        spanObj.add(helper);
                } else if(bEnd) {
                    //Table row end starts a new line
                    if(sTag.equalsIgnoreCase(HTML_TABLE_ROW)) {
                        //Overwrite the tab character if you run into this
                        int iLength = stringBuilder.length();
                        // The end of a row or header cell replaces the tab left by the last cell
                        // with a newline. Example: "<tr><td>a</td><td>b</td></tr>" gives "a\tb\n".
                        if(iLength>0 && stringBuilder.charAt(iLength-1)=='\t')
                            stringBuilder.delete(iLength-1, iLength);

                        stringBuilder.append("\n");
                    } else if(sTag.equalsIgnoreCase(HTML_TABLE_HEADER_CELL)) {
                        //Overwrite the tab character if you run into this
                        int iLength = stringBuilder.length();
                        if(iLength>0 && stringBuilder.charAt(iLength-1)=='\t')
                            stringBuilder.delete(iLength-1, iLength);

                        stringBuilder.append("\n");
                    } else if(sTag.equalsIgnoreCase(HTML_TABLE_COLUMN)) {
                        stringBuilder.append("\t");
                    }
                }
                // An end tag only completes the span on top of the stack. A mismatched end tag is
                // logged and leaves the stack unchanged, so that span is never applied. End tags
                // of table and unhandled tags reach this check as well. A self-closing "<b/>"
                // completes at once as an empty span.
                if(spanObj.size()>0 && bEnd==true) {
                    //Try to complete a span list
                    SpanObjectHelper helper = null;

                    //See if the span is completed (we are closing it)
                    helper = spanObj.get(spanObj.size()-1);
                    if(sTag.equalsIgnoreCase(helper.Tag)) {
                        // The end is taken before the newline below is added, so an item's
                        // trailing newline lies outside its span.
                        helper.End = stringBuilder.length();
                        spanObj.remove(spanObj.size()-1);

                        //Try to group the list items with the parent list
                        if(helper.Span instanceof ListSpan) {
                            //Insert the list span before its first list item
                            int iInsertPos = -1;
                            ListSpan listSpanCurrent = (ListSpan)helper.Span;
                            // Items close before their list, so they are already in the list here.
                            // Inserting the list in front of its first item means the list span is
                            // set before any of its items.
                            for(int iSearchPos=0; iSearchPos<spanObjComplete.size(); iSearchPos++) {
                                SpanObjectHelper helperHelper = spanObjComplete.get(iSearchPos);
                                if(helperHelper.Span instanceof NumberedItemSpan && ((NumberedItemSpan)helperHelper.Span).ListSpan==listSpanCurrent) {
                                    iInsertPos = iSearchPos;
                                    break;
                                }
                                if(helperHelper.Span instanceof UnorderedItemSpan && ((UnorderedItemSpan)helperHelper.Span).ListSpan==listSpanCurrent) {
                                    iInsertPos = iSearchPos;
                                    break;
                                }
                            }
                            if(iInsertPos>=0)
                                spanObjComplete.add(iInsertPos, helper);
                            else
                                spanObjComplete.add(helper);
                        } else {
                            spanObjComplete.add(helper);
                        }

                        //always add a new line on the end of each list item
                        if(sTag.equalsIgnoreCase("li")) {
                            stringBuilder.append("\n");
                        }
                    } else {
                        Log.d(TAG, "Malformed html (Found: " + sTag + ", Expected: " + helper.Tag + ")");
                    }
                }
                curTag = null;
            }
        }

        //don't lose the <'s
        if(curTag!=null && curTag.length()>0) {
            stringBuilder.append("<");
            stringBuilder.append(curTag);
        }

        //Apply the tags as spans
        SpannableString spannable = new SpannableString(stringBuilder);
        for(SpanObjectHelper spanHelper : spanObjComplete) {
            // All spans use SPAN_INCLUSIVE_EXCLUSIVE. Text typed at a span's start joins it; text
            // typed right after it does not.
            spannable.setSpan(spanHelper.Span, spanHelper.Start, spanHelper.End, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    /**
     * Parse tag attributes into a map of lowercase names to values. Does not handle all the
     * potential ways someone could format a list of parameters.
     *
     * @param sParams
     * @return the attributes, null if there are none
     */
    private static HashMap<String, String> parametersToHash(String sParams) {
        if(sParams==null || sParams.length()==0)
            return null;
        // Small state machine. A key collects characters up to '=', then a value is read between
        // matching quotes. Example: ' href="x"' gives {href=x}. A value is stored only when its
        // closing quote is seen. Keys are lowercased; values are kept as written.
        HashMap<String, String> result = new HashMap<String, String>();

        char[] chars = sParams.trim().toCharArray();
        // Holds a char code. Either quote may open a value, and the same kind must close it.
        int iQuoteType = '\"';
        String sKey = null;
        String sValue = null;

        for(int iPos=0; iPos<chars.length;iPos++) {
            char cCur = chars[iPos];
            if(cCur=='=' && sValue==null) {
                sValue = "";
                continue;
            }

            if(sKey==null && Character.isWhitespace(cCur))
                continue;
            if(sKey==null) {
                sKey = Character.toString(cCur);
                continue;
            }
            if(sValue==null) {
                sKey += cCur;
                continue;
            }

            if(sValue.length()==0 && cCur=='\'') {
                iQuoteType = '\'';
                continue;
            }
            if(sValue.length()==0 && cCur=='\"') {
                iQuoteType = '\"';
                continue;
            }
            if(sValue.length()>0 && cCur==iQuoteType) {
                result.put(sKey.toLowerCase(), sValue);
                sKey = null;
                sValue = null;
                continue;
            }
            sValue += cCur;
        }

        return result;
    }

    /**
     * Populate the array of span tags
     * @param textView
     * @return
     */
    public static ArrayList<SpanObjectHelper> getSpanList(TextView textView) {
        // getText() must return a SpannableString here, otherwise the cast throws.
        return getSpanList((SpannableString)textView.getText());
    }

    /**
     * Populate the array of span tags
     * @param span
     * @return
     */
    public static ArrayList<SpanObjectHelper> getSpanList(SpannableString span) {
        if(span==null)
            return null;

        // Records each span with its current start and end.
        ArrayList<SpanObjectHelper> spanObj = new ArrayList<HtmlHelper.SpanObjectHelper>();
        int iSpanCount = span.length();
        for (Object obj : span.getSpans(0, iSpanCount, Object.class)) {
            if(obj==null)
                continue;
            SpanObjectHelper helper = new SpanObjectHelper();
            helper.Span = obj;
            helper.Start = span.getSpanStart(obj);
            helper.End = span.getSpanEnd(obj);
            spanObj.add(helper);
        }
        return spanObj;
    }

    /**
     * Restore URL spans from before the text was HTML encoded
     * @param span
     * @param spanObj
     */
    public static void restoreURLSpans(SpannableString span, ArrayList<SpanObjectHelper> spanObj) {
        if(span==null || spanObj==null || spanObj.size()==0)
            return;
        // Spans go back at their recorded positions, so the text must not have shifted since
        // getSpanList.
        for(SpanObjectHelper helper : spanObj) {
            if(helper.Span instanceof URLSpan)
                span.setSpan(helper.Span, helper.Start, helper.End, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Restore URL spans from before the text was HTML encoded
     * @param textView
     * @param spanObj
     */
    public static void restoreURLSpans(TextView textView, ArrayList<SpanObjectHelper> spanObj) {
        // getText() must return a SpannableString here, otherwise the cast throws.
        restoreURLSpans((SpannableString)textView.getText(), spanObj);
    }

    /**
     * Set up the HTML formatting buttons for an edit field
     * @param ll LinearLayout containing HTML formatting buttons
     * @param et EditText field for Notes
     */
    public static void initializeHtmlEditButtons(LinearLayout ll, EditText et) {
        if(ll==null)
            return;
        // With HTML notes unsupported or the preference off, the bar is hidden and no listeners
        // are attached.
        if(App.isHTMLNoteSupported()==false || App.getPrefBool("showHTMLControls")==false) {
            ll.setVisibility(View.GONE);
            return;
        }
        // The bar is shown before the et check, so it stays visible even without an editor.
        ll.setVisibility(View.VISIBLE);
        if(et==null)
            return;

        //Get and set the onclick events for the various buttons
        final Button bold = (Button) ll.findViewById(R.id.buttonBold);
        final Button italics = (Button) ll.findViewById(R.id.buttonItalics);
        final Button underline = (Button) ll.findViewById(R.id.buttonUnderline);
        final Button orderedList = (Button) ll.findViewById(R.id.buttonOrderedList);
        final Button unorderedList = (Button) ll.findViewById(R.id.buttonUnorderedList);
        final Button hyperlink = (Button) ll.findViewById(R.id.buttonHyperlink);
        final Button mark = (Button) ll.findViewById(R.id.buttonMark);
        if(bold!=null) {
            // Each click handler re-tints the buttons afterwards, because the formatting under the
            // selection has just changed.
            bold.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleBold(et);
                    verifyHtmlButtonSelections(et, et.getSelectionStart(), et.getSelectionEnd(), bold, italics, underline, orderedList, unorderedList, hyperlink);
                }
            });
            bold.setSelected(true);
        }
        if(italics!=null) {
            italics.setTypeface(null, Typeface.ITALIC);
            italics.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleItalics(et);
                    verifyHtmlButtonSelections(et, et.getSelectionStart(), et.getSelectionEnd(), bold, italics, underline, orderedList, unorderedList, hyperlink);
                }
            });
        }
        if(underline!=null) {
            underline.setPaintFlags(underline.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            underline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleUnderline(et);
                    verifyHtmlButtonSelections(et, et.getSelectionStart(), et.getSelectionEnd(), bold, italics, underline, orderedList, unorderedList, hyperlink);
                }
            });
        }
        if(orderedList!=null) {
            orderedList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleOrderedList(et);
                    verifyHtmlButtonSelections(et, et.getSelectionStart(), et.getSelectionEnd(), bold, italics, underline, orderedList, unorderedList, hyperlink);
                }
            });
        }
        if(unorderedList!=null) {
            unorderedList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleUnorderedList(et);
                    verifyHtmlButtonSelections(et, et.getSelectionStart(), et.getSelectionEnd(), bold, italics, underline, orderedList, unorderedList, hyperlink);
                }
            });
        }
        if(hyperlink!=null) {
            hyperlink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addHyperlink(et);
                    verifyHtmlButtonSelections(et, et.getSelectionStart(), et.getSelectionEnd(), bold, italics, underline, orderedList, unorderedList, hyperlink);
                }
            });
        }
        if(mark!=null) {
            mark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleMark(et);
                    verifyHtmlButtonSelections(et, et.getSelectionStart(), et.getSelectionEnd(), bold, italics, underline, orderedList, unorderedList, hyperlink);
                }
            });
        }

        // Only ClxEditText reports selection changes. With a plain EditText the tints update only
        // after a button click.
        if(et instanceof ClxEditText) {
            ClxEditText clxET = (ClxEditText) et;
            clxET.addSelectionChangedListener(new ClxEditText.OnSelectionChangedListener() {
                @Override
                public void onSelectionChanged(EditText et, int iSelStart, int iSelEnd) {
                    verifyHtmlButtonSelections(et, iSelStart, iSelEnd, bold, italics, underline, orderedList, unorderedList, hyperlink);
                }
            });
        }

        // Keeps list items in step with typing. A newline typed inside a list starts a new item,
        // and deleting the newline of an empty item ends the list there. Only single-character
        // edits are tracked, so pasted text never creates or removes items.
        et.addTextChangedListener(new TextWatcher() {
            private int RemoveListItemPosition = -1;
            private int AddListItemPosition = -1;
            // Set while this watcher inserts a newline itself, so that insert is not taken as user
            // input and does not create another item.
            private boolean IgnoreTextChange = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Are we removing a newline from a list item?
                if(IgnoreTextChange==false) {
                    // The text is still unchanged here, so s.charAt(start) is the character being
                    // removed.
                    if(count==1 && after==0 && s.charAt(start)=='\n')
                        RemoveListItemPosition = start;
                }
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Are we adding a newline?
                if(IgnoreTextChange==false) {
                    if(count==1 && s.length()>start && s.charAt(start)=='\n')
                        AddListItemPosition = start;
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "afterTextChanged()");
                try {
                    //If an empty list item was removed then put the newline back without the list item
                    if(RemoveListItemPosition>=0) {
                        int iPosition = RemoveListItemPosition;
                        RemoveListItemPosition = -1;
                        int iSelectionBefore = et.getSelectionStart();
                        int iSelectionAfter = et.getSelectionEnd();
                        // When the deleted newline belonged to an empty item, the newline is put
                        // back at the caret, only when nothing is selected. The line stays and
                        // only the list formatting goes.
                        if(removeListItem(s, iPosition) && iSelectionBefore==iSelectionAfter) {
                            IgnoreTextChange = true;
                            int iTempPosition = iSelectionBefore;
                            s.insert(iTempPosition, "\n");
                            IgnoreTextChange = false;
                        }
                    }

                    if(AddListItemPosition>=0) {
                        int iPositionNewChar = AddListItemPosition;
                        AddListItemPosition = -1;

                        //start making a new list item at the start position of the new list item
                        int iPos = iPositionNewChar+1;

                        //Make sure we are not put in the list if the previous line was not in a list
                        removeFromListSpan(s, iPos);
                        // removeFromListSpan keeps the previous item from reaching past the typed
                        // newline. The new line becomes an item only when the newline itself lies
                        // in a list item.
                        if(isInOrderedList(s, iPositionNewChar, iPositionNewChar))
                            toggleOrderedList(et, iPos, iPos);
                        else if(isInUnorderedList(s, iPositionNewChar, iPositionNewChar))
                            toggleUnorderedList(et, iPos, iPos);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "initializeHtmlEditButtons() afterTextChanged()", ex);
                }
            }
        });
    }

    /**
     * Set the state of the buttons based on the current selection
     * @param et
     * @param iSelStart
     * @param iSelEnd
     * @param bold
     * @param italics
     * @param underline
     * @param orderedList
     * @param unorderedList
     * @param hyperlink
     */
    private static void verifyHtmlButtonSelections(EditText et, int iSelStart, int iSelEnd,
                                                   Button bold, Button italics, Button underline,
                                                   Button orderedList, Button unorderedList, Button hyperlink) {
        if(et==null)
            return;
        Editable editable = et.getText();

        // A throwaway Button supplies the default background tint used for unselected buttons. One
        // is created on every call.
        Button dummyButton = new Button(et.getContext());
        ColorStateList csSelected = ColorStateList.valueOf(et.getContext().getResources().getColor(R.color.dkblue));
        ColorStateList csUnselected = dummyButton.getBackgroundTintList();

        if(bold!=null) {
            if (isInBold(editable, iSelStart, iSelEnd))
                bold.setBackgroundTintList(csSelected);
            else
                bold.setBackgroundTintList(csUnselected);
        }

        if(italics!=null) {
            if (isInItalics(editable, iSelStart, iSelEnd))
                italics.setBackgroundTintList(csSelected);
            else
                italics.setBackgroundTintList(csUnselected);
        }

        if(underline!=null) {
            if (isInUnderline(editable, iSelStart, iSelEnd))
                underline.setBackgroundTintList(csSelected);
            else
                underline.setBackgroundTintList(csUnselected);
        }

        if(orderedList!=null) {
            if (isInOrderedList(editable, iSelStart, iSelEnd))
                orderedList.setBackgroundTintList(csSelected);
            else
                orderedList.setBackgroundTintList(csUnselected);
        }

        if(unorderedList!=null) {
            if (isInUnorderedList(editable, iSelStart, iSelEnd))
                unorderedList.setBackgroundTintList(csSelected);
            else
                unorderedList.setBackgroundTintList(csUnselected);
        }
    }

    /**
     * Is the span in the string range we are checking
     * @param spannable
     * @param span
     * @param iSelStart
     * @param iSelEnd
     * @return
     */
    private static boolean isSpanInInclusiveRange(Spannable spannable, Object span, int iSelStart, int iSelEnd) {
        // Uses the span's inclusive start and exclusive end. True when either end of the selection
        // lies inside the span, or when the selection surrounds it. Example: a span stored [2,5]
        // SPAN_INCLUSIVE_INCLUSIVE covers 2..5, so a caret at 5 counts as inside, matching where
        // typing would extend the style.
        if(spannable==null)
            return false;
        if(span==null)
            return false;
        // A negative start, as with no selection, is never in range.
        if(iSelStart<0)
            return false;
        if(iSelEnd<iSelStart)
            iSelEnd=iSelStart;

        int iStart = getInclusiveStart(spannable, span);
        int iEnd = getExclusiveEnd(spannable, span);
        if(iSelStart>=iStart && iSelStart<iEnd)
            return true;
        else if(iSelEnd>=iStart && iSelEnd<iEnd)
            return true;
        else if(iSelStart<iStart && iSelEnd>iEnd)
            return true;
        return false;
    }

    /**
     * Is the selection in bold or not
     * @param span
     * @param iSelStart
     * @param iSelEnd
     * @return
     */
    private static boolean isInBold(Spannable span, int iSelStart, int iSelEnd) {
        // getSpans returns every overlapping span, and the inclusive range check filters them.
        // BOLD_ITALIC counts as bold.
        StyleSpan[] styleSpans = span.getSpans(iSelStart, iSelEnd, StyleSpan.class);
        if (styleSpans != null && styleSpans.length > 0) {
            for (StyleSpan styleSpan : styleSpans) {
                if(isSpanInInclusiveRange(span, styleSpan, iSelStart, iSelEnd)==false)
                    continue;
                if (styleSpan.getStyle() == Typeface.BOLD)
                    return true;
                else if(styleSpan.getStyle() == Typeface.BOLD_ITALIC)
                    return true;
            }
        }
        return false;
    }

    /**
     * Is the selection in italics or not
     * @param span
     * @param iSelStart
     * @param iSelEnd
     * @return
     */
    private static boolean isInItalics(Spannable span, int iSelStart, int iSelEnd) {
        // BOLD_ITALIC counts as italic as well.
        StyleSpan[] styleSpans = span.getSpans(iSelStart, iSelEnd, StyleSpan.class);
        if (styleSpans != null && styleSpans.length > 0) {
            for(StyleSpan iSpan : styleSpans) {
                if(isSpanInInclusiveRange(span, iSpan, iSelStart, iSelEnd)==false)
                    continue;
                if (iSpan.getStyle() == Typeface.ITALIC)
                    return true;
                else if(iSpan.getStyle() == Typeface.BOLD_ITALIC)
                    return true;
            }
        }
        return false;
    }

    /**
     * Is the selection in underline or not
     * @param span
     * @param iSelStart
     * @param iSelEnd
     * @return
     */
    private static boolean isInUnderline(Spannable span, int iSelStart, int iSelEnd) {
        UnderlineSpan[] spanObj = span.getSpans(iSelStart, iSelEnd, UnderlineSpan.class);
        if(spanObj!=null && spanObj.length>0) {
            for(UnderlineSpan iSpan : spanObj) {
                if(isSpanInInclusiveRange(span, iSpan, iSelStart, iSelEnd)==false)
                    continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Is the selection in ordered list or not
     * @param span
     * @param iSelStart
     * @param iSelEnd
     * @return
     */
    private static boolean isInOrderedList(Spannable span, int iSelStart, int iSelEnd) {
        // Plain overlap from getSpans, without the inclusive range check.
        NumberedItemSpan[] spanObj = span.getSpans(iSelStart, iSelEnd, NumberedItemSpan.class);
        if(spanObj!=null && spanObj.length>0)
            return true;
        return false;
    }

    /**
     * Is the selection in unordered list or not
     * @param span
     * @param iSelStart
     * @param iSelEnd
     * @return
     */
    private static boolean isInUnorderedList(Spannable span, int iSelStart, int iSelEnd) {
        // Any BulletSpan counts, including UnorderedItemSpan, which extends it.
        BulletSpan[] spanObj = span.getSpans(iSelStart, iSelEnd, BulletSpan.class);
        if(spanObj!=null && spanObj.length>0)
            return true;
        return false;
    }

    /**
     * Set selected items to bold
     * @param et
     */
    private static void toggleBold(EditText et) {
        // Three outcomes. If a bold span lies wholly inside the selection, every bold span found
        // is removed, including ones reaching outside it. Otherwise the first bold span found is
        // cut out of the selection. With no bold span, a new one is added.
        int iStart = et.getSelectionStart();
        int iEnd = et.getSelectionEnd();

        boolean bRemove = false;
        try {
            Spannable span = et.getText();
            Log.d(TAG, "toggleBold()");
            StyleSpan[] styleSpans = span.getSpans(iStart, iEnd, StyleSpan.class);

            ArrayList<Object> spanObj = new ArrayList<Object>();
            StyleSpan startSpan = null;
            if (styleSpans != null && styleSpans.length > 0) {
                for (StyleSpan styleSpan : styleSpans) {
                    // For a bare caret only spans covering it inclusively count; getSpans also
                    // returns spans that merely touch the caret.
                    if(iStart==iEnd) {
                        if(isSpanInInclusiveRange(span, styleSpan, iStart, iEnd)==false)
                            continue;
                    }
                    // BOLD_ITALIC is collected too, so removing such a span drops its italic as
                    // well.
                    if (styleSpan.getStyle() != Typeface.BOLD && styleSpan.getStyle() != Typeface.BOLD_ITALIC)
                        continue;
                    if(startSpan==null)
                        startSpan = styleSpan;
                    int iSpanStart = getInclusiveStart(span, styleSpan);
                    int iSpanEnd = getExclusiveEnd(span, styleSpan);
                    if(iStart<=iSpanStart && iEnd>=iSpanEnd)
                        bRemove = true;
                    spanObj.add(styleSpan);
                }
            }
            // A new span is SPAN_INCLUSIVE_INCLUSIVE, so text typed at either edge joins it. At a
            // bare caret it starts with zero length and grows as the user types.
            if(bRemove) {
                for(Object obj : spanObj)
                    span.removeSpan(obj);
            } else if(startSpan!=null)
                disableSpanForRange(span, startSpan, iStart, iEnd);
            else
                span.setSpan(new StyleSpan(Typeface.BOLD), iStart, iEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            logSpans(span);
       } catch(Exception ex) {
            Log.e(TAG, "toggleBold()", ex);
        }
    }

    /**
     * Set selected items to italics
     * @param et
     */
    private static void toggleItalics(EditText et) {
        // Same rules as toggleBold, applied to ITALIC and BOLD_ITALIC spans.
        int iStart = et.getSelectionStart();
        int iEnd = et.getSelectionEnd();

        boolean bRemove = false;
        try {
            Log.d(TAG, "toggleItalics()");
            Spannable span = et.getText();
            StyleSpan[] spanObj = span.getSpans(iStart, iEnd, StyleSpan.class);
            ArrayList<Object> removeObj = new ArrayList<Object>();
            StyleSpan startSpan = null;
            if(spanObj!=null && spanObj.length>0) {
                for(StyleSpan iSpan : spanObj) {
                    if(iStart==iEnd) {
                        if(isSpanInInclusiveRange(span, iSpan, iStart, iEnd)==false)
                            continue;
                    }
                    if (iSpan.getStyle() != Typeface.ITALIC && iSpan.getStyle() != Typeface.BOLD_ITALIC)
                        continue;
                    if(startSpan==null)
                        startSpan = iSpan;
                    int iSpanStart = getInclusiveStart(span, iSpan);
                    int iSpanEnd = getExclusiveEnd(span, iSpan);
                    if(iStart<=iSpanStart && iEnd>=iSpanEnd)
                        bRemove = true;
                    removeObj.add(iSpan);
                }
            }
            if(bRemove) {
                for(Object obj : removeObj) {
                    span.removeSpan(obj);
                }
            } else if(startSpan!=null)
                disableSpanForRange(span, startSpan, iStart, iEnd);
            else
                span.setSpan(new StyleSpan(Typeface.ITALIC), iStart, iEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } catch(Exception ex) {
            Log.e(TAG, "toggleItalics()", ex);
        }
    }

    /**
     * Set selected items to underlined
     * @param et
     */
    private static void toggleUnderline(EditText et) {
        // Same rules as toggleBold; any UnderlineSpan counts.
        int iStart = et.getSelectionStart();
        int iEnd = et.getSelectionEnd();

        boolean bRemove = false;
        try {
            Log.d(TAG, "toggleUnderline()");
            Spannable span = et.getText();
            UnderlineSpan[] spanObj = span.getSpans(iStart, iEnd, UnderlineSpan.class);
            ArrayList<Object> removeObj = new ArrayList<Object>();
            UnderlineSpan startSpan = null;
            if(spanObj!=null && spanObj.length>0) {
                for(UnderlineSpan iSpan : spanObj) {
                    if(iStart==iEnd) {
                        if(isSpanInInclusiveRange(span, iSpan, iStart, iEnd)==false)
                            continue;
                    }
                    if(startSpan==null)
                        startSpan = iSpan;
                    int iSpanStart = getInclusiveStart(span, iSpan);
                    int iSpanEnd = getExclusiveEnd(span, iSpan);
                    if(iStart<=iSpanStart && iEnd>=iSpanEnd)
                        bRemove = true;
                    removeObj.add(iSpan);
                }
            }
            if(bRemove) {
                for(Object obj : removeObj) {
                    span.removeSpan(obj);
                }
            } else if(startSpan!=null)
                disableSpanForRange(span, startSpan, iStart, iEnd);
            else
                span.setSpan(new UnderlineSpan(), iStart, iEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } catch(Exception ex) {
            Log.e(TAG, "toggleUnderline()", ex);
        }
    }

    /**
     * Set selected items to ordered list
     * @param et
     */
    private static void toggleOrderedList(EditText et, int iSelStart, int iSelEnd) {
        // Toggles one line. iSelStart is the line start and iSelEnd the index of its last
        // character, so iSelEnd must be below the text length. If the line already has an item,
        // that item and every later item of the same list are removed. Otherwise the line joins
        // the list containing it, or a list ending just before it, or a new list.
        Spannable span = et.getText();
        // Lists are first refitted to their items so the containment tests below see current
        // ranges.
        fixOrderedListSpans(span);

        String sEditText = et.getText().toString();
        // iSelEnd is inclusive, hence the +1.
        String sSelection = sEditText.substring(iSelStart, iSelEnd+1);

        ListSpan listSpan = null;
        ListSpan listSpanAfter = null;
        NumberedItemSpan numberedItemSpan = null;

        //Look for an item span in the selection
        logSpans(span);
        NumberedItemSpan[] spans = span.getSpans(iSelStart, iSelEnd, NumberedItemSpan.class);
        if(spans!=null) {
            // Trailing newlines are trimmed off each item before the test, so an item does not
            // claim the following empty line.
            for(NumberedItemSpan iSpan : spans) {
                //Fix up if required
                fixListItemSpan(span, iSpan);
                if(isSpanInInclusiveRange(span, iSpan, iSelStart, iSelEnd)) {
                    numberedItemSpan = iSpan;
                    break;
                }
            }
        }

        if(numberedItemSpan!=null) {
            if(numberedItemSpan.ListSpan!=null) {
                NumberedItemSpan[] numberedItemSpanList = span.getSpans(0, et.length(), NumberedItemSpan.class);
                if(numberedItemSpanList!=null) {
                    //Found a span so remove it and all the items of the list below this one
                    int iSpanStart = span.getSpanStart(numberedItemSpan);
                    for(NumberedItemSpan iSpan : numberedItemSpanList) {
                        if(iSpan.ListSpan!=numberedItemSpan.ListSpan) continue;
                        // Items at or after this one are removed, which ends the list at this
                        // line. Earlier items keep their numbers.
                        if(span.getSpanStart(iSpan)>=iSpanStart) {
                            span.removeSpan(iSpan);
                            numberedItemSpan.ListSpan.Count--;
                        }
                    }
                    // Count tracks live items. With none left, the list span is removed too.
                    if(numberedItemSpan.ListSpan.Count<=0)
                        span.removeSpan(numberedItemSpan.ListSpan);
                }
            }
        } else {
            //Get an existing list span
            OrderedListSpan[] listSpanObj = span.getSpans(0, et.length(), OrderedListSpan.class);
            if(listSpanObj!=null) {
                for(OrderedListSpan iSpan : listSpanObj) {
                    int iListStart = getInclusiveStart(span, iSpan);
                    int iListEnd = getExclusiveEnd(span, iSpan);
                    if(iSelStart>=iListStart && iSelStart<iListEnd) {
                        listSpan = iSpan;
                        break;
                    }
                    // When no list contains the start, a list is reused if the line is a lone
                    // newline one position past the list's exclusive end. An empty line just below
                    // a list therefore extends it.
                    if(iSelStart==iListEnd+1 && sEditText.charAt(iSelStart)=='\n')    //this is a list with the next char a newline
                        listSpanAfter = iSpan;
                }
                if(listSpan==null)
                    listSpan = listSpanAfter;
            }

            //Create a new list span if not existing
            int iFlags = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
            if(listSpan==null) {
                listSpan = new OrderedListSpan();
                // Stored SPAN_INCLUSIVE_INCLUSIVE so the list grows with text typed at its end.
                // fixOrderedListSpans later refits it to its items.
                span.setSpan(listSpan, iSelStart, iSelEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } else
                span.setSpan(listSpan, span.getSpanStart(listSpan), iSelEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            //Create an item for the list
            numberedItemSpan = new NumberedItemSpan((OrderedListSpan)listSpan);
            // The margin must fit the number text. Measuring now with the editor's paint makes the
            // first layout wide enough.
            numberedItemSpan.measureLeadingMargin(et.getPaint());
            float fTenDIP = 10 * App.getDisplayMetrics(App.getContext()).density;
            // 10 dp in pixels, which is 20 at density 2.0. This shifts both the number and the
            // text right.
            numberedItemSpan.LeftMargin = (int) fTenDIP;

            //An empty selection gets a one character item
            if((iSelStart==iSelEnd && sSelection.equals("\n")==false) ||
               (iSelStart==iSelEnd && sSelection.equals("\n"))) {
                // When start equals end (a one-character line, or an empty line made only of its
                // newline), the item becomes [start, start+1) SPAN_INCLUSIVE_EXCLUSIVE. Longer
                // lines keep the inclusive end. Example: "abc" at 0..2 gives [0,2]
                // SPAN_INCLUSIVE_INCLUSIVE, whose exclusive end is 3.
                iFlags = Spannable.SPAN_INCLUSIVE_EXCLUSIVE;
                iSelEnd++;
            }
            span.setSpan(numberedItemSpan, iSelStart, iSelEnd, iFlags);
            // The new item took Count as its number. Renumbering by position corrects this when
            // the item is inserted above existing ones.
            orderNumbersForList(span, (OrderedListSpan)listSpan);
        }
        // Refitted again so the list covers the new item.
        fixOrderedListSpans(span);
    }

    /**
     * Set selected items to ordered list, section is expanded to be a full line or all the selected lines
     * @param et
     */
    private static void toggleOrderedList(EditText et) {
        int iSelStart = et.getSelectionStart();
        int iSelEnd = et.getSelectionEnd();
        String sEditText = et.getText().toString();
        try {
            Log.d(TAG, "toggleOrderedList() Start: " + iSelStart + ", End: " + iSelEnd);

            //Make sure that there is a newline at the end of the list
            if(iSelStart == et.length()) {
                et.getText().append("\n");
                sEditText = et.getText().toString();
                et.setSelection(iSelStart, iSelEnd);
            }

            //Toggle each of the lines in the selection
            ArrayList<Integer> startLines = findStartsOfLines(sEditText, iSelStart, iSelEnd);
            if(startLines!=null) {
                for (Integer iLine : startLines) {
                    iSelStart = iLine;
                    int iStart = findStartOfLine(sEditText, iSelStart, iSelEnd);
                    int iEnd = findEndOfLine(sEditText, iStart);
                    toggleOrderedList(et, iStart, iEnd);
                }
            }

            Spannable span = et.getText();
            logSpans(span);

            //Force the text view to redraw the contents
            et.invalidate();
            et.refreshDrawableState();
            et.setSelection(iSelStart, iSelEnd);
        } catch(Exception ex) {
            Log.e(TAG, "toggleOrderedList()", ex);
        }
    }

    /**
     * Set selected items to unordered list
     * @param et
     */
    private static void toggleUnorderedList(EditText et, int iSelStart, int iSelEnd) {
        // Same rules as the ordered version, without numbering. Lists are refitted by
        // fixUnorderedListSpans.
        Spannable span = et.getText();

        String sEditText = et.getText().toString();
        String sSelection = sEditText.substring(iSelStart, iSelEnd+1);

        ListSpan listSpan = null;
        ListSpan listSpanAfter = null;
        UnorderedItemSpan unorderedItemSpan = null;

        //Look for an item span in the selection
        fixUnorderedListSpans(span);
        UnorderedItemSpan[] spans = span.getSpans(iSelStart, iSelEnd, UnorderedItemSpan.class);
        if(spans!=null) {
            for(UnorderedItemSpan iSpan : spans) {
                //Fix up if required
                fixListItemSpan(span, iSpan);
                if(isSpanInInclusiveRange(span, iSpan, iSelStart, iSelEnd)) {
                    unorderedItemSpan = iSpan;
                    break;
                }
            }
        }

        if(unorderedItemSpan!=null) {
            if(unorderedItemSpan.ListSpan!=null) {
                UnorderedItemSpan[] unorderedItemSpanList = span.getSpans(0, et.length(), UnorderedItemSpan.class);
                if(unorderedItemSpanList!=null) {
                    //Found a span so remove it and all the items of the list below this one
                    int iSpanStart = span.getSpanStart(unorderedItemSpan);
                    for(UnorderedItemSpan iSpan : unorderedItemSpanList) {
                        if(iSpan.ListSpan!=unorderedItemSpan.ListSpan) continue;
                        if(span.getSpanStart(iSpan)>=iSpanStart) {
                            span.removeSpan(iSpan);
                            unorderedItemSpan.ListSpan.Count--;
                        }
                    }
                    if(unorderedItemSpan.ListSpan.Count<=0)
                        span.removeSpan(unorderedItemSpan.ListSpan);
                }
            }
        } else {
            //Get an existing list span
            UnorderedListSpan[] listSpanObj = span.getSpans(0, et.length(), UnorderedListSpan.class);
            if(listSpanObj!=null) {
                for(UnorderedListSpan iSpan : listSpanObj) {
                    int iListStart = getInclusiveStart(span, iSpan);
                    int iListEnd = getExclusiveEnd(span, iSpan);
                    if(iSelStart>=iListStart && iSelStart<iListEnd) {
                        listSpan = iSpan;
                        break;
                    }
                    if(iSelStart==iListEnd+1 && sEditText.charAt(iSelStart)=='\n')    //this is a list with the next char a newline
                        listSpanAfter = iSpan;
                }
                if(listSpan==null)
                    listSpan = listSpanAfter;
            }

            //Create a new list span if not existing
            int iFlags = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
            if(listSpan==null) {
                listSpan = new UnorderedListSpan();
                span.setSpan(listSpan, iSelStart, iSelEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } else
                span.setSpan(listSpan, span.getSpanStart(listSpan), iSelEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            //Create an item for the list
            unorderedItemSpan = new UnorderedItemSpan((UnorderedListSpan)listSpan);
            unorderedItemSpan.measureLeadingMargin(et.getPaint());
            float fTenDIP = 10 * App.getDisplayMetrics(App.getContext()).density;
            unorderedItemSpan.LeftMargin = (int) fTenDIP;

            //An empty selection gets a one character item
            if((iSelStart==iSelEnd && sSelection.equals("\n")==false) ||
               (iSelStart==iSelEnd && sSelection.equals("\n"))) {
                iFlags = Spannable.SPAN_INCLUSIVE_EXCLUSIVE;
                iSelEnd++;
            }
            span.setSpan(unorderedItemSpan, iSelStart, iSelEnd, iFlags);
        }
        fixUnorderedListSpans(span);
    }

    /**
     * Set selected items to unordered list, section is expanded to be a full line or all the selected lines
     * @param et
     */
    private static void toggleUnorderedList(EditText et) {
        try {
            int iSelStart = et.getSelectionStart();
            int iSelEnd = et.getSelectionEnd();
            String sEditText = et.getText().toString();

            Log.d(TAG, "toggleUnorderedList() Start: " + iSelStart + ", End: " + iSelEnd);

            //Make sure that there is a newline at the end of the list
            if(iSelStart == et.length()) {
                et.getText().append("\n");
                sEditText = et.getText().toString();
                et.setSelection(iSelStart, iSelEnd);
            }

            //Toggle each of the lines in the selection
            ArrayList<Integer> startLines = findStartsOfLines(sEditText, iSelStart, iSelEnd);
            if(startLines!=null) {
                for (Integer iLine : startLines) {
                    iSelStart = iLine;
                    int iStart = findStartOfLine(sEditText, iSelStart, iSelEnd);
                    int iEnd = findEndOfLine(sEditText, iStart);
                    toggleUnorderedList(et, iStart, iEnd);
                }
            }

            Spannable s = et.getText();
            logSpans(s);

            //Force the text view to redraw the contents
            et.invalidate();
            et.refreshDrawableState();
            et.setSelection(iSelStart, iSelEnd);
        } catch(Exception ex) {
            Log.e(TAG, "toggleUnorderedList()", ex);
        }
    }

    /**
     * Disable a span for a specified range, if the range is the whole span length then remove the span
     * @param span
     * @param spanObj
     * @param iSelStart
     * @param iSelEnd
     */
    private static void disableSpanForRange(Spannable span, Object spanObj, int iSelStart, int iSelEnd) {
        // Removes the style from the selection by replacing the span with up to two copies outside
        // it. With a bare caret the left copy is SPAN_INCLUSIVE_EXCLUSIVE and the right one
        // SPAN_EXCLUSIVE_INCLUSIVE, so text typed at the caret falls in neither. Example: bold
        // [2,8) with a caret at 5 becomes [2,5) and [5,8). With selection 4..6 it becomes [2,4]
        // and [6,8], both inclusive.
        int iStart = span.getSpanStart(spanObj);
        int iEnd = span.getSpanEnd(spanObj);

        //If selection is the whole span then just remove the style otherwise break up the span into chunks
        if(iSelStart==iStart && iSelEnd==iEnd) {
            span.removeSpan(spanObj);
            return;
        } else if(iSelStart==iSelEnd) {
            if(iStart!=iSelStart) //start a new span
                span.setSpan(duplicateSpan(spanObj), Math.min(iStart, iSelStart), Math.max(iStart, iSelStart), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            if(iEnd!=iSelEnd) //start a new span
                span.setSpan(duplicateSpan(spanObj), Math.min(iEnd, iSelEnd), Math.max(iEnd, iSelEnd), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            span.removeSpan(spanObj);
        } else {
            if(iStart!=iSelStart) //start a new span
                span.setSpan(duplicateSpan(spanObj), Math.min(iStart, iSelStart), Math.max(iStart, iSelStart), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            if(iEnd!=iSelEnd) //start a new span
                span.setSpan(duplicateSpan(spanObj), Math.min(iEnd, iSelEnd), Math.max(iEnd, iSelEnd), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            span.removeSpan(spanObj);
        }
    }

    /**
     * Merge any nested style spans so that only one span object covers a section
     * @param span
     */
    private static void mergeNestedStyleSpans(Spannable span) {
        if(span==null)
            return;
        // Only plain BOLD and ITALIC spans are merged; BOLD_ITALIC spans are left as they are.
        ArrayList<Object> spanObj = new ArrayList<Object>();
        ArrayList<Object> italicspanObj = new ArrayList<Object>();

        //Collect the bold and italic spans
        Object[] objArray = span.getSpans(0, span.length(), StyleSpan.class);
        if(objArray!=null && objArray.length>0) {
            for (Object obj : objArray) {
                if (obj != null) {
                    StyleSpan styleSpan = (StyleSpan) obj;
                    if (styleSpan.getStyle() == Typeface.BOLD)
                        spanObj.add(obj);
                    if (styleSpan.getStyle() == Typeface.ITALIC)
                        italicspanObj.add(obj);
                }
            }
        }

        mergeNestedSpans(span, spanObj);
        mergeNestedSpans(span, italicspanObj);
    }

    /**
     * Merge any nested spans so that only one span object covers a section
     * @param span
     * @param spanObj
     */
    private static void mergeNestedSpans(Spannable span, ArrayList<Object> spanObj) {
        if(span==null || spanObj==null || spanObj.size()<2)
            return;
        Log.d(TAG, "mergeNestedSpans()");

        //Spans that were already merged into another span
        HashMap<Object, Boolean> mergeObj = new HashMap<Object, Boolean>();

        for(Object obj : spanObj) {
            Log.d(TAG, "mergeNestedSpans() Span: Start=" + span.getSpanStart(obj) + ", End=" + span.getSpanEnd(obj));
        }

        //Loop through the spans and see what ones we can merge
        for(Object obj : spanObj) {
            if(mergeObj.containsKey(obj))
                continue;
            int iSearchStart = span.getSpanStart(obj);
            int iSearchEnd = span.getSpanEnd(obj);
            Log.d(TAG, "mergeNestedSpans() Checking: Start=" + iSearchStart + ", End=" + iSearchEnd);

            for(Object obj2 : spanObj) {
                if(obj2==obj || mergeObj.containsKey(obj2))
                    continue;

                int iSearch2Start = span.getSpanStart(obj2);
                int iSearch2End = span.getSpanEnd(obj2);
                Log.d(TAG, "mergeNestedSpans() Comparing: Start=" + iSearch2Start + ", End=" + iSearch2End);

                // Touching counts as overlapping. [0,5) and [5,8) merge into [0,8), just as [0,5)
                // and [3,9) merge into [0,9). The merged span is SPAN_INCLUSIVE_EXCLUSIVE whatever
                // the originals were.
                if((iSearch2Start>=iSearchStart && iSearch2Start<=iSearchEnd) ||
                   (iSearch2End>=iSearchStart && iSearch2End<=iSearchEnd)){
                    span.setSpan(obj, Math.min(iSearchStart, iSearch2Start), Math.max(iSearchEnd, iSearch2End), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    span.removeSpan(obj2);
                    mergeObj.put(obj2, true);
                    Log.d(TAG, "mergeNestedSpans() Merging: Start=" + Math.min(iSearchStart, iSearch2Start) + ", End=" + Math.max(iSearchEnd, iSearch2End));
                }
            }
        }
    }

    /**
     * Duplicate a span and return a new instance based on the old
     * @param obj
     * @return a duplicated span
     */
    private static Object duplicateSpan(Object obj) {
        // Copies style, URL, underline and highlight spans by value. Any other type, list items
        // included, gives null.
        if(obj==null)
            return null;
        if(obj instanceof StyleSpan) {
            StyleSpan objSpan = (StyleSpan) obj;
            return new StyleSpan(objSpan.getStyle());
        } else if(obj instanceof URLSpan) {
            URLSpan urlSpan = (URLSpan) obj;
            return new URLSpan(urlSpan.getURL());
        } else if(obj instanceof UnderlineSpan) {
            return new UnderlineSpan();
        } else if(obj instanceof BackgroundColorSpan) {
            BackgroundColorSpan colorSpan = (BackgroundColorSpan) obj;
            return new BackgroundColorSpan(colorSpan.getBackgroundColor());
        }
        Log.d(TAG, "duplicateSpan() failed, unexpected span: " + obj);
        return null;
    }

    /**
     * Log the spans in the span object
     * @param span
     */
    public static void logSpans(Spannable span) {
        if(span==null)
            return;
        try {
            Object[] spans = span.getSpans(0, span.length(), Object.class);
            if (spans != null) {
                int iSpanCount = spans.length;
                Log.d(TAG, "logSpans() " + spans.length + " spans (String length: " + span.length() + ")");
                int iSpan = 0;
                for (Object obj : spans) {
                    if (obj == null)
                        Log.d(TAG, "logSpans(" + iSpan + " of " + iSpanCount + ") null span");
                    else {
                        int iFlags = span.getSpanFlags(obj);
                        String sFlags = "Unknown (" + iFlags + ")";
                        if((iFlags & 0x0012) == 0x0012)
                            sFlags = "SPAN_INCLUSIVE_INCLUSIVE";
                        else if((iFlags & 0x0011) == 0x0011)
                            sFlags = "SPAN_INCLUSIVE_EXCLUSIVE";
                        else if((iFlags & 0x0022) == 0x0022)
                            sFlags = "SPAN_EXCLUSIVE_INCLUSIVE";
                        else if((iFlags & 0x0021) == 0x0021)
                            sFlags = "SPAN_EXCLUSIVE_EXCLUSIVE";

                        Log.d(TAG, "logSpans(" + iSpan + " of " + iSpanCount + ") Start: " + span.getSpanStart(obj) + ", End: " + span.getSpanEnd(obj) + ", Flags: " + sFlags + " (" + obj + ")");
                    }
                    iSpan++;
                }
            }
        } catch(Exception ex) {
            Log.e(TAG, "logSpans()", ex);
        }
    }

    /**
     * Fit each ordered list span to the range and flags of its numbered item spans
     * @param span the span object
     */
    private static void fixOrderedListSpans(Spannable span) {
        if(span==null)
            return;
        OrderedListSpan[] listSpans = span.getSpans(0, span.length(), OrderedListSpan.class);
        NumberedItemSpan[] numberedItemSpans = span.getSpans(0, span.length(), NumberedItemSpan.class);
        if(listSpans==null || numberedItemSpans==null)
            return;

        // Stretches each list from its first item's start to its last item's end. The list start
        // is inclusive when the first item's start is, and the list end is inclusive when the last
        // item's end is. Lists with no items are left untouched.
        for(OrderedListSpan listSpan : listSpans) {
            boolean bStart = false;
            boolean bEnd = false;
            int iChildItemSpanStart = -1;
            int iChildItemSpanEnd = -1;

            //Find the first start and last end of the child items
            for(NumberedItemSpan iSpan : numberedItemSpans) {
                if(iSpan.ListSpan!=listSpan)
                    continue;
                int iFlags = span.getSpanFlags(iSpan);
                int iSpanStart = span.getSpanStart(iSpan);
                if(iChildItemSpanStart==-1 || iSpanStart<iChildItemSpanStart) {
                    iChildItemSpanStart = iSpanStart;
                    // Flags are compared as whole values, so an item carrying extra flag bits
                    // counts as exclusive at that edge.
                    if(iFlags == Spanned.SPAN_INCLUSIVE_INCLUSIVE ||
                       iFlags == Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        bStart = true;
                }

                int iSpanEnd = span.getSpanEnd(iSpan);
                if(iChildItemSpanEnd==-1 || iSpanEnd>iChildItemSpanEnd) {
                    iChildItemSpanEnd = iSpanEnd;
                    if(iFlags == Spanned.SPAN_INCLUSIVE_INCLUSIVE ||
                       iFlags == Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                        bEnd = true;
                }
            }

            //set the span flags
            int iFlags = Spanned.SPAN_INCLUSIVE_INCLUSIVE;
            if(bStart==true && bEnd==false)
                iFlags = Spanned.SPAN_INCLUSIVE_EXCLUSIVE;
            else if(bStart==false && bEnd==true)
                iFlags = Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
            else if(bStart==false && bEnd==false)
                iFlags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

            if(iChildItemSpanStart<0 && iChildItemSpanEnd<0)
                continue;

            //Update the span if it is different
            if(span.getSpanStart(listSpan)!=iChildItemSpanStart || span.getSpanEnd(listSpan)!=iChildItemSpanEnd ||
               span.getSpanFlags(listSpan)!=iFlags) {
                span.setSpan(listSpan, iChildItemSpanStart, iChildItemSpanEnd, iFlags);
            }
        }
    }

    /**
     * Fit each unordered list span to the range of its bullet item spans
     * @param span the span object
     */
    private static void fixUnorderedListSpans(Spannable span) {
        if(span==null)
            return;
        UnorderedListSpan[] listSpans = span.getSpans(0, span.length(), UnorderedListSpan.class);
        UnorderedItemSpan[] UnorderedItemSpans = span.getSpans(0, span.length(), UnorderedItemSpan.class);
        if(listSpans==null || UnorderedItemSpans==null)
            return;

        // Unlike the ordered version, the list is always SPAN_INCLUSIVE_EXCLUSIVE, running from
        // the items' inclusive start to their exclusive end.
        for(UnorderedListSpan listSpan : listSpans) {
            int iChildItemSpanStart = -1;
            int iChildItemSpanEnd = -1;

            //Find the first start and last end of the child items
            for(UnorderedItemSpan iSpan : UnorderedItemSpans) {
                if(iSpan.ListSpan!=listSpan)
                    continue;
                int iSpanStart = getInclusiveStart(span, iSpan);
                int iSpanEnd = getExclusiveEnd(span, iSpan);
                if(iChildItemSpanStart==-1 || iSpanStart<iChildItemSpanStart) {
                    iChildItemSpanStart = iSpanStart;
                }
                if(iChildItemSpanEnd==-1 || iSpanEnd>iChildItemSpanEnd) {
                    iChildItemSpanEnd = iSpanEnd;
                }
            }

            //Update the span if it is different
            if(iChildItemSpanStart<0 && iChildItemSpanEnd<0)
                continue;
            if(span.getSpanStart(listSpan)!=iChildItemSpanStart || span.getSpanEnd(listSpan)!=iChildItemSpanEnd ||
               span.getSpanFlags(listSpan)!=Spanned.SPAN_INCLUSIVE_EXCLUSIVE) {
                span.setSpan(listSpan, iChildItemSpanStart, iChildItemSpanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Find the start of the line with the selection span (any items it touches are affected).
     * This does not account for empty lines attached to a list item
     * @param string
     * @param iStart
     * @param iEnd
     * @return
     */
    private static int findStartOfLine(String string, int iStart, int iEnd) {
        int iLength = string.length();

        // Positions past the end are clamped to the last character.
        if(iStart>=iLength)
            iStart = iLength - 1;

        // A position on the newline that ends a non-empty line counts as part of that line, so a
        // caret at the end of a line finds that line's start.
        if(string.charAt(iStart)=='\n' && iStart>0 && string.charAt(iStart-1)!='\n')
            iStart--;

        int iLineStart = iStart;
        for(int iPos=iStart; iPos>=0; iPos--) {
            char cCur = string.charAt(iPos);
            if(cCur=='\n') {
                iLineStart = iPos + 1;
                break;
            }
        }

        // The result never exceeds iEnd.
        if(iLineStart>iEnd)
            iLineStart = iEnd;
        return iLineStart;
    }

    /**
     * Find the end of the line with the selection span (any items it touches are affected).
     * This does not account for empty lines attached to a list item
     * @param string
     * @param iStart
     * @return
     */
    private static int findEndOfLine(String string, int iStart) {
        // Returns the index of the last character before the next newline, searching from
        // iStart+1. With no further newline it returns the last index of the string. Never less
        // than iStart. Example: in "ab\ncd", from 0 it gives 1 and from 3 it gives 4.
        int iLineEnd = -1;
        int iLength = string.length();
        for(int iPos=iStart+1; iPos<iLength; iPos++) {
            char cCur = string.charAt(iPos);
            if(cCur=='\n') {
                iLineEnd = iPos - 1;
                break;
            }
        }
        if(iLineEnd<0)
            iLineEnd = iLength - 1;

        if(iLineEnd<iStart)
            return iStart;
        return iLineEnd;
    }

    /**
     * Locate the starting position of each line within the selection
     * @param sString the string the selection is in
     * @param iStart the start of the selection
     * @param iEnd the end of the selection
     * @return an array of integers (position) in the string where lines start
     */
    private static ArrayList<Integer> findStartsOfLines(String sString, int iStart, int iEnd) {
        // Null for empty text or a start outside it. Example: "ab\ncd\nef" with selection 4..7
        // gives [3, 6].
        if(sString==null || sString.length()==0)
            return null;

        if(iStart<0)
            return null;
        if(iStart>=sString.length())
            return null;
        if(iEnd<iStart)
            iEnd=iStart;

        ArrayList<Integer> startPositions = new ArrayList<Integer>();

        //See if we can just get the start of the current line
        iStart = findStartOfLine(sString, iStart, iEnd);
        if(iStart<0)
            return startPositions;
        startPositions.add(iStart);

        //Look for more
        int iLength = sString.length();
        for(int iNextPos = iStart; iNextPos<iEnd; iNextPos++) {
            int iPos = iNextPos + 1;
            if(iPos>=iLength)   //nothing more to parse
                return startPositions;

            char cCur = sString.charAt(iPos);

            //A line starts after each newline in the selection
            if(cCur=='\n') {
                iPos++;
                // A line starting exactly at iEnd is left out, so a selection ending at a line
                // start does not include that line.
                if(iPos<iEnd)
                    startPositions.add(iPos);
            }
        }
        return startPositions;
    }

    /**
     * Add or edit the hyperlink under the text or selection of a control, if present
     * @param et
     */
    private static void addHyperlink(EditText et) {
        if(et==null)
            return;

        try {
            final Context context = et.getContext();
            final EditText editText = et;
            String sEditText = et.getText().toString();
            int iHyplinkerStartPos = et.getSelectionStart();
            int iHyplinkerEndPos = et.getSelectionEnd();
            Spannable span = et.getText();
            URLSpan[] spanObj = span.getSpans(iHyplinkerStartPos, iHyplinkerEndPos, URLSpan.class);
            URLSpan urlSpanExisting = null;

            //See if we are over an existing URL span, if so edit that one
            if(spanObj!=null && spanObj.length>0) {
                // When the selection touches a link, that link's whole range is edited and its URL
                // is prefilled.
                urlSpanExisting = spanObj[0];
                iHyplinkerStartPos = getInclusiveStart(span, urlSpanExisting);
                iHyplinkerEndPos = getExclusiveEnd(span, urlSpanExisting);
            }
            String sText = null;
            // No display text for a bare caret or for no selection.
            if(iHyplinkerStartPos!=iHyplinkerEndPos && iHyplinkerStartPos>=0)
                sText = sEditText.substring(iHyplinkerStartPos, iHyplinkerEndPos);

            TextInputDialog dlg = new TextInputDialog(context);
            dlg.setTitle(context.getString(R.string.add_url));
            dlg.setMessage(context.getString(R.string.url));
            dlg.setMessage2(context.getString(R.string.display_text));
            dlg.m_sInput2 = sText;
            // Selected text that looks like a URL is offered as the URL.
            if(Utility.isURL(sText))
                dlg.m_sInput = sText;   //The display text is a URL so show it in the URL area
            else if(urlSpanExisting!=null)
                dlg.m_sInput = urlSpanExisting.getURL();    //Is there an existing URL on the cursor
            dlg.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
            final URLSpan urlSpanExisting1 = urlSpanExisting;
            // Positions are captured now, and the dialog result is applied to them even if the
            // text changed in the meantime.
            final int iHyplinkerStartPos1 = iHyplinkerStartPos;
            final int iHyplinkerEndPos1 = iHyplinkerEndPos;
            dlg.setOnTextInputResult(new TextInputDialog.OnTextInputListener() {
                @Override
                public void onResult(String sResult, boolean bChecked, GenericOptionList.GenericOption option) {
                    addHyperlink(editText, dlg.getInput(), dlg.getInput2(), iHyplinkerStartPos1, iHyplinkerEndPos1, urlSpanExisting1);
                }
            });
            dlg.show();
        } catch(Exception ex) {
            Log.e(TAG, "addHyperlink()", ex);
        }
    }

    /**
     * Add or edit the hyperlink under the text or selection of a control
     * @param et the EditText to add the link to
     * @param sURL the URL to add, if empty the existing link is removed
     * @param sDisplay optional, text to display in place of the link, if not sepecified the URL will be displayed
     * @param iHyplinkerStartPos start of selection
     * @param iHyplinkerEndPos end of selection
     * @param urlSpanExisting existing URL span to edit, if null a new one is created
     */
    private static void addHyperlink(EditText et, String sURL, String sDisplay, int iHyplinkerStartPos, int iHyplinkerEndPos, URLSpan urlSpanExisting) {
        if(et==null)
            return;
        if(sURL!=null)
            sURL = sURL.trim();
        if(sDisplay!=null)
            sDisplay = sDisplay.trim();

        // An empty URL removes only the existing link; the text is left as it is.
        if(sURL==null || sURL.length()==0) {
            if(urlSpanExisting!=null)
                et.getText().removeSpan(urlSpanExisting);
            return;
        }
        try {
            if(sDisplay==null || sDisplay.length()==0)
                sDisplay = sURL;
            Spannable span = et.getText();
            Editable et_text = et.getText();
            String sEditText = et.getText().toString();
            int start = iHyplinkerStartPos;
            int end = iHyplinkerEndPos;
            // A negative start, as with no selection, appends the display text at the end.
            if(start<0) {
                //just append the text
                start = sEditText.length();
                end = start + sDisplay.length();
                et_text.append(sDisplay);
            } else if(start==end) {
                //just insert the text
                et_text.insert(start, sDisplay);
                end = start + sDisplay.length();
            } else {
                //replace the selected text with the new text
                String sSelectedText = sEditText.substring(start, end);
                // Selected text equal to the display text, ignoring case, is not replaced, so its
                // other spans stay.
                if(sSelectedText.equalsIgnoreCase(sDisplay)==false) {
                    et_text.replace(start, end, sDisplay);
                    end = start + sDisplay.length();
                }
            }

            if(sURL.toLowerCase().startsWith("http")==false)
                sURL = "https://" + sURL;
            if(urlSpanExisting!=null)
                span.removeSpan(urlSpanExisting);
            // SPAN_INCLUSIVE_EXCLUSIVE, so typing right after the link does not extend it.
            span.setSpan(new URLSpan(sURL), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        } catch(Exception ex) {
            Log.e(TAG, "addHyperlink() " + sURL + " (" + sDisplay + ")");
        }
    }

    /**
     * Get the highest leading margin, in pixels, of the list item spans in the span object
     * @param span the object containing spans
     * @return the highest value margin for a list, 0 if none exist
     */
    private static int getHighestListItemSpanMargin(Spannable span) {
        // Margins are in pixels; returns 0 when there are no list items.
        int iHighestMargin = 0;
        if(span==null)
            return iHighestMargin;
        Log.d(TAG, "getHighestListItemSpanMargin()");
        Object[] objArray =  span.getSpans(0, span.length(), Object.class);
        if(objArray!=null) {
            for(Object obj : objArray) {
                if (obj == null)
                    continue;
                if (obj instanceof NumberedItemSpan)
                {
                    int iMargin = ((NumberedItemSpan)obj).LeadingMargin;
                    if(iMargin>iHighestMargin)
                        iHighestMargin = iMargin;
                    Log.d(TAG, "getHighestListItemSpanMargin() NumberedItemSpan " + iMargin);
                }
                if (obj instanceof UnorderedItemSpan)
                {
                    int iMargin = ((UnorderedItemSpan)obj).LeadingMargin;
                    if(iMargin>iHighestMargin)
                        iHighestMargin = iMargin;
                    Log.d(TAG, "getHighestListItemSpanMargin() UnorderedItemSpan " + iMargin);
                }
            }
        }

        Log.d(TAG, "getHighestListItemSpanMargin() returning " + iHighestMargin);
        return iHighestMargin;
    }

    /**
     * Shorten the list item spans that end at the position by one character
     * @param spannable
     * @param iStart
     */
    private static void removeFromListSpan(Spannable spannable, int iStart) {
        //Find the number item for the start of the text
        NumberedItemSpan[] obj = spannable.getSpans(iStart, iStart, NumberedItemSpan.class);
        // Called with the position just after a newline typed at the end of an item. Items ending
        // exactly there are cut back by one so the new newline lies outside them. Example: with a
        // newline typed at 3, an item [0,4) becomes [0,3).
        if(obj!=null) {
            for (NumberedItemSpan iSpan : obj) {
                int iSpanStart = spannable.getSpanStart(iSpan);
                int iSpanEnd = spannable.getSpanEnd(iSpan);
                if (iStart == iSpanEnd && iSpanStart < iSpanEnd) {
                    int iFlags = spannable.getSpanFlags(iSpan);
                    spannable.setSpan(iSpan, iSpanStart, iSpanEnd - 1, iFlags);
                }
            }
        }

        //Find the unordered item for the start of the text
        UnorderedItemSpan[] obj2 = spannable.getSpans(iStart, iStart, UnorderedItemSpan.class);
        if(obj!=null) {
            for (UnorderedItemSpan iSpan : obj2) {
                int iSpanStart = spannable.getSpanStart(iSpan);
                int iSpanEnd = spannable.getSpanEnd(iSpan);
                if (iStart == iSpanEnd && iSpanStart < iSpanEnd) {
                    int iFlags = spannable.getSpanFlags(iSpan);
                    spannable.setSpan(iSpan, iSpanStart, iSpanEnd - 1, iFlags);
                }
            }
        }
    }

    /**
     * Determine if the LisSpan object has list span objects within its range
     * @param span
     * @param listSpan
     * @param objArray an array of all spans at the TextView for performance reasons
     * @return
     */
    private static boolean hasListItemSpan(Spannable span, ListSpan listSpan, Object[] objArray) {
       if(span==null)
           return false;
        if(listSpan==null)
            return false;
        if(objArray==null || objArray.length==0)
            return false;

        // Any bullet or numbered item whose start or end lies within the list's range counts,
        // whichever list it belongs to. Both ends of the range are inclusive.
        int iStart = span.getSpanStart(listSpan);
        int iEnd = span.getSpanEnd(listSpan);
        boolean bResult = false;
        for(Object obj : objArray) {
            if(obj instanceof BulletSpan || obj instanceof NumberedItemSpan) {
                int iSpanStart = span.getSpanStart(obj);
                int iSpanEnd = span.getSpanEnd(obj);
                if(iSpanStart>=iStart && iSpanStart<=iEnd)
                    bResult = true;
                if(iSpanEnd>=iStart && iSpanEnd<=iEnd)
                    bResult = true;
                if(bResult)
                    return bResult;
            }
        }
        return false;
    }

    /**
     * Remove an empty list item at the position, and its list if it has no items left
     * @param span
     * @param iPosition the position of the removed newline
     * @return true if a list item was removed
     */
    private static boolean removeListItem(Spannable span, int iPosition) {
        if(span==null)
            return false;
        if(iPosition<0)
            return false;

        Log.d(TAG, "removeListItem(" + iPosition + ")");
        boolean bResult = false;
        // getSpans at a single position also returns spans that only touch it.
        Object[] obj = span.getSpans(iPosition, iPosition, Object.class);
        ListSpan listSpan = null;
        if(obj!=null) {
            int iSpanStart;
            int iSpanEnd;
            String sstring = span.toString();

            for (Object objspan : obj) {
                if(objspan==null)
                    continue;
                if (objspan instanceof UnorderedItemSpan || objspan instanceof NumberedItemSpan) {
                    iSpanStart = getInclusiveStart(span, objspan);
                    iSpanEnd = getExclusiveEnd(span, objspan);
                    // An item is empty when it has no characters or holds only its newline.
                    boolean bEmpty = (iSpanStart==iSpanEnd);
                    if(iSpanEnd-iSpanStart==1) {
                        char cCur = sstring.charAt(iSpanStart);
                        if(cCur=='\n')
                            bEmpty=true;
                    }
                    if (iPosition >= iSpanStart && iPosition <= iSpanEnd && bEmpty) {
                        if (objspan instanceof UnorderedItemSpan)
                            listSpan = ((UnorderedItemSpan) objspan).ListSpan;
                        else if (objspan instanceof NumberedItemSpan)
                            listSpan = ((NumberedItemSpan) objspan).ListSpan;

                        //remove the empty list item span
                        Log.d(TAG, "removeListItem() Removing list item span");
                        span.removeSpan(objspan);
                        // Count never drops below 0 here.
                        if (listSpan != null && listSpan.Count > 0)
                            listSpan.Count--;
                        bResult = true;
                    }
                }
            }
        }
        // The list itself is removed only when no item refers to it any more. Otherwise an ordered
        // list is renumbered to close the gap.
        if(listSpan!=null) {
            //Do not remove the list if there are items left in it, just renumber the items
            boolean bSpan = false;
            Object[] objArray =  span.getSpans(0, span.length(), Object.class);
            if(objArray!=null) {
                for (Object objspan : objArray) {
                    if (objspan == null)
                        continue;
                    if (objspan instanceof UnorderedItemSpan && listSpan == ((UnorderedItemSpan) objspan).ListSpan) {
                        bSpan = true;
                        break;
                    }
                    if (objspan instanceof NumberedItemSpan && listSpan == ((NumberedItemSpan) objspan).ListSpan) {
                        bSpan = true;
                        break;
                    }
                }
            }
            if(bSpan==false) {
                Log.d(TAG, "removeListItem() Removing list span");
                span.removeSpan(listSpan);
            } else if(listSpan instanceof OrderedListSpan) {
                orderNumbersForList(span, (OrderedListSpan)listSpan);
            }
        }
        return bResult;
    }

    /**
     * Get the inclusive start of the span
     * @param spannable
     * @param span
     * @return
     */
    private static int getInclusiveStart(Spannable spannable, Object span) {
        if(spannable==null)
            return -1;
        if(span==null)
            return -1;
        // In this code's convention, a span with an exclusive start has its stored start one
        // before its first character, so 1 is added. Example: start 3 with
        // SPAN_EXCLUSIVE_EXCLUSIVE gives 4. Returns -1 for null input.
        int iSpanStart = spannable.getSpanStart(span);
        int iSpanFlags = spannable.getSpanFlags(span);
        if((iSpanFlags & 0x0022)==0x0022 ||
                (iSpanFlags & 0x0021)==0x0021)
            iSpanStart++;
        return iSpanStart;
    }

    /**
     * Get the exclusive end of the span
     * @param spannable
     * @param span
     * @return
     */
    private static int getExclusiveEnd(Spannable spannable, Object span) {
        if(spannable==null)
            return -1;
        if(span==null)
            return -1;
        // A span with an inclusive end is treated as also covering the character at its stored
        // end, so 1 is added. Example: end 5 with SPAN_INCLUSIVE_INCLUSIVE gives 6. Returns -1 for
        // null input.
        int iListItemSpanEnd = spannable.getSpanEnd(span);
        int iSpanFlags = spannable.getSpanFlags(span);
        if((iSpanFlags & 0x0012)==0x0012 ||
                (iSpanFlags & 0x0022)==0x0022)
            iListItemSpanEnd++;
        return iListItemSpanEnd;
    }

    /**
     * Trim trailing newlines off the end of the list item span
     * @param span
     * @param list
     * @return true if the span was changed
     */
    private static boolean fixListItemSpan(Spannable span, Object list) {
        if(span==null)
            return false;
        if(list==null)
            return false;

        // Trims trailing newlines so an item ends after its last non-newline character, and makes
        // the span SPAN_INCLUSIVE_EXCLUSIVE. Example: in "abc\n\n" an item ending at 5 becomes
        // [0,3). The item is left alone when the trimmed end would not lie after its start.
        int iStart = getInclusiveStart(span, list);
        int iListItemSpanEnd = getExclusiveEnd(span, list);

        //Trim the end so it is past the last character that is not a newline
        String sString = span.toString();
        if(sString==null)
            return false;
        if(iListItemSpanEnd>=sString.length())
            iListItemSpanEnd=sString.length()-1;
        int iPos;
        for(iPos=iListItemSpanEnd-1; iPos>=0 && sString.charAt(iPos)=='\n'; iPos--) {
        }
        int iTrimmedEnd = iPos + 1;
        if(iTrimmedEnd!=iListItemSpanEnd && iTrimmedEnd>iStart) {
            span.setSpan(list, iStart, iTrimmedEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            return true;
        }
        return false;
    }

    /**
     * Renumber the items of the list in the order they appear in the text
     * @param spannable
     * @param listSpan
     */
    private static void orderNumbersForList(final Spannable spannable, OrderedListSpan listSpan) {
        if(spannable==null || listSpan==null)
            return;

        // Numbers only this list's items, 1..n in text order by inclusive start. Count is left
        // unchanged.
        Object[] objArray =  spannable.getSpans(0, spannable.length(), NumberedItemSpan.class);
        if(objArray==null || objArray.length==0)
            return;
        ArrayList<NumberedItemSpan> spanObj = new ArrayList<NumberedItemSpan>();
        for (Object obj : objArray) {
            NumberedItemSpan spanHelper = (NumberedItemSpan) obj;
            if(spanHelper.ListSpan==listSpan) {
                spanObj.add(spanHelper);
            }
        }
        if(spanObj.size()<=0)
            return;
        Collections.sort(spanObj, new Comparator<NumberedItemSpan>() {
            @Override
            public int compare(NumberedItemSpan span1, NumberedItemSpan span2) {
                int iStart1 = HtmlHelper.getInclusiveStart(spannable, span1);
                int iStart2 = HtmlHelper.getInclusiveStart(spannable, span2);
                if(iStart1<iStart2)
                    return -1;
                else if(iStart1>iStart2)
                    return 1;
                return 0;
            }
        });

        int iNumber = 1;
        for (NumberedItemSpan span : spanObj) {
            span.Number = iNumber;
            iNumber++;
        }
    }

    /**
     * Set selected items to highlighted
     * @param et
     */
    private static void toggleMark(EditText et) {
        // Same rules as toggleBold; any BackgroundColorSpan counts, whatever its color.
        int iStart = et.getSelectionStart();
        int iEnd = et.getSelectionEnd();

        boolean bRemove = false;
        try {
            Spannable span = et.getText();
            Log.d(TAG, "toggleMark()");
            BackgroundColorSpan[] styleSpans = span.getSpans(iStart, iEnd, BackgroundColorSpan.class);
            ArrayList<Object> spanObj = new ArrayList<Object>();
            BackgroundColorSpan startSpan = null;
            if (styleSpans != null && styleSpans.length > 0) {
                for (BackgroundColorSpan styleSpan : styleSpans) {
                    if(iStart==iEnd) {
                        if(isSpanInInclusiveRange(span, styleSpan, iStart, iEnd)==false)
                            continue;
                    }
                    if(startSpan==null)
                        startSpan = styleSpan;
                    int iSpanStart = getInclusiveStart(span, styleSpan);
                    int iSpanEnd = getExclusiveEnd(span, styleSpan);
                    if(iStart<=iSpanStart && iEnd>=iSpanEnd)
                        bRemove = true;
                    spanObj.add(styleSpan);
                }
            }
            if(bRemove) {
                for(Object obj : spanObj)
                    span.removeSpan(obj);
            } else if(startSpan!=null)
                disableSpanForRange(span, startSpan, iStart, iEnd);
            else
                span.setSpan(new BackgroundColorSpan(et.getResources().getColor(R.color.highlight)), iStart, iEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            logSpans(span);
        } catch(Exception ex) {
            Log.e(TAG, "toggleMark()", ex);
        }
    }

    //
    //The following are custom span objects to hold our own list items
    //

    /**
     * Custom span tag extension that makes it easier to keep track of span details and
     * keep it all in one class
     */
    public static class SpanObjectHelper {
        /**
         * Start and End are offsets in the plain text. Tag is the tag name as written in the HTML,
         * and stays null for helpers built by getSpanList.
         */
        private Object Span = null;
        private int Start = -1;
        private int End = -1;
        private String Tag = null;

        @Override
        public String toString() {
            String sResult = "";
            if(Span!=null)
                sResult = Span.toString() + " ";
            return (sResult + " (Start: " + Start + ", End: " + End + ") [" + Tag + "]").trim();
        }
    }

    /**
     * Tell the item spans they are tied to this list
     */
    public static class ListSpan {
        /**
         * Raised by each item constructor given this list and lowered as items are removed. The
         * toggles and removeListItem drop the list span once no items are left.
         */
        public int Count = 0;   //the number of item spans assigned to the list
    }

    /**
     * Bulleted list tag, placed inside the entire list
     */
    public static class UnorderedListSpan extends ListSpan { }

    /**
     * Bullet list tag, placed inside just the item
     */
    public static class UnorderedItemSpan extends BulletSpan {
        public int LeftMargin = 0;
        /**
         * 20 px by default. It only grows, to the measured width of the bullet text, and never
         * shrinks.
         */
        private int LeadingMargin = 20;
        public UnorderedListSpan ListSpan;

        /**
         * @param ListObj the list associated with this item
         */
        public UnorderedItemSpan(UnorderedListSpan ListObj) {
            this(ListObj, 0);
        }

        /**
         * @param ListObj the list associated with this item
         * @param iLeadingMargin the leading margin, ignored if not positive
         */
        public UnorderedItemSpan(UnorderedListSpan ListObj, int iLeadingMargin) {
            ListSpan = ListObj;
            if(ListObj!=null)
                ListObj.Count++;
            if(iLeadingMargin>0)
                LeadingMargin = iLeadingMargin;
        }

        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
            // Measuring while drawing lets the margin follow the current paint. A larger width
            // takes effect from the next layout.
            measureLeadingMargin(p);
            // The bullet is drawn LeftMargin further in, matching the extra indent returned by
            // getLeadingMargin.
            super.drawLeadingMargin(c, p, x + LeftMargin, dir, top, baseline, bottom, text, start, end, first, layout);
        }

        @Override
        public int getLeadingMargin(boolean first) {
            // Total indent in pixels. Example: LeftMargin 20 plus LeadingMargin 20 gives 40.
            return LeadingMargin + LeftMargin;
        }

        /**
         * Set the leading margin to a size we know will work
         * @param p
         */
        protected void measureLeadingMargin(Paint p) {
            String sText = getItemText();
            int iSize = (int)p.measureText(sText);
            if(iSize>LeadingMargin)
                LeadingMargin = iSize;
        }

        private static String getItemText() {
            return "\u2022 ";
        }

        private int getCount() {
            if(ListSpan!=null)
                return ListSpan.Count;
            return 1;
        }
    }

    /**
     * Ordered tag, placed inside the entire list
     */
    public static class OrderedListSpan extends ListSpan { }

    /**
     * Numbered list item span, placed in just the item
     */
    public static class NumberedItemSpan extends LeadingMarginSpan.Standard {
        public OrderedListSpan ListSpan = null;
        public int Number = 1;          //the number drawn for the item

        public NumberedItemSpan() {
            // The base class margin is replaced by getLeadingMargin below.
            super(2);
        }

        /**
         * @param ListObj the list associated with this item
         */
        public NumberedItemSpan(OrderedListSpan ListObj) {
            this(ListObj, 0);
        }

        /**
         * @param ListObj the list associated with this item
         * @param iLeadingMargin the leading margin, ignored if not positive
         */
        public NumberedItemSpan(OrderedListSpan ListObj, int iLeadingMargin) {
            this();
            ListSpan = ListObj;
            if(ListSpan!=null) {
                ListSpan.Count++;
                // Items are numbered in creation order until orderNumbersForList renumbers them by
                // position.
                Number = ListSpan.Count;
            }
            // Field initializers such as LeadingMargin = 20 run before this body even though they
            // are declared below, so a positive iLeadingMargin is kept.
            if(iLeadingMargin>0)
                LeadingMargin = iLeadingMargin;
        }

        public int LeftMargin = 0;
        private int LeadingMargin = 20;

        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
            x += LeftMargin;
            super.drawLeadingMargin(c, p, x, dir, top, baseline, bottom, text, start, end, first, layout);

            //Only draw the number on the first line of the item
            if(((Spanned)text).getSpanStart(this) == start) {
                // Reached only on the line where the span starts, so wrapped lines of the item
                // show no number.
                String sText = getItemText(Number);
                measureLeadingMargin(p);

                Log.d(TAG, "drawText() x=" + x + ", Baseline: " + baseline + ", Text=" + sText);
                c.drawText(sText, x, baseline, p);
            }
        }

        @Override
        public int getLeadingMargin(boolean first) {
            // Total indent in pixels, the same sum as for bullet items.
            return LeadingMargin + LeftMargin;
        }

        /**
         * Set the leading margin to a size we know will work
         * @param p
         */
        protected void measureLeadingMargin(Paint p) {
            // Example: item 10 measures "10. ", which is wider than "9. ", so items numbered past
            // 9 get a wider indent from their next layout on.
            String sText = getItemText(Number) + " ";   //include a trailing space in the measured width
            int iSize = (int)p.measureText(sText);
            if(iSize>LeadingMargin)
                LeadingMargin = iSize;
        }

        private int getCount() {
            if(ListSpan!=null)
                return ListSpan.Count;
            return 1;
        }

        private static String getItemText(int iNumber) {
            return iNumber + ".";
        }
    }
}

/*
 * Parses a transcribed command sentence into an action code, a target app or record type, and a
 * map from field names to value text, and also offers static helpers that turn spoken numbers,
 * times and amounts into digits. The static parse methods build an instance, split the text with
 * TokenParser and run the private parse, which matches the leading command word and then either
 * resolves an app with getAppToken or hands the rest of the sentence to parseRecord. parseRecord
 * walks the tokens once, asking the record type's getVariable method at each position whether a
 * field keyword starts there; words between keywords are appended to the field named in
 * VariableCurrent. The Tokens cursor, VariableCurrent and Variables are shared state that these
 * methods read and move in turn, so the order of checks inside each method decides which field a
 * word opens. After the walk, the normalize methods rewrite phone, time and amount fields in place
 * and, for full commands, the validate methods decide success.
 */
package com.zaldanix.clusbsync;

import com.zaldanix.clusbsync.helpers.TokenParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * A fresh instance has Action 0, Type 0, App APP_INVALID and an empty variable map until the
 * static parse fills it; the getters report the result of that one parse.
 */
public class VoiceCommand
{
	public static final String TAG = "VoiceCommand";

	/**
	 * Codes stored in Action by parse: create words give ACTION_ADD, the open, read, snooze and
	 * close words give their matching codes, and a bare data sentence in non-full mode also gives
	 * ACTION_ADD.
	 */
	public static final int     ACTION_ADD                    = 1; // Add, Insert, Create
	public static final int     ACTION_DELETE                 = 2;
	public static final int     ACTION_OPEN                   = 3; // Open, Launch, Run, Display
	public static final int     ACTION_READ                   = 4; // Read
	public static final int     ACTION_SNOOZE                 = 5; // Snooze
	public static final int     ACTION_CLOSE                  = 6; // Close

	/**
	 * Codes stored in App by getAppToken. They differ from the record type codes used by
	 * parseRecord (1 contact, 2 event, 3 task, 4 memo, 6 expense, 7 journal, 8 category):
	 * APP_DEJACONTACTS is 2 while a contact record is type 1, so the two sets must not be mixed.
	 */
	public static final int     APP_INVALID                   = 0;
	public static final int     APP_DEJAOFFICE                = 1; // Asia Office/DejaOffice
	public static final int     APP_DEJACONTACTS              = 2; // Asia Contacts/Contacts/Contact
	public static final int     APP_DEJACALENDAR              = 3; // Asia Calendar/Calendar/Event
	public static final int     APP_DEJATASKS                 = 4; // Asia Tasks/Tasks/Task
	public static final int     APP_DEJAMEMOS                 = 5; // Asia Memos/Memos/Notes/Note
	public static final int     APP_DEJAEXPENSE               = 6; // Asia Expenses/Expenses/Expense
	public static final int     APP_DEJAJOURNAL               = 7; // Asia Journals/Journals/Histories/Histories
	public static final int     APP_DEJACATEGORY              = 8; // Asia Categories/Category
	public static final int     APP_DEJATODAY                 = 9; // Asia Today/DejaToday
	public static final int     APP_DEJAALARMS                = 10; // Asia Alarms/DejaAlarms
	public static final int     APP_DEJADEALS                 = 11;

	// Field types can be DejaContact, DejaCalendar, DejaTask, DejaMemo, DejaHistory, DejaExpense, DejaCategory
	public static final String  VARIABLE_NAME                 = "Name";
	/**
	 * These strings are the keys of the Variables map and the values held in VariableCurrent;
	 * callers read results back through getVariable with the same constants.
	 */
	public static final String  VARIABLE_PHONE                = "Phone";
	public static final String  VARIABLE_NOTE                 = "Note";
	public static final String  VARIABLE_STARTTIME            = "StartTime";
	public static final String  VARIABLE_ENDTIME              = "EndTime";
	public static final String  VARIABLE_DURATION             = "Duration";
	public static final String  VARIABLE_LOCATION             = "Location";
	public static final String  VARIABLE_CATEGORY             = "Category";
	public static final String  VARIABLE_ON                   = "On";
	public static final String  VARIABLE_AMOUNT               = "Amount";
	public static final String  VARIABLE_PAYMENT              = "Payment";
	public static final String  VARIABLE_PAIDTO               = "PaidTo";
	public static final String  VARIABLE_EMAIL                = "E-Mail";
	public static final String  VARIABLE_TYPE                 = "Type";

	public static final String  VARIABLE_CONTACTS             = "Contacts";
	public static final String  VARIABLE_COMPANY              = "Company";

	/**
	 * Contact-only keys, reached through the VariableInfo list that initializeVariableList builds
	 * for record type 1.
	 */
	public static final String  VARIABLE_CONTACT_FIRSTNAME    = "FirstName";
	public static final String  VARIABLE_CONTACT_MIDDLENAME   = "MiddleName";
	public static final String  VARIABLE_CONTACT_LASTNAME     = "LastName";
	public static final String  VARIABLE_CONTACT_PREFIX       = "Prefix";
	public static final String  VARIABLE_CONTACT_SUFFIX       = "Suffix";
	public static final String  VARIABLE_CONTACT_NICKNAME     = "Nickname";
	public static final String  VARIABLE_CONTACT_JOBTITLE     = "JobTitle";
	public static final String  VARIABLE_CONTACT_DEPARTMENT   = "Department";
	public static final String  VARIABLE_CONTACT_SPOUSE       = "Spouse";
	public static final String  VARIABLE_CONTACT_CHILDREN     = "Children";
	public static final String  VARIABLE_CONTACT_WORKPHONE    = "WorkPhone";
	public static final String  VARIABLE_CONTACT_HOMEPHONE    = "HomePhone";
	public static final String  VARIABLE_CONTACT_MOBILEPHONE  = "MobilePhone";
	public static final String  VARIABLE_CONTACT_WORKFAX      = "WorkFax";
	public static final String  VARIABLE_CONTACT_ASSISTANTPHONE        = "AssistantPhone";
	public static final String  VARIABLE_CONTACT_COMPANYPHONE = "CompanyPhone";
	public static final String  VARIABLE_CONTACT_OTHERPHONE   = "OtherPhone";
	public static final String  VARIABLE_CONTACT_WEBSITE      = "Website";
	public static final String  VARIABLE_CONTACT_IMCHAT       = "IMChat";
	public static final String  VARIABLE_CONTACT_BIRTHDAY     = "Birthday";
	public static final String  VARIABLE_CONTACT_ANNIVERSARY  = "Anniversary";

	// Special currencies
	private static   String[]   CURRENCY_DOLLARS              = {"Dollar","Dollars","$"};
	/**
	 * Unit words matched case-insensitively by isTokenInList in normalizeCurrency; a match sets
	 * the result symbol and, except for yen, may also fix where the fraction starts.
	 */
	private static   String[]   CURRENCY_CENTS                = {"Cent","Cents","$"};
	private static   String[]   CURRENCY_EUROS                = {"Euro","Euros","€"};
	private static   String[]   CURRENCY_YEN                  = {"Yen","En","¥"};
	private static   String[]   CURRENCY_POUND                = {"Pound","Pounds","£"};
	/**
	 * Separators that mark the end of the whole amount in normalizeCurrency; only the first
	 * separator sets the split point, later ones are ignored.
	 */
	private static   String[]   CURRENCY_DECIMAL              = {".","Point",","};
	// Currency symbols
	private static   String     CURRENCY_DECIMAL_SYMBOL       = ".";
	/**
	 * Single-character prefixes stripped from the front of a token by normalizeCurrency and
	 * written back in front of the result.
	 */
	private static   String     CURRENCY_SYMBOL_DOLLAR        = "$";
	private static   String     CURRENCY_SYMBOL_EURO          = "€";
	private static   String     CURRENCY_SYMBOL_YEN           = "¥";
	private static   String     CURRENCY_SYMBOL_POUND         = "£";

	// Member variables
	private int                 Action                        = 0;
	/**
	 * Record type code; set from the caller's hint in the static parse and overwritten by
	 * parseRecord with the type actually read.
	 */
	private int                 Type                          = 0;
	/**
	 * Field values keyed by the VARIABLE_ constants. parseRecord rewrites a field after each
	 * appended word rather than only when the field ends, so the getVariable methods can tell
	 * whether the current field already has text. A key mapped to null marks a field named after a
	 * remove word or a time that could not be read.
	 */
	private HashMap<String, String> Variables                 = new HashMap<String, String>();
	private boolean             InDejaOffice                  = false; // True if the command specified it was for Deja Office and not the default app
	private int                 App                           = APP_INVALID; // Used to specify which app the command is for
	/**
	 * Copied from RequireFullCommand: when false, a sentence with no command word is accepted, the
	 * set and remove words are honoured, and success needs only one stored field instead of
	 * passing the type's validator.
	 */
	private boolean             FullCommand                   = false; // Indicates the command included more than just the data variables
	/**
	 * Extra field keywords tried by getVariableContact after its fixed checks, in list order;
	 * filled for contacts and cleared for every other type.
	 */
	private ArrayList<VariableInfo> VariableInfoList          = new ArrayList<VariableInfo>();
	/**
	 * The single token cursor shared by every parse step; look-ahead code saves getIndex and calls
	 * setIndex to step back when a guess does not pan out.
	 */
	private TokenParser         Tokens                        = new TokenParser();
	private String              Text                          = null;
	/**
	 * The field now receiving words, or null before the first field keyword; parseRecord sets it
	 * and the getVariable methods read it to refuse a new keyword while this field is still empty.
	 */
	private String              VariableCurrent               = null;

	/**
	 * Spoken alternatives passed to the TokenParser; a word that sits in more than one list, such
	 * as Note in both KEYWORD_MEMO and KEYWORD_NOTE, is resolved by the order in which the parse
	 * methods test the lists.
	 */
	private String[]            KEYWORD_CONTACT               = {"Contact","DejaContact","Contacts"};
	private String[]            KEYWORD_EVENT                 = {"Event","Calendar","DejaCalendar","Events"};
	private String[]            KEYWORD_TASK                  = {"Task","Todo","DejaTask","Tasks","Todos"};
	private String[]            KEYWORD_MEMO                  = {"Memo","Note","DejaMemo","Memos","Notes"};
	private String[]            KEYWORD_JOURNAL               = {"Journal","History","DejaJournal","Journals","Histories"};
	private String[]            KEYWORD_EXPENSE               = {"Expense","DejaExpense","Expenses"};
	private String[]            KEYWORD_CATEGORY              = {"Category","DejaCategory","Categories"};
	private String[]            KEYWORD_NAME                  = {"Name"};
	private String[]            KEYWORD_COMPANY               = {"Company"};
	private String[]            KEYWORD_SUBJECT               = {"Subject","Named","Name","Names"};
	private String[]            KEYWORD_WITH                  = {"With"};
	private String[]            KEYWORD_PHONE                 = {"Phone","Telephone","Number","Phonenumber"};
	private String[]            KEYWORD_NUMBER                = {"Number"};
	private String[]            KEYWORD_NOTE                  = {"Note","Memo"};
	private String[]            KEYWORD_A                     = {"A","An"};
	private String[]            KEYWORD_AND                   = {"And","End"}; // Parsing errors
	private String[]            KEYWORD_OF                    = {"Of"};
	private String[]            KEYWORD_AT                    = {"At"};
	private String[]            KEYWORD_START                 = {"Start","Startdate","Starttime","Starts"};
	/**
	 * Because this list holds And, the event, task and journal parsers look at the current token
	 * before trying it, so a plain "and" does not open an end time.
	 */
	private String[]            KEYWORD_END                   = {"And","End","Endtime","Due","Duetime","Due","Ends","Until","Enddate","Duedate"}; // Parsing errors
	private String[]            KEYWORD_DURATION              = {"Duration"};
	private String[]            KEYWORD_ON                    = {"On"};
	/**
	 * Which field For opens depends on context: Duration once a StartTime is stored, On before
	 * that, and Amount in expenses.
	 */
	private String[]            KEYWORD_FOR                   = {"For","Four"}; // Parsing errors
	/**
	 * A day word opens the On field without being consumed, so the day itself becomes the first
	 * word of the value.
	 */
	private String[]            KEYWORD_DAY_NAME              = {"Tomorrow","Today","Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
	private String[]            KEYWORD_LOCATION              = {"Location"};
	private String[]            KEYWORD_EMAIL                 = {"Email","Mail","E-mail","Male"};
	private String[]            KEYWORD_DATE                  = {"Date"};
	private String[]            KEYWORD_TIME                  = {"Time"};
	private String[]            KEYWORD_AMOUNT                = {"Amount","Cost","Costs","Price"};
	private String[]            KEYWORD_PAID                  = {"Paid"};
	private String[]            KEYWORD_TO                    = {"To","Too","Two"};
	private String[]            KEYWORD_TYPE                  = {"Type"};
	private String[]            KEYWORD_PAYMENT               = {"Payment","Using"};
	private String[]            KEYWORD_IN                    = {"In"};
	/**
	 * Skipped once at the start of a non-full command's data; Add and Insert also start the create
	 * command in parse, which is tried first.
	 */
	private String[]            KEYWORD_SET                   = {"Set","Replace","Add","Insert"};
	/**
	 * In non-full mode a remove word before a field keyword stores that field as null instead of
	 * reading a value for it.
	 */
	private String[]            KEYWORD_REMOVE                = {"Remove","Delete"};

	// Contact fields
	private String[]            KEYWORD_CONTACT_FIRSTNAME     = {"First","Firstname","First Name"};
	private String[]            KEYWORD_CONTACT_MIDDLENAME    = {"Middle","Middlename","Middle Name"};
	private String[]            KEYWORD_CONTACT_LASTNAME      = {"Last","Lastname","Last Name"};
	private String[]            KEYWORD_CONTACT_PREFIX        = {"Prefix","Salutation"};
	private String[]            KEYWORD_CONTACT_SUFFIX        = {"Suffix"};
	private String[]            KEYWORD_CONTACT_NICKNAME      = {"Nickname","Nick name"};
	private String[]            KEYWORD_CONTACT_JOBTITLE      = {"Job Title"};
	private String[]            KEYWORD_CONTACT_DEPARTMENT    = {"Department"};
	private String[]            KEYWORD_CONTACT_SPOUSE        = {"Spouse","Husband","Wife"};
	private String[]            KEYWORD_CONTACT_CHILDREN      = {"Children","Child"};
	/**
	 * These lists are tried in initializeVariableList order and the first list that matches
	 * decides the field.
	 */
	private String[]            KEYWORD_CONTACT_WORKPHONE     = {"Work","Work Phone","Work Number"};
	private String[]            KEYWORD_CONTACT_HOMEPHONE     = {"Home","Home Phone","Home Number"};
	private String[]            KEYWORD_CONTACT_MOBILEPHONE   = {"Mobile","Mobile Phone","Mobile Number","Cell","Cell Phone","Cellphone","Cell Number"};
	private String[]            KEYWORD_CONTACT_WORKFAX       = {"Work Fax","Fax","Fax Number","Fax Phone"};
	private String[]            KEYWORD_CONTACT_ASSISTANTPHONE         = {"Assistant","Assistant Phone","Assistant Number"};
	private String[]            KEYWORD_CONTACT_COMPANYPHONE  = {"Company Phone","Company Number"};
	private String[]            KEYWORD_CONTACT_OTHERPHONE    = {"Other Phone","Other Number"};
	private String[]            KEYWORD_CONTACT_WEBSITE       = {"Web","Web site","Website","URL","Web url"};
	private String[]            KEYWORD_CONTACT_IMCHAT        = {"IM","IM Chat"};
	private String[]            KEYWORD_CONTACT_BIRTHDAY      = {"Birthday","Birth day"};
	private String[]            KEYWORD_CONTACT_ANNIVERSARY   = {"Anniversary"};

	// Deja Office keywords
	private String[]            KEYWORD_DEJAOFFICE            = {"DJO","DejaOffice","Deja Office","Asia Office"};
	/**
	 * Named-app forms tested before the generic record words in parse and getAppToken, so matching
	 * one of them also sets InDejaOffice.
	 */
	private String[]            KEYWORD_DEJACONTACT           = {"DejaContact","DejaContacts","Deja Contact","Deja Contacts","Asia Contacts"};
	private String[]            KEYWORD_DEJACALENDAR          = {"DejaCalendar","DejaCalendars","Deja Calendar","Deja Calendars","Asia Calendar","Asia Calendars"};
	private String[]            KEYWORD_DEJATASK              = {"DejaTask","DejaTasks","Deja Task","Deja Tasks","Asia Task","Asia Tasks"};
	private String[]            KEYWORD_DEJAMEMO              = {"DejaMemo","DejaMemos","Deja Memo","Deja Memos","Asia Memo","Asia Memos"};
	private String[]            KEYWORD_DEJAEXPENSE           = {"DejaExpense","DejaExpenses","Deja Expense","Deja Expenses","Asia Expense","Asia Expenses"};
	private String[]            KEYWORD_DEJAJOURNAL           = {"DejaJournal","DejaJournals","DejaHistory","DejaHistories","Deja Journal","Deja Journals","Deja History","Deja Histories","Asia Journal","Asia Journals","Asia History","Asia Histories"};
	private String[]            KEYWORD_DEJACATEGORY          = {"DejaCategory","DejaCategories","Deja Category","Deja Categories","Asia Category","Asia Categories"};
	private String[]            KEYWORD_DEJAALARMS            = {"DejaAlarm","DejaAlarms","Deja Alarm","Deja Alarms","Asia Alarm","Asia Alarms"};
	private String[]            KEYWORD_DEJATODAY             = {"DejaToday","Deja Today","Asia Today"};
	/**
	 * Optional word skipped after a named record type in a create command, before the record data.
	 */
	private String[]            KEYWORD_RECORD                = {"Record"};


	// <command> <record_type> "Record" <name_value>
	private String[]            KEYWORD_COMMAND_CREATE        = {"Create","Add","Insert"};
	/**
	 * Only the first token decides the command; parse tests these lists in the order create, open,
	 * read, snooze, close.
	 */
	private String[]            KEYWORD_COMMAND_OPEN          = {"Open","Launch","Run","Display"};
	private String[]            KEYWORD_COMMAND_READ          = {"Read","Playback","Play back"};
	private String[]            KEYWORD_COMMAND_SNOOZE        = {"Snooze"};
	private String[]            KEYWORD_COMMAND_CLOSE         = {"Close","Clothes"};

	/**
	 * Parses a full command such as "Add contact John Smith". The record type hint 0 is not used
	 * here, because a full command must name its type; Type stays 0 for open, read, snooze and
	 * close.
	 */
	public static VoiceCommand parse(String Text) {
		return parse(Text, true, 0);		
	}

	/**
	 * Returns null for null or empty text and whenever the private parse fails, so a non-null
	 * result holds a recognised command. RecordType matters only when RequireFullCommand is false
	 * and the sentence starts with no command word; then the whole text is read as fields of that
	 * record type.
	 */
	public static VoiceCommand parse(String Text, boolean RequireFullCommand, int RecordType) {
		VoiceCommand    Command = null;

		if (Text == null || Text.length() == 0)
			return null;

		Command = new VoiceCommand();
		// These fields are set before the private parse runs because it reads Text, FullCommand
		// and Type.
		Command.Text = Text;
		Command.FullCommand = RequireFullCommand;
		Command.Type = RecordType;

		if (Command.parse() == false)
			return null;

		return Command;
	}

	public int getAction() {
		return Action;
	}

	public int getType() {
		return Type;
	}

	/**
	 * A field cleared by a remove word, or a time that normalizeTime could not read, returns null
	 * here just like a field never mentioned; hasVariable tells them apart.
	 */
	public String getVariable(String Name) {
		if (Variables.containsKey(Name))
			return Variables.get(Name);
		else
			return null;
	}
	/**
	 * True even for a field stored with a null value.
	 */
	public boolean hasVariable(String Name) {
		if (Variables.containsKey(Name))
			return true;
		else
			return false;
	}
	/**
	 * Create commands take an optional article, an optional suite name and an optional named
	 * record type, then a generic record word; open and read succeed only when getAppToken finds
	 * an app, close succeeds with or without one, and snooze takes nothing more. Any other first
	 * word fails unless FullCommand is false.
	 */
	private boolean parse() {
		if (Text == null || Text.length() == 0)
			return false;
	
		if (Tokens.parse(Text) == false)
			return false;

		// add <type> <name>
		if (Tokens.advanceToken(KEYWORD_COMMAND_CREATE) == true) {
			Action = ACTION_ADD;
			// The article is optional, so its result is ignored and "Add a contact" parses like
			// "Add contact".
			Tokens.advanceToken(KEYWORD_A); // Optional

			// Optional Deja Office
			if (Tokens.advanceToken(KEYWORD_DEJAOFFICE) == true)
				InDejaOffice = true;

			// EntryType uses record type codes, not APP_ codes: 1 contact, 2 event, 3 task, 4
			// memo, 6 expense, 7 journal, 8 category.
			int EntryType = 0;
			// Add a DejaContact John Smith
			if (Tokens.advanceToken(KEYWORD_DEJACONTACT) == true) {
				EntryType = 1;
			} else if (Tokens.advanceToken(KEYWORD_DEJACALENDAR) == true) {
				EntryType = 2;
			} else if (Tokens.advanceToken(KEYWORD_DEJATASK) == true) {
				EntryType = 3;
			} else if (Tokens.advanceToken(KEYWORD_DEJAMEMO) == true) {
				EntryType = 4;
			} else if (Tokens.advanceToken(KEYWORD_DEJAEXPENSE) == true) {
				EntryType = 6;
			} else if (Tokens.advanceToken(KEYWORD_DEJAJOURNAL) == true) {
				EntryType = 7;
			} else if (Tokens.advanceToken(KEYWORD_DEJACATEGORY) == true) {
				EntryType = 8;
			}
			// A named record type implies the suite, and the word Record may follow it before the
			// data begins.
			if (EntryType != 0) {
				InDejaOffice = true;
				Tokens.skipToken(KEYWORD_RECORD);
			}
			// Based on type parse remainder of AddTo string
			if (Tokens.advanceToken(KEYWORD_CONTACT) == true) {
				return parseRecord(VARIABLE_NAME, 1);
			} else if (Tokens.advanceToken(KEYWORD_COMPANY) == true) {
				// Company starts a contact whose leading words fill Company instead of Name, so
				// "Add company X" stores Company=X.
				return parseRecord(VARIABLE_COMPANY, 1);
			} else if (Tokens.advanceToken(KEYWORD_EVENT) == true) {
				return parseRecord(VARIABLE_NAME, 2);
			} else if (Tokens.advanceToken(KEYWORD_TASK) == true) {
				return parseRecord(VARIABLE_NAME, 3);
			} else if (Tokens.advanceToken(KEYWORD_MEMO) == true) {
				return parseRecord(VARIABLE_NAME, 4);
			} else if (Tokens.advanceToken(KEYWORD_JOURNAL) == true) {
				return parseRecord(VARIABLE_NAME, 7);
			} else if (Tokens.advanceToken(KEYWORD_EXPENSE) == true) {
				return parseRecord(VARIABLE_NAME, 6);
			} else if (Tokens.advanceToken(KEYWORD_CATEGORY) == true) {
				return parseRecord(VARIABLE_NAME, 8);
			} else if (EntryType != 0) {
				return parseRecord(VARIABLE_NAME, EntryType);
			}
		} else if (Tokens.advanceToken(KEYWORD_COMMAND_OPEN) == true) {
			Action = ACTION_OPEN;
			// The boolean result is not used; App itself is checked, and an open with no
			// recognisable app falls through to the final false.
			getAppToken();
			if (App != APP_INVALID)
				return true;
		} else if (Tokens.advanceToken(KEYWORD_COMMAND_READ) == true) {
			Action = ACTION_READ;
			getAppToken();
			if (App != APP_INVALID)
				return true;
		} else if (Tokens.advanceToken(KEYWORD_COMMAND_SNOOZE) == true) {
			Action = ACTION_SNOOZE;
			// Snooze needs no app word and marks the command as in-suite.
			InDejaOffice = true;
			return true;
		} else if (Tokens.advanceToken(KEYWORD_COMMAND_CLOSE) == true) {
			Action = ACTION_CLOSE;
			// Close accepts a missing app: App stays APP_INVALID and the command still succeeds.
			getAppToken();
			return true;
		} else if (FullCommand == false) {
			// Assume first token is name token
			int EntryType = Type;
			Action = ACTION_ADD;
			InDejaOffice = true;
			return parseRecord(VARIABLE_NAME, EntryType);
		}
		
		// Parse error
		return false;
	}
	
	/**
	 * Case-insensitive membership test; a null or empty token or list gives false and null list
	 * entries are skipped. It reads no shared state and does not move the cursor.
	 */
	private static boolean isTokenInList(String Token, String[] TokenList) {
		if (Token == null || Token.length() == 0 || TokenList == null || TokenList.length == 0)
			return false;
		
		for (String ListToken : TokenList) {
			if (ListToken != null && Token.equalsIgnoreCase(ListToken) == true) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Determine which application the command is for.
	 * 
	 * @return true if an application was found
	 */
	private boolean getAppToken() {
		// Optional DejaOffice for this command
		App = APP_INVALID;
		// Named-app lists are tried before the generic record words, so a named form both picks
		// the app and sets InDejaOffice; KEYWORD_DEJAOFFICE alone gives APP_DEJAOFFICE with no
		// record type.
		if (Tokens.advanceToken(KEYWORD_DEJAOFFICE) == true) {
			App = APP_DEJAOFFICE;
		} else if (Tokens.advanceToken(KEYWORD_DEJACONTACT) == true) {
			App = APP_DEJACONTACTS;
		} else if (Tokens.advanceToken(KEYWORD_DEJACALENDAR) == true) {
			App = APP_DEJACALENDAR;
		} else if (Tokens.advanceToken(KEYWORD_DEJATASK) == true) {
			App = APP_DEJATASKS;
		} else if (Tokens.advanceToken(KEYWORD_DEJAMEMO) == true) {
			App = APP_DEJAMEMOS;
		} else if (Tokens.advanceToken(KEYWORD_DEJAEXPENSE) == true) {
			App = APP_DEJAEXPENSE;
		} else if (Tokens.advanceToken(KEYWORD_DEJAJOURNAL) == true) {
			App = APP_DEJAJOURNAL;
		} else if (Tokens.advanceToken(KEYWORD_DEJACATEGORY) == true) {
			App = APP_DEJACATEGORY;
		} else if (Tokens.advanceToken(KEYWORD_DEJATODAY) == true) {
			App = APP_DEJATODAY;
		} else if (Tokens.advanceToken(KEYWORD_DEJAALARMS) == true) {
			App = APP_DEJAALARMS;
		}
		if (App != APP_INVALID) {
			InDejaOffice = true;
		}
		
		// Do not have an Deja office application, determine which app
		if (App == APP_INVALID) {
			// Generic words pick the same app codes but leave InDejaOffice unchanged, so "Open
			// tasks" gives APP_DEJATASKS.
			if (Tokens.advanceToken(KEYWORD_CONTACT) == true) {
				App = APP_DEJACONTACTS;
			} else if (Tokens.advanceToken(KEYWORD_EVENT) == true) {
				App = APP_DEJACALENDAR;
			} else if (Tokens.advanceToken(KEYWORD_TASK) == true) {
				App = APP_DEJATASKS;
			} else if (Tokens.advanceToken(KEYWORD_MEMO) == true) {
				App = APP_DEJAMEMOS;
			} else if (Tokens.advanceToken(KEYWORD_EXPENSE) == true) {
				App = APP_DEJAEXPENSE;
			} else if (Tokens.advanceToken(KEYWORD_JOURNAL) == true) {
				App = APP_DEJAJOURNAL;
			} else if (Tokens.advanceToken(KEYWORD_CATEGORY) == true) {
				App = APP_DEJACATEGORY;
			}
		}
		
		return (App != APP_INVALID);
	}

	/**
	 * Format the Phone/Fax contact variables.
	 */
	private void normalizeContact() {
		// Each present phone-like field is replaced by normalizePhoneNumber's output; absent
		// fields are not added, and a null value stays null because normalizePhoneNumber returns
		// null for null.
		if (Variables.containsKey(VARIABLE_PHONE) == true)
			Variables.put(VARIABLE_PHONE, normalizePhoneNumber(Variables.get(VARIABLE_PHONE)));
		
		if (Variables.containsKey(VARIABLE_CONTACT_WORKPHONE) == true)
			Variables.put(VARIABLE_CONTACT_WORKPHONE, normalizePhoneNumber(Variables.get(VARIABLE_CONTACT_WORKPHONE)));
		
		if (Variables.containsKey(VARIABLE_CONTACT_HOMEPHONE) == true)
			Variables.put(VARIABLE_CONTACT_HOMEPHONE, normalizePhoneNumber(Variables.get(VARIABLE_CONTACT_HOMEPHONE)));
		
		if (Variables.containsKey(VARIABLE_CONTACT_MOBILEPHONE) == true)
			Variables.put(VARIABLE_CONTACT_MOBILEPHONE, normalizePhoneNumber(Variables.get(VARIABLE_CONTACT_MOBILEPHONE)));
		
		if (Variables.containsKey(VARIABLE_CONTACT_WORKFAX) == true)
			Variables.put(VARIABLE_CONTACT_WORKFAX, normalizePhoneNumber(Variables.get(VARIABLE_CONTACT_WORKFAX)));
		
		if (Variables.containsKey(VARIABLE_CONTACT_ASSISTANTPHONE) == true)
			Variables.put(VARIABLE_CONTACT_ASSISTANTPHONE, normalizePhoneNumber(Variables.get(VARIABLE_CONTACT_ASSISTANTPHONE)));
		
		if (Variables.containsKey(VARIABLE_CONTACT_COMPANYPHONE) == true)
			Variables.put(VARIABLE_CONTACT_COMPANYPHONE, normalizePhoneNumber(Variables.get(VARIABLE_CONTACT_COMPANYPHONE)));
		
		if (Variables.containsKey(VARIABLE_CONTACT_OTHERPHONE) == true)
			Variables.put(VARIABLE_CONTACT_OTHERPHONE, normalizePhoneNumber(Variables.get(VARIABLE_CONTACT_OTHERPHONE)));
	}
	
	/**
	 * Format the event times variables.
	 */
	private void normalizeEvent() {
		// normalizeTime returns null when it finds no hour, so a start such as "tomorrow" becomes
		// a key with a null value.
		if (Variables.containsKey(VARIABLE_STARTTIME) == true)
			Variables.put(VARIABLE_STARTTIME, normalizeTime(Variables.get(VARIABLE_STARTTIME)));
		
		if (Variables.containsKey(VARIABLE_ENDTIME) == true)
			Variables.put(VARIABLE_ENDTIME, normalizeTime(Variables.get(VARIABLE_ENDTIME)));
	}

	/**
	 * Format the task variables.
	 */
	private void normalizeTask() {
	}

	/**
	 * Format the amount expense variable.
	 */
	private void normalizeExpense() {
		// Amount is rewritten to digits with an optional symbol, so "twenty dollars" becomes
		// "$20".
		if (Variables.containsKey(VARIABLE_AMOUNT) == true)
			Variables.put(VARIABLE_AMOUNT, normalizeCurrency(Variables.get(VARIABLE_AMOUNT)));
	}
	
	/**
	 * Format the history variables.
	 */
	private void normalizeHistory() {
		// Same time handling as events; Duration, On and the other fields stay as spoken.
		if (Variables.containsKey(VARIABLE_STARTTIME) == true)
			Variables.put(VARIABLE_STARTTIME, normalizeTime(Variables.get(VARIABLE_STARTTIME)));
		
		if (Variables.containsKey(VARIABLE_ENDTIME) == true)
			Variables.put(VARIABLE_ENDTIME, normalizeTime(Variables.get(VARIABLE_ENDTIME)));
	}

	/**
	 * Format the memo variables.
	 */
	private void normalizeMemo() {
	}

	/**
	 * Format the category variables.
	 */
	private void normalizeCategory() {
	}

	/**
	 * Check if the required variables are present for a valid contact.
	 */
	private boolean validateContact() {
		// Required variables
		if (Variables.containsKey(VARIABLE_NAME) == true)
			return true;
		// A contact passes with either a name or a company, matching the two default fields parse
		// can choose for contacts.
		if (Variables.containsKey(VARIABLE_COMPANY) == true)
			return true;
		
		return false;
	}

	/**
	 * Check if the required variables are present for a valid event.
	 */
	private boolean validateEvent() {
		// Required variables
		if (Variables.containsKey(VARIABLE_NAME) == true)
			return true;
		
		return false;
	}

	/**
	 * Check if the required variables are present for a valid task.
	 */
	private boolean validateTask() {
		// Required variables
		if (Variables.containsKey(VARIABLE_NAME) == true)
			return true;
		
		return false;
	}

	/**
	 * Check if the required variables are present for a valid memo.
	 */
	private boolean validateMemo() {
		// Required variables
		if (Variables.containsKey(VARIABLE_NAME) == true)
			return true;
		
		return false;
	}

	/**
	 * Check if the required variables are present for a valid expense.
	 */
	private boolean validateExpense() {
		// Required variables
		if (Variables.containsKey(VARIABLE_NAME) == true)
			return true;
		
		return false;
	}

	/**
	 * Check if the required variables are present for a valid history.
	 */
	private boolean validateHistory() {
		// Required variables
		if (Variables.containsKey(VARIABLE_NAME) == true)
			return true;
		
		return false;
	}

	/**
	 * Check if the required variables are present for a valid category.
	 */
	private boolean validateCategory() {
		// Required variables
		if (Variables.containsKey(VARIABLE_NAME) == true)
			return true;
		
		return false;
	}

	/**
	 * Format the variable value for the phone number.
	 * 
	 * @param Value
	 */
	public static String normalizePhoneNumber(String Value) {
		// Splits on single spaces and converts each word with stringToNumber, joining number parts
		// with no separator; a word that is not a number is kept with a space on each side. "five
		// five five one two one two" gives "5551212" and "555 extension 12" gives "555 extension
		// 12". The value -999999 marks a part that is not a number, and sound-alikes such as "to"
		// and "oh" count as 2 and 0.
		if (Value == null)
			return null;

		String[]	Parts  = Value.split(" ");
		String		Result = "";
		
		for (String Part : Parts) {
			long Number = stringToNumber(Part, -999999);
			if (Number != -999999) {
				Result += Number;
			} else {
				Result += " " + Part + " "; 
			}
		}
		
		return Result;
	}
	
	/**
	 * Reads an hour and minutes from spoken or typed parts and returns the time formatted with the
	 * pattern HH:mm, or null when no hour is found. Number words fill Hour, HourOffset, Minute and
	 * MinuteOffset in that order, and the steps after the loop fold the offsets in so split words
	 * become one value.
	 */
	public static String normalizeTime(String Value) {
		if (Value == null)
			return null;

		// -1 marks a slot that was never filled.
		long		Hour           = -1;
		long		Minute         = -1;
		long		HourOffset     = -1;
		long		MinuteOffset   = -1;
		boolean		Afternoon      = false;
		String[]	Parts          = Value.split(" ");


		for (String Part : Parts) {

			// Markers are removed before the number is read, so "7pm" reads as 7 with Afternoon
			// set; a bare "p" also sets Afternoon.
			String Time = Part.toLowerCase();

			// Remove any AM/PM
			if (Time.indexOf("a.m.") >= 0)
				Time = Time.replace("a.m.", "");

			if (Time.indexOf("am") >= 0)
				Time = Time.replace("am", "");

			if (Time.indexOf("p.m.") >= 0) {
				Time = Time.replace("p.m.", "");
				Afternoon = true;
			}

			if (Time.indexOf("pm") >= 0) {
				Time = Time.replace("pm", "");
				Afternoon = true;
			}

			if (Time.equalsIgnoreCase("p") == true)
				Afternoon = true;

			// noon and midnight set the hour without using a numeric slot; midnight is stored as
			// 24.
			if (Time.equalsIgnoreCase("noon") == true) {
				Hour = 12;
			}

			if (Time.equalsIgnoreCase("midnight") == true) {
				Hour = 24;
			}

			// A clock-style part such as "9:30" gives the hour and the minutes directly.
			int Colon = Time.indexOf(":");
			if (Colon > 0) {
				Hour = stringToNumber(Time.substring(0, Colon), -1);
				Minute = stringToNumber(Time.substring(Colon + 1), -1);
				// continue skips the slot filling below, so a clock part sets Hour and Minute
				// directly and any later numbers fill HourOffset and MinuteOffset.
				continue;
			}

			// Parts that are not numbers, including the empty string left after removing "pm",
			// give -1 and are ignored.
			long Number = stringToNumber(Time, -1);
			if (Number != -1) {
				if (Hour == -1) {
					Hour = Number;
				} else if (HourOffset == -1) {
					HourOffset = Number;
				} else if (Minute == -1) {
					Minute = Number;
				} else if (MinuteOffset == -1) {
					MinuteOffset = Number;
				}
			}
		}

		// Split a combined value like "930" into hour and minutes
		long ExtraMinute = -1;
		// 1945 gives Hour 19 and ExtraMinute 45, which later becomes the minutes; a value of 100
		// or less is left as the hour.
		if (Hour > 100) {
			ExtraMinute = Hour % 100;
			Hour   = Hour / 100;
		}

		// Combine spoken parts like "twenty one thirty five" into hour and minutes
		if (HourOffset == -1 || HourOffset == 100) {
			// An empty slot, or 100 from a spoken "hundred", takes the minutes split off a
			// combined value, or stays -1.
			HourOffset = ExtraMinute;
		} else if (HourOffset > 0 && HourOffset < 10) {
			// "twenty one thirty five" fills 20, 1, 30, 5; HourOffset 1 lies in 1..9, so Hour
			// becomes 21 and HourOffset falls back to ExtraMinute (-1), then MinuteOffset becomes
			// 5 + 30 = 35 below, giving 21:35.
			Hour += HourOffset;
			HourOffset = ExtraMinute;
		}

		// For "seven thirty" the slots are Hour 7 and HourOffset 30; 30 is not a single digit, so
		// it passes down to Minute here and then to MinuteOffset, giving 07:30.
		if (Minute == -1 || Minute == 100) {
			Minute = HourOffset;
		} else {
			if (HourOffset != -1)
				Minute += HourOffset;
		}

		// MinuteOffset ends as the final minute count: each unfilled slot inherits the one above
		// it, and a filled one adds it.
		if (MinuteOffset == -1 || MinuteOffset == 100) {
			MinuteOffset = Minute;
		} else {
			if (Minute != -1)
				MinuteOffset += Minute;
		}

		// Convert afternoon hours to 24 hour time
		if (Hour >= 0 && Hour < 12 && Afternoon == true)
			Hour += 12;
		
		// Without an hour there is no time; minutes default to 0 when none were heard, so "three
		// p" gives 15:00.
		if (Hour != -1) {
			long MinuteValue = 0;
			
			if (MinuteOffset != -1)
				MinuteValue = MinuteOffset;
			
			// Only the hour and minute of the current calendar are set before formatting with the
			// HH:mm pattern.
			ClxSimpleDateFormat ClxDateFormat = new ClxSimpleDateFormat("HH:mm");
			Calendar Date = Calendar.getInstance();
			Date.set(Calendar.HOUR_OF_DAY, (int)Hour);
			Date.set(Calendar.MINUTE, (int)MinuteValue);

			return ClxDateFormat.format(Date);
		} else {
			return null;
		}
	}
	

	/**
	 * Normalize the price to a long value string and add the currency symbol
	 * to the start of the string if found.
	 * 
	 * @param Value
	 */
	public static String normalizeCurrency(String Value) {
		if (Value == null)
			return null;

		// NumberList collects each number in order; DecimalIndex is the list position where the
		// fraction begins (-1 for none) and FractionDigits is the width the fraction is
		// zero-padded to.
		ArrayList<Long> NumberList       = null;
		String[]        Parts            = null;
		int				DecimalIndex     = -1;
		String          CurrencySymbol   = null;
		int             FractionDigits   = 0;
		
		NumberList = new ArrayList<Long>();
		Parts = Value.split(" ");
		for (String Part : Parts) {
			// Check for currency symbols in the strings
			if (Part.startsWith(CURRENCY_SYMBOL_DOLLAR) == true) {
				CurrencySymbol = CURRENCY_SYMBOL_DOLLAR;
				Part           = Part.substring(1);
			} else if (Part.startsWith(CURRENCY_SYMBOL_EURO) == true) {
				CurrencySymbol = CURRENCY_SYMBOL_EURO;
				Part           = Part.substring(1);
			} else if (Part.startsWith(CURRENCY_SYMBOL_YEN) == true) {
				CurrencySymbol = CURRENCY_SYMBOL_YEN;
				Part           = Part.substring(1);
			} else if (Part.startsWith(CURRENCY_SYMBOL_POUND) == true) {
				CurrencySymbol = CURRENCY_SYMBOL_POUND;
				Part           = Part.substring(1);
			}
			
			// Digits with a decimal point, as in "20.50", give the whole part and the fraction.
			int Point = Part.indexOf(CURRENCY_DECIMAL_SYMBOL);
			// Only the first decimal counts. For "$20.05": Whole 20, Fraction 5, FractionDigits 2,
			// list [20, 5] with DecimalIndex 1, printed later as 20.05.
			if (Point > 0 && DecimalIndex < 0) {
				long Whole    = stringToNumber(Part.substring(0, Point), -999999);
				long Fraction = stringToNumber(Part.substring(Point + 1), -999999);
				if (Whole != -999999 && Fraction != -999999) {
					NumberList.add(Whole);
					DecimalIndex   = NumberList.size();
					FractionDigits = Part.length() - Point - 1;
					NumberList.add(Fraction);
					continue;
				}
			}

			// Words that are neither numbers nor listed units, such as "and", are skipped.
			long Number = stringToNumber(Part, -999999);
			if (Number != -999999) {
				NumberList.add(Number);
			} else {
				// "point" or a lone "." marks where the fraction starts with no padding width, so
				// "three point five" gives 3.5.
				if (isTokenInList(Part, CURRENCY_DECIMAL) == true) {
					// We found the decimal point
					if (DecimalIndex < 0)
						DecimalIndex = NumberList.size();
				} else if (isTokenInList(Part, CURRENCY_DOLLARS) == true) {
					// Dollars, euros and pounds put the split after the numbers read so far and
					// set a two-digit fraction, so "twenty dollars and five cents" gives list [20,
					// 5] split at 1 and prints $20.05.
					if (DecimalIndex < 0) {
						DecimalIndex = NumberList.size();
						FractionDigits = 2;
					}
					CurrencySymbol = CURRENCY_SYMBOL_DOLLAR;
				} else if (isTokenInList(Part, CURRENCY_CENTS) == true) {
					// Cents with no earlier split makes the last number the fraction: "fifty
					// cents" splits [50] at 0, giving $0.50.
					if (DecimalIndex < 0) {
						DecimalIndex = NumberList.size() - 1;
						FractionDigits = 2;
						CurrencySymbol = CURRENCY_SYMBOL_DOLLAR;
					}
				} else if (isTokenInList(Part, CURRENCY_EUROS) == true) {
					if (DecimalIndex < 0) {
						DecimalIndex = NumberList.size();
						FractionDigits = 2;
					}
					CurrencySymbol = CURRENCY_SYMBOL_EURO;
				} else if (isTokenInList(Part, CURRENCY_YEN) == true) {
					CurrencySymbol = CURRENCY_SYMBOL_YEN;
				} else if (isTokenInList(Part, CURRENCY_POUND) == true) {
					if (DecimalIndex < 0) {
						DecimalIndex = NumberList.size();
						FractionDigits = 2;
					}
					CurrencySymbol = CURRENCY_SYMBOL_POUND;
				}
			}
		}
		
		// Convert number search results into a currency format
		String Result = null;
		// The whole part is the numbers before DecimalIndex and the fraction the numbers after it,
		// each combined by numberArrayToNumber. A zero fraction is left off, so "$20.00" comes
		// back as "$20".
		if (DecimalIndex >= 0) {
			Result = Long.toString(numberArrayToNumber(NumberList, 0, DecimalIndex));
			long CentUnits = numberArrayToNumber(NumberList, DecimalIndex, NumberList.size());
			if (CentUnits > 0) {
				Result += CURRENCY_DECIMAL_SYMBOL;
				String Cents = Long.toString(CentUnits);
				// Zero padding keeps 5 cents as .05 rather than .5.
				while (Cents.length() < FractionDigits)
					Cents = "0" + Cents;
				Result += Cents;
			}
		} else {
			Result = Long.toString(numberArrayToNumber(NumberList));
		}

		// Handle the currency symbol
		if (CurrencySymbol != null && CurrencySymbol.length() > 0) {
			Result = CurrencySymbol + Result;
		}

		return Result;
	}

	/**
	 * Convert an array list of numbers into a single number.
	 * 
	 * For example: "one thousand two hundred and thirty four"
	 * would be passed as: "1 1000 2 100 30 4"
	 * would result in:    "1234"
	 * 
	 * @param NumberList
	 */
	public static long numberArrayToNumber(ArrayList<Long> NumberList) {
		if (NumberList == null || NumberList.size() == 0)
			return 0;
		
		return numberArrayToNumber(NumberList, 0, NumberList.size());
	}
	
	/**
	 * Combines the entries from Start up to but not including End. Out-of-range bounds give 0, and
	 * Start equal to End also gives 0, which normalizeCurrency relies on when the whole part is
	 * empty.
	 */
	public static long numberArrayToNumber(ArrayList<Long> NumberList, int Start, int End) {
		long Total        = 0;
		long LastNumber   = 0;
		long CurrentValue = 0;
		long Digits       = 0;
		
		if (NumberList == null || NumberList.size() == 0 || Start < 0 || Start > NumberList.size() ||
			End < 0 || End > NumberList.size())
			return Total;
		
		if (Start > End)
			return 0;

		while (Start < End) {
			CurrentValue = NumberList.get(Start);
			
			// Handle multipliers like "hundred" or "thousand"
			if (CurrentValue == 100 || CurrentValue == 1000 ||
				CurrentValue == 1000000 || CurrentValue == 1000000000) {

				// Handle cases like "one hundred thousand million" or "two million five hundred thousand"
				if (LastNumber < CurrentValue) {
					// Multiplying only the remainder keeps higher groups intact: for "two million
					// five hundred thousand", 2000500 % 1000 = 500, so Total becomes 2000000 +
					// 500000 = 2500000. A multiplier with nothing before it, such as a lone
					// "hundred", multiplies a remainder of 0 and adds nothing.
					long Remainder = Total % CurrentValue;
					Total -= Remainder;
					Remainder *= CurrentValue;
					Total += Remainder;
				} else {
					// When the previous value is at least as large, the multiplier is added as a
					// plain number.
					Total += CurrentValue;
				}
			} else {
				// Find the number of digits (not the value)
				long LastDigits = numberOfDigits(LastNumber);
				Digits       = numberOfDigits(CurrentValue);
				
				// Numbers with the same digit count as the previous one are appended, like "one two" giving 12
				if (Digits == LastDigits)
					Total *= Math.pow(10.0, Digits);
					
				// Different digit counts add, as in "thirty four" giving 30 + 4 = 34; equal counts
				// first shift Total left by that many digits, as in "nineteen eighty" giving 19 *
				// 100 + 80 = 1980.
				Total += CurrentValue;
			}
			
			LastNumber = CurrentValue;
			Start++;
		}
		
		return Total;
	}

	/**
	 * Counts decimal digits of the absolute value; 0 has 0 digits, which lets numberArrayToNumber
	 * treat the start as having no previous number.
	 */
	public static int numberOfDigits(long Value) {
		if (Value < 0)
			Value *= -1;
		
		if (Value == 0)
			return 0;

		if (Value < 10)
			return 1;
		
		if (Value < 100)
			return 2;
		
		if (Value < 1000)
			return 3;
		
		if (Value < 10000)
			return 4;
		
		if (Value < 100000)
			return 5;
		
		int digits = 0;
		while (Value != 0) {
			Value = Value / 10;
			digits++;
		}
		return digits;
	}

	/**
	 * Fix the string values so they get converted to numbers correctly.
	 * 
	 * @param Value
	 */
	public static String fixNumberString(String Value) {

		// Rewrites four sound-alike words to number words and returns anything else, including
		// null and empty, unchanged; stringToNumber accepts the same sound-alikes directly.
		if (Value == null || Value.length() == 0)
			return Value;

		if (Value.equalsIgnoreCase("to") == true || Value.equalsIgnoreCase("too") == true) {
			Value = "two";
		} else if (Value.equalsIgnoreCase("for") == true) {
			Value = "four";
		} else if (Value.equalsIgnoreCase("sex") == true) {
			Value = "six";
		} else if (Value.equalsIgnoreCase("ate") == true) {
			Value = "eight";
		}

		return Value;
	}

	/**
	 * Tries a plain integer first, then a case-insensitive table of number words, ordinals and
	 * sound-alikes; anything unmatched, including null and the empty string, returns ErrorValue.
	 * Joined forms exist only for twentyone to twentyfour, so other compounds need separate words
	 * combined by numberArrayToNumber.
	 */
	public static long stringToNumber(String Value, long ErrorValue) {
		if (Value == null)
			return ErrorValue;

		// Handle strings like "47" "19" ...
		try {
			return Long.parseLong(Value);
		} catch (NumberFormatException e) {
	
			// Handle String numbers like "one hundred"
			if (Value.equalsIgnoreCase("sex") == true) {
				return 6;
			} else if (Value.equalsIgnoreCase("oh") == true || Value.equalsIgnoreCase("o") == true) {
				return 0;
			} else if (Value.equalsIgnoreCase("one") == true || Value.equalsIgnoreCase("first") == true) {
				return 1;
			} else if (Value.equalsIgnoreCase("two") == true || Value.equalsIgnoreCase("to") == true || Value.equalsIgnoreCase("too") == true || Value.equalsIgnoreCase("second") == true) {
				return 2;
			} else if (Value.equalsIgnoreCase("three") == true || Value.equalsIgnoreCase("third") == true) {
				return 3;
			} else if (Value.equalsIgnoreCase("four") == true || Value.equalsIgnoreCase("for") == true || Value.equalsIgnoreCase("forth") == true) {
				return 4;
			} else if (Value.equalsIgnoreCase("five") == true || Value.equalsIgnoreCase("fifth") == true) {
				return 5;
			} else if (Value.equalsIgnoreCase("six") == true || Value.equalsIgnoreCase("sixth") == true) {
				return 6;
			} else if (Value.equalsIgnoreCase("seven") == true || Value.equalsIgnoreCase("seventh") == true) {
				return 7;
			} else if (Value.equalsIgnoreCase("eight") == true || Value.equalsIgnoreCase("ate") == true || Value.equalsIgnoreCase("eighth") == true) {
				return 8;
			} else if (Value.equalsIgnoreCase("nine") == true || Value.equalsIgnoreCase("nineth") == true) {
				return 9;
			} else if (Value.equalsIgnoreCase("ten") == true || Value.equalsIgnoreCase("tenth") == true) {
				return 10;
			} else if (Value.equalsIgnoreCase("eleven") == true || Value.equalsIgnoreCase("eleventh") == true) {
				return 11;
			} else if (Value.equalsIgnoreCase("twelve") == true || Value.equalsIgnoreCase("twelth") == true) {
				return 12;
			} else if (Value.equalsIgnoreCase("thirteen") == true || Value.equalsIgnoreCase("thirteenth") == true) {
				return 13;
			} else if (Value.equalsIgnoreCase("fourteen") == true || Value.equalsIgnoreCase("fourteenth") == true) {
				return 14;
			} else if (Value.equalsIgnoreCase("fifteen") == true || Value.equalsIgnoreCase("fifteenth") == true) {
				return 15;
			} else if (Value.equalsIgnoreCase("sixteen") == true || Value.equalsIgnoreCase("sixteenth") == true) {
				return 16;
			} else if (Value.equalsIgnoreCase("seventeen") == true || Value.equalsIgnoreCase("seventeenth") == true) {
				return 17;
			} else if (Value.equalsIgnoreCase("eighteen") == true || Value.equalsIgnoreCase("eightteenth") == true) {
				return 18;
			} else if (Value.equalsIgnoreCase("nineteen") == true || Value.equalsIgnoreCase("nineteenth") == true) {
				return 19;
			} else if (Value.equalsIgnoreCase("twenty") == true || Value.equalsIgnoreCase("twentyth") == true) {
				return 20;
			} else if (Value.equalsIgnoreCase("twentyone") == true) {
				return 21;
			} else if (Value.equalsIgnoreCase("twentytwo") == true) {
				return 22;
			} else if (Value.equalsIgnoreCase("twentythree") == true) {
				return 23;
			} else if (Value.equalsIgnoreCase("twentyfour") == true) {
				return 24;
			} else if (Value.equalsIgnoreCase("thirty") == true || Value.equalsIgnoreCase("thirtyth") == true) {
				return 30;
			} else if (Value.equalsIgnoreCase("forty") == true || Value.equalsIgnoreCase("fourty") == true || Value.equalsIgnoreCase("fouryth") == true) {
				return 40;
			} else if (Value.equalsIgnoreCase("fifty") == true || Value.equalsIgnoreCase("fiftyth") == true) {
				return 50;
			} else if (Value.equalsIgnoreCase("sixty") == true || Value.equalsIgnoreCase("sixtyth") == true) {
				return 60;
			} else if (Value.equalsIgnoreCase("seventy") == true) {
				return 70;
			} else if (Value.equalsIgnoreCase("eighty") == true) {
				return 80;
			} else if (Value.equalsIgnoreCase("ninety") == true) {
				return 90;
			} else if (Value.equalsIgnoreCase("hundred") == true || Value.equalsIgnoreCase("hundredth") == true) {
				return 100;
			} else if (Value.equalsIgnoreCase("thousand") == true || Value.equalsIgnoreCase("thousandth") == true) {
				return 1000;
			} else if (Value.equalsIgnoreCase("million") == true || Value.equalsIgnoreCase("millionth") == true) {
				return 1000000;
			} else if (Value.equalsIgnoreCase("billion") == true || Value.equalsIgnoreCase("billionth") == true) {
				return 1000000000;
			}
		}

		return ErrorValue;
	}
	
	/**
	 * Parse the input variables for the required record and optional fields.  The first field is the default if there
	 * are no variables until another field is found.
	 * 
	 * @param DefaultVariable
	 * @param RecordType
	 */
	private boolean parseRecord(String DefaultVariable, int RecordType) {
		// Token is the text collected for the current field and Variable the field keyword found
		// at this position, if any. For "John Smith phone five five five" as a contact, John and
		// Smith collect with no current field; phone opens Phone, so "John Smith" goes to the
		// default Name, and the digits collect under Phone until normalizeContact turns them into
		// 555.
		String   Token            = "";
		String   Variable         = null;
		
		// Type is overwritten here, so after parse it reports the type actually read rather than
		// the caller's hint.
		Type = RecordType;
		// Setup the variables we are looking for
		initializeVariableList(RecordType);

		// Only non-full mode accepts the leading set word.
		if (FullCommand == false)
			Tokens.advanceToken(KEYWORD_SET); // Optional "set"

		while (Tokens.hasMoreTokens() == true) {
			int RemoveVariable = 0;
			
			// Remove is checked before the field keyword so that the field parsed next is recorded
			// as removed.
			if (FullCommand == false && Tokens.advanceToken(KEYWORD_REMOVE) == true)
				RemoveVariable = 1;

			// Types without a case, such as 0 or 5, never assign Variable, so every word collects
			// into the default field.
			switch (RecordType) {
			case 1:
				Variable = getVariableContact(DefaultVariable);
				break;

			case 2:
				Variable = getVariableEvent(DefaultVariable);
				break;

			case 3:
				Variable = getVariableTask(DefaultVariable);
				break;

			case 4:
				Variable = getVariableMemo(DefaultVariable);
				break;

			case 6:
				Variable = getVariableExpense(DefaultVariable);
				break;

			case 7:
				Variable = getVariableHistory(DefaultVariable);
				break;

			case 8:
				Variable = getVariableCategory(DefaultVariable);
				break;
			}
			// "in" followed by a named app only sets InDejaOffice and those words are dropped from
			// the value; otherwise the index is put back and "in" is read as ordinary text.
			int InStart = Tokens.getIndex();
			if (Variable == null && Tokens.advanceToken(KEYWORD_IN) == true) {
				if (Tokens.advanceToken(KEYWORD_DEJAOFFICE) == true ||
					Tokens.advanceToken(KEYWORD_DEJACONTACT) == true ||
					Tokens.advanceToken(KEYWORD_DEJACALENDAR) == true ||
					Tokens.advanceToken(KEYWORD_DEJATASK) == true ||
					Tokens.advanceToken(KEYWORD_DEJAMEMO) == true ||
					Tokens.advanceToken(KEYWORD_DEJAEXPENSE) == true ||
					Tokens.advanceToken(KEYWORD_DEJAJOURNAL) == true ||
					Tokens.advanceToken(KEYWORD_DEJACATEGORY) == true) {
					InDejaOffice = true;
					continue;
				}
				Tokens.setIndex(InStart);
			}
			// The field being filled is closed first, then the removed field is stored with a null
			// value and no field stays current, so following words are not attached to it.
			if (RemoveVariable == 1) {
				// Record the value for the current variable
				if (VariableCurrent != null && VariableCurrent.length() > 0) {
					Variables.put(VariableCurrent, Token);
					VariableCurrent = null;
					Token = "";
				}
				
				// Mark the variable as removed
				Variables.put(Variable, null);
				
				// Continue on to parse for the next variable to delete
				continue;
			}
			
			// First field keyword: words heard before it go to the default field, but only if
			// nothing has been stored yet.
			if (VariableCurrent == null && Variable != null) {
				// Parsing default variable
				if (Variables.size() == 0 && Token.length() > 0)
					Variables.put(DefaultVariable, Token);
				VariableCurrent = Variable;
				Variable  = null;
				Token = "";
			} else if (Variable == null) {
				// Each word is appended and the field rewritten at once, which lets the
				// getVariable methods see the field as non-empty on the next step.
				if (Token.length() > 0)
					Token += " ";
				Token += Tokens.nextToken();
				if (VariableCurrent != null && VariableCurrent.length() > 0)
					Variables.put(VariableCurrent, Token);
			} else if (Variable != null) {
				// Put the previous variable into the list with the token
				// This will occur multiple times in a row if we get more
				// than one variable in the sequence search.
				if (VariableCurrent != null) {
					// A new keyword closes the current field with its text and starts the next one
					// with an empty Token.
					Variables.put(VariableCurrent, Token);
					VariableCurrent = Variable;
					Variable        = null;
					Token           = "";
				} else {
					// The variable before the token is not an active variable so treat this
					// token as if it was DefaultVariable
					if (Variables.size() == 0 && Token.length() > 0)
						Variables.put(DefaultVariable, Token);
				}
			}
		}
		
		// After the last token the open field keeps its text; if no keyword was ever found and
		// nothing was stored, the whole sentence becomes the default field.
		if (VariableCurrent != null && Token.length() > 0)
			Variables.put(VariableCurrent, Token);
		else if (VariableCurrent == null && Token.length() > 0 && Variables.size() == 0)
			Variables.put(DefaultVariable, Token);
		
		// Adjust some of the variables
		switch (RecordType) {
		// Normalizing runs before validation; the validators check only which keys are present.
		case 1:
			normalizeContact();
			break;
			
		case 2:
			normalizeEvent();
			break;

		case 3:
			normalizeTask();
			break;

		case 4:
			normalizeMemo();
			break;

		case 6:
			normalizeExpense();
			break;

		case 7:
			normalizeHistory();
			break;

		case 8:
			normalizeCategory();
			break;
		}
		
		// Full commands must pass the type's validator and any other type code fails; non-full
		// commands succeed with any stored field, even one stored as null by a remove word.
		if (FullCommand == true) {
			switch (RecordType) {
			case 1:
				return validateContact();
	
			case 2:
				return validateEvent();
	
			case 3:
				return validateTask();
	
			case 4:
				return validateMemo();
	
			case 6:
				return validateExpense();
	
			case 7:
				return validateHistory();
	
			case 8:
				return validateCategory();
			}
		} else {
			// Did we find ANY variables?
			if (Variables.size() > 0)
				return true;
			
			return false;
		}
		
		return false;
	}

	/**
	 * Contacts
	 *      Name <name>
	 *      Company <company name>
	 *      First Name <name>
	 *      Last Name <name>
	 *      Phone Number <number>
	 *      Mobile Number <number>
	 *      Home Phone <number>
	 *      E-Mail <address>
	 *      Category <category name>
	 *      Note <text>
	 */
	private String getVariableContact(String DefaultVariable) {
		// Returns the field opened by a keyword at the cursor, consuming the keyword, or null
		// after restoring the index if a connector word was taken with no field after it.
		String Variable        = null; // The variable we have
		int    CommandStart    = 0;
		
		if (Tokens.hasMoreTokens() == false)
			return null;
		
		CommandStart = Tokens.getIndex();
		
		// A connector such as with, and, a or of is dropped only when a field keyword follows it;
		// in "John and Mary" no field follows "and", so the index is restored and "and" stays in
		// the name.
		if (Tokens.advanceToken(KEYWORD_WITH) == true ||
			Tokens.advanceToken(KEYWORD_AND) == true ||
			Tokens.advanceToken(KEYWORD_A) == true ||
			Tokens.advanceToken(KEYWORD_OF) == true) {
			// Variable found in remainder of search
			Variable = getVariableContact(DefaultVariable);
			if (Variable == null) // Failed to parse remainder string for another variable so reset token index
				Tokens.setIndex(CommandStart);
		}
		
		if (Variable == null) {
			// Check the current variable has a value before starting another one
			if (VariableCurrent != null) {
				// While the current field is still empty the next word is taken as its value even
				// if it is a keyword, so "name phone" stores Name=phone.
				if (Variables.containsKey(VariableCurrent) == false ||
						Variables.get(VariableCurrent).length() == 0)
					return null;
			}
			if (Tokens.advanceToken(KEYWORD_SUBJECT) == true) {
				// KEYWORD_SUBJECT includes Name, so after "Add company" a "name" word fills
				// Company instead.
				if (DefaultVariable.equalsIgnoreCase(VARIABLE_COMPANY) == true)
					Variable = VARIABLE_COMPANY;
				else
					Variable = VARIABLE_NAME;
			} else if (Tokens.advanceToken(KEYWORD_CONTACT_COMPANYPHONE) == true) {
				// This check precedes the single Company check below; reordering them changes
				// which field "Company Phone" opens.
				Variable = VARIABLE_CONTACT_COMPANYPHONE;
			} else if (Tokens.advanceToken(KEYWORD_COMPANY) == true) {
				// Special case for something like "of the X Company": the field is "Company", so skip over what would be "Company Name"
				Tokens.skipToken(KEYWORD_NAME);
				Variable = VARIABLE_COMPANY;
			} else if (Tokens.advanceToken(KEYWORD_PHONE) == true) {
				// The optional Number after Phone is consumed so "phone number" opens a single
				// field.
				Tokens.skipToken(KEYWORD_NUMBER);
				Variable = VARIABLE_PHONE;
			} else if (Tokens.advanceToken(KEYWORD_EMAIL) == true) {
				Variable = VARIABLE_EMAIL;
			} else if (Tokens.advanceToken(KEYWORD_CATEGORY) == true) {
				Variable = VARIABLE_CATEGORY;
			} else if (Tokens.advanceToken(KEYWORD_NOTE) == true) {
				Variable = VARIABLE_NOTE;
			} else if (VariableInfoList.size() > 0) {
				for (VariableInfo Info : VariableInfoList) {
					if (Tokens.advanceToken(Info.Keywords) == true) {
						Variable = Info.Variable;
						break;
					}
				}
			}

			// A trailing "of" after the keyword is dropped, so "name of" opens Name just like
			// "name".
			if (Variable != null)
				Tokens.skipToken(KEYWORD_OF);
		}
		
		return Variable;
	}

	/**
	 * DejaCalendar:
	 *        Name <event name>
	 *        Start|At <date> [and|at <time>]
	 *        End <date> [and|at <time>]
	 *        Duration <duration>
	 *        On <date>
	 *        Location <text>
	 *        Category <category name>
	 *        Note <text>
	 * @param DefaultVariable
	 */
	private String getVariableEvent(String DefaultVariable) {
		// Same contract as getVariableContact with time words: at or start opens StartTime, end
		// words open EndTime, duration or for opens Duration or On, and a day name opens On.
		String  Variable     = null;
		int     CommandStart = 0;
		
		if (Tokens.hasMoreTokens() == false)
			return null;
		
		CommandStart = Tokens.getIndex();
		
		// Looks ahead for "and at". There, "and" must not be taken as a connector, so it reaches
		// KEYWORD_END, which lists "And", and the value after "at" becomes EndTime. Elsewhere an
		// "and" that opens no field stays in the value. The index is restored whether or not "at"
		// followed.
		boolean MaybeAndAtEnd = false;
		if (Tokens.advanceToken(KEYWORD_AND) == true) {
			if (Tokens.advanceToken(KEYWORD_AT) == true) {
				MaybeAndAtEnd = true;
			}
			Tokens.setIndex(CommandStart);
		}
		
		CommandStart = Tokens.getIndex();
		if (Tokens.advanceToken(KEYWORD_WITH) == true ||
			(MaybeAndAtEnd == false && Tokens.advanceToken(KEYWORD_AND) == true) ||
			Tokens.advanceToken(KEYWORD_A) == true ||
			Tokens.advanceToken(KEYWORD_OF) == true) {
			// Variable found in remainder of search
			Variable = getVariableEvent(DefaultVariable);
			if (Variable == null) // Failed to parse remainder string for another variable so reset token index
				Tokens.setIndex(CommandStart);
		}
		
		if (Variable == null) {
			if (VariableCurrent != null) {
				if (Variables.containsKey(VariableCurrent) == false ||
						Variables.get(VariableCurrent).length() == 0)
					return null;
			}

			// See if we can assume one of the values from the previous variable name
			if (Tokens.advanceToken(KEYWORD_SUBJECT) == true) {
				Variable = VARIABLE_NAME;
			} else if (Tokens.advanceToken(KEYWORD_AT) == true ||
					  Tokens.advanceToken(KEYWORD_START) == true) {
				// Words from the at, date and time lists right after the keyword are skipped, so
				// "start at nine" keeps nine as the value, which normalizeEvent turns into 09:00.
				Tokens.skipToken(KEYWORD_AT, KEYWORD_DATE, KEYWORD_TIME);
				Variable = VARIABLE_STARTTIME;
			} else if ((MaybeAndAtEnd == true || "And".equalsIgnoreCase(Tokens.getToken(Tokens.getIndex())) == false) &&
					   Tokens.advanceToken(KEYWORD_END) == true) {
				Tokens.skipToken(KEYWORD_AT, KEYWORD_DATE, KEYWORD_TIME);
				Variable = VARIABLE_ENDTIME;
			} else if (Tokens.advanceToken(KEYWORD_DURATION) == true ||
					   (Variables.containsKey(VARIABLE_STARTTIME) == true &&
					     Tokens.advanceToken(KEYWORD_FOR)== true)) {
				// For means Duration once StartTime is stored, so "at nine for two hours" gives
				// Duration "two hours", while "for friday" with no start gives On.
				Variable = VARIABLE_DURATION;
			} else if (Tokens.advanceToken(KEYWORD_ON) == true ||
					   (Variables.containsKey(VARIABLE_STARTTIME) == false &&
					    Tokens.advanceToken(KEYWORD_FOR) == true)) {
				Variable = VARIABLE_ON;
			} else if (Tokens.advanceToken(KEYWORD_DAY_NAME) == true) {
				// Skip this since it is already a "to be ignored" value for the default name variable like "Event named party on Tuesday"
				if (VariableCurrent == null || VariableCurrent.equalsIgnoreCase(VARIABLE_ON) == false) {
					// Asume it is a starttime - like "Tuesday evening"
					Tokens.setIndex(CommandStart);
					// Resetting to CommandStart leaves the day word unread, and because On has no
					// value yet the next pass appends it, so "party tuesday" stores Name party and
					// On tuesday.
					Variable = VARIABLE_ON;
				}
			} else if (Tokens.advanceToken(KEYWORD_LOCATION) == true) {
				Variable = VARIABLE_LOCATION;
			} else if (Tokens.advanceToken(KEYWORD_CATEGORY) == true) {
				Variable = VARIABLE_CATEGORY;
			} else if (Tokens.advanceToken(KEYWORD_NOTE) == true) {
				Variable = VARIABLE_NOTE;
			}
			
			if (Variable != null)
				Tokens.skipToken(KEYWORD_OF);
		}
		
		return Variable;
	}

	/**
	 * DejaTask:
	 *     Name <text>
	 *     Start <date>
	 *     Due <date>
	 *     Duration <duration>
	 *     On <date>
	 *     Location <text>
	 *     Category <category name>
	 *     Note <text>
	 * @param DefaultVariable
	 */
	private String getVariableTask(String DefaultVariable) {
		// Same rules as getVariableEvent except for which open fields keep a day name from opening
		// On: On, StartTime or EndTime here.
		String  Variable     = null;
		int     CommandStart = 0;
		
		if (Tokens.hasMoreTokens() == false)
			return null;
		
		CommandStart = Tokens.getIndex();
	
		// Same and-at look-ahead as in getVariableEvent: the index is restored and the flag
		// decides whether "and" is a connector or opens EndTime.
		boolean MaybeAndAtEnd = false;
		if (Tokens.advanceToken(KEYWORD_AND) == true) {
			if (Tokens.advanceToken(KEYWORD_AT) == true) {
				MaybeAndAtEnd = true;
			}
			Tokens.setIndex(CommandStart);
		}
		
		
		CommandStart = Tokens.getIndex();
		if (Tokens.advanceToken(KEYWORD_WITH) == true ||
				(MaybeAndAtEnd == false && Tokens.advanceToken(KEYWORD_AND) == true) ||
				Tokens.advanceToken(KEYWORD_A) == true ||
				Tokens.advanceToken(KEYWORD_OF) == true) {
				// Variable found in remainder of search
				Variable = getVariableTask(DefaultVariable);
				if (Variable == null) // Failed to parse remainder string for another variable so reset token index
					Tokens.setIndex(CommandStart);
		}
			
		if (Variable == null) {
			if (VariableCurrent != null) {
				if (Variables.containsKey(VariableCurrent) == false ||
						Variables.get(VariableCurrent).length() == 0)
					return null;
			}
			
			if (Tokens.advanceToken(KEYWORD_SUBJECT) == true) {
				Variable = VARIABLE_NAME;
			} else if (Tokens.advanceToken(KEYWORD_AT) == true ||
					  Tokens.advanceToken(KEYWORD_START) == true) {
				Tokens.skipToken(KEYWORD_AT, KEYWORD_DATE, KEYWORD_TIME);
				Variable = VARIABLE_STARTTIME;
			} else if ((MaybeAndAtEnd == true || "And".equalsIgnoreCase(Tokens.getToken(Tokens.getIndex())) == false) &&
					   Tokens.advanceToken(KEYWORD_END) == true) {
				Tokens.skipToken(KEYWORD_AT, KEYWORD_DATE, KEYWORD_TIME);
				Variable = VARIABLE_ENDTIME;
			} else if (Tokens.advanceToken(KEYWORD_DURATION) == true ||
					   (Variables.containsKey(VARIABLE_STARTTIME) == true &&
					     Tokens.advanceToken(KEYWORD_FOR)== true)) {
				Variable = VARIABLE_DURATION;
			} else if (Tokens.advanceToken(KEYWORD_ON) == true ||
					   (Variables.containsKey(VARIABLE_STARTTIME) == false &&
					    Tokens.advanceToken(KEYWORD_FOR) == true)) {
				Variable = VARIABLE_ON;
			} else if (Tokens.advanceToken(KEYWORD_DAY_NAME) == true) {
				// Skip this since it is already a "to be ignored" value for the
				// default name variable like "Task called write report on Tuesday"
				if (VariableCurrent == null ||
					VariableCurrent.equalsIgnoreCase(VARIABLE_ON) == false &&
					VariableCurrent.equalsIgnoreCase(VARIABLE_STARTTIME) == false &&
					VariableCurrent.equalsIgnoreCase(VARIABLE_ENDTIME) == false) {
					// Asume it is a starttime - like "Tuesday evening"
					Tokens.setIndex(CommandStart);
					Variable = VARIABLE_ON;
				}
			} else if (Tokens.advanceToken(KEYWORD_LOCATION) == true) {
				Variable = VARIABLE_LOCATION;
			} else if (Tokens.advanceToken(KEYWORD_CATEGORY) == true) {
				Variable = VARIABLE_CATEGORY;
			} else if (Tokens.advanceToken(KEYWORD_NOTE) == true) {
				Variable = VARIABLE_NOTE;
			}

			if (Variable != null)
				Tokens.skipToken(KEYWORD_OF);
		}
		
		return Variable;
	}
	
	/**
	 * DejaMemo:
	 *     Name <text>
	 *     Category <category name>
	 *     Note <text>
	 * @param DefaultVariable
	 */
	private String getVariableMemo(String DefaultVariable) {
		// Memos recognise only the subject, category and note keywords.
		String  Variable     = null;
		int     CommandStart = 0;
		
		if (Tokens.hasMoreTokens() == false)
			return null;
		
		CommandStart = Tokens.getIndex();
		if (Tokens.advanceToken(KEYWORD_WITH) == true ||
			Tokens.advanceToken(KEYWORD_AND) == true ||
			Tokens.advanceToken(KEYWORD_A) == true ||
			Tokens.advanceToken(KEYWORD_OF) == true) {
			// Variable found in remainder of search
			Variable = getVariableMemo(DefaultVariable);
			if (Variable == null) // Failed to parse remainder string for another variable so reset token index
				Tokens.setIndex(CommandStart);
		}
		
		if (Variable == null) {
			if (VariableCurrent != null) {
				if (Variables.containsKey(VariableCurrent) == false ||
						Variables.get(VariableCurrent).length() == 0)
					return null;
			}

			if (Tokens.advanceToken(KEYWORD_SUBJECT) == true) {
				Variable = VARIABLE_NAME;
			} else if (Tokens.advanceToken(KEYWORD_CATEGORY) == true) {
				Variable = VARIABLE_CATEGORY;
			} else if (Tokens.advanceToken(KEYWORD_NOTE) == true) {
				Variable = VARIABLE_NOTE;
			}

			if (Variable != null)
				Tokens.skipToken(KEYWORD_OF);
		}
		
		return Variable;
	}
	
	/**
	 * DejaExpense:
	 *     Name <text>
	 *     Amount <price>
	 *     Type <text>
	 *     Location <text>
	 *     Date <date>
	 *     Payment <payment method name>
	 *     Category <category name>
	 *     Note <text>
	 *     Paid To|Subject <contact>
	 * @param DefaultVariable
	 */
	private String getVariableExpense(String DefaultVariable) {
		// Expense keywords: "paid to" or a subject word opens Name, "for" or a cost word opens
		// Amount, "date" opens StartTime and "using" opens Payment.
		String  Variable     = null;
		int     CommandStart = 0;
		
		if (Tokens.hasMoreTokens() == false)
			return null;
		
		CommandStart = Tokens.getIndex();
		if (Tokens.advanceToken(KEYWORD_WITH) == true ||
			Tokens.advanceToken(KEYWORD_AND) == true ||
			Tokens.advanceToken(KEYWORD_A) == true ||
			Tokens.advanceToken(KEYWORD_OF) == true) {
			// Variable found in remainder of search
			Variable = getVariableMemo(DefaultVariable);
			if (Variable == null) // Failed to parse remainder string for another variable so reset token index
				Tokens.setIndex(CommandStart);
		}
		
		if (Variable == null) {
			if (VariableCurrent != null) {
				if (Variables.containsKey(VariableCurrent) == false ||
						Variables.get(VariableCurrent).length() == 0)
					return null;
			}

			if (Tokens.advanceToken(KEYWORD_SUBJECT) == true ||
				Tokens.advanceToken(KEYWORD_PAID) == true) {
				// The optional "to" after paid is dropped; KEYWORD_TO also holds the sound-alikes
				// Too and Two.
				Tokens.skipToken(KEYWORD_TO);
				Variable = VARIABLE_NAME;
			} else if (Tokens.advanceToken(KEYWORD_AMOUNT) == true ||
					   Tokens.advanceToken(KEYWORD_FOR) == true) {
				// "lunch for twelve dollars" stores Name lunch and Amount "twelve dollars", which
				// normalizeExpense turns into $12.
				Variable = VARIABLE_AMOUNT;
			} else if (Tokens.advanceToken(KEYWORD_TYPE) == true) {
				Variable = VARIABLE_TYPE;
			} else if (Tokens.advanceToken(KEYWORD_LOCATION) == true) {
				Variable = VARIABLE_LOCATION;
			} else if (Tokens.advanceToken(KEYWORD_DATE) == true) {
				// The expense date is stored under the StartTime key, which normalizeExpense
				// leaves as spoken.
				Variable = VARIABLE_STARTTIME;
			} else if (Tokens.advanceToken(KEYWORD_PAYMENT) == true) {
				Tokens.skipToken(KEYWORD_A); // Allow something like "Using a credit card"
				Variable = VARIABLE_PAYMENT;
			} else if (Tokens.advanceToken(KEYWORD_CATEGORY) == true) {
				Variable = VARIABLE_CATEGORY;
			} else if (Tokens.advanceToken(KEYWORD_NOTE) == true) {
				Variable = VARIABLE_NOTE;
			}

			if (Variable != null)
				Tokens.skipToken(KEYWORD_OF);
		}
		
		return Variable;
	}

	/**
	 * DejaHistory:
	 *     Name|Subject <text>
	 *     Type <text>
	 *     Location <text>
	 *     Start|At <date> [and|at <time>]
	 *     End <date> [and|at <time>]
	 *     Duration <duration> -or- For <duration>
	 *     On <date>
	 *     Category <category name>
	 *     Note <text>
	 * @param DefaultVariable
	 */
	private String getVariableHistory(String DefaultVariable) {
		// Journal keywords add type and location to the event set, and the end check looks one
		// token ahead for "and at" directly instead of using a flag.
		String  Variable     = null;
		int     CommandStart = 0;
		
		if (Tokens.hasMoreTokens() == false)
			return null;
		
		CommandStart = Tokens.getIndex();
		if (Tokens.advanceToken(KEYWORD_WITH) == true ||
			Tokens.advanceToken(KEYWORD_AND) == true ||
			Tokens.advanceToken(KEYWORD_A) == true ||
			Tokens.advanceToken(KEYWORD_OF) == true) {
			// Variable found in remainder of search
			Variable = getVariableMemo(DefaultVariable);
			if (Variable == null) // Failed to parse remainder string for another variable so reset token index
				Tokens.setIndex(CommandStart);
		}
		
		// CommandStart is taken again after the connector handling, and is where a day name sends
		// the cursor back to.
		CommandStart = Tokens.getIndex();
		if (Variable == null) {
			if (VariableCurrent != null) {
				if (Variables.containsKey(VariableCurrent) == false ||
						Variables.get(VariableCurrent).length() == 0)
					return null;
			}

			if (Tokens.advanceToken(KEYWORD_SUBJECT) == true) {
				Variable = VARIABLE_NAME;
			} else if (Tokens.advanceToken(KEYWORD_TYPE) == true) {
				Variable = VARIABLE_TYPE;
			} else if (Tokens.advanceToken(KEYWORD_LOCATION) == true) {
				Variable = VARIABLE_LOCATION;
			} else if (Tokens.advanceToken(KEYWORD_AT) == true ||
					  Tokens.advanceToken(KEYWORD_START) == true) {
				Tokens.skipToken(KEYWORD_AT, KEYWORD_DATE, KEYWORD_TIME);
				Variable = VARIABLE_STARTTIME;
			} else if (("And".equalsIgnoreCase(Tokens.getToken(Tokens.getIndex())) == false ||
					    isTokenInList(Tokens.getToken(Tokens.getIndex() + 1), KEYWORD_AT) == true) &&
					   Tokens.advanceToken(KEYWORD_END) == true) {
				// An "and" counts as the end keyword only when "at" follows it, as in "and at
				// five".
				Tokens.skipToken(KEYWORD_AT, KEYWORD_DATE, KEYWORD_TIME);
				Variable = VARIABLE_ENDTIME;
			} else if (Tokens.advanceToken(KEYWORD_DURATION) == true ||
					   (Variables.containsKey(VARIABLE_STARTTIME) == true &&
					     Tokens.advanceToken(KEYWORD_FOR)== true)) {
				Variable = VARIABLE_DURATION;
			} else if (Tokens.advanceToken(KEYWORD_ON) == true ||
					   (Variables.containsKey(VARIABLE_STARTTIME) == false &&
					    Tokens.advanceToken(KEYWORD_FOR) == true)) {
				Variable = VARIABLE_ON;
			} else if (Tokens.advanceToken(KEYWORD_DAY_NAME) == true) {
				// Skip this since it is already a "to be ignored" value for the default name variable like "Task called write report on Tuesday"
				if (VariableCurrent == null || VariableCurrent.equalsIgnoreCase(VARIABLE_ON) == false) {
					// Asume it is a starttime - like "Tuesday evening"
					Tokens.setIndex(CommandStart);
					Variable = VARIABLE_ON;
				}
			} else if (Tokens.advanceToken(KEYWORD_CATEGORY) == true) {
				Variable = VARIABLE_CATEGORY;
			} else if (Tokens.advanceToken(KEYWORD_NOTE) == true) {
				Variable = VARIABLE_NOTE;
			}
			
			if (Variable != null)
				Tokens.skipToken(KEYWORD_OF);
		}
		
		return Variable;
	}

	/**
	 * DejaCategory:
	 *     Name <text>
	 * @param DefaultVariable
	 */
	private String getVariableCategory(String DefaultVariable) {
		// Categories recognise only the subject words, which open Name.
		String  Variable     = null;
		int     CommandStart = 0;
		
		if (Tokens.hasMoreTokens() == false)
			return null;
		
		CommandStart = Tokens.getIndex();
		if (Tokens.advanceToken(KEYWORD_WITH) == true ||
			Tokens.advanceToken(KEYWORD_AND) == true ||
			Tokens.advanceToken(KEYWORD_A) == true ||
			Tokens.advanceToken(KEYWORD_OF) == true) {
			// Variable found in remainder of search
			Variable = getVariableMemo(DefaultVariable);
			if (Variable == null) // Failed to parse remainder string for another variable so reset token index
				Tokens.setIndex(CommandStart);
		}
		
		if (Variable == null) {
			if (VariableCurrent != null) {
				if (Variables.containsKey(VariableCurrent) == false ||
						Variables.get(VariableCurrent).length() == 0)
					return null;
			}

			if (Tokens.advanceToken(KEYWORD_SUBJECT) == true) {
				Variable = VARIABLE_NAME;
			}
			
			if (Variable != null)
				Tokens.skipToken(KEYWORD_OF);
		}
		
		return Variable;
	}

	// Getters and setters
	public boolean inDejaOffice() {
		return InDejaOffice;
	}

	/**
	 * APP_INVALID unless an open, read or close command named an app.
	 */
	public int getApp() {
		return App;
	}
	
	/**
	 * parseRecord calls this with the record type being parsed; only type 1 gets entries and every
	 * other type leaves the list empty. List order is the order getVariableContact tries the
	 * entries.
	 */
	public void initializeVariableList(int RecordType) {
		VariableInfoList.clear();

		switch (RecordType) {
		case 1:
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_FIRSTNAME, KEYWORD_CONTACT_FIRSTNAME));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_MIDDLENAME, KEYWORD_CONTACT_MIDDLENAME));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_LASTNAME, KEYWORD_CONTACT_LASTNAME));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_PREFIX, KEYWORD_CONTACT_PREFIX));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_SUFFIX, KEYWORD_CONTACT_SUFFIX));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_NICKNAME, KEYWORD_CONTACT_NICKNAME));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_JOBTITLE, KEYWORD_CONTACT_JOBTITLE));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_DEPARTMENT, KEYWORD_CONTACT_DEPARTMENT));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_SPOUSE, KEYWORD_CONTACT_SPOUSE));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_CHILDREN, KEYWORD_CONTACT_CHILDREN));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_WORKPHONE, KEYWORD_CONTACT_WORKPHONE));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_HOMEPHONE, KEYWORD_CONTACT_HOMEPHONE));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_MOBILEPHONE, KEYWORD_CONTACT_MOBILEPHONE));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_WORKFAX, KEYWORD_CONTACT_WORKFAX));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_ASSISTANTPHONE, KEYWORD_CONTACT_ASSISTANTPHONE));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_COMPANYPHONE, KEYWORD_CONTACT_COMPANYPHONE));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_OTHERPHONE, KEYWORD_CONTACT_OTHERPHONE));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_WEBSITE, KEYWORD_CONTACT_WEBSITE));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_IMCHAT, KEYWORD_CONTACT_IMCHAT));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_BIRTHDAY, KEYWORD_CONTACT_BIRTHDAY));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_ANNIVERSARY, KEYWORD_CONTACT_ANNIVERSARY));
			break;
		}
	}

	/**
	 * Pairs a field key with the keywords that open it; the keyword array reference is stored as
	 * given, so it is the same array as the instance's KEYWORD_CONTACT_ field.
	 */
	private static class VariableInfo {
		public String		Variable = null;
		public String[]		Keywords = null;
		
		public VariableInfo(String NewVariable, String[] NewKeywords) {
			Variable = NewVariable;
			Keywords = NewKeywords;
		}
	}
}

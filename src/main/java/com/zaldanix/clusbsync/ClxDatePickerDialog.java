/*
 * A modal month-grid date picker: the caller may call initialize, setSelectedDate, setYearRange
 * and setOnDateSelectedListener before showing it. onCreate then fills in defaults, sizes the
 * window from the screen, builds the month view and wires the header and bottom buttons. m_iYear
 * and m_iMonth hold the month on display, and the m_iSelected fields hold the highlighted date.
 * Every navigation path (arrows, month and year pickers, Today) changes the displayed month and
 * then calls onChangeDate, which redraws the header text and the grid. A chosen day, today's date
 * or the no-due-date sentinel is passed to the listener, and the dialog then dismisses itself.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

public class ClxDatePickerDialog extends Dialog
{
    public static final String TAG                 = "ClxDatePickerDialog";

    /**
     * onCreate overwrites this from the "firstDayOfWeek" preference when App.DB is non-null. The
     * value is handed to every MonthInfo built here, and 1 matches Calendar.SUNDAY.
     */
    protected int              m_iFirstDayOfWeek   = 1;                    // Sunday
    /**
     * A year of 0 means no month was given, so onCreate replaces it and m_iMonth with the current
     * month.
     */
    protected int              m_iYear             = 0;
    /**
     * Zero-based like Calendar.MONTH; onChangeDate uses it directly as an index into
     * m_cMonthsOfYear, so it must stay in 0..11.
     */
    protected int              m_iMonth            = 0;                    // January = 0
    protected int              m_iDay              = 0;
    /**
     * The highlighted date. A year of 0 means nothing is selected yet, which is the only case in
     * which initialize copies its arguments here.
     */
    protected int              m_iSelectedYear     = 0;
    protected int              m_iSelectedMonth    = 0;
    protected int              m_iSelectedDay      = 0;
    /**
     * Bounds for the older list-style year picker. A value of 0 is replaced in onCreate by the
     * displayed year minus or plus 20.
     */
    protected int              m_iYearMin          = 0;
    protected int              m_iYearMax          = 0;
    
    protected MonthView        m_cMonthView        = null;
    protected MonthView.MonthInfo m_cMonthInfo     = null;
    /**
     * Month entries indexed by m_iMonth for the header text; the list-style month picker also
     * offers them as its options.
     */
    private   EventsMonthViewActivity.MonthOfYearInfo[] m_cMonthsOfYear = null;

    /**
     * Called with the picked date, or with (-1, 0, 0) when the no-due-date button is pressed.
     */
    protected OnDateSelectedListener m_cOnDateSelectedListener = null;
    protected boolean          m_bShowNoDueDate    = false;
    protected int              m_iThemeID          = R.style.CLTheme_White_Dialog;
    
    /**
     * Inner size of the dialog from calculateWindowDimensions; the border padding is added on each
     * side when the main layout is sized.
     */
    protected int              m_iWindowWidth      = 0;
    protected int              m_iWindowHeight     = 0;
    protected int              m_iMonthTitleHeight = 0;
    protected int              m_iMonthMarginWidth  = 0;
    protected int              m_iMonthMarginHeight = 0;
    protected int              m_iMonthBottomButtonHeight = 0;
    protected int              m_iTextSize         = 0;

    /**
     * The theme ID is not passed to the Dialog superclass. It is only stored to choose colours
     * here and to theme the child pickers and the month view.
     */
    public ClxDatePickerDialog(Context context, int iThemeID, boolean bShowNoDueDate)
    {
        super(context);
        m_iThemeID = iThemeID;
        m_bShowNoDueDate = bShowNoDueDate;
    }
    
    public ClxDatePickerDialog(Context context, int iThemeID)
    {
        this(context, iThemeID, false);
    }
    
    /**
     * Returns 0 on the older interface, otherwise 2 dp in pixels; for example, a density of 3
     * gives 6 px. It is applied on every side of the main layout, which is why the sizes below add
     * it twice.
     */
    protected int getBorderPadding()
    {
        if (App.useInterfaceV4OrHigher(getContext()) == false)
            return 0;
        else
            return (int)(2 * App.getDisplayMetrics(getContext()).density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        int iBorderPadding = getBorderPadding();
        
        if (App.DB != null)
            m_iFirstDayOfWeek = (int)App.DB.getPrefLong("firstDayOfWeek", 1L); // Sunday
        
        Calendar cNow = Calendar.getInstance();
        // No year set yet means no date was given, so show the current month.
        if (m_iYear == 0)
        {
            m_iYear = cNow.get(Calendar.YEAR);
            m_iMonth = cNow.get(Calendar.MONTH);
        }

        // For a displayed year Y the default range is Y-20 to Y+20; a range set through
        // setYearRange is left alone because it is nonzero.
        if (m_iYearMin == 0) m_iYearMin = m_iYear - 20;
        if (m_iYearMax == 0) m_iYearMax = m_iYear + 20;
        
        m_cMonthsOfYear = EventsMonthViewActivity.MonthOfYearInfo.getAll();
        
        // Must run before initializeMonth, which takes the month view's minimum height from the
        // window height and the title, margin and button heights set here.
        calculateWindowDimensions();
        
        // Set up the main dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window feature has to be requested before setContentView, and every findViewById
        // below depends on this layout being set.
        setContentView(R.layout.date_picker);
        
        this.findViewById(R.id.LinearLayoutMain).getLayoutParams().width = m_iWindowWidth + (iBorderPadding * 2);
        this.findViewById(R.id.LinearLayoutMain).getLayoutParams().height = m_iWindowHeight + (iBorderPadding * 2);
        
        // initializeMonth must come first: initializeButtons ends by calling onChangeDate, which
        // uses m_cMonthView and m_cMonthsOfYear.
        initializeMonth();
        initializeButtons();
        
        LinearLayout linearLayout = ((LinearLayout)findViewById(R.id.LinearLayoutMain));
        
        // The white dialog theme gets a white background with black header text; any other theme
        // gets black with white text.
        if (m_iThemeID == R.style.CLTheme_White_Dialog)
        {
            linearLayout.setBackgroundColor(Color.WHITE);
            ((TextView)findViewById(R.id.TextViewMonth)).setTextColor(Color.BLACK);
            ((TextView)findViewById(R.id.TextViewYear)).setTextColor(Color.BLACK);
        }
        else
        {
            linearLayout.setBackgroundColor(Color.BLACK);
            ((TextView)findViewById(R.id.TextViewMonth)).setTextColor(Color.WHITE);
            ((TextView)findViewById(R.id.TextViewYear)).setTextColor(Color.WHITE);
        }
        
        // On the newer interface a border drawable replaces the plain background. The header text
        // colour is then picked for contrast against the header background, overriding the colours
        // just set.
        if (App.useInterfaceV4OrHigher(getContext()) == true)
        {
            int iBorderColor = Color.BLACK;
            // This border colour is white for white themes, so it tracks the theme rather than
            // contrasting with it.
            if (BaseActivity.isThemeWhite(m_iThemeID))
                iBorderColor = Color.WHITE;
            
            findViewById(R.id.LinearLayoutMain).setPadding(iBorderPadding, iBorderPadding, iBorderPadding, iBorderPadding);
    
            // The third argument is iBorderPadding, already in pixels, multiplied by the density.
            BorderDrawable border = new BorderDrawable(iBorderColor, App.Colors.ColorDejaBlue, (int)(iBorderPadding * App.getDisplayMetrics(getContext()).density));
            findViewById(R.id.LinearLayoutMain).setBackgroundDrawable(border);
            
            int iHeaderTextColor = Color.BLACK;
            if (ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground))
                iHeaderTextColor = Color.WHITE;
            
            ((TextView)findViewById(R.id.TextViewMonth)).setTextColor(iHeaderTextColor);
            ((TextView)findViewById(R.id.TextViewYear)).setTextColor(iHeaderTextColor);
            
            findViewById(R.id.scrollViewMain).setPadding(iBorderPadding, 0, iBorderPadding, 0);
            // Gives the header a top margin equal to the padding, so it sits inside the border
            // like the padded scroll view beneath it.
            LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) findViewById(R.id.RelativeLayoutHeader).getLayoutParams();
            l.topMargin = iBorderPadding;
        }

        if (App.useInterfaceV4OrHigher(getContext()) == true)
        {
            findViewById(R.id.RelativeLayoutHeader).setBackgroundColor(App.Colors.ColorDayHeaderBackground);
        }
        
        // The Today, OK and no-due-date buttons only forward to private handlers, which decide
        // whether to notify the listener and dismiss.
        findViewById(R.id.buttonToday).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onToday();
            }
        });
        
        findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onOK();
            }
        });
        
        findViewById(R.id.buttonNoDueDate).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onNoDueDate();
            }
        });

        // Both the button and its bar are hidden, so the flag must be set by the constructor or by
        // initialize before the dialog is created.
        if (m_bShowNoDueDate == false)
        {
            findViewById(R.id.buttonNoDueDate).setVisibility(View.GONE);
            findViewById(R.id.settingsBarNoDueDate).setVisibility(View.GONE);
        }
    }

    /**
     * loadMonth runs on each start, so the header and grid are rebuilt from the current fields
     * every time the dialog is shown.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        loadMonth();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Maps the dialog theme to a full theme for the month view: only CLTheme_Black_Dialog becomes
     * CLTheme_Black, and everything else becomes CLTheme_White.
     */
    protected void initializeMonth()
    {
        int iWindowHeight = m_iWindowHeight;
        int iThemeID = R.style.CLTheme_White;
        if (m_iThemeID == R.style.CLTheme_Black_Dialog)
            iThemeID = R.style.CLTheme_Black;
        
        // Save space at the top and the bottom for the title and buttons.
        iWindowHeight -= m_iMonthTitleHeight;
        iWindowHeight -= m_iMonthMarginHeight;
        iWindowHeight -= m_iMonthBottomButtonHeight;
        // Example: a window height of 1000 px at density 2 on the newer interface gives 1000 - 80
        // (title) - 0 (margin) - 90 (buttons) - 4 (padding) = 826 px for the grid.
        iWindowHeight -= getBorderPadding();
        
        m_cMonthView = (MonthView)findViewById(R.id.monthViewMonth);
        m_cMonthInfo = new MonthView.MonthInfo(m_iYear, m_iMonth, m_iFirstDayOfWeek);
        m_cMonthView.setMonthInfo(m_cMonthInfo);
        m_cMonthView.setThemeID(iThemeID);
        m_cMonthView.setMinimumHeight(iWindowHeight);
        
        // The stored day is highlighted only when the displayed month and year match the selected
        // ones.
        if (m_cMonthInfo.m_iMonth == m_iSelectedMonth && m_cMonthInfo.m_iYear == m_iSelectedYear)
            m_cMonthView.setSelectedDay(m_iSelectedDay);
        
        // Tapping a day reports that exact date and closes the dialog; the dismiss happens even
        // when no listener is set.
        m_cMonthView.setOnDayClickListener(new MonthView.OnDayClickListener()
        {
           public void onDayClick(int year, int month, int day)
           {
               Log.d(TAG, "onDayClick(" + year + ", " + month + ", " + day + ")");
               
               if (m_cOnDateSelectedListener != null)
                   m_cOnDateSelectedListener.onDateSelected(year, month, day);
               
               dismiss();
           }
        });
        
        m_cMonthView.refresh();
    }
    
    protected void initializeButtons()
    {
        TextView       cTextMonth      = (TextView)findViewById(R.id.TextViewMonth);
        TextView       cTextYear       = (TextView)findViewById(R.id.TextViewYear);
        LinearLayout   cLinearLeft     = (LinearLayout)findViewById(R.id.LinearLayoutLeftArrow);
        LinearLayout   cLinearRight    = (LinearLayout)findViewById(R.id.LinearLayoutRightArrow);
        
        // Direction 0 draws the previous-month arrow and 1 the next-month arrow.
        addArrowView(cLinearLeft, 0);
        addArrowView(cLinearRight, 1);
        
        cTextMonth.setBackgroundResource(android.R.drawable.list_selector_background);
        cTextYear.setBackgroundResource(android.R.drawable.list_selector_background);
        
        cTextMonth.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The newer interface uses MonthPickerDialog, which can change both month and
                // year. Its result is applied on dismiss only when it is non-null and marked as
                // accepted.
                if (App.useInterfaceV4OrHigher(getContext()) == true && true)
                {
                    MonthPickerDialog monthDlg = new MonthPickerDialog(getContext());
                    monthDlg.setSelectedDate(m_iYear, m_iMonth);
                    monthDlg.setThemeID(m_iThemeID);
                    monthDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            MonthPickerDialog.MonthPickerResult result = ((MonthPickerDialog)dialog).getResult();
                            if (result != null && result.Result == true)
                            {
                                m_iMonth = result.Month;
                                m_iYear = result.Year;
                                onChangeDate();
                            }
                        }
                    });
                    
                    monthDlg.show();
                }
                else
                {
                    // The older list only picks a month, so the year stays as it is. m_bCanceled
                    // being false means an entry was chosen.
                    GenericOptionList monthOptionList = new GenericOptionList(getContext(), m_cMonthsOfYear, m_iThemeID);
                    monthOptionList.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            GenericOptionList monthOptionList = (GenericOptionList)dialog;
                            
                            if (monthOptionList.m_bCanceled == false)
                            {
                                m_iMonth = ((EventsMonthViewActivity.MonthOfYearInfo)monthOptionList.m_oResult).m_iMonth;
                                onChangeDate();
                            }
                        }
                    });
                    
                    monthOptionList.show();
                }
            }
        });

        cTextYear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (App.useInterfaceV4OrHigher(getContext()) == true && true)
                {
                    YearPickerDialog yearDlg = new YearPickerDialog(getContext());
                    yearDlg.setSelectedDate(m_iYear);
                    yearDlg.setThemeID(m_iThemeID);
                    yearDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            YearPickerDialog.YearPickerResult result = ((YearPickerDialog)dialog).getResult();
                            if (result != null && result.Result == true)
                            {
                                m_iYear = result.Year;
                                onChangeDate();
                            }
                        }
                    });
                    
                    yearDlg.show();
                }
                else
                {
                    // Make sure the year range is valid.
                    if (m_iYearMin > m_iYear - 5)
                        m_iYearMin = m_iYear - 5;
                    // Together with the check above, this widens the range to at least five years
                    // on each side of the displayed year; for example, setYearRange(Y, Y) becomes
                    // Y-5 to Y+5.
                    if (m_iYearMax < m_iYear + 5)
                        m_iYearMax = m_iYear + 5;
                    
                    // Holds every year from min to max inclusive, with index = year - m_iYearMin.
                    // A range of Y-5 to Y+5 gives 11 entries, and the displayed year sits at
                    // default index 5.
                    Integer[] years = new Integer[m_iYearMax - m_iYearMin + 1];
                    for(int i = m_iYearMin; i <= m_iYearMax; i++)
                        years[i - m_iYearMin] = i;
                    
                    GenericOptionList yearOptionList = new GenericOptionList(getContext(), years, m_iThemeID);
                    yearOptionList.setDefaultIndex(m_iYear - m_iYearMin);
                    yearOptionList.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            GenericOptionList monthOptionList = (GenericOptionList)dialog;
                            
                            if (monthOptionList.m_bCanceled == false)
                            {
                                m_iYear = (Integer)monthOptionList.m_oResult;
                                onChangeDate();
                            }
                        }
                    });
                    
                    yearOptionList.show();
                }
            }
        });
        
        // In tablet mode the month label takes weight 1, so it expands to use spare header width.
        if (DejaLink.isTabletMode(getContext()))
        {
            ((LinearLayout.LayoutParams)cTextMonth.getLayoutParams()).weight = 1.0f;
        }
        
        cLinearLeft.setBackgroundResource(android.R.drawable.list_selector_background);
        cLinearRight.setBackgroundResource(android.R.drawable.list_selector_background);
        // Setting the day to 1 before stepping back keeps the current day of the month from
        // rolling the date into another month. Calendar.add handles the year change, so January of
        // Y becomes December of Y-1.
        cLinearLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Calendar cTime = Calendar.getInstance();
                cTime.set(Calendar.YEAR, m_iYear);
                cTime.set(Calendar.MONTH, m_iMonth);
                cTime.set(Calendar.DAY_OF_MONTH, 1);
                cTime.add(Calendar.MONTH, -1);
                
                m_iYear = cTime.get(Calendar.YEAR);
                m_iMonth = cTime.get(Calendar.MONTH);
                
                onChangeDate();
            }
            
        });
        // Same approach as the left arrow, moving forward; December of Y becomes January of Y+1.
        cLinearRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Calendar cTime = Calendar.getInstance();
                cTime.set(Calendar.YEAR, m_iYear);
                cTime.set(Calendar.MONTH, m_iMonth);
                cTime.set(Calendar.DAY_OF_MONTH, 1);
                cTime.add(Calendar.MONTH, 1);
                
                m_iYear = cTime.get(Calendar.YEAR);
                m_iMonth = cTime.get(Calendar.MONTH);
                
                onChangeDate();
            }
            
        });
        
        // Fills in the header labels and grid for the starting month once the click handlers are
        // in place.
        onChangeDate();
    }
    
    /**
     * Builds a fresh MonthInfo for the displayed month each time. The highlight is cleared with
     * day 0 whenever the selected date falls outside that month, so a previous highlight does not
     * carry over.
     */
    protected void onChangeDate()
    {
        TextView cTextMonth = (TextView)findViewById(R.id.TextViewMonth);
        TextView cTextYear = (TextView)findViewById(R.id.TextViewYear);
        
        cTextMonth.setText(m_cMonthsOfYear[m_iMonth].m_sName);
        cTextYear.setText(Integer.toString(m_iYear));
        
        m_cMonthInfo = new MonthView.MonthInfo(m_iYear, m_iMonth, m_iFirstDayOfWeek);
        m_cMonthView.setMonthInfo(m_cMonthInfo);
        
        if (m_cMonthInfo.m_iMonth == m_iSelectedMonth && m_cMonthInfo.m_iYear == m_iSelectedYear)
            m_cMonthView.setSelectedDay(m_iSelectedDay);
        else
            m_cMonthView.setSelectedDay(0);
        
        m_cMonthView.refresh();
    }
    
    protected void addArrowView(LinearLayout cLinearLayout, int iDirection)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        
        // Each arrow is a 28 dp square, centred in its container.
        LinearLayout.LayoutParams cLayoutParams = new LinearLayout.LayoutParams((int)(28 * metrics.density), (int)(28 * metrics.density));
        cLayoutParams.gravity = Gravity.CENTER;
        
        // The newer interface uses image resources; the older one uses an ArrowView told which way
        // to point.
        if (App.useInterfaceV4OrHigher(getContext()) == true)
        {
            ImageView cImageView = new ImageView(getContext());
            if (iDirection == 0)
                cImageView.setImageResource(R.drawable.previous_black);
            else
                cImageView.setImageResource(R.drawable.next_black);
            
            cLinearLayout.addView(cImageView, cLayoutParams);
        }
        else
        {
            ArrowView cArrowView = new ArrowView(getContext());
            cArrowView.m_iDirection = iDirection;
            cArrowView.setLayoutParams(cLayoutParams);
            
            cLinearLayout.addView(cArrowView);
        }
    }
    
    public void setOnDateSelectedListener(OnDateSelectedListener cListener)
    {
        m_cOnDateSelectedListener = cListener;
    }
    
    /**
     * Keeps whatever no-due-date setting is already stored.
     */
    public void initialize(int iYear, int iMonth, int iDay)
    {
        initialize(iYear, iMonth, iDay, m_bShowNoDueDate);
    }
    
    /**
     * Call before show: onCreate keeps this month only when the year is nonzero, and it reads the
     * no-due-date flag only while building the view. An existing selection is left alone, so
     * setSelectedDate can be called before or after this.
     */
    public void initialize(int iYear, int iMonth, int iDay, boolean bShowNoDueDate)
    {
        m_iYear  = iYear;
        m_iMonth = iMonth;
        m_iDay   = iDay;
        
        m_bShowNoDueDate = bShowNoDueDate;
        
        // If the selected date wasn't already set, set it here.
        if (m_iSelectedYear == 0)
            setSelectedDate(iYear, iMonth, iDay);
    }
    
    /**
     * Delegates to onChangeDate, which rebuilds the header and grid from the current fields.
     */
    protected void loadMonth()
    {
        onChangeDate();
    }
    
    /**
     * Nonzero bounds survive onCreate; the older year list may still widen them around the
     * displayed year.
     */
    public void setYearRange(int iYearMin, int iYearMax)
    {
        m_iYearMin = iYearMin;
        m_iYearMax = iYearMax;
    }
    
    /**
     * Landscape screens get 80% of the width and height; portrait screens get 90% of the width and
     * 70% of the height. For example, a 1080 x 1920 portrait screen gives 972 x 1344.
     */
    protected void calculateWindowDimensions()
    {
        DisplayMetrics       metrics         = new DisplayMetrics();
        WindowManager        windowManager   = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        int                  iScreenWidth    = windowManager.getDefaultDisplay().getWidth();
        int                  iScreenHeight   = windowManager.getDefaultDisplay().getHeight();
        int                  iWindowWidth    = 0;
        int                  iWindowHeight   = 0;
        int                  iTextSize       = 0;

        windowManager.getDefaultDisplay().getMetrics(metrics);

        // 15 sp converted to pixels with the font scale.
        iTextSize = (int)(15 * metrics.scaledDensity);

        if (iScreenWidth > iScreenHeight)
        {
            iWindowWidth  = (int)(iScreenWidth  * 0.80); // 80%
            iWindowHeight = (int)(iScreenHeight * 0.80);
        }
        else
        {
            iWindowWidth  = (int)(iScreenWidth  * 0.90); // 90%
            iWindowHeight = (int)(iScreenHeight * 0.70);
        }
        
        m_iWindowWidth = iWindowWidth;
        m_iWindowHeight = iWindowHeight;
        
        m_iTextSize       = iTextSize;
        // Fixed dp heights converted to pixels, which initializeMonth subtracts from the window
        // height.
        m_iMonthTitleHeight = (int)(40 * metrics.density);
        m_iMonthMarginWidth = (int)(25 * metrics.density);
        m_iMonthMarginHeight = (int)(28 * metrics.density);
        m_iMonthBottomButtonHeight = (int)(45 * metrics.density);
         
        // The newer interface uses no month margins, so all of that space goes to the grid.
        if (App.useInterfaceV4OrHigher(getContext()) == true)
        {
            m_iMonthMarginWidth = 0;
            m_iMonthMarginHeight = 0;
        }
    }
    
    /**
     * Before onCreate there is no MonthInfo yet, so only the fields are stored and onCreate and
     * onChangeDate apply the highlight later. Afterwards the highlight is set, or cleared with 0,
     * depending on whether the displayed month matches.
     */
    public void setSelectedDate(int iYear, int iMonth, int iDay)
    {
        m_iSelectedYear  = iYear;
        m_iSelectedMonth = iMonth;
        m_iSelectedDay   = iDay;
        
        if (m_cMonthInfo != null)
        {
            if (m_cMonthInfo.m_iMonth == m_iSelectedMonth && m_cMonthInfo.m_iYear == m_iSelectedYear)
                m_cMonthView.setSelectedDay(m_iSelectedDay);
            else
                m_cMonthView.setSelectedDay(0);
        }
    }
    
    /**
     * The first press moves the view to today's month. A press while that month is already showing
     * reports today's date and closes the dialog.
     */
    private void onToday()
    {
        Calendar cNow = Calendar.getInstance();
        
        // If we aren't on today's month and year advance to show it.
        if (m_iYear != cNow.get(Calendar.YEAR) || m_iMonth != cNow.get(Calendar.MONTH))
        {
            m_iYear = cNow.get(Calendar.YEAR);
            m_iMonth = cNow.get(Calendar.MONTH);
            onChangeDate();
        }
        else // It must be today.  Report it.
        {
            if (m_cOnDateSelectedListener != null)
                m_cOnDateSelectedListener.onDateSelected(cNow.get(Calendar.YEAR), cNow.get(Calendar.MONTH), cNow.get(Calendar.DAY_OF_MONTH));
            
            dismiss();
        }
    }
    
    /**
     * Closes without calling the listener, so the caller is told of no date.
     */
    private void onOK()
    {
        dismiss();
    }
    
    /**
     * Year -1 is the sentinel the listener receives for no due date.
     */
    private void onNoDueDate()
    {
        if (m_cOnDateSelectedListener != null)
            m_cOnDateSelectedListener.onDateSelected(-1, 0, 0);
        
        dismiss();
    }

    /**
     * Months are zero-based as in Calendar; a year of -1 means no due date was chosen.
     */
    public interface OnDateSelectedListener
    {
        void onDateSelected(int iYear, int iMonth, int iDay);
    }
}

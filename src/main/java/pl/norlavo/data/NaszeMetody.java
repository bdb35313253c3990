/*
 * Static helpers shared across the app. InitUtils stores the application context and debug flag,
 * which the toast, string-resource and logging helpers then read, so it must run before them.
 * WyliczDlugosci fills the static screen-size fields from an Activity's display metrics. Other
 * methods format the current user's penalty points and photos, turn DanePolaczenia's brand, model
 * and body lists into string arrays, count days to a date, round numbers and report the default
 * locale.
 */
package pl.norlavo.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import pl.norlavo.carpatrol.R;

public class NaszeMetody
{
	public static final String LOG_TAG = "CarPatrol";
	/**
	 * Gates PrintDebug output; set by InitUtils.
	 */
	public static boolean IsDebug = false;
	/**
	 * Null until InitUtils runs; every toast and getString call in this class goes through it.
	 */
	public static Context AppContext = null;

	/**
	 * These pixel sizes stay 0 until WyliczDlugosci is called.
	 */
	public static int widthScreen = 0;	
	public static int heightScreen = 0;
	public static int marginesGornyLogo = 0;
	
	public static String numerPolicja = "112";

	public static void InitUtils(Context appContext, boolean isDebug)
	{
		AppContext = appContext;
		IsDebug = isDebug;
	}

	public static void PrintDebug(String s)
	{
		if (IsDebug)
			{
				Log.d(LOG_TAG, s);
			}
	}

	/** Pokaz komunikat. **/
	public static void ShowMessage(String msg)
	{		
		Toast.makeText(AppContext, msg, Toast.LENGTH_LONG).show();
	}
	
	/** Pokaz komunikat. **/
	public static void ShowMessage(int resId)
	{
		Toast.makeText(AppContext, resId, Toast.LENGTH_LONG).show();
	}
	
	/** Pokaz komunikat. **/
	public static void ShowMessageBlad(String msg)
	{			
		// A host-lookup failure is shown as the localized network error text instead of the raw
		// exception message; any other message is shown as is.
		if (msg.contains("Unable to resolve host"))
		{
			String komunikat = AppContext.getString(R.string.blad_neta);
			Toast.makeText(AppContext, komunikat, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(AppContext, msg, Toast.LENGTH_LONG).show();
	}

    /** Obsluga bledow logowanie **/
    public static final void HandleException(Exception e)
    {
    	// Only a non-empty message is logged, because Log.e is given the message itself as its
    	// text.
    	if ((e != null) && (NaszeMetody.NotEmpty(e.getMessage())))
    	{
    	    Log.e(LOG_TAG, e.getMessage());
    	}    	
    	e.printStackTrace();
    }
	
    public static boolean NotEmpty(String s)
    {
        return ((s != null) && (s.length() > 0));
    }
    
    /**
     * Returns the part after the last '/', e.g. "a/b/c.jpg" gives "c.jpg". With no slash,
     * lastIndexOf gives -1, so the whole string is returned. Null or empty input gives "".
     */
    public static String wytnijAdresZdjecia (String s)
    {
    	String wynik = "";
    	if (NotEmpty(s))
    	{
    		 int lastIndex = s.lastIndexOf('/');
    	     wynik = s.substring(lastIndex + 1);
    	}
        return wynik;
    }

    /**
     * List counterpart of NotEmpty(String): false for null or for size 0.
     */
    public static <T> boolean NotEmpty(List<T> list)
    {
        return ((list != null) && (list.size() > 0));
    }
    
    /**
     * Reads the points from DanePolaczenia.uzytkownik and appends the localized points suffix;
     * null points are shown as 0.
     */
    public static String wyliczPunktyKarne()
    {
    	String wynik = "";
    	if (DanePolaczenia.uzytkownik.punktyKarne != null)
    	{
    		wynik = DanePolaczenia.uzytkownik.punktyKarne + " " + AppContext.getString(R.string.pkt);
    	}
    	else    	{
    		wynik = "0 " + AppContext.getString(R.string.pkt);
    	}
    	
    	return wynik;
    }
    
	/** Pokaz komunikat. **/
	public static void ShowMessage(String msg, int gravity)
	{
		Toast t = Toast.makeText(AppContext, msg, Toast.LENGTH_LONG);
		t.setGravity(gravity, 0, 0);
		t.show();
	}
	
	/** Pokaz komunikat. **/
	public static void ShowMessage(int resId, int gravity)
	{
		Toast t = Toast.makeText(AppContext, resId, Toast.LENGTH_LONG);
		t.setGravity(gravity, 0, 0);
		t.show();
	}
	
	/**
	 * Scales by 10^places, rounds with Math.round (halves go up) and scales back. E.g.
	 * round(1.2345, 2): factor 100, 123.45 becomes 123, result 1.23. Negative places throw.
	 */
	public static double round(double value, int places)
	{
	    if (places < 0) throw new IllegalArgumentException();
	 
	    long factor = (long) Math.pow(10, places);
	    value = value * factor;
	    long tmp = Math.round(value);
	    return (double) tmp / factor;
	}
	
	/**
	 * Slot 1 maps to photoUrl and slots 2 to 5 map to zdj2..zdj5; any other number gives "". A
	 * slot whose field is null returns null.
	 */
	public static String zwrocZdjecie(int ktore)
	{
		String wynik = "";
		if (ktore == 1)
			wynik = DanePolaczenia.uzytkownik.photoUrl;
		else
			if (ktore == 2)
				wynik = DanePolaczenia.uzytkownik.zdj2;
			else
				if (ktore == 3)
					wynik = DanePolaczenia.uzytkownik.zdj3;
				else
					if (ktore == 4)
						wynik = DanePolaczenia.uzytkownik.zdj4;
					else
						if (ktore == 5)
							wynik = DanePolaczenia.uzytkownik.zdj5;
		
		return wynik;
	}

	/**
	 * Pixel height of 200dp, set by WyliczDlugosci.
	 */
	public static int height200Screen = 0;
	public static void WyliczDlugosci(Activity act)
	{ 
		float dp = 200;
		// Converts 200dp to pixels using the display density, e.g. density 2.0 gives 400.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, act.getResources().getDisplayMetrics());		
		height200Screen = Math.round(px);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        widthScreen = displaymetrics.widthPixels;
        heightScreen = displaymetrics.heightPixels;
        
        // The top logo margin is 16% of screen height, e.g. 1920 px gives 307.2, rounded to 307.
        double marginesGorny = 0.16 * heightScreen;
        marginesGornyLogo = (int) Math.round(marginesGorny); 
        
	}
	
	/**
	 * Builds a UUID string from two hash codes, one from the Build-field length digits and one
	 * from the serial or its fallback, so the same device values always give the same ID.
	 */
	public static String getUniquePsuedoID() 
	{
	    // Pseudo identifier built from the lengths of the device's Build fields
	    String m_szDevIDShort = "35" + 
	            (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + 
	            (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + 
	            (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + 
	            (Build.PRODUCT.length() % 10);

	    // Build.SERIAL is read by reflection; when unavailable a fixed value is used
	    String serial = null;
	    try 
	    {
	        serial = android.os.Build.class.getField("SERIAL").get(null).toString();

	        // Returns here when the reflective read succeeds; the return after the catch only runs
	        // with the fallback serial.
	        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
	    } 
	    catch (Exception e) 
	    {
	        serial = "serial";
	    }

	    // Combine the values into a UUID
	    return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
	}	

	/**
	 * Copies each brand name from DanePolaczenia.listaMarek into an array, keeping list order; the
	 * model and body methods below work the same way on their own lists.
	 */
	public static String[] listaMarekString ()
	{
		List<String> listaMarek = new ArrayList<String>();
		
		for (Marka item : DanePolaczenia.listaMarek)
		{
			listaMarek.add(item.marka);
		}
	
	    // toArray fills this presized array when it fits, so the result length equals the list
	    // size.
	    String[] stockArr = new String[listaMarek.size()];
	    stockArr = listaMarek.toArray(stockArr);
	    
	    return stockArr;
	}
	
	public static String[] listaModeliString ()
	{
		List<String> listaModeli = new ArrayList<String>();
		
		for (Model item : DanePolaczenia.listaModeli)
		{
			listaModeli.add(item.model);
		}
	
	    String[] stockArr = new String[listaModeli.size()];
	    stockArr = listaModeli.toArray(stockArr);
	    
	    return stockArr;
	}
	
	public static String[] listaNadwoziaString ()
	{
		List<String> listaNadwozie = new ArrayList<String>();
		
		for (Nadwozie item : DanePolaczenia.listaNadwozia)
		{
			listaNadwozie.add(item.nadwozie);
		}
	
	    String[] stockArr = new String[listaNadwozie.size()];
	    stockArr = listaNadwozie.toArray(stockArr);
	    
	    return stockArr;
	}	
	
	@SuppressLint("SimpleDateFormat") 
	public static String wyliczRozniceDat(String data2)
	{
		String wynik = "";
		
		// Dates are compared as day, month, year, so data2 must hold its numbers in that order,
		// with any separators.
		final String OLD_FORMAT = "dd MM yyyy";

		SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT);

		// Every non-digit becomes a space, so input such as dd.MM.yyyy or dd-MM-yyyy matches the
		// pattern.
		String inputString1 = data2.replaceAll("\\D", " ");
		
		// Formatting today and parsing it back through the same pattern drops the time of day,
		// leaving today's midnight.
		String inputString2 = sdf.format(new Date());

		long diffDays = 0;
		
		try
		{
		    Date date1 = sdf.parse(inputString2);
		    Date date2 = sdf.parse(inputString1);
		    long diff = date2.getTime() - date1.getTime();
		    // Positive when data2 is in the future. Rounded to whole days, as a daylight saving
		    // change between the two midnights leaves an hour more or less.
		    diffDays = Math.round((double) diff / TimeUnit.DAYS.toMillis(1));
		}
		catch (ParseException e)
		{
		    // On a parse failure diffDays stays 0, so the result reads as 0 days.
		    e.printStackTrace();
		}

		
		// The result is the signed day count followed by the localized word for days.
		wynik = String.valueOf(diffDays) + " " + AppContext.getString(R.string.dni);
		
		return wynik;
	}
	
	public static String zwrocJezyk()
	{
		// Returns the full locale string, with language plus any country part; czyJezykPolski
		// checks only the language code.
		return Locale.getDefault().toString();
	}

	public static boolean czyJezykPolski()
	{		
		return Locale.getDefault().getLanguage().equals("pl");
	}
}

package com.velronia.commons.util;
import com.velronia.commons.callbacks.ByteCountListener;
import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import unnamed.StringDecoder;

public class CommonUtil {
	
	private static final String EMPTY       = "";
	private static final int    NONE        = -1;
	public static final int     ONE         = 1;
	public static final int     TWO         = 2;
	private static String       cachedValue 			= null;
    public static final String LINE_SEPARATOR = System.getProperty(StringDecoder.xorDecode(""));
    public static final String CRLF = "";
    public static final long MILLIS_PER_HOUR = 3600000L;
    public static final long BYTES_PER_KB = 1024L;
    public static final long BYTES_PER_MB = 1048576L;
    public static final String DEFAULT_CHARSET;
    public static  final String SEPARATOR_DEFAULT_CHARSET;
    public static int counter;
    
    
    /**
     * Deletes directory recursively.
     * @param f				Directory.
     * @return True if directory is deleted successfully.
     */
    public static boolean deleteRecursively(File f) 
    {
    		if ( ! f.exists() )
    				return (false);
		if ( f.isDirectory() ) 
		{	    
			String[] children = null;
			children = f.list();
			if ( children == null )
					return false;
			for (int i=0; i<children.length; i++) 
			{
				if (!deleteRecursively(new File (f, children[i])) )
					return false;
			}
		}

    	return( f.delete() );
    }
    
    
    
    /**
     * Verifies data integrity.
     * @param x			A string that contains data concatenated with checksum.
     * @return 			True if data integrity is verified.
     */
    public static boolean verifyChecksum (String x)
    {
    		if ( x == null || x.length() < 10 )
    				return (false) ;
    		try
    		{
    	    		int    y;
    	    		y = Integer.parseInt(x.substring(0, 2));
    				String x1 = x.substring(2, y+2);
    				String x2 = x.substring(y+2);
    	    	    return x2.equals(mixKey(x1, StringDecoder.xorDecode("")));
    		}
    		catch(Exception e)
    		{
    				return (false);
    		}		
    }
    
    
    /**
     * Returns media playing duration.
     * @param theMillis		Duration in milliseconds.
     * @return 				Media duration.
     */
    public static String formatDuration2 (long theMillis)
    {
    		StringBuffer x=new StringBuffer(32);
    		int hours = (int) (theMillis / MILLIS_PER_HOUR);
    		int minutes = (int) ((theMillis - hours * MILLIS_PER_HOUR) / 60000);
    		int seconds = (int) ((theMillis - hours * MILLIS_PER_HOUR - minutes * 60000) / 1000);
    		int millis = (int) (theMillis - hours * MILLIS_PER_HOUR - minutes * 60000 - seconds * 1000);
    		if ( hours > 0 )
    		{
    			if ( hours > 24 )
    			{
    				int days = hours / 24;
    				hours = hours - days * 24;
    				x.append(days).append(StringDecoder.xorDecode(""));
    			}
    			x.append(zeroPadLong((long)hours, 2)).append(StringDecoder.xorDecode(""));
    		}
    		x.append(zeroPadLong((long)minutes, 2)).append(StringDecoder.xorDecode("")).append(zeroPadLong((long)seconds, 2)).append(StringDecoder.xorDecode(""));
    		x.append(zeroPadLong((long)millis, 3));
    		return (x.toString());
    }
    
    
    
    /**
     * Pads data with random alphanumeric characters on both sides and encodes it.
     * @param x					Source string.
     * @param howMany			Number of characters to pad with on each side.
     * @return 					Encoded string.
     */
    public static String padAndEncode (String x, int howMany)
    {
    			char []save = new char[62];
    			int    aa = 0;
    			for ( char c='0' ; c <= 'z' ; c=(char)(c+1))
    			{
    				if (c < '0' ||(c >'9' && c <'A') || (c >'Z'&& c <'a'))
    						continue ;
    				save[aa++] = c ;
    			}
    			StringBuffer shu = new StringBuffer(x.length()+howMany*2);
    			int i = 0;
    			while ( i < howMany )
    			{
    					int    y=randomIntInRange(0,61);
    					shu.append(save[y]);
    					++i ;
    			}
    			shu.append(x);
    			i=0;
    			while ( i < howMany )
    			{
    					int    y=randomIntInRange(0,61);
    					shu.append(save[y]);
    					++i ;
    			}
    			return(mapCharPairs(shu.toString()));
    }
    
    
    /**
     * Converts text by way of htmlToText with its last flag off.
     * @param x				Source text.
     * @param keepUtf8		Passed on to htmlToText.
     * @return 				Converted text.
     */
    public static String encodeText (String x, boolean keepUtf8)
    {
    		return (htmlToText(x, keepUtf8, false));
    }
    
    public static void showMessage2 (Component whoCalledMe, String x)
    {
    		JOptionPane.showMessageDialog(whoCalledMe, x, StringDecoder.xorDecode(""), JOptionPane.ERROR_MESSAGE);
    }
    
    
    /**
     * Serializes an object.
     * @param compressed		True if serialized object should be compressed.
     * @param x					Object to be serialized.
     * @return 					Byte array.
     * @throws IOException		Thrown in case of I/O error.
     */
    public static byte[] serializeObject (boolean compressed, Object x) throws IOException
    {
        	OutputStream out = null;
        	ObjectOutputStream s = null;
        	ByteArrayOutputStream b = new ByteArrayOutputStream();
        	if ( compressed )
        	{
        		out = new GZIPOutputStream(b);
                s = new ObjectOutputStream(out);
        	}
        	else
        		s = new ObjectOutputStream(b);
            s.writeObject(x);
            s.flush();
            if ( compressed )
                ((GZIPOutputStream)out).finish();
            b.close() ;
            return(b.toByteArray());
    }
    
    /**
     * Generates random key. 
     * @return Eventual key.
     */
    public static String generateKey()
    {
              String x1=String.valueOf(randomIntInRange(10, 15));
              String x2=randomAlphanumeric2(Integer.parseInt(x1));
              String x3=mixKey(x2, StringDecoder.xorDecode(""));
              return(x1+x2+x3);
    }


    /**
     * Adds one month to the timestamp.
     * @param startTimeMillis		Timestamp in milliseconds since January 1, 1970.
     * 								If not positive, the current time is used.
     * @return 						Returns date next month in milliseconds.
     */
    public static long addOneMonth (long startTimeMillis)
    {
            Calendar calendar = GregorianCalendar.getInstance() ;
            if ( startTimeMillis > 0 )
                calendar.setTimeInMillis(startTimeMillis);
            calendar.add(GregorianCalendar.MONTH, 1);
            return (calendar.getTimeInMillis());
    }
    
    
    /**
     * Returns formatted date and time.
     * @param time			Time in milliseconds.
     * @return 				Formatted date and time.
     */
    public static String formatTimestamp3 (long time)
    {
            time += TimeZone.getDefault().getRawOffset();
            SimpleDateFormat d = new SimpleDateFormat(StringDecoder.xorDecode(""));
            return (d.format(new Date(time))+StringDecoder.xorDecode(""));
    }
    
    
    
    /**
     * Escapes all non alphanumeric characters.
     * @param x				Source string.
     * @param utf8All		If value is set to true, all characters below 128
     * 						are kept as they are.
     * @return 				Encoded string.
     */
    public static String escapeNonAlphanumeric (String x,  boolean utf8All)
    {
    		int aCh;
    		StringBuffer s=new StringBuffer(x.length());
    		for ( int i=0, len=x.length() ; i < len ; i += Character.charCount(aCh) ) 
    		{
    			aCh=x.codePointAt(i);
    			if ( (aCh >= 0x61 && aCh <= 0x7a) || (aCh >= 0x41 && aCh <= 0x5a) || (aCh >= 0x30 && aCh <=0x39) || aCh == 0x20 || aCh == 0x9 || aCh == 0xd || aCh == 0xa  || aCh == 0x27 || aCh== 0x22  )
    				s.append(x.charAt(i));
    			else if ( utf8All && aCh < 128 )
    				s.append(x.charAt(i));
    			else
    				s.append(StringDecoder.xorDecode("")).append(aCh).append(StringDecoder.xorDecode(""));
    		}
    		return(s.toString());    	
    }


    /**
     * Splits text into tokens and appends the tag after each token.
     * @param x        	Source text.
     * @param c			Delimiters.
     * @param tag		Tag.
     * @return 			Joined tokens.
     */
    public static String joinTokens (String x, String c, String tag)
    {
    		if ( x == null || c == null )
    				return (EMPTY) ;
             StringBuffer s=new StringBuffer(x.length());
             StringTokenizer st = new StringTokenizer(x, c);
             while ( st.hasMoreTokens())
                 s.append(st.nextToken()).append(tag);
             return(s.toString());
    }
    
    
    /**
     * Returns string contents of a file.
     * @param x			Path to a file.
     * @return 			String contents of a file.
     * @throws FileNotFoundException		Thrown if file is not found.
     * @throws IOException					Thrown in case of IO error.
     */
    public static String readFileToString (String x) throws FileNotFoundException, IOException
    {
    		return(readFileText(new File(x)));
    }

    
    /**
     * Ignores leading whitespace.
     * @param text				Source text.
     * @return 					Source text without leading whitespace.
     */
    public static String trimLeading (String text)
    {
    		if ( text == null )
    				return (null);
    		int i ;
    		for ( i = 0 ; i < text.length() && Character.isWhitespace(text.charAt(i)) ; ++i) {}
    		return(text.substring(i));
    }


    /** 
     * Returns the part of the string before the first occurrence of a character. 
     * @param x				Character to search for.
     * @param s				Source string.
     * @return 				A substring, or the whole string if the character is not found.
     */
    public static String substringBefore (char x, String s)
    {
    		if ( s == null )
    				return (null);
    		int y ;
    		if ( (y=s.indexOf(x)) == -1 )
    				return (s);
    		return s.substring(0, y);
    }
    
    
    /**
     * Compares server name with IP address.
     * @param h		Host name or IP address.
     * @param i		Host name or IP address.
     * @return 		True if server name and IP address are equal.
     */
    public static boolean sameHost(String h, String i) 
    {
        try 
        { 
            return ( InetAddress.getByName(h).equals(InetAddress.getByName(i)) ) ; 
        } 
        catch(UnknownHostException e) 
        { 
            return(false) ; 
        }
    }
    
    
    /**
     * Parses a floating-point number.
     * @param x				Floating-point number.
     * @param defaultVal	Default value.
     * @return 				Parsed value.
     */
    public static float parseFloatOr (String x, float defaultVal)
    {
    	if ( x == null )
    		return (0f) ; 	
    	try
    	{
    		return(Float.parseFloat(x.trim()));
    	}
    	catch (NumberFormatException e)
    	{
    		return (defaultVal) ;
    	}
    }

    /**
     * Removes whitespace from the string.
     * @param src				Source string.
     * @param collapse			If value is true, whitespace is removed instead of
     * 							being replaced by a single space.
     * @param ignoreLines 		If value true, line breaks are kept.
     * @return 					Returns string in which runs of whitespace are replaced.
     */
    public static String removeWhitespace (String src, boolean collapse, boolean ignoreLines)
    {
    	if ( src == null )
    		return (EMPTY) ;
    	src = src.trim() ;
        StringBuffer torep=new StringBuffer(src.length());
        boolean space = false;
        boolean collapsing = false;
        for ( int i=0 ; i < src.length() ; i++ ) 
        {
            char c = src.charAt(i);
            if ( c == ' ' || ( c == '\r' && ! ignoreLines ) || ( c == '\n' && ! ignoreLines ) || c == '\t')
            {
                if( !space ) 
                {
                    // A run of whitespace becomes one space unless it is removed
                    space = true;
                    if ( !collapse ) 
                        torep.append(' ');
                }
            } 
            else
            {
                space = false;
                torep.append(c);
            }
        }
        return(torep.toString());
    }
    
	
    
    /**
     * Reads bytes into array.
     * @param inStream				Input stream to read bytes from.
     * @param byteArr				Array to store read from the file bytes.
     * @return 						Either the total number of bytes read into the
     * 								buffer, or -1 if there is no more data, the array
     * 								is empty or an error occurs.
     */
    public static int readInto (InputStream inStream, byte[] byteArr)
    {
    	if ( byteArr == null || byteArr.length == 0 )
    		return (-1) ;
        BufferedInputStream in= new BufferedInputStream(inStream);
        try
        {
        	return (in.read(byteArr, 0, byteArr.length));
		} 
        catch (IOException ex)
        {
            LoggingFW.log(20000, EMPTY, StringDecoder.xorDecode("")+ex.getMessage());
        	return(-1) ;
		}
    }

    /**
     * Determines if a given string is a valid small integer.
     *
     * @param value Value to check
     * @return Return true if value is valid
     */
    public static boolean isSmallInteger(String value)
    {
        try
        {
            // If value is null false
            if (value == null) return (false);

            // If size is greater than 10, its greater than max integer
            if (value.length() > 10) return false;

            // Make sure all are digits
            char[] chars = value.toCharArray() ;
            for ( int i=0 ; i < chars.length ; i++)
            {
            	if ( i == 0 && chars[i] == '-' )
            		continue ;
            	else if ( ! Character.isDigit(chars[i]) ) 
            		return (false);
            }
            
            Integer.parseInt(value);
        }
        catch (NumberFormatException ex)
        {
            return(false);
        }
        return(true);
    }


    /**
     * Mixes key with source string.
     * @param x		Source string.
     * @param key	Key.
     * @return 		Mixed key.
     */
    public static String mixKey (String x, String key)
    {
    		if ( x.length() < key.length() )
    				x += key;
    		char []coded = key.toCharArray();
    		char []original = x.toCharArray();
    		int    s = 0;
    		for ( int i=0 ; i<x.length() ; i++)
    		{
    				s += x.charAt(i)*i;
    				if ( s > 90000 )
    					s = s % 90000;
    		}
    		int    []mix = new int[key.length()];
    		for ( int i=0 ; i < key.length() ; i++)
    				mix[i] = i;
    		for ( int i=0 ; i<key.length() ; i++)
    		{
    				int    another = (coded[i]* s / (i+2)) + ((s +(i*2))*original[i]);
    				mix[i] = (another / (i+1)) % 16;
    		}
            return( toHexString(mix));
    }
    
    
	/**
	 * Converts a map to a text string.
	 * @param theMap				Map to save.
	 * @param separator				Key-value separator.
	 * @param keysToBeSorted		Passed on to buildParamString.
	 * @return 						Returns map in text format.
	 */
	public static String mapToString (Map<?, ?> theMap, String separator, boolean keysToBeSorted)
	{
		return (buildParamString(theMap, separator, keysToBeSorted, null, false));
	}
	
	
	/** 
	 * Encodes byte array into base 64 format and replaces + with - and / with _ 
	 * so the resulting string can be used in urls, file names, etc.
	 * @param data	Source data.
	 * @return 		base 64 encoding of the byte array
	 */
	public static char[] encodeBase64Url (byte [] data) 
	{	
		char result[]= Base64Decoder.encodeBase64(data);
		for ( int i=0 ; i < result.length ; i++)
		{
			if ( result[i]== '+')
			{
				result[i] = '-';
			}
			else if ( result[i] == '/')
			{
				result[i] = '_';
			}
		}
		return (result);
	}



    /**
     * Copies files recursively from one folder to another.
     * @param fromDir		Source directory.
     * @param toDir			Target directory.
     * @param filter		Accepts or rejects files and directories
     * @param overwrite		If value is set to true, any existing files
     * 						will be overwritten.
     * @return 				Number of files copied.
     * @throws IOException	Thrown in case of I/O error.
     */
    public static int copyFilesRecursive (File fromDir, File toDir, java.io.FileFilter filter, boolean overwrite) throws IOException
    {
    	return(copyDirectory(fromDir, toDir, filter, overwrite, NONE, false));
    }
    
    
    /** 
     * Constructs millisecons since January 1, 1970, 00:00:00.0 GMT of the 
     * day that is the given number of days away from today. Time will be set
     * to 00:00:00 and complemented with the time zone offset if required. 
     * @param numDaysEarlier		Number of days to add.
     * @param highResolution		Whether to add the time zone offset.
     * @return 						Millisecons since January 1, 1970, 00:00:00.0 GMT.
     */
    public static long dayStartMillis (int numDaysEarlier, boolean highResolution)
    {
    		boolean hugeHelp = highResolution;
    		GregorianCalendar c = new GregorianCalendar();
    		c.add(GregorianCalendar.DAY_OF_MONTH, numDaysEarlier);
    		c.set(GregorianCalendar.HOUR_OF_DAY, 0);
    		c.set(GregorianCalendar.MINUTE, 0);
    		c.set(GregorianCalendar.SECOND, 0);
    		c.set(GregorianCalendar.MILLISECOND, 0);
    		long millis = c.getTimeInMillis();
    		if ( hugeHelp )
    		{
    			TimeZone zone = TimeZone.getDefault();
    			int millis2 = zone.getOffset(GregorianCalendar.getInstance(zone).getTimeInMillis());
    			millis += millis2 ;
    		}
    		return(millis);
    }
    
    
    /**
     * Generates a unique id. 
     * 
     * @return		Unique identifier.
     */
    public static String generateUniqueId()
    {
        String x=System.currentTimeMillis()+StringDecoder.xorDecode("")+randomAlphanumeric(10);
        long l=x.hashCode();
        l=l*19L;
        return(x+l);
    }
    
    
    /**
     * Changes mouse cursor.
     * @param whoAmI		Calling compoenent.
     * @param waiting		Whether to switch on or off wait cursor.
     */
    public static void setCursorAsync (Component whoAmI, boolean waiting)
    {
    		final Component component = whoAmI;
    		final boolean waiting2 = waiting;
    	    Runnable doSwingWork = new Runnable() 
    	    {
    	    		public void run() 
    	    		{
    	    				CommonUtil.setWaitCursor(component, waiting2);
    	    		}
    	    };
    	    new Thread(doSwingWork).start();
    }
    
    
    /**
     * Changes mouse cursor. 
     * @param whoAmI		Calling compoenent.
     * @param waiting		Whether to switch on or off wait cursor.
     */
    public static void setWaitCursor (Component whoAmI, boolean waiting)
    {
		if ( waiting )
		{
            Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
            whoAmI.setCursor(hourglassCursor);
		}
		else
		{
		    Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		    whoAmI.setCursor(normalCursor);
		}
    }

    /** 
     * Returns formatted date.
     * @param millis				Time in milliseconds.
     * @param includeTime			Use short or long format.
     * @return 						Formatted date.
     */
    public static String formatDate (long millis, boolean includeTime)
    {
    		try
    		{
    			SimpleDateFormat sdf=new SimpleDateFormat(includeTime?StringDecoder.xorDecode(""):StringDecoder.xorDecode(""));
    			return (sdf.format(new Date(millis))) ;
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    			return ("");
    		}
    }
    
    /**
     * Opens a "choose file" dialog box. If parameter <code> filterExtension </code>
     * is null or empty, no file filters will be added.
     * @param aParent			Parent frame.
     * @param initialFolder		Initial folder to start with.
     * @param filterExtension	File filter spec.
     * @param openMode			If value is true, an open dialog is set up, else a save dialog.
     * @param desiredMode		Desired file selection mode.
     * @return					Selected File.
     */
    public static File chooseFile(Component aParent, String initialFolder, String filterExtension, boolean openMode, int desiredMode) 
    {
    	if ( filterExtension == null || filterExtension.trim().length() == 0 )
    			return (chooseFileWithFilters(aParent, initialFolder, (String[]) null, openMode, desiredMode));
    	else
    			return (chooseFileWithFilters(aParent, initialFolder, new String[]{filterExtension}, openMode, desiredMode));
    }

    /**
     * Prompt user to enter a password.
     * @param whoCalledMe the Component from which the application determines the Frame or dialog to use as the parent for the JDialog
     * @param whatPrompt String to display as the prompt
     * @param dialogTitle String to use as the title
     * @return Return the password or null if user cancels
     */
    public static String promptPassword (Component whoCalledMe, String whatPrompt, String dialogTitle) 
    {
        JLabel prompt = new JLabel(whatPrompt);
        final JPasswordField pass = new JPasswordField();
        Object[] array = { prompt, pass };
        JOptionPane optionPane = new JOptionPane(array, JOptionPane.QUESTION_MESSAGE,JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = optionPane.createDialog(whoCalledMe, dialogTitle);
        dialog.addComponentListener(new ComponentAdapter() { public void componentShown(ComponentEvent ce) {SwingUtilities.invokeLater(new Runnable() { public void run() { pass.requestFocusInWindow();} });}} );
        dialog.setVisible(true);
        // Closing the dialog leaves no Integer value
        Object value = optionPane.getValue();
        int result = value instanceof Integer ? ((Integer) value).intValue() : JOptionPane.CLOSED_OPTION;
        dialog.dispose() ;
        dialog = null ;
        if ( result == 0)
        {
            char p[] = pass.getPassword();
            return(new String(p));
        }
        return (null) ;
    }

    
    /**
	 * Removes leading zeros and then converts string to floating point number.
	 * @param x		A number that can contain leading zeroes.
	 * @return 		A number.
	 */
	public static float parseFloatStripZeros (String x)
	{
		if ( x == null )
			return (0f) ;
		char []a = x.trim().toCharArray();
		int i ;
		for ( i=0 ; i < a.length && a[i] == '0'; i++) {}
		if ( i == a.length )
			return (0f) ;
		return(Float.parseFloat(x.substring(i, x.length())));
	}


    /**
     * Reads bytes from the input stream.
     * @param x			Input stream.
     * @return 			Text contents of the stream.
     */
    public static String readStream (InputStream x)
    {
    	return(readStreamToString2(x, -1L));
    }



    /**
     * Copies bytes from file to stream.
     * @param aFile        Input file.
     * @param outStream    Output stream.
     * @return            Number of bytes copied.
     * @throws IOException        Thrown in case of I/O error.
     */
    public static long copyFileTo(File aFile, OutputStream outStream) throws IOException
    {
        return(copyFileWithProgress(aFile, outStream, (ByteCountListener) null));
    }


    /**
     * Copies files recursively from one folder to another. The filter can be
     * based on file extension or anything else.
     * @param fromDir                Source directory.
     * @param toDir                    Target directory.
     * @param desiredFilter            Desired filter (Typically file filter).
     * @param overwrite                If value is set to true, any existing files
     *                                will be overwritten.
     * @return                        Number of files copied.
     * @throws IOException            Thrown in case of I/O error.
     */
    public static int copyFilesFiltered(File fromDir, File toDir, java.io.FileFilter desiredFilter, boolean overwrite) throws IOException
    {
        return(copyDirectory(fromDir, toDir, desiredFilter, overwrite, NONE));
    }


    /**
     * Validates URL.
     * @param x				The URL text to be validated.
     * @return     			Whether URL address is valid.
     */
    public static boolean isValidUrl(String x)
    {
    		try
    		{
    			new URL(x);
    			return(true);
    		}
    		catch(MalformedURLException e)
    		{
    			return(false);
    		}
    }

    
    /**
     * Replaces placeholders with their equivalent values. A placeholder is a key
     * of table "y" enclosed on both sides by the wrapper "w".
     * @param x			Source text.
     * @param y			Placeholders.
     * @param w			Wrapper for placeholder substitution.
     * @return 			Expanded value.
     */
    public static String expandPlaceholders (String x, Hashtable<String, String> y, String w)
    {
    		int i1, i2 ;
    		if ( (i1=x.indexOf(w)) == -1 )
    				return (x);
    		if ( (i2=x.indexOf(w, i1+w.length())) == -1 )
    				return (x);
    		String queryKey = x.substring(i1+w.length(), i2);
    		String val ;
    		if ( (val=y.get(queryKey)) == null )
    				return (x);
    		String x2 = replaceAll3(x, w+queryKey+w, val);
    		return (expandPlaceholders(x2, y, w));
    }
    
    
    /**
     * Opens a file chooser dialog with the given file filters.
     * @param aParent			This is passed on to Swing picker
     * @param initialFolder		The initial folder to start with
     * @param filterExtension	One or more filters, each holding an extension and a description
     * @param openMode			Whether to open or save
     * @param desiredMode		Single File or Single Directory etc.
     * @return					Returns the selected file
     */
    public static File chooseFileWithFilters (Component aParent, String initialFolder, String filterExtension[], boolean openMode, int desiredMode) 
    {
	    int returnVal;        
	    JFileChooser aFileChooser=new JFileChooser();;
	    if ( openMode )
	    {
		    aFileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		    aFileChooser.setDialogTitle(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")));
	    }
	    else
	    {
		    aFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		    aFileChooser.setDialogTitle(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")));
	    }
	    switch ( desiredMode )
	    {
	    		case 1 :
			    		aFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    				break ;
	    		case 2 :
			    		aFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    				break ;
	    		case 3 :
			    		aFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	    				break ;
	    }
	    if ( filterExtension != null )
	    {
		    for ( int i = 0 ; i < filterExtension.length ; i++)
		    {
		        final StringTokenizer st = new StringTokenizer(filterExtension[i], "");
		        final String  x1 = st.nextToken();
		        final String y1 = st.nextToken();	    	
			    aFileChooser.setFileFilter(new FileFilter() 
			    {
			        private String extension = x1;
			        private String description = y1;
			   		public String getDescription() 
			        {
			            return(description);
			        }
			        public boolean accept(File f) 
			        {
			            if (f.isDirectory()) 
			            	return(true);
			            else 
			            	return f.getName().endsWith(extension);
			        }
			    });
		    }
	    }
	    if ( initialFolder == null || initialFolder.trim().length() == 0 )
	    {
	    		if ( cachedValue != null ) 
	    			initialFolder = cachedValue ;
	    		else
	    			initialFolder = System.getProperty(StringDecoder.xorDecode(""));
	    }
	    if ( initialFolder != null && initialFolder.trim().length() > 0 )
	    {
	    	aFileChooser.setCurrentDirectory(new File(initialFolder));
	    }
	    returnVal = aFileChooser.showOpenDialog(aParent);
	    if ( returnVal == JFileChooser.APPROVE_OPTION) 
	    {
	    		cachedValue = aFileChooser.getSelectedFile().getPath();
	    		return(aFileChooser.getSelectedFile());
	    }
	    else
	    	return (null);
    }



    /**
     * Transfers bytes from the given input stream to the given output stream.
     * @param fromInStream	Input stream to read from.
     * @param toOutStream	Stream to write to.
     * @return 				Number of bytes transferred.
     * @throws IOException	Thrown in case of I/O error.
     */
    public static long copyStream (InputStream fromInStream, OutputStream toOutStream) throws IOException
    {
    		return (copyStreamWithTag(fromInStream, toOutStream, null));
    }
    
    
    /**
     * Joins a list of strings into a string. The order of concatenated strings is
     * determined by list's iterator.
     * @param list				The list to join.
     * @return 					One instance of a string containing all list members.
     */
    public static String joinList (List<?> list)
    {
    		return (join(list, StringDecoder.xorDecode("")));
    }
    
    
    /**
     * Writes byte array into a file.
     * @param theFile		Output file.
     * @param bytes			Bytes to write.
     * @return 				Return true if the file is saved successfully.
     */
    public static boolean writeBytes (File theFile, byte bytes[])
    {
    		return(writeBytes(theFile, bytes, false));
    }

    /** 
     * Reverses the string and shifts each character from '1' to 'z' up by one.
     * The character '\u00d0' becomes '1'; other characters are kept.
     * @param x      		Source string.
     * @return              Shifted  string.
     */
	public static String reverseShift2 (String x)
    {
    		StringBuffer sb = new StringBuffer();
    		char  ch ;
    		for ( int q=x.length()-1 ; q >= 0 ; q--)
    		{
    				if ( x.charAt(q) == '\u00d0' )
    					sb.append('1');
    				else if ( x.charAt(q) >= '0' && x.charAt(q) <= 'z' && x.charAt(q) != '0' )
    				{
    					ch = (char)(x.charAt(q) + 1);
    					sb.append(ch);
    				}
    				else
    					sb.append(x.charAt(q));
    		}
            return(sb.toString());
    }




    /**
     * Save a table into text. 
     * @param aTable            Table to save.
     * @param encodeKeys        Keys whose values should be masked.
     * @return                    Text form of the table.
     */
    public static String serializeMap(Map<?, ?> aTable, Set<String> encodeKeys)
    {
        StringBuffer x = new StringBuffer();
        String keyName;
        for ( Iterator<?> i=aTable.keySet().iterator() ; i.hasNext() ;)
        {
            keyName = (String) i.next().toString();
            Object attrValue = aTable.get(keyName);
            if ( encodeKeys != null && encodeKeys.contains(keyName) )
            {
                if ( attrValue == null )
                		x.append(EMPTY).append(keyName.toString()).append(StringDecoder.xorDecode("")).append(StringDecoder.xorDecode("")).append("\r\n");
                else if ( attrValue instanceof byte[] )
                {
                	String zzz = new String((byte[]) attrValue, StandardCharsets.UTF_8);
                    x.append(EMPTY).append(keyName.toString()).append(StringDecoder.xorDecode("")).append(padRight(EMPTY, zzz.toString().length(), 'X')).append(StringDecoder.xorDecode("")).append(zzz.toString().length()).append(StringDecoder.xorDecode(""));
                }
                else
                    x.append(EMPTY).append(keyName.toString()).append(StringDecoder.xorDecode("")).append(padRight(EMPTY, attrValue.toString().length(), 'X')).append(StringDecoder.xorDecode("")).append(attrValue.toString().length()).append(StringDecoder.xorDecode(""));
            }
            else
            {
            		if ( attrValue instanceof byte[] )
            		{
                    	String zzz = new String((byte[]) attrValue, StandardCharsets.UTF_8);
                        x.append(EMPTY).append(keyName.toString()).append(StringDecoder.xorDecode("")).append(zzz.toString()).append(StringDecoder.xorDecode(""));
                    }
                    else
                            x.append(EMPTY).append(keyName.toString()).append(StringDecoder.xorDecode("")).append(attrValue.toString()).append(StringDecoder.xorDecode(""));
            }
        }
        return (x.toString());
    }


    /**
     * Calculates free memory (approximately) in megabytes.
     * @return 			Free memory in megabytes.
     */
    public static String freeMemoryMb()
    {
            return(String.valueOf(Runtime.getRuntime().freeMemory()/(BYTES_PER_KB*1000))+StringDecoder.xorDecode(""));
    }
    
    
    /**
     * Wrapper on top of splitBySpace() that returns the chunks as an array.
     * @param src				Source string.
     * @return 					Split strings.
     */
    public static String[] splitLines (String src)
    {
    		String []x = new String[0] ;
    		return(splitBySpace(src).toArray(x));
    }
    
    
    /**
     * Joins lines from the string.
     * @param x			Source text.
     * @param t			Tag.
     * @return 			Joined lines.
     */
    public static String joinLines (String x, String t)
    {
    		if ( x == null || x.length() == 0 )
					return (EMPTY) ;
			LineNumberReader lnr = new LineNumberReader(new StringReader(x));
			StringBuffer sb = new StringBuffer(x.length());
			String line = null ;
			while ( true )
			{
				try
				{
					line = lnr.readLine() ;
				}
				catch ( IOException e )
				{
					break ;
				}
				if ( line == null )
						break ;
				if ( sb.length() > 0 && ((t != null && t.length() > 0)) ) 
					sb.append(t);
				sb.append(line) ;				
			}    		
    		return(sb.toString());
    }
    
    
    
    /**
     * Escapes a character.
     * @param text					Source string.
     * @param targetChar			Character to look for.
     * @param escapeChar			Character to put in front of targetChar.
     * @return 						Escaped string.
     */
    public static String escapeChar (String text, char targetChar, char escapeChar)
    {
    		if ( text == null )
    				return (EMPTY);
    		StringBuffer esc = new StringBuffer(text.length() + 10);
    		for ( int i = 0 ; i < text.length() ; i++ )
    		{
    				if ( text.charAt(i) == targetChar )
    						esc.append(escapeChar).append(text.charAt(i)) ;
    				else
    						esc.append(text.charAt(i));
    		}
    		return(esc.toString());
    }
	
}

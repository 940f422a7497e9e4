package com.velronia.util;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import unnamed.StringDecoder;

public abstract class AbstractReport  {
    
    protected static final String EMPTY_TEXT = "";
    
    /**
     * Returns the argument unchanged unless it contains a space, in which case it is
     * wrapped so that it is passed on as a single command-line argument.
     * 
     * @param text String holding an argument that may, or may not contain spaces
     * @return an empty string for null, otherwise the argument, wrapped if it contains spaces
     */
    protected String quoteIfSpaces(String text) {
    	if (text == null) {
    		return EMPTY_TEXT;
    	} else {
			int pos = text.indexOf(' ');
			if (pos == -1) {
			    return text;
			} else {
			    return new StringBuilder("").append(text).append("").toString();
			}
    	}
    }

    /**
     * Builds a list from the values of all properties whose names start with a fixed prefix,
     * each value preceded by the given argument separator.
     * 
     * @param textArgument separator placed before each entry
     * @param p properties to pick the values from
     * @return the joined entries
     */
    protected String joinProperties(String textArgument, Properties p) {
        StringBuffer sb = new StringBuffer();
        Enumeration e = p.keys();
        String key;
        while (e.hasMoreElements()) {
            key = e.nextElement().toString();
            if (key.startsWith(StringDecoder.decode(""))) {
                if (sb.length() == 0) {
                    sb.append(textArgument).append(StringDecoder.decode("")).append(p.getProperty(key));
                } else {
                    sb.append(textArgument).append(StringDecoder.decode("")).append(p.getProperty(key));                    
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * Appends the short argument list, holding the input and the target path.
     * 
     * @param sb buffer receiving the arguments
     * @param textArgument separator between the arguments
     * @throws ErrorCodeException if the input file does not exist
     */
    protected void appendPaths(StringBuffer sb, String textArgument) throws ErrorCodeException {
        sb.append(resolveInputPath()).append(textArgument)
          .append(StringDecoder.decode("")).append(getTargetPath()).append(textArgument);
    }

    /**
     * Appends the full argument list for the tool.
     * 
     * @param sb buffer receiving the arguments
     * @param textArgument separator between the arguments
     * @throws ErrorCodeException if the input file does not exist or the summary cannot be built
     */
    protected void appendReport(StringBuffer sb, String textArgument) throws ErrorCodeException {
        sb.append(resolveInputPath()).append(textArgument)
          .append(StringDecoder.decode("")).append(getTargetPath()).append(textArgument)
          .append(toText(getWorkingDir()))/*Working Dir*/.append(textArgument)
          .append(StringDecoder.decode("")).append(resolveInputPath()).append("")/*inputfile*/.append(textArgument)
          .append(StringDecoder.decode("")).append(findToolPath()).append(textArgument)
          .append(StringDecoder.decode("")).append(textArgument)
          .append(StringDecoder.decode("")).append(textArgument)
          .append(StringDecoder.decode("")).append(textArgument)
          .append(StringDecoder.decode("")).append(getCategory()).append(textArgument)
          .append(StringDecoder.decode("")).append(getProductName()).append(textArgument)
          .append(StringDecoder.decode("")).append(textArgument)
          .append(StringDecoder.decode("")).append(textArgument)
          .append(StringDecoder.decode("")).append(getSummary()).append("").append(textArgument)
          .append(StringDecoder.decode("")).append(getVersion()).append("").append(textArgument)
          .append(StringDecoder.decode("")).append(getTargetPath()).append(textArgument)
          .append(StringDecoder.decode("")).append(getVersion()).append(getHeaderText()).append(textArgument)
          .append(StringDecoder.decode("")).append(getVersion()).append(getPrefix()).append(textArgument)
          .append(StringDecoder.decode("")).append(getExtraArgs()).append(formatArgument(textArgument)).append(textArgument)
          .append(getConfigPath());
    }

    protected abstract String getCategory() ;

    protected abstract String getSummary() throws ErrorCodeException ;

    protected abstract String getProductName() ;

    protected abstract String getVersion() ;
    
    protected void runTool(String p[]) {
		LoggingFW.log(20000, EMPTY_TEXT, 
				new StringBuilder(StringDecoder.decode("")).append(
						FileUtils.join(p, StringDecoder.decode(""))).toString());
		ProcessRunner runner = new ProcessRunner();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		runner.execute(p, bout, bout, null);
		LoggingFW.log(20000, EMPTY_TEXT,
				new StringBuilder(StringDecoder.decode("")).append(
						bout.toString()).toString());
    }

	/**
	 * Runs a follow-up command on the target path, choosing the command by the given flag,
	 * and logs its output.
	 */
    public void runWithOutput(boolean y) {
		ProcessRunner runner = new ProcessRunner();
		String[] p2 = new String[3];
		p2[0] = StringDecoder.decode("");
		p2[1] = y? StringDecoder.decode("") : StringDecoder.decode("");
		p2[2] = this.getTargetPath();
		ByteArrayOutputStream bout = new ByteArrayOutputStream(4096) ;
    	runner.execute(p2, bout, bout, null);
		LoggingFW.log(20000, EMPTY_TEXT,
				new StringBuilder(StringDecoder.decode("")).append(p2[1]).append("\r\n").append(
						bout.toString()).toString());
    }

	/**
	 * Returns the header text passed to the tool.
	 */
	protected String getHeaderText() {
	    return StringDecoder.decode("");
	}

	protected String getPrefix() {
	    return StringDecoder.decode("");
	}

	protected abstract String formatArgument(String textArgument);

	protected String getExtraArgs() {
	    return StringDecoder.decode("");
	}

	/**
	 * Returns the argument pointing to the configuration file used by the target tool,
	 * or an empty string if that file does not exist
	 */
	protected String getConfigPath() {
	    File f = new File(StringDecoder.decode(""));        
	    if (f.exists()) {
	        String cfgPath = new StringBuilder(StringDecoder.decode("")).append(f.getAbsolutePath()).toString();
	        return cfgPath;
	    } else {
	        LoggingFW.log(20000, EMPTY_TEXT, StringDecoder.decode(""));
	        return EMPTY_TEXT;
	    }
	}

	/**
	 * Returns the path of the input file.
	 */
	protected abstract String getInputPath() ;

	/**
	 * Called by run before the argument list is built.
	 */
	protected abstract void prepare();

	protected abstract String getWorkingDir();

	/**
	 * Returns the target path on the file system
	 */
	protected abstract String getTargetPath();

	/**
	 * Returns the full path of the file that is processed
	 * @return the absolute path of the input file
	 * @throws ErrorCodeException if the input file does not exist
	 */
	protected String resolveInputPath() throws ErrorCodeException {
        File f = new File(getInputPath());
        if (!f.exists()) {
            throw new ErrorCodeException(new StringBuilder(StringDecoder.decode("")).append(getInputPath()).toString(), 1);
        }
        return f.getAbsolutePath();
    }

    protected String toText(final String s) {
        return new StringBuilder(StringDecoder.decode("")).append(s).toString();
    }

	/**
	 * Returns the first existing of two known tool locations; logs a warning and
	 * returns a default otherwise.
	 */
	protected String findToolPath() {
	    File f = new File(StringDecoder.decode(""));
	    if (f.exists()) {
	        return f.getAbsolutePath();
	    }
	    File f2 = new File(StringDecoder.decode(""));
	    if (f2.exists()) {
	        return f2.getAbsolutePath();
	    }
	    LoggingFW.log(30000, this, StringDecoder.decode(""));
	    return StringDecoder.decode("");
	}

	/**
	 * Builds the argument list as text, the full one or only the paths.
	 * Errors are logged and whatever was built so far is returned.
	 */
	public String render(boolean twoLines) {
	    StringBuffer sb = new StringBuffer();
	    String textArgument = StringDecoder.decode("");
        try {
            if (twoLines) {
                appendReport(sb, textArgument);
            } else {
                appendPaths(sb, textArgument);
            }
        } catch (ErrorCodeException e) {
            LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
        }
	    return sb.toString();
	}

    /**
     * Runs the tool with the short argument list and returns an exit code.
     */
    public int runQuietly() {
        StringBuffer sb = new StringBuffer();
        String textArgument = StringDecoder.decode("");
        try {
            appendPaths(sb, textArgument);
            Tokenizer tok = new Tokenizer(sb.toString(), textArgument);
            runTool(tok.getAsStringArray());
        } catch (ErrorCodeException e) {
            LoggingFW.log(40000, this, e.getMessage());
            if (e.getErrorCode() > 0) {
                return e.getErrorCode(); 
            }
        } catch (Throwable t) {
            LoggingFW.log(40000, this, t.getMessage());
            return EXIT_FAILURE_CODE;
        }
        return EXIT_ERROR; 
    }
    
    /**
     * Runs the tool with the full argument list, optionally followed by runWithOutput,
     * and returns an exit code.
     */
    public int run(boolean run) {
        try {
            this.prepare();
            StringBuffer sb = new StringBuffer();
            String textArgument = StringDecoder.decode("");
            appendReport(sb, textArgument);
            Tokenizer tok = new Tokenizer(sb.toString(), textArgument);
            runTool(tok.getAsStringArray());
            if (run) {
                runWithOutput(true);
            }
        } catch (ErrorCodeException e) {
            LoggingFW.log(40000, this, e.getMessage());
            if (e.getErrorCode() > 0) {
                return e.getErrorCode(); 
            }
        } catch (Throwable t) {
            LoggingFW.log(40000, this, t.getMessage());
            return EXIT_FAILURE_CODE;
        }
        return EXIT_ERROR; 
    }
    
    /**
     * Exit codes returned by the run methods.
     */
    public static final int EXIT_NONE = 1;
    public static final int EXIT_ERROR = 2;
    public static final int EXIT_WARNING = 3;
    public static final int EXIT_FAILURE_CODE = 4;
}

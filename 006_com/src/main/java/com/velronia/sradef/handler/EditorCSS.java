/*
 * Serves a per-site editor stylesheet, building it on first use from the site's own stylesheet.
 * handle reads the file chosen by getCssFileName and returns its text. When that file is absent,
 * getCssFileName passes the site stylesheet through modifyStyleSheet, which blanks comments with
 * stripComments and rebuilds each rule through formatRule and StyleBodyParser, then writes the
 * result so later requests find it. A config-folder file is the fallback.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatcher;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class EditorCSS extends BaseRequestHandler {
    final public static String EDITOR_STYLE_FILENAME = ""; 
    
	// Blanks out /* ... */ comments in place
	private String stripComments(final char[] chars) {
		// These are the states for the comment scanner: outside, just saw '/', inside a comment,
		// and just saw '*' inside a comment.
		final int STR_OUT=0;
		final int STR_IN1=1;
		final int STR_IN2=2;
		final int STR_IN3=3;
		int str=STR_OUT;
	
		for (int pos=0; pos<chars.length; pos++) {
			switch (chars[pos]) {
				case '/':
					if (str == STR_OUT) {
						str = STR_IN1;
					} else if (str == STR_IN1) {
						str = STR_OUT;
					} else if (str == STR_IN3) {
						str = STR_OUT;
						chars[pos-1] = ' ';
						chars[pos]   = ' ';
					}
					break; 
	
				case '*':
					switch (str) {
						case STR_IN1:
							str = STR_IN2;
							chars[pos-1] = ' ';
							chars[pos]   = ' ';
							break;
						case STR_IN2:
							str = STR_IN3;
							break;
					}
					break;
	
				default:
					if (str == STR_IN2) {
						chars[pos] = ' ';
					} else if (str == STR_IN3) {
						str = STR_IN2;
						chars[pos-1] = ' ';
						chars[pos]   = ' ';
					}
			}
		}
		
		// The array is changed in place. modifyStyleSheet relies on that and ignores this return
		// value.
		return new String(chars);
	}
	
    @Override
    public boolean handle() {
        // handle always returns true, whether the file was read or not.
        final File   xmlFileName  = getCssFileName(request);

        try {
            final String body = FileUtils.readFile(xmlFileName);
            displayText(body);
        } catch (FileNotFoundException e) {
            LoggingFW.log(40000, this, e.getMessage());
            displayText(StringDecoder.decode(""));
        } catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage());
            displayText(StringDecoder.decode(""));
        }
        
        return true;
    }
    
    public File getCssFileName(final HttpServletRequest request) {
    	final String site = SiteManager.getInstance().getSiteName(request); 
    	final String base = SiteManager.getInstance().getResourcesUrl(request) + 
    	                    FileUtils.SEPARATOR;
        final String cssPath = base + ""; 
        final File file = new File(cssPath);
        // An existing file is returned as is, so once built it is reused without being rebuilt.
        if (file.exists()) {
        	return file;
        }
        
        // The file does not exist. See if it can be built from the site's style sheet
        try {
        	// Building is tried only for a non-empty site name. With a null or empty name, the
        	// code goes straight to the fallback.
        	if (site != null && site.length() > 0) {
            	final String content = modifyStyleSheet(FileUtils.readFileContents(base + StringDecoder.decode(""))); 
            	// The rewritten stylesheet is saved to the same path checked above, so the next
            	// call finds it.
            	FileUtils.writeFile(file, content);
            	return file;
        	}
			
		} catch (IOException e) {
            // A read or write failure is logged, and the code then falls through to the
            // config-folder file.
            LoggingFW.log(40000, this, e.getMessage(), e);
		}
        
    	// Fall back to the default thing
        return new File(StaticConfig.getInstance().getConfigFolder() + EDITOR_STYLE_FILENAME);
    }

    /**
     * Standalone entry point: it loads one file, prints the output of modifyStyleSheet, and prints
     * the stack trace on VelroniaException.
     */
    public static void main(final String[] args) {
    	final EditorCSS obj = new EditorCSS();
    	try {
			final String css = FileUtils.loadFile(StringDecoder.decode(""));
			System.out.println(obj.modifyStyleSheet(css));
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
    }

    /**
     * Given a CSS file, this function blanks out its comments and rebuilds each
     * rule through formatRule.
     */
    public String modifyStyleSheet(final String css) {
    	if (css == null) {
    		return "";
    	}
    	
    	final StringBuffer sb = new StringBuffer(css.length());
    	final char[] chars = css.toCharArray();
    	// stripComments overwrites comment characters in chars, and the loop below scans that
    	// modified array.
    	stripComments(chars);
    	   	
    	
    	final int STR_OUTSIDE        = 0;
    	final int STR_INSIDE_A_CLAUS = 1;
    	
    	int str = STR_OUTSIDE;
    	final StringBuffer selector = new StringBuffer();
    	final StringBuffer body = new StringBuffer();
    	
    	for (int pos=0; pos<chars.length; pos++) {
    		switch (chars[pos]) {
    			// A '{' inside a rule is dropped, not appended, so nested braces do not reach the
    			// body.
    			case '{':
    				if (str == STR_OUTSIDE) {
    					str = STR_INSIDE_A_CLAUS;
    				}
    				break;
    				
    			case '}':
    				// Only a closing brace that ends an open rule emits it. Stray '}' characters
    				// outside a rule are dropped, and text after the last '}' is never emitted.
    				if (str == STR_INSIDE_A_CLAUS) {
    					str = STR_OUTSIDE;
    					sb.append(formatRule(selector.toString().trim(), body.toString().trim()));
    					// Both buffers are reset so the next rule starts empty.
    					selector.setLength(0);
    					body.setLength(0);
    				}
    				break;
    			
    			default:
    				if (str == STR_OUTSIDE) {
    					selector.append(chars[pos]);
    				} else if (str == STR_INSIDE_A_CLAUS) {
    					body.append(chars[pos]);
    				}
    		}
    	}
    	
    	return sb.toString();
    }
    
    /** Rebuilds one rule from its selector and body. */
    private String formatRule(final String selector, final String body) {
    	// Only selectors matching this pattern get their declarations rebuilt. All others are
    	// emitted with their body unchanged.
    	if (RegexMatcher.indexOf(selector, StringDecoder.decode("")) >= 0) {
    		final StringBuffer sb = new StringBuffer();
    		final StyleBodyParser parser = new StyleBodyParser(body);
    		for (int ii=0; ii<parser.lines.size(); ii++) {
    			// A declaration whose name matches this one, ignoring case, is replaced by fixed
    			// text. Every other declaration is reformatted and ends with CRLF.
    			if (parser.lines.get(ii).name.equalsIgnoreCase(StringDecoder.decode(""))) {
    				sb.append(StringDecoder.decode(""));
    			} else {
    				sb.append(parser.lines.get(ii).format()).append("\r\n");
    			}
    		}
    		return selector + StringDecoder.decode("") + sb.toString() + StringDecoder.decode(""); 
    	}
    	return selector + StringDecoder.decode("") + body + StringDecoder.decode("");
    }
    
    class OneStyleLine {
        String name;
        String value;
        
        String format() {
            return name + StringDecoder.decode("") + value + StringDecoder.decode("");
        }
        
        OneStyleLine(final String name, final String value) {
            // Name and value are trimmed, so format() ignores the spacing in the source.
            this.name  = name.trim();
            this.value = value.trim();
        }
    }
    
    class StyleBodyParser {
        List<OneStyleLine> lines = new ArrayList<>(10);
        
        StyleBodyParser(final String body) {
            parseDeclarations(body);
        }

        void parseDeclarations(final String conf) {
            // The body is split into declarations, and each declaration into name and value.
            final Tokenizer tok = new Tokenizer(conf, StringDecoder.decode(""));
            for (int ii=0; ii<tok.countTokens(); ii++) {
                final Tokenizer head = new Tokenizer(tok.getToken(ii), StringDecoder.decode(""));
                // Only declarations that split into exactly two parts are kept. Others are
                // silently dropped.
                if (head.countTokens() == 2) {
                    lines.add(new OneStyleLine(head.getToken(0), head.getToken(1)));
                }
            }
        }
    }
    
}

/*
 * Lets a user edit a server file in two round trips. On the first request the file is read, each
 * match of a fixed pattern is swapped for a numbered key, the original text is kept in a session
 * table, and the result is dispatched to a JSP. On the submit, the keys are put back from that
 * table, a companion config file may stop the save, and otherwise the whole file is overwritten.
 * resolveFilePath decides where the file is looked up, and files the FilterRegistry refuses are
 * turned away and logged.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.FilterRegistry;
import com.velronia.sradef.util.SiteTemplates;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

public class ModifyRawFile extends BaseRequestHandler {

    /**
     * @return null if file couldn't be read
     */
    private String readFileOrNull(String file) {
        try {
            return CommonUtil.readFile(file);
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the config file named after fileName from the config folder and collects the decoded
     * value of each line whose key does not match the keysToFilterOut regex. Collected values are
     * wrapped, stored in a request attribute and false is returned; a missing file, nothing
     * collected or a read error returns true.
     */
    private boolean loadFilteredConfig(String fileName, String keysToFilterOut) {

        fileName = StaticConfig.getInstance().getConfigFolder() + fileName + StringDecoder.xorDecode("");
        File cfg = new File(fileName);
        if (!cfg.exists()) {
            return true;
        }

        try {
            String str = CommonUtil.readFileContent(cfg);
            LineNumberReader lnr = new LineNumberReader(new StringReader(str));
            StringBuffer sb = new StringBuffer(1042);

            // Collect the values of the entries that are not skipped
            String line;
            while ((line = lnr.readLine()) != null) {
                TokenHolder l = new TokenHolder(line, StringDecoder.xorDecode(""));
                // A line needs at least two tokens: the first is the key tested against the regex,
                // the second is the value.
                if (l.size() < 2 || RegexUtil.matches(keysToFilterOut, l.getTokenAt(0))) {
                    continue;
                }

                sb.append(StringDecoder.xorDecode("") + CommonUtil.decodeValue(l.getTokenAt(1)) + StringDecoder.xorDecode(""));
            }

            if (sb.length() > 0) {
                request.setAttribute("",
                        StringDecoder.xorDecode("") + sb.toString() + StringDecoder.xorDecode(""));
                return false;
            }

        } catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        }

        return true;
    }

    /**
     * Puts the original text stored in the session back in place of the
     * placeholder keys.
     * 
     * @throws VelroniaException if the query still has unmatched parts or
     *                              no placeholders are in the session
     */
    private String applySessionVariables(String query) throws VelroniaException {

        // Check if any parameter left unmatched in this query
        int pendingVariables = RegexUtil.countMatches(query, StringDecoder.xorDecode(""), new ArrayList());
        // Any remaining match of the pending pattern means the text can't be fully restored, so it
        // is rejected before any substitution.
        if (pendingVariables > 0) {
            throw new VelroniaException(
                    StringDecoder.xorDecode("") + query);
        }

        // This is the table extractPlaceholders stored in the session on the previous display of
        // the file.
        Hashtable phs = (Hashtable) request.getSession().getAttribute(StringDecoder.xorDecode(""));
        if (phs == null) {
            throw new VelroniaException(StringDecoder.xorDecode(""));
        }

        // now put back the original text
        Enumeration enumm = phs.keys();
        // Each stored key is replaced by the text it stood for, wherever the key still appears in
        // the submitted text.
        while (enumm.hasMoreElements()) {
            String key = (String) enumm.nextElement();
            String value = (String) phs.get(key);
            query = CommonUtil.replaceText(query, key, value);
        }

        return query;
    }

    /**
     * Resolves the file to an absolute path for the given config type.
     * 
     * @return null if the config type is unknown or the file does not exist
     */
    private String resolveFilePath(String file, String configType) {
        File destFile = null;
        // For these two types the file parameter is used as given, with no containment check.
        if (configType.equals(StringDecoder.xorDecode("")) || configType.equals(StringDecoder.xorDecode(""))) {
            destFile = new File(file);
        } else if (configType.equals(StringDecoder.xorDecode(""))) {

            // The third type roots the path under the web root; in host-based mode a non-default
            // site adds its context path.
            String cp = StaticConfig.getInstance().getWebRootDir(true) + StringDecoder.xorDecode("");
            if (StaticConfig.getInstance().isHostBased() && !SiteTemplates.getInstance().isDefaultSite2(request)) {
                cp += SiteTemplates.getInstance().getContextPath(request);
            }
            destFile = new File(cp + file);
            // Canonical paths resolve segments such as ".."; a path that ends up outside the web
            // root yields null.
            if (!isInsideFolder(destFile, new File(StaticConfig.getInstance().getWebRootDir(true)))) {
                return null;
            }
        } else {
            return null;
        }

        if (!destFile.exists()) {
            return null;
        }

        return destFile.getAbsolutePath();
    }

    private boolean isInsideFolder(File file, File folder) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            // The trailing separator keeps a sibling such as /web/root2 from passing as inside
            // /web/root.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The counter is zero-padded to five digits, so 7 becomes 00007, and wrapped between two fixed
     * strings.
     */
    private String formatPlaceholderKey(int cntr) {
        return StringDecoder.xorDecode("") + CommonUtil.padLeft(cntr + "", 5, '0') + StringDecoder.xorDecode("");
    }

    @Override
    public boolean handle() {
        String file = request.getParameter(StringDecoder.xorDecode(""));

        // The allow check runs before the empty check, so isAllowed also sees a missing file
        // parameter. A refusal is logged with the client IP, site name and file.
        if (!FilterRegistry.getInstance().isAllowed(file)) {
            displayError(StringDecoder.xorDecode(""),
                    StringDecoder.xorDecode(""));
            LoggingFW.log(40000,
                    this,
                    StringDecoder.xorDecode("") + ClientIpResolver.getClientIp(request)
                            + StringDecoder.xorDecode("") + SiteTemplates.getInstance().getSiteName(request)
                            + StringDecoder.xorDecode("") + file);
            return true;
        }

        String configType = request.getParameter("");
        if (file == null || configType == null || file.trim().length() == 0 || configType.trim().length() == 0) {
            displayError(StringDecoder.xorDecode(""),
                    StringDecoder.xorDecode(""));
            return true;
        }

        String originalValues = request.getParameter(StringDecoder.xorDecode(""));

        // Null covers an unknown config type, a path outside the web root and a file that does not
        // exist.
        String filepath = resolveFilePath(file, configType); // absolute path of the file
        if (filepath == null) {
            displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
            return true;
        }

        // Put the original text back in place of the placeholders
        if (originalValues != null) {
            // A failure here returns before loadFilteredConfig or the write, so the file is left
            // unchanged.
            try {
                originalValues = applySessionVariables(originalValues);
            } catch (VelroniaException e) {
                LoggingFW
                        .log(40000,
                                this,
                                e.getMessage()
                                        + StringDecoder.xorDecode("")
                                        + filepath
                                        + StringDecoder.xorDecode("")
                                        + ClientIpResolver.getClientIp(request)
                                        + StringDecoder.xorDecode("")
                                        + SiteTemplates.getInstance().getSiteName(request));
                displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
                return true;
            }
        }

        // The restored text is passed as keysToFilterOut. A false result re-shows the form with
        // that text and skips the write.
        if (originalValues != null && !loadFilteredConfig(file, originalValues)) {
            request.setAttribute(StringDecoder.xorDecode(""), originalValues);
            dispatchToJsp(StringDecoder.xorDecode(""));
            return true;
        }

        if (originalValues == null) {
            // Load File content
            String eventText = readFileOrNull(filepath);
            if (eventText == null) {
                displayError(StringDecoder.xorDecode(""),
                        StringDecoder.xorDecode(""));
                return true;
            }

            originalValues = extractPlaceholders(eventText);
            // Decoding happens after extraction, so the pattern is matched against the raw file
            // and the session keeps the raw originals.
            originalValues = CommonUtil.decodeValue(originalValues);
            request.setAttribute(StringDecoder.xorDecode(""), originalValues);
            dispatchToJsp(StringDecoder.xorDecode(""));
            return true;
        }

        CommonUtil.writeFile(new File(filepath), originalValues);
        displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        return true;
    }

    /**
     * Replaces every match in the text by a numbered key and keeps the matched
     * text in the session under that key.
     */
    private String extractPlaceholders(String eventText) {
        String pattern = StringDecoder.xorDecode("");
        List matchList = new ArrayList();
        int count = RegexUtil.countMatches(eventText, pattern, matchList);
        Hashtable phs = new Hashtable();
        // Matches are replaced from last to first. Replacing a later range first leaves the start
        // and end of earlier matches valid, whereas going forward would shift them whenever a
        // key's length differs from the text it replaces. Key i still belongs to match i, so the
        // keys follow the order of the matches in the text.
        for (int i = count - 1; i >= 0; i--) {
            String key = formatPlaceholderKey(i);
            phs.put(key, ((RegexMatch) matchList.get(i)).getValue());
            int start = ((RegexMatch) matchList.get(i)).getStart();
            int end = ((RegexMatch) matchList.get(i)).getEnd();
            eventText = CommonUtil.replaceRange(eventText, start, end, key);
        }
        // This overwrites any earlier table in the session, so a submit is restored with the table
        // from the latest display.
        request.getSession().setAttribute(StringDecoder.xorDecode(""), phs);
        return eventText;
    }
}

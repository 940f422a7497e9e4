/*
 * Runs WHOIS lookups on port 43 through the connect and query methods inherited from FingerClient.
 * queryWhois starts queryRecursive at depth 1. When no server is given, the server is chosen by
 * matching the end of the lowercased query, and a final fallback branch turns on referral
 * following. In that case the reply is scanned for up to three referral patterns. A referral to a
 * different server is followed through followReferral, which recurses one level deeper and labels
 * the reply with both server names. A depth beyond 5 or an IOException ends the lookup with a
 * fixed decoded string.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.regex.RegexUtil;
import unnamed.StringDecoder;

import java.io.IOException;
import java.io.InputStream;

public final class WhoisClient extends FingerClient {
    private static final String blankText1 = "";
    private static final String blankText2 = "";
    private static final String blankText3 = "";
    public static final int DEFAULT_PORT = 43;
    private static final String blankText4 = "";
    private static final String blankText5 = "";
    private static final String blankText6 = "";
    private static final String blankText7 = "";
    private static final String blankText8 = "";
    public static final String blankText9 = "";
    private static final String blankText10 = "";
    private static final String blankText11 = "";
    private static final String blankText12 = "";

    /**
     * Depth counting starts at 1 and the guard stops above 5, so one referral chain queries at
     * most five servers.
     */
    public String queryWhois(String whois, String whoisServer) {
        return queryRecursive(whois, whoisServer, 1);
    }

    private String followReferral(String whois, String originalServer, int counter, String prevRawResult, String referredServer) {
        // Strips one leading and one trailing character from the referred name when the checks
        // match, and then queries it one level deeper.
        if (referredServer.startsWith("")) {
            referredServer = referredServer.substring(1);
        }
        if (referredServer.endsWith("")) {
            referredServer = referredServer.substring(0, referredServer.length() - 1);
        }
        String result = queryRecursive(whois, referredServer, counter + 1);
        // A null result, or one equal to the decoded text that queryRecursive returns on failure
        // or excess depth, falls back to prevRawResult, so a failed referral still yields the
        // earlier server's reply.
        if (result == null || result.equals(StringDecoder.decode(""))) {
            return prevRawResult;
        } else {
            // Otherwise the output is built from the original server, the referred server and then
            // the deeper result, and prevRawResult is dropped.
            StringBuilder buff = new StringBuilder(StringDecoder.decode("")).append(originalServer);
            buff.append(StringDecoder.decode("")).append(referredServer).append(StringDecoder.decode("")).append(result);
            result = buff.toString();
        }
        return result;
    }

    public String queryServer(String whoisServer) throws IOException {
        return query(false, whoisServer);
    }

    private String queryRecursive(String whois, String whoisServer, int counter) {
        String answer;       // The result
        boolean recursive;   // whether referrals found in the answer are followed
        String server;       // The server name

        // The counter grows by one with each followed referral, so this guard ends a chain of
        // referrals that keeps going.
        if (counter > 5) {
            // Don't go overboard with the redirection.
            return StringDecoder.decode("");
        }

        // The query is lowercased once here, so the suffix tests below ignore the query's case,
        // and the lowercased text is also what gets sent.
        whois = whois.toLowerCase();
        recursive = false;
        server = null;
        try {
            // Only a blank or null server leads to suffix-based selection. An explicit server is
            // used as given and leaves recursive false, so its referrals are never followed.
            if (whoisServer == null || whoisServer.trim().length() == 0) {
                // no server given: pick one from the end of the queried name
                if (whois.endsWith(StringDecoder.decode(""))) {
                    server = StringDecoder.decode("");
                } else if (whois.endsWith(StringDecoder.decode(""))) {
                    server = "";
                } else if (whois.endsWith(StringDecoder.decode(""))) {
                    server = "";
                } else if (whois.endsWith(StringDecoder.decode(""))) {
                    server = "";
                } else if (whois.endsWith(StringDecoder.decode(""))) {
                    server = "";
                } else if (whois.endsWith(StringDecoder.decode(""))) {
                    server = StringDecoder.decode("");
                } else if (whois.endsWith(StringDecoder.decode(""))) {
                    server = StringDecoder.decode("");
                } else if (whois.endsWith(StringDecoder.decode(""))) {
                    server = StringDecoder.decode("");
                } else if (whois.endsWith(StringDecoder.decode(""))) {
                    server = StringDecoder.decode("");
                } else if (whois.endsWith(StringDecoder.decode(""))) {
                    server = "";
                } else if (whois.endsWith(StringDecoder.decode(""))) {
                    server = StringDecoder.decode("");
                } else if (whois.endsWith(StringDecoder.decode(""))) {
                    server = StringDecoder.decode("");
                } else if (whois.endsWith(StringDecoder.decode(""))) {
                    server = "";
                } else if (whois.endsWith(StringDecoder.decode(""))) {
                    server = "";
                } else if (whois.endsWith(StringDecoder.decode(""))) {
                    server = "";
                } else if (whois.endsWith(StringDecoder.decode(""))) {
                    server = "";
                } else if (whois.endsWith(StringDecoder.decode(""))) {
                    server = "";
                } else if (whois.endsWith(StringDecoder.decode(""))) {
                    server = "";
                } else if (whois.endsWith(StringDecoder.decode(""))) {
                    server = "";
                } else if (whois.endsWith(StringDecoder.decode(""))) {
                    server = StringDecoder.decode("");
                } else if (whois.endsWith(StringDecoder.decode(""))) {
                    server = StringDecoder.decode("");
                } else if (TGlob.isValidIP(whois, true)) {
                    // an IP address: no referrals are followed
                    server = (StringDecoder.decode(""));
                } else {
                    // This fallback is the only branch that enables referral following.
                    recursive = true;
                    server = (StringDecoder.decode(""));
                    server = (StringDecoder.decode(""));
                }
            } else {
                server = whoisServer;
            }
            // connect runs before every query, once per depth level.
            connect(server);
            // Some servers receive the query with extra text before or after it, and every other
            // server receives the lowercased query as it is.
            if (server.equalsIgnoreCase(StringDecoder.decode(""))) {
                answer = queryServer(StringDecoder.decode("") + whois);
            } else if (server.equals("")) {
                answer = queryServer(whois + StringDecoder.decode(""));
            } else {
                answer = queryServer(whois);
            }
            // Without recursion, the first reply is returned unprocessed.
            if (!recursive) {
                return answer;
            }

            String substr = null;
            // For the first pattern, the match is cut at offset 16 and then at 14 more, so the
            // server name is taken from offset 30 of the matched text.
            String referralLine = RegexUtil.findFirstText(answer, StringDecoder.decode(""));
            String referTo = null;
            if (referralLine != null && referralLine.length() > 0) {
                substr = referralLine.substring(16);
                if (substr != null && substr.length() > 0) {
                    referTo = substr.substring(14);
                    // A referral back to the same server, compared case-insensitively, is ignored
                    // so the chain does not loop on one host.
                    if ((referTo != null) && !(referTo.equals(StringDecoder.decode(""))) && !(referTo.equalsIgnoreCase(server))) {
                        return followReferral(whois, server, counter, answer, referTo);
                    }
                }
            }

            // The second pattern takes the name from offset 14, and the third takes it from offset
            // 7 with spaces trimmed. The patterns are tried in order, and the first usable
            // referral is followed.
            String matchText = RegexUtil.findFirstText(answer, StringDecoder.decode(""));
            if (matchText != null && matchText.length() > 0) {
                referTo = matchText.substring(14);
                if ((referTo != null) && !(referTo.equals(StringDecoder.decode(""))) && !(referTo.equalsIgnoreCase(server))) {
                    return followReferral(whois, server, counter, answer, referTo);
                }
            }

            matchText = RegexUtil.findFirstText(answer, StringDecoder.decode(""));
            if (matchText != null && matchText.length() > 0) {
                referTo = matchText.substring(7).trim();
                if ((referTo != null) && !(referTo.equals(StringDecoder.decode(""))) && !(referTo.equalsIgnoreCase(server))) {
                    return followReferral(whois, server, counter, answer, referTo);
                }
            }
        } catch (IOException e) {
            // An I/O failure at any depth yields the same decoded text, which followReferral
            // treats as no result.
            return StringDecoder.decode("");
        }
        // Reached when recursion was on but no pattern gave a different server, so the current
        // reply is returned.
        return answer;
    }

    /*****************************************************************************
     *   Constructor sets default port
     *
     ****************************************************************************/
    public WhoisClient() {
        setDefaultPort(DEFAULT_PORT);
    }

    /**
     * Returns the reply as a stream instead of a String, passing the same false flag as
     * queryServer.
     */
    public InputStream openWhoisStream(String whoisServer) throws IOException {
        return openStream(false, whoisServer);
    }
}

/*
 * Command-line tool that looks up a domain's MTA-STS policy through the shared static resolver and
 * prints the results. The constructor builds the option set and parses the arguments into an
 * optional command line. When the domain option is present it asks the resolver for a policy. With
 * the host option it prints whether the policy matches that host, and with either report option it
 * builds a nested map report that goes to writeReport. main sets a system property and a security
 * property, then initialises a default trust manager factory before it constructs the tool.
 */
package com.velronia.xeams.mtasts;

import com.velronia.xeams.mtasts.assets.MtaStsPolicy;
import com.velronia.xeams.mtasts.assets.VersionedEntry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

import unnamed.StringDecoder;

public class MtaStsCli {
    /**
     * Static and shared: the policy lookup in the constructor and the MX list in buildReport both
     * go through this one resolver.
     */
    static MtaStsPolicyService resolver;

    private void printUsage(Options options) {
        print(StringDecoder.decode(""));
        print(StringDecoder.decode(""));
        print("");
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        HelpFormatter hf = new HelpFormatter();
        // Renders the help into the string buffer 80 columns wide with the formatter's default
        // paddings; the final true makes the formatter generate the usage line from the options.
        hf.printHelp(pw, 80, " ", "", options, hf.getLeftPadding(), hf.getDescPadding(), "", true);
        pw.flush();
        print(sw.toString());
        print("");
    }

    MtaStsCli(String[] args) {
        Options options = this.buildOptions();
        Optional<CommandLine> cmdLine_ = this.parseArgs(options, args);
        
        // When no command line comes back, or the domain option is absent, the usage text is
        // printed instead.
        if(cmdLine_.isPresent()) {
            CommandLine cmd_ = cmdLine_.get();
            
            if(cmd_.hasOption("")) {
                String domain = cmd_.getOptionValue("");
                
                try {
                    // An empty Optional means no policy, and the constructor then prints nothing
                    // more.
                    Optional<MtaStsPolicy> mp = MtaStsCli.resolver.findPolicy(domain);
                    
                    if(mp.isPresent()) {
                        MtaStsPolicy mp_ = mp.get();
                        
                        if(cmd_.hasOption(StringDecoder.decode(""))) {
                            print(StringDecoder.decode(""));
                            print(StringDecoder.decode(""));
                            print(StringDecoder.decode("") + cmd_.getOptionValue(StringDecoder.decode("")));
                            // Runs matchesHost on the host option's value and prints the boolean
                            // result after the decoded label.
                            print(StringDecoder.decode("") + mp_.matchesHost(cmd_.getOptionValue(StringDecoder.decode(""))));
                            print(StringDecoder.decode(""));
                        }
                        
                        // Either of two options starts the report build, but the report is written
                        // only when the output option gives a destination.
                        if(cmd_.hasOption(StringDecoder.decode("")) || cmd_.hasOption(StringDecoder.decode(""))) {
                            Map<String, Object> report = this.buildReport(mp_);
                            boolean writeJSON = cmd_.hasOption(StringDecoder.decode(""));
                            
                            if(cmd_.hasOption(StringDecoder.decode(""))) {
                                this.writeReport(report, cmd_.getOptionValue(StringDecoder.decode("")));
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Catching Throwable means runtime errors from lookup or reporting also end as
                    // one printed line; if the message is null, Java string concatenation prints
                    // "null".
                    print(StringDecoder.decode("") + e.getMessage());
                }
            } else {
                this.printUsage(options);
            }
        } else {
            this.printUsage(options);
        }

    }

    private void writeReport(Map<String, Object> report, String out) {
    }

    /**
     * All of the tool's output goes through this one method to standard output.
     */
    void print(String s) {
        System.out.println(s);
    }

    /**
     * Wrapping the result in an Optional lets the constructor fall back to usage when no command
     * line is present.
     */
    private Optional<CommandLine> parseArgs(Options options, String[] args) {
        CommandLine cmd = null;
        return Optional.ofNullable(cmd);
    }

    private Options buildOptions() {
        Options options = new Options();
        // Of the four options, the third argument marks three as taking a value and one as a plain
        // flag.
        options.addOption(StringDecoder.decode(""), "", true, StringDecoder.decode(""));
        options.addOption("", StringDecoder.decode(""), true, StringDecoder.decode(""));
        options.addOption(StringDecoder.decode(""), StringDecoder.decode(""), false, StringDecoder.decode(""));
        options.addOption(StringDecoder.decode(""), StringDecoder.decode(""), true, StringDecoder.decode(""));
        return options;
    }

    /**
     * The report maps section names to values: three string maps (policy summary, policy record,
     * TLS-RPT record), a list of MX entries, and, only when certificates exist, certificate
     * details plus the error count and header lines.
     */
    private Map<String, Object> buildReport(MtaStsPolicy mp) {
        Map<String, Object> data = new HashMap();
        Map<String, String> records = new HashMap();
        records.put(StringDecoder.decode(""), mp.getDomain());
        records.put(StringDecoder.decode(""), mp.getMode().toString());
        records.put(StringDecoder.decode(""), String.valueOf(mp.getMaxAge()));
        records.put(StringDecoder.decode(""), String.valueOf(mp.isUsable()));
        data.put(StringDecoder.decode(""), records);
        // A fresh map is needed for each section because the previous map is already stored in
        // data, and reusing it would overwrite that section.
        records = new HashMap();
        records.put("", StringDecoder.decode("") + mp.getPolicyRecord().getPolicyUrl());
        records.put(StringDecoder.decode(""), mp.getPolicyRecord().getRaw());
        records.put("", mp.getPolicyRecord().getPolicyId());
        records.put(StringDecoder.decode(""), mp.getPolicyRecord().getPrimaryValue());
        data.put(StringDecoder.decode(""), records);
        records = new HashMap();
        records.put(StringDecoder.decode(""), mp.getTlsRptRecord().getRaw());
        records.put(StringDecoder.decode(""), mp.getTlsRptRecord().getPrimaryValue());
        data.put(StringDecoder.decode(""), records);
        List<Map<String, String>> list = new ArrayList();
        // The MX list is fetched again from the resolver by policy URL, and each VersionedEntry
        // becomes a map holding its version and raw text.
        Iterator iterator = MtaStsCli.resolver.getPolicyMxList(mp.getPolicyRecord().getPolicyUrl()).iterator();

        while(iterator.hasNext()) {
            VersionedEntry ve = (VersionedEntry)iterator.next();
            Map<String, String> values = new HashMap();
            values.put(StringDecoder.decode(""), String.valueOf(ve.getVersion()));
            values.put(StringDecoder.decode(""), ve.getRawText());
            list.add(values);
        }

        data.put(StringDecoder.decode(""), list);
        // Without certificates the method returns early, so the certificate list and the error
        // entries are absent from the report rather than empty.
        if(mp.getCertificates() != null) {
            list = new ArrayList();
            iterator = mp.getCertificates().iterator();

            while(iterator.hasNext()) {
                Certificate ce = (Certificate)iterator.next();

                try {
                    // A certificate that is not X.509 throws ClassCastException; this is not
                    // caught here, so it leaves the method and reaches the constructor's catch.
                    X509Certificate x = (X509Certificate)ce;
                    HashMap records_ = new HashMap();
                    records_.put("", x.getNotBefore());
                    records_.put("", x.getNotAfter());
                    records_.put(StringDecoder.decode(""), x.getSerialNumber());
                    records_.put(StringDecoder.decode(""), x.getSigAlgName());
                    records_.put("", x.getType());
                    records_.put(StringDecoder.decode(""), x.getVersion());
                    records_.put(StringDecoder.decode(""), x.getSubjectDN().getName());
                    // getSubjectAlternativeNames can throw CertificateParsingException, which
                    // skips only this certificate; it returns null when the extension is absent.
                    records_.put(StringDecoder.decode(""), x.getSubjectAlternativeNames());
                    records_.put(StringDecoder.decode(""), x.getIssuerDN().getName());
                    list.add(records_);
                } catch (CertificateParsingException e) {
                    this.print(StringDecoder.decode("") + e.getMessage());
                }
            }

            data.put(StringDecoder.decode(""), list);
            // The count and the list itself are both taken from the policy's error header lines.
            data.put(StringDecoder.decode(""), mp.getErrors().getHeaderLines().size());
            data.put(StringDecoder.decode(""), mp.getErrors().getHeaderLines());
            return data;
        } else {
            return data;
        }
    }

    public static void main(String[] args) throws InstantiationException, NoSuchAlgorithmException, KeyStoreException {
        // Set before any network or TLS use so that later connections see the values.
        System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        Security.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default trust store.
        factory.init((KeyStore)null);
        new MtaStsCli(args);
    }
}

package com.velronia.xeams.mtasts;

import com.velronia.commons.publicsuffix.PublicSuffixList;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CompressionUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.MimeTypeMap;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.net.HostAddress;
import com.velronia.xeams.bean.TlsReportBean;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.mtasts.assets.MtaStsPolicy;
import com.velronia.xeams.mtasts.assets.StsMode;
import com.velronia.xeams.mtasts.exception.BadPolicyException;
import com.velronia.xeams.mtasts.exception.BadRecordException;
import com.velronia.xeams.mtasts.exception.NoRecordException;
import com.velronia.xeams.mtasts.exception.PolicyFetchErrorException;
import com.velronia.xeams.mtasts.exception.PolicyWebPKIInvalidException;
import com.velronia.xeams.mtasts.report.RecentReportFilter;
import com.velronia.xeams.mtasts.report.TlsReport2;
import com.velronia.xeams.rulesengine.MailMessage;
import com.velronia.xeams.rulesengine.MessageParser;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.stagingserver.RelayPermissionChecker;
import com.velronia.xeams.util.Attachment;

import unnamed.StringDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class MtaStsManager {

	private static Set<String> knownNames;

	private static final String emptyText = "";
	
	public static final String prefix = System.getProperty( "", StringDecoder.decode( "" ) );
	
	private static MtaStsManager instance = null;

	static {
		knownNames = new HashSet<String>();
		knownNames.add( StringDecoder.decode( "" ) );
	}

    public String findPolicyDomain() {

        List<String> localDomains = RelayPermissionChecker.getInstance().getLocalDomains();
    	List<String> localDomains2 = new ArrayList<String>();
    	
        // Select the ones that are "registered domains"
        for ( String dom: localDomains ) {
            String reg = PublicSuffixList.getInstance().getDomain( dom );
            if ( reg.equalsIgnoreCase( dom ) ) {
            	localDomains2.add( reg );
            }
		}
        
        // Now sort it
        Collections.sort( localDomains2 );
        
        // Now find if there is a policy
        for( String domain: localDomains2 ) {    	
	        boolean present = this.hasPolicyFor( domain );
	        if ( present ) {
	        	return domain;
	        }
        }
        
        return null; 	
    }
    
    /**
     * Returns true if a DNS TXT record was found for the domain.
     * @param domain
     * @return
     */
    public boolean hasPolicy( String domain ) {
    	String str = getDnsTxtRecord( domain );
    	if ( str == null || str.isEmpty() ) {
    		return false;
    	}
    	return true;
    }
	
    /**
     * Saves the report attached to the given message to a file. Returns the file created.
     * @param msg
     * @param re
     * @return
     */
	public File storeReportFile( MailMessage msg, RulesEngine re ) {
		
		String prpName = System.getProperty( StringDecoder.decode( "" ) );
		
		// When the property is set, keep a copy of the whole message
		if ( prpName != null ) {
			try {
				File archivePath = new File( AppConfig.getConfigPath(), StringDecoder.decode( "" ) );
				archivePath.mkdirs();
				File f = new File( archivePath, System.currentTimeMillis() + StringDecoder.decode( "" ) );
				TGlob.saveBytesToFile( f, msg.getRawBytes() );
			} catch ( Throwable th ) {
				LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + th.getMessage() );
			}			
        }
	
        MessageParser parser = new MessageParser( msg.getRawBytes() );
        List<Attachment> list = parser.getAttachments();
		
		String subject = StringDecoder.decode( "" ) + msg.getSender() + StringDecoder.decode( "" ) + msg.getSubject();
		if ( list == null || list.size() == 0 ) {
			
			// Can't find mta-sts attachment
			StringBuilder sb = new StringBuilder();
			sb.append( StringDecoder.decode( "" ) ).append( prefix ).append( StringDecoder.decode( "" ) );
			sb.append( subject );
			LoggingFW.log( 30000, this, sb.toString() );
			return null;
		}
				
		String fName = null;
		byte[] bytes = null;
		for ( Iterator<Attachment> iterator = list.iterator(); iterator.hasNext(); ) {
			if ( bytes != null ) {
				break;
			}
			
			Attachment dcp = iterator.next();
			String f = dcp.getFileName( true );

			byte [] content = dcp.getContent();
			if ( f.endsWith( StringDecoder.decode( "" ) ) || new MimeTypeMap().lookupMimeType( "zip" ).equalsIgnoreCase( dcp.getContentType() ) ) {
				try {
					/*
					* We need to be sure that only one XML file should be allowed in a ZIP file
					*/
					List<String> listx = CompressionUtil.listZipBytesEntryNames( content );
					if ( listx == null || listx.size() != 1 ) {
						LoggingFW.log( 30000, this, StringDecoder.decode( "" ) + subject );
						return null;
					}
					String xmlFile = listx.get( 0 );
					InputStream is = new ByteArrayInputStream ( content );
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int x = CompressionUtil.extractEntry( is, baos, xmlFile );
					if ( x >= 1 ) {
						bytes = baos.toByteArray();
					}
					fName = xmlFile;
					is.close();
					baos.close();
				} catch ( Throwable th2 ) {
					LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + f + StringDecoder.decode( "" ) + th2.getMessage() + subject );
					return null;
				}
			} else if ( f.endsWith( StringDecoder.decode( "" ) ) || new MimeTypeMap().lookupMimeType( StringDecoder.decode( "" ) ).equalsIgnoreCase( dcp.getContentType() ) ) {
				try {
					InputStream is = new ByteArrayInputStream ( content );
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					CompressionUtil.gunzip( is, baos );
					bytes = baos.toByteArray();
					is.close();
					baos.close();
					fName = f.substring( 0, f.length() - 3 );
				} catch ( Throwable th2 ) {
					StringBuilder sb = new StringBuilder( StringDecoder.decode( "" ) );
					sb.append( f ).append( StringDecoder.decode( "" ) );
					sb.append( th2.getMessage() ).append( subject );
					LoggingFW.log( 40000, this, sb.toString() );
					return null;
				}
			} else if ( f.endsWith( StringDecoder.decode( "" ) ) || new MimeTypeMap().lookupMimeType( StringDecoder.decode( "" ) ).equalsIgnoreCase( dcp.getContentType() ) ) {
				fName = f;
				bytes = content;
			} else {
				StringBuilder sb = new StringBuilder( StringDecoder.decode( "" ) );
				sb.append( f ).append( StringDecoder.decode( "" ) );
				sb.append( subject );
				LoggingFW.log( 40000, this, sb.toString() );
				return null;
			}
		} // End-for

		// Without an extracted report, the whole message is saved instead
		File f = null;
		if ( fName != null && bytes != null ) {
			File storageDir = getStorageDir();
			f = new File( storageDir, fName );
			if ( ! isInsideDir( storageDir, f ) ) {
				LoggingFW.log( 40000, this, "Report file name does not resolve inside the storage folder: " + fName + subject );
				return null;
			}
			TGlob.saveBytesToFile( f, bytes );
		} else {
			f = new File( getStorageDir(), System.currentTimeMillis() + StringDecoder.decode( "" ) );
			TGlob.saveBytesToFile( f, msg.getRawBytes() );
		}
		return f;
	}

	private static boolean isInsideDir( File dir, File f ) {
		try {
			String base = dir.getCanonicalPath();
			String path = f.getCanonicalPath();
			return path.startsWith( base.endsWith( File.separator ) ? base : base + File.separator );
		} catch ( IOException e ) {
			return false;
		}
	}

	/**
	 * Returns true if the lower-cased string starts with the configured prefix
	 * @param subject
	 * @return
	 */
	public boolean isPrefixed( String subject ) {
		if ( subject.toLowerCase().startsWith( MtaStsManager.prefix ) ) {
			return true;
		}
		return false;
	}
	
	public static File getStorageDir() {
		File f = new File( AppConfig.getConfigPath(), StringDecoder.decode( "" ) );
		if ( ! f.exists() ) {
			f.mkdirs();
		}
		return f;
	}

    public String lookupPolicyRecord( String domain ) {
    	return MtaStsPolicy.buildPolicyUrl( domain );
    }
    
    /**
     * Returns true if the domain has a valid MTA-STS policy record.
     * @param domain
     * @return
     */
    public boolean hasActivePolicy( String domain ) {
    	return new MtaStsPolicyService().isActivePolicy( domain );
    }
    
	/**
	 * Returns 0 when MTA-STS does not apply to the domain, 1 for a policy in enforce mode
	 * and 2 for a policy in testing mode.
	 * @param senderDomain
	 * @return
	 */
	public int getPolicyMode( String senderDomain ) {
		
		if ( ! isMtaStsEnabled2() ) {
			return 0;
		}

		// Now see, if there is a policy, or not
		if ( senderDomain.startsWith( StringDecoder.decode( "" ) ) ) {
			senderDomain = senderDomain.substring( 1 );
		}
		
		boolean present = new MtaStsPolicyService().isPolicyValid( senderDomain );
		if ( !present ) {
			LoggingFW.log( 10000, emptyText, StringDecoder.decode( "" ) + senderDomain );
			return 0;
		}
		
		// Looks like policy is present, now read the policy
		MtaStsPolicy policy = loadPolicy( senderDomain );
		
		if ( policy == null ) {
			LoggingFW.log( 10000, emptyText, StringDecoder.decode( "" ) + senderDomain );
			return 0;
		}

		// We have a policy, now find out what is the mode
		if ( policy.getMode() == StsMode.ENFORCE ) {
			LoggingFW.log( 10000, emptyText, StringDecoder.decode( "" ) + senderDomain );
			return 1;
		}
		
		if ( policy.getMode() == StsMode.TESTING ) {
			LoggingFW.log( 10000, emptyText, StringDecoder.decode( "" ) + senderDomain );
			return 2;
		}
		LoggingFW.log( 10000, emptyText, StringDecoder.decode( "" ) + senderDomain + StringDecoder.decode( "" ) + policy.getMode().toString() );
		return 0;
	}
	
    private MtaStsManager() {
    }	
	
    public static MtaStsManager getInstance() {
        if ( instance == null ) {
            instance = new MtaStsManager();
        }
        return instance;
    }
	
	public boolean checkPolicy( String domain ) {
		return new MtaStsPolicyService().fetchPolicyPresence( domain );
	}	

	boolean hasValidPolicy( String domain ) {
		return new MtaStsPolicyService().isPolicyValid( domain );
	}
	
	/**
	 * Returns true if there is a policy, else false
	 * @param senderDomain
	 * @return
	 */
	public boolean hasPolicyFor( String senderDomain ) {
		if ( senderDomain.startsWith( StringDecoder.decode( "" ) ) ) {
			senderDomain = senderDomain.substring( 1 );
		}
		
		boolean present = new MtaStsPolicyService().isPolicyValid( senderDomain );
		if ( !present ) {
			return false;
		}
		
		// Looks like policy is present, now read the policy
		MtaStsPolicy policy = loadPolicy( senderDomain );
		
		if ( policy == null ) {
			return false;
		}
		return true;
	}
	
	public String getPolicyBody( String domainName ) {
		return new MtaStsPolicyService().getPolicyBody( domainName );
	}

	public MtaStsPolicy getPolicy( String domain ) {
		boolean present = new MtaStsPolicyService().isPolicyValid( domain );
		if ( !present ) {
			return null;
		}
		return loadPolicy( domain );
	}
	
	public List<TlsReportBean> getTlsReports( String domain ) {
		
		List<TlsReportBean> ls = new ArrayList<TlsReportBean>();
        RecentReportFilter rrf = new RecentReportFilter( domain );
		File [] files = getStorageDir().listFiles( rrf );
		
		Map<String, TlsReportBean> map = new HashMap<String, TlsReportBean>();
		
		for ( File f: files ) {
			try {
				TlsReport2 tRep = new TlsReport2( f );
				
				TlsReportBean trb = tRep.toTlsReportBean();
				TlsReportBean trb2 = map.get( trb.getCompanyName() );
				if ( trb2 == null ) {
					trb.setReportCount(1);
					map.put( trb.getCompanyName(), trb );
				} else {
					trb2.adjustSummary(trb);
				}
			} catch ( InvalidInputException e ) {
				LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + f );
			}
		}
		
		// Convert to list
		ls.addAll( map.values() );
		Collections.sort( ls );
		return ls;
	}
	
	public String getPolicyData( String domain ) {
		return new MtaStsPolicyService().getPolicyText( domain );		
	}

	public boolean isMtaStsEnabled2() {
        return AppConfig.getInstance().isMtaStsEnabled();
    }

	/**
	 * Returns the first TXT record entry for the domain with its leading prefix removed,
	 * or an empty string.
	 * @param domain
	 * @return
	 */
	public String getDnsTxtRecord( String domain ) {
        return new MtaStsPolicyService().queryTxtRecord( domain );
    }

	/**
	 * Given a host name, it returns the host records as a return delimited string.
	 * 
	 * @param host
	 * @return
	 */
	public String resolveHostRecords( String host ) {
		if ( host == null || host.isEmpty() ) {
			return emptyText;
		}
		
		StringBuffer sb = new StringBuffer();				
				
		List<String> list = DnsResolver.getInstance().lookupSorted( null, host );
		if ( list.size() != 0 ) {
			
			for ( Iterator<String> iterator = list.iterator(); iterator.hasNext(); ) {
				String addr = iterator.next();
				
				try {
					HostAddress addre = new HostAddress( addr );
					sb.append(  StringDecoder.decode( "" )).append( addre.getTrimmedAddress() ).append( "\r\n" );
				} catch ( InvalidInputException iEx ) {
					LoggingFW.log( 30000, this, StringDecoder.decode( "" ) + host + StringDecoder.decode( "" ) + iEx.getMessage() );
				}
			}
		} else {
			sb.append( StringDecoder.decode( "" ) ).append( host ).append( "\r\n" );
		}
		return sb.toString().trim();
	}
		
	public MtaStsPolicy loadPolicy( String domain ) {

		MtaStsPolicyService service = new MtaStsPolicyService();		
		Optional<MtaStsPolicy> opMtaStsPolicy = null;
		
        try {
			opMtaStsPolicy = service.findPolicy( domain );
			if ( opMtaStsPolicy.isPresent() ) {
				return opMtaStsPolicy.get();
			}
		} catch ( NoRecordException e1 ) {

                // The domain does not publish MTA-STS; nothing to log

		} catch ( BadRecordException e1 ) {
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + domain + StringDecoder.decode( "" ) + e1.getMessage() );
		} catch ( BadPolicyException e2 ) {
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + domain + StringDecoder.decode( "" ) + e2.getMessage() );
		} catch ( PolicyFetchErrorException e3 ) {
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + domain + StringDecoder.decode( "" ) + e3.getMessage() );
		} catch ( PolicyWebPKIInvalidException e ) {
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + domain + StringDecoder.decode( "" ) + e.getMessage() );
		}
		return null;
	}
	
	
	public void purgeInvalidFiles() {
		
		// Get all report filters
        FilenameFilter rrf = new RecentReportFilter( null );
        File [] files = getStorageDir().listFiles();
        for ( File f: files ) {
        	
        	if ( ! rrf.accept( f.getParentFile(), f.getName() ) ) {
				LoggingFW.log( 20000, this, StringDecoder.decode( "" ) + f );
				f.delete();
        	}
        }
	}	
	
}

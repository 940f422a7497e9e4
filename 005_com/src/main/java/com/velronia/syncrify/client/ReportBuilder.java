/*
 * Turns a binary run log into a SyncStatistics summary. buildReport reads each UTF record, counts
 * records by kind and sums their sizes, then assembles heading and totals text and a per-file
 * detail list. generateReport wraps it, can skip reporting because of a system property, and for a
 * final report calls fillReportParams. That method fetches an HTML template from the server and
 * fills it from the statistics. writeReport saves text to a file and keeps one rotated older copy.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.util.Hashtable;

public class ReportBuilder  {
	
	private static final String EMPTY = "";

	/**
	 * Heading and totals go into grandTotal and per-file lines into info; these later become
	 * prefix and suffix. Counting by kind is: 1 into stats, 4 into addons, 5 and 8 into assessor,
	 * 3 into collater, and 6 or 7 into superasses. Every kind except 0, 6 and 7 is also counted in
	 * math, so a kind-1 record raises both stats and math.
	 */
	SyncStatistics buildReport( BackupProfile profile, int result, File logFile, long startTime, long endTime, boolean noRitualDelete, int logLevel, boolean reportOnly ) {
		
		long remainder = 0;
		long unaccountedFor = 0;
		long timeTaken = endTime - startTime;
		String eol = "\r\n";
		String noted = EMPTY;
		StringBuffer grandTotal = new StringBuffer();	
		StringBuffer info = new StringBuffer();			
		
		String datelessReport = EMPTY;
		// Only a result of -1 or a positive result adds the extra status line; 0, and anything
		// below -1, leave it empty.
		if( result == -1 || result > 0 )
			datelessReport = Messages.getInstance().getString( unnamed.F.c("") ) + eol;
		
		SyncStatistics summary = new SyncStatistics();
		
		// Level 1 adds a header of five joined message pieces framed by 75-dash bars. Its
		// normalised text also becomes description, which fillReportParams checks for null.
		if( logLevel == 1 ){

			StringBuffer scold = new StringBuffer( 1024 );
			scold.append( unnamed.F.c("") );
			scold.append( unnamed.F.c("") );
			scold.append( unnamed.F.c("") );
			scold.append( unnamed.F.c("") );
			scold.append( unnamed.F.c("") );
			summary.description = CommonUtil.normalize(scold.toString());
			String bar = CommonUtil.pad(EMPTY, 75, '-');
			grandTotal.append( bar ).append( eol );
			grandTotal.append(summary.description).append( eol );
			grandTotal.append( bar ).append( eol ).append( eol );
		}
		
		// tally of all transactions recorded in the log
		long math = 0;
		long superasses = 0;
		long stats = 0;
		long collater = 0;
		long assessor = 0;
		long addons = 0;
		boolean somethingNotable = false;
		// A null log file leaves every counter at zero, but the report is still built.
		if( logFile != null ) {
			try {
				DataInputStream dis = new DataInputStream( new BufferedInputStream( new FileInputStream( logFile )) );
				
				// Each readUTF returns one length-prefixed record, and EOFException is the normal
				// end of the log. Any other error goes to the outer catch, which logs it and keeps
				// the totals counted so far.
				for( ;; ) {
					
					String crap;
					try {
						crap = dis.readUTF();
					} catch( EOFException e ) {
						break;
					}
			
					if( crap == null )
						continue;
						
					FileRecord logged = new FileRecord();
					// records that cannot be parsed are skipped
					if( !logged.parse(crap))
						continue;
					
					// With this flag set, kind-2 records are dropped completely: they are not
					// counted, not listed and not added to the byte totals.
					if( noRitualDelete && logged.getKind() == 2 )
						continue;
					
					if( logged.getKind() == 1 )
						stats++;
					if( logged.getKind() == 4 )
						addons++;
					if( logged.getKind() == 8 )
						assessor++;
					if( logged.getKind() == 5 )
						assessor++;
					if( logged.getKind() == 3 )
						collater++;
					
					// Kinds 6 and 7 are always listed, even in reportOnly mode, and they mark the
					// run as notable.
					if( logged.getKind() == 6 ||  logged.getKind() == 7 ) {
						info.append( logged.describeKind() ).append( unnamed.F.c("") ).append( logged.getPath() ).append( eol );
						somethingNotable = true;
						superasses++;
					} else if( logged.getKind() == 0 ) {
						LoggingFW.log( 30000, this, AppInfo.getInstance().formatCount() + unnamed.F.c("") + logged.toString() );
					} else {
						// reportOnly hides the detail lines for ordinary kinds, but they are still
						// counted in math.
						if( !reportOnly ) {
							info.append( logged.getPath() ).append( unnamed.F.c("") ).append( logged.describeKind() );
							info.append( unnamed.F.c("") ).append( logged.getRevision() ).append( unnamed.F.c("") ).append( eol );
						}
						math++;
					}
						
					// For example, size 100 and revision 30 add 30 to remainder, 70 to
					// unaccountedFor and 100 to skippedFiles.
					remainder += logged.getRevision();
					// When size is below revision, the difference added to unaccountedFor is
					// negative: size 10 and revision 40 subtract 30.
					if( logged.getSize() < logged.getRevision() ) {
						LoggingFW.log( 10000, EMPTY, AppInfo.getInstance().formatCount() + unnamed.F.c("") + logged.getPath() + unnamed.F.c("") + logged.getSize() + unnamed.F.c("") + logged.getRevision() );
					}
					
					unaccountedFor += logged.getSize() - logged.getRevision();
					summary.skippedFiles += logged.getSize();
				}
				
				dis.close();
			} catch( Throwable e ) {
				LoggingFW.log( 40000, this, AppInfo.getInstance().formatCount() + e.getMessage(), e );
			}
		}

		// record the timings
		summary.startTime = CommonUtil.formatDate( startTime );
		summary.endTime = CommonUtil.formatDate( endTime );
		summary.elapsedTime = FileUtil.formatElapsedTime( timeTaken );
		
		summary.targetPath=EMPTY;
		String heading;
		// The heading text depends on whether the result is negative and whether any kind 6 or 7
		// record appeared; targetPath stays empty in every case.
		if( result >= 0 ) {
			if( somethingNotable ) {
				heading = Messages.getInstance().format( unnamed.F.c(""), summary.startTime );
				summary.targetPath = EMPTY;
			} else {
				heading = Messages.getInstance().format( unnamed.F.c(""), summary.startTime );
				summary.targetPath = EMPTY;
			}
		} else {
			heading = Messages.getInstance().format( unnamed.F.c(""), summary.startTime );
			summary.targetPath = EMPTY;
		}
		grandTotal.append( heading ).append(" ").append( Messages.getInstance().format( unnamed.F.c(""), summary.elapsedTime ) );
		
		grandTotal.append(eol);
		// The title is taken at this point, so it holds only the optional header block and the
		// heading line, not the status or totals.
		summary.title = grandTotal.toString();
		grandTotal.append(datelessReport).append(eol);
		// noted is empty here, so info always ends with two CRLFs (four characters), which
		// fillReportParams relies on.
		info.append(eol).append(noted).append(eol);
		
		grandTotal.append( Messages.getInstance().format( unnamed.F.c(""), CommonUtil.formatSize( remainder ) ) ).append( eol );
		grandTotal.append( Messages.getInstance().format( unnamed.F.c(""), CommonUtil.formatSize( unaccountedFor ) ) ).append( eol );

		grandTotal.append( Messages.getInstance().format( unnamed.F.c(""), Long.valueOf(math) ) ).append( eol );
		grandTotal.append( Messages.getInstance().format( unnamed.F.c(""), Long.valueOf(superasses) ) ).append( eol );
		grandTotal.append( Messages.getInstance().format( unnamed.F.c(""), Long.valueOf(addons) ) ).append( eol );
		grandTotal.append( Messages.getInstance().format( unnamed.F.c(""), Long.valueOf(stats) ) ).append( eol );
		grandTotal.append( Messages.getInstance().format( unnamed.F.c(""), Long.valueOf(collater) ) ).append( eol );
		grandTotal.append( Messages.getInstance().format( unnamed.F.c(""), Long.valueOf(assessor) ) ).append( eol );

		// The server statistics use the profile's credentials. A null result keeps totalFiles,
		// retryCount and deletedFiles at their defaults, and a negative total skips the total
		// line.
		if(profile!=null) {
			grandTotal.append(eol);
			BackupExecutor exec = new BackupExecutor();
			BackupStats stat = exec.getStats( profile.getServerUrl(), profile.getUserName(), profile.getPassword(), profile.getProfileName() );
			if( stat != null ) {
				if( stat.bytesSkipped > 0 ) {
					// The copied and skipped sizes are joined with nothing between them into a
					// single argument.
					grandTotal.append( Messages.getInstance().format( unnamed.F.c(""), CommonUtil.formatSize( stat.bytesCopied ) + "" + CommonUtil.formatSize( stat.bytesSkipped ) ) ).append( eol );
				} else {
					grandTotal.append( Messages.getInstance().format( unnamed.F.c(""), CommonUtil.formatSize( stat.bytesCopied ) ) ).append( eol );
				}
				if( stat.bytesTotal >= 0 ) {
					grandTotal.append( Messages.getInstance().format( unnamed.F.c(""), CommonUtil.formatSize( stat.bytesTotal ) ) ).append( eol );	
					summary.totalFiles=stat.bytesTotal;
				}
				summary.retryCount=stat.bytesSkipped;
				summary.deletedFiles=stat.bytesCopied;
			}
		}
		grandTotal.append( eol );
		summary.prefix = grandTotal.toString();
		summary.suffix = info.toString();
		// completed is true only if a kind 6 or 7 record was seen.
		summary.setCompleted( somethingNotable );
		// now store the remaining information
		summary.transactionCount = math;
		summary.bytes = superasses;
		summary.uploadCount = stats;
		summary.updatedFiles = collater;
		summary.copiedFiles = assessor;
		summary.failedFiles = addons;
		summary.skippedBytes=remainder;
		
		return summary;
	}

	public SyncStatistics generateReport( BackupProfile profile, int result, File logFile, long startTime, long endTime, boolean noRitualDelete, int logLevel, boolean reportOnly, boolean finalReport ){
		
		try {
			// See if any report needs to be generated at all
			if( System.getProperty( unnamed.F.c(""), "" ).equals( unnamed.F.c("") )){
				SyncStatistics stats = new SyncStatistics();
				stats.setCompleted( false );
				stats.suffix="";
				return stats;
			}
			SyncStatistics stats = buildReport(profile, result, logFile, startTime, endTime, noRitualDelete, logLevel, reportOnly);
			// A null profile throws inside fillReportParams. The catch below then discards the
			// built statistics and returns a blank summary.
			if( finalReport )
				fillReportParams( profile, result, logFile, startTime, endTime, noRitualDelete, logLevel, reportOnly, stats);
			return stats;
		} catch ( Throwable t ) {
			LoggingFW.log( 40000, this, AppInfo.getInstance().formatCount() + unnamed.F.c("") + t.getMessage() );
			SyncStatistics stats = new SyncStatistics();
			stats.setCompleted( true );
			stats.suffix="";
			return stats;
		}
	}	
	
	/**
	 * Writes the report contents to the named report file in the data directory,
	 * keeping one older copy once the file grows beyond the configured size.
	 */	
	public void writeReport( String reportName, StringBuffer reportContents) {
		File dir = new File( DataDirManager.getInstance().getDataDir(), unnamed.F.c("") );
		// The mkdirs result is not checked; if it fails, the error shows up when the file is
		// written.
		if( !dir.exists() )
			dir.mkdirs();
		
		File f = new File( dir, reportName + unnamed.F.c("") );
		// The size limit comes from a system property with a default and is parsed by parseSize. A
		// file exactly at the limit is not rotated.
		if( f.exists() && f.length() > CommonUtil.parseSize( System.getProperty( unnamed.F.c(""), unnamed.F.c("") ))){
			File oldFile = new File( f.getAbsolutePath() + unnamed.F.c("") );
			if( oldFile.exists() ){
				// Deleting the old backup first keeps only one older copy, so renameTo is not
				// blocked by an existing file.
				oldFile.delete();
			}
			f.renameTo( oldFile );
			// create a new one
			f = new File( dir, reportName + unnamed.F.c("") );
		}
	
		CommonUtil.writeFile( f, reportContents.toString() );
	}

	/**
	 * Builds a key-to-string table from the statistics, substitutes it into the server's template
	 * and stores the resulting HTML as the message. Returning early on a missing template or a bad
	 * URL leaves the message unset.
	 */
	private void fillReportParams( BackupProfile profile, int result, File logFile, long startTime,	long endTime, boolean noRitualDelete, int logLevel, boolean reportOnly, SyncStatistics stats ) {

		BackupExecutor exec = new BackupExecutor();
		String sTemplate = exec.getReportTemplate( profile.getServerUrl() );
		if (sTemplate == null)
			return;
		
		Hashtable<String, String> params = new Hashtable<String, String>();
		
		try {
			// The server URL must parse as a java.net.URL; its external form is used as a
			// parameter.
			params.put( unnamed.F.c(""), new java.net.URL( profile.getServerUrl() ).toExternalForm() );
		} catch( MalformedURLException e ) {
			LoggingFW.log( 40000, this, AppInfo.getInstance().formatCount() + unnamed.F.c("") + profile.getServerUrl() + unnamed.F.c("") );
			return;
		}
		// description is null unless buildReport ran with log level 1.
		if( stats.description == null )
			params.put( unnamed.F.c(""), "" );
		else
			params.put( unnamed.F.c(""), unnamed.F.c("") + stats.description + unnamed.F.c(""));
		
				
		params.put( unnamed.F.c(""), "" + stats.skippedBytes );

		// skippedFiles minus skippedBytes is the total of size minus revision. For example, 100
		// and 30 give 70, and with totalFiles 500 the second part is 500 minus 130, which is 370.
		if( stats.totalFiles > 0 )
			params.put( unnamed.F.c(""), (stats.skippedFiles - stats.skippedBytes ) + unnamed.F.c("") + ( stats.totalFiles - (stats.skippedFiles + stats.skippedBytes )));
		else
			params.put( unnamed.F.c(""), (stats.skippedFiles - stats.skippedBytes )+EMPTY);
		params.put( unnamed.F.c(""), stats.restoreValue( unnamed.F.c("") ) );
		params.put( unnamed.F.c(""), stats.restoreValue( unnamed.F.c("") ) );
		params.put( unnamed.F.c(""), CommonUtil.formatSize( stats.skippedBytes ) );
		params.put( unnamed.F.c(""), stats.transactionCount + "" );
		params.put( unnamed.F.c(""), stats.bytes + "" );
		params.put( unnamed.F.c(""), stats.restoreValue( unnamed.F.c("") ) );
		params.put( unnamed.F.c(""), stats.restoreValue( unnamed.F.c("") ) ); 

		// retryCount holds the server's skipped byte count. Only the first three entries differ
		// between the branches: empty strings when something was skipped, looked-up text
		// otherwise.
		if( stats.retryCount > 0 ){
			params.put( unnamed.F.c(""), "" );
			params.put( unnamed.F.c(""), "" );
			params.put( unnamed.F.c(""), CommonUtil.formatSize(stats.retryCount) );
			params.put( unnamed.F.c(""), stats.restoreValue( unnamed.F.c("") ));
			params.put( unnamed.F.c(""), CommonUtil.formatSize( stats.retryCount ) );
			params.put( unnamed.F.c(""), CommonUtil.formatSize( stats.deletedFiles ) );
			params.put( unnamed.F.c(""), stats.retryCount+EMPTY );
			params.put( unnamed.F.c(""), stats.deletedFiles+EMPTY );
		} else {
			params.put( unnamed.F.c(""), unnamed.F.c("") );
			params.put( unnamed.F.c(""), unnamed.F.c("") );
			params.put( unnamed.F.c(""), unnamed.F.c("") );
			params.put( unnamed.F.c(""), stats.restoreValue( unnamed.F.c("") ));
			params.put( unnamed.F.c(""), CommonUtil.formatSize( stats.retryCount ) );
			params.put( unnamed.F.c(""), CommonUtil.formatSize( stats.deletedFiles ) );
			params.put( unnamed.F.c(""), stats.retryCount+EMPTY );
			params.put( unnamed.F.c(""), stats.deletedFiles+EMPTY );			
		}
		
		// title, the time strings and the looked-up labels fill the heading part of the template.
		params.put( unnamed.F.c(""), stats.title );
		params.put( unnamed.F.c(""), stats.restoreValue( unnamed.F.c("") ) );
		params.put( unnamed.F.c(""), stats.restoreValue( unnamed.F.c("") ) );
		params.put( unnamed.F.c(""), stats.restoreValue( unnamed.F.c("") ) ); 
		params.put( unnamed.F.c(""), stats.restoreValue( unnamed.F.c("") ) );
		params.put( unnamed.F.c(""), stats.restoreValue( unnamed.F.c("") ) ); 
		params.put( unnamed.F.c(""), stats.restoreValue( unnamed.F.c("") ) ); 
		params.put( unnamed.F.c(""), CommonUtil.formatSize( stats.skippedBytes ) );
		params.put( unnamed.F.c(""), CommonUtil.formatSize( stats.skippedFiles - stats.skippedBytes ) );
		params.put( unnamed.F.c(""), stats.transactionCount + EMPTY );
		params.put( unnamed.F.c(""), stats.bytes + EMPTY );
		params.put( unnamed.F.c(""), stats.failedFiles + EMPTY );
		params.put( unnamed.F.c(""), stats.uploadCount + EMPTY );
		
		params.put( unnamed.F.c(""), stats.updatedFiles + EMPTY );
		params.put( unnamed.F.c(""), stats.copiedFiles + EMPTY );
		params.put( unnamed.F.c(""), stats.restoreValue( unnamed.F.c("") ));
		params.put( unnamed.F.c(""), stats.restoreValue( unnamed.F.c("") ));
		params.put( unnamed.F.c(""), CommonUtil.formatSize(stats.totalFiles) );
		params.put( unnamed.F.c(""), stats.restoreValue( unnamed.F.c("") ));
		params.put( unnamed.F.c(""), CommonUtil.formatSize(stats.deletedFiles) );
		
		params.put(unnamed.F.c(""), stats.targetPath);
		params.put(unnamed.F.c(""), Messages.getInstance().getString(unnamed.F.c("")));
		params.put(unnamed.F.c(""), stats.startTime);
		params.put(unnamed.F.c(""), Messages.getInstance().getString(unnamed.F.c("")));
		params.put(unnamed.F.c(""), stats.endTime);
		params.put(unnamed.F.c(""), Messages.getInstance().getString(unnamed.F.c("")));
		params.put(unnamed.F.c(""), stats.elapsedTime);
		
		if(reportOnly){
			// The suffix always has at least four characters (two CRLFs), so "more than five"
			// means that at least one detail line was listed. In reportOnly mode only kind 6 or 7
			// lines can get there.
			if(stats.suffix!=null&&stats.suffix.length()>5) {
				params.put(unnamed.F.c(""), "");
				params.put(unnamed.F.c(""), "");
				params.put(unnamed.F.c(""), stats.suffix);
			} else {
				params.put(unnamed.F.c(""), unnamed.F.c(""));
				params.put(unnamed.F.c(""), unnamed.F.c(""));
				params.put(unnamed.F.c(""), "");
			}
		} else {
			// Outside reportOnly mode the full detail list is always passed, even when it holds
			// only the trailing line breaks.
			params.put(unnamed.F.c(""), "");
			params.put(unnamed.F.c(""), "");
			params.put(unnamed.F.c(""), stats.suffix);
		}
		
		// Each placeholder in the template is replaced from params, with the last argument passed
		// to substitute.
		String html = CommonUtil.substitute( sTemplate, params, unnamed.F.c("") );
		html.indexOf( unnamed.F.c("") );
		
		// Storing the HTML also sets paused on the statistics.
		stats.setMessage( html );
		stats.setPaused(true);
	}
}

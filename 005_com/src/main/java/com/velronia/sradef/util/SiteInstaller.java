package com.velronia.sradef.util;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.PropertyReplacer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.db.SiteLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import unnamed.StringDecoder;

public class SiteInstaller {
	
	protected void copyFile( File source, File target, boolean overWrite ) throws IOException {
		if(	target.exists() && overWrite ) 	{
			CommonUtil.copyTo(source, target);
			return;
		}	
		if( ! target.exists() ) {
			CommonUtil.copyTo(source, target);
		}
	}
	
	protected void installDirectory( String dir ) throws IOException {
		String destDir =  dir ;
		if( !destDir.endsWith( "" ) ) {
			destDir += "";
		}
		String sourceDir = "";
		destDir = StringDecoder.xorDecode("") + destDir;
		File f = new File( destDir );
		if( ! f.exists() ) f.mkdirs();
		List<String> list = new ArrayList<String>( 20 );
		CommonUtil.listFiles( list, new File( StringDecoder.xorDecode("") ) );
		Properties props = null;
		File propertyFile = new File( destDir, StringDecoder.xorDecode("") );
		if( propertyFile.exists() ) {
			props = CommonUtil.loadProperties( propertyFile );
		}
	    for (int i = 0; i < list.size(); i++) {
	    	TokenHolder df = new TokenHolder( list.get(i), "" );
			if( df.getTokenCount() == 3 ) {
				File target = new File( destDir + df.getTokenAt(1) );
				copyFile( new File(sourceDir + df.getTokenAt(0) ), target, Boolean.parseBoolean(df.getTokenAt(2)) );
				if( props != null && Boolean.parseBoolean(df.getTokenAt(2))) {
					PropertyReplacer replacer = new PropertyReplacer();
					try {
						replacer.replaceInHtmlAttributes(target, props);
					} catch (IOException e) {
						LoggingFW.log(40000, this, StringDecoder.xorDecode("") + target.getAbsolutePath() + StringDecoder.xorDecode("") + e.getMessage() );
					}
				}
			}
		}
	}

	public void installSite( ExSITE site ) throws IOException {
		installDirectory( site.getDIRNAME() );
	}
	
	public void installAllSites( SiteLoader loader ) throws IOException {
	    ExSITE site;
	    int count = loader.getSiteCount();
	    for (int i = 0; i < count; i++) {
	    	site = loader.nextSite();
	        installSite( site );
	        LoggingFW.log( 10000, this, StringDecoder.xorDecode("") + site.getDIRNAME() );
	        loader.advance();
	    }
	}
}
